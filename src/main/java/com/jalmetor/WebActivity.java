/*
 * Hosts a web page in a WebView and gives it a native bridge named android. Through the bridge the
 * page can open further copies of this screen, close with a return value, scan codes, pick places,
 * go full screen and upload photos. Bridge calls do not run on the main thread, so the ones that
 * touch views post a numbered Message to the handler, which does the view work on the main thread.
 * Child screens are started for a result, and onActivityResult passes their returned value back
 * into the page by running a named JavaScript function. An optional JSON tab bar of up to six
 * entries switches the page between URLs, and up to two JSON-described header buttons call page
 * functions.
 */
package com.jalmetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.broadcast.CustomPushReceiver;
import com.jalmetor.util.UploadUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends Activity {
	WebView wvNews;
	TextView tvTitle;
	RelativeLayout layoutBar;
	/**
	 * url is the page currently meant to be shown; onCreate, initTabBar, the bridge's loadUrl and
	 * the retry button all read or replace it. activeTab holds the key of the highlighted tab and
	 * starts at tab_1, matching url taking the first tab's address.
	 */
	String url = "", showButton = "", tabBarInfo = "", activeTab = "tab_1";
	/**
	 * Addresses for tabs one to six; a tab absent from tabBarInfo keeps the empty string.
	 */
	String url_1 = "", url_2 = "", url_3 = "", url_4 = "", url_5 = "", url_6 = "";
	TextView tvLoading, btnText_1, btnText_2;
	TextView tvTab_1, tvTab_2, tvTab_3, tvTab_4, tvTab_5, tvTab_6;
	ProgressBar proBarLoading;
	Button btnBack;
	Button btnRetry;
	/**
	 * Holds the userInfo preferences, used for the session string and for the URL checks through
	 * CustomPushReceiver.isAppServerUrl.
	 */
	SharedPreferences sharePref = null;
	LinearLayout layoutTabs;

	/**
	 * Request code shared by every child screen started for a result except the photo chooser;
	 * onActivityResult tells those apart only by result code, not by this value.
	 */
	private static final int SCANNING_REQUEST_CODE = 1;
	
	/**
	 * Reads tabBarInfo as a JSON array of objects with title and url, makes the tab row visible
	 * and fills one tab per entry, up to six; entries past the sixth are ignored. The first
	 * entry's url replaces the address from the intent, so the first tab's page is what loads.
	 * Each check is a lower bound, so an array of three fills tabs 3, 2 and 1 and leaves 4 to 6
	 * untouched. A JSON error ends the work at the failing call, keeping whatever tabs were
	 * already set.
	 */
	private void initTabBar(){	
		layoutTabs.setVisibility(View.VISIBLE);
		
		try {
			JSONArray ja=new JSONArray(tabBarInfo);
			url=ja.getJSONObject(0).getString("url");
			
			if(ja.length()>=6){
				JSONObject tmp=ja.getJSONObject(5);
				tvTab_6.setVisibility(View.VISIBLE);
				tvTab_6.setText(tmp.getString("title"));
				url_6=tmp.getString("url");
			}
			if(ja.length()>=5){
				JSONObject tmp=ja.getJSONObject(4);
				tvTab_5.setVisibility(View.VISIBLE);
				tvTab_5.setText(tmp.getString("title"));
				url_5=tmp.getString("url");
			}
			if(ja.length()>=4){
				JSONObject tmp=ja.getJSONObject(3);
				tvTab_4.setVisibility(View.VISIBLE);
				tvTab_4.setText(tmp.getString("title"));
				url_4=tmp.getString("url");
			}
			if(ja.length()>=3){
				JSONObject tmp=ja.getJSONObject(2);
				tvTab_3.setVisibility(View.VISIBLE);
				tvTab_3.setText(tmp.getString("title"));
				url_3=tmp.getString("url");
			}
			if(ja.length()>=2){
				JSONObject tmp=ja.getJSONObject(1);
				tvTab_2.setVisibility(View.VISIBLE);
				tvTab_2.setText(tmp.getString("title"));
				url_2=tmp.getString("url");
			}
			if(ja.length()>=1){
				JSONObject tmp=ja.getJSONObject(0);
				tvTab_1.setVisibility(View.VISIBLE);
				tvTab_1.setText(tmp.getString("title"));
				url_1=tmp.getString("url");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Each tab listener does nothing when its tab is already active. Otherwise it clears every
	 * tab's highlight, highlights its own tab and loads its address through loadUrl, which hands
	 * the load to the handler. activeTab is updated last, so the next click on the same tab is
	 * ignored.
	 */
	OnClickListener tab1_Click = new OnClickListener() {
		@Override
	    public void onClick(View v)  
		{
			if(!activeTab.equals("tab_1")){
				unactiveAll();
				tvTab_1.setBackgroundResource(R.drawable.tab_active);
				tvTab_1.setTextColor(Color.parseColor("#1c89e0"));
				loadUrl(url_1);
				activeTab="tab_1";
			}
		}
	};
	
	OnClickListener tab2_Click = new OnClickListener() {
		@Override
	    public void onClick(View v)  
		{
			if(!activeTab.equals("tab_2")){
				unactiveAll();
				tvTab_2.setBackgroundResource(R.drawable.tab_active);
				tvTab_2.setTextColor(Color.parseColor("#1c89e0"));
				loadUrl(url_2);
				activeTab="tab_2";
			}
		}
	};
	
	OnClickListener tab3_Click = new OnClickListener() {
		@Override
	    public void onClick(View v)  
		{
			if(!activeTab.equals("tab_3")){
				unactiveAll();
				tvTab_3.setBackgroundResource(R.drawable.tab_active);
				tvTab_3.setTextColor(Color.parseColor("#1c89e0"));
				loadUrl(url_3);
				activeTab="tab_3";
			}
		}
	};
	
	OnClickListener tab4_Click = new OnClickListener() {
		@Override
	    public void onClick(View v)  
		{
			if(!activeTab.equals("tab_4")){
				unactiveAll();
				tvTab_4.setBackgroundResource(R.drawable.tab_active);
				tvTab_4.setTextColor(Color.parseColor("#1c89e0"));
				loadUrl(url_4);
				activeTab="tab_4";
			}
		}
	};
	
	OnClickListener tab5_Click = new OnClickListener() {
		@Override
	    public void onClick(View v)  
		{
			if(!activeTab.equals("tab_5")){
				unactiveAll();
				tvTab_5.setBackgroundResource(R.drawable.tab_active);
				tvTab_5.setTextColor(Color.parseColor("#1c89e0"));
				loadUrl(url_5);
				activeTab="tab_5";
			}
		}
	};
	
	OnClickListener tab6_Click = new OnClickListener() {
		@Override
	    public void onClick(View v)  
		{
			if(!activeTab.equals("tab_6")){
				unactiveAll();
				tvTab_6.setBackgroundResource(R.drawable.tab_active);
				tvTab_6.setTextColor(Color.parseColor("#1c89e0"));
				loadUrl(url_6);
				activeTab="tab_6";
			}
		}
	};
	
	/**
	 * Resets all six tabs, hidden ones included, to no background and the inactive text colour, so
	 * a listener can then highlight exactly one.
	 */
	private void unactiveAll(){
		tvTab_1.setBackgroundResource(0);
		tvTab_2.setBackgroundResource(0);
		tvTab_3.setBackgroundResource(0);
		tvTab_4.setBackgroundResource(0);
		tvTab_5.setBackgroundResource(0);
		tvTab_6.setBackgroundResource(0);
		
		tvTab_1.setTextColor(Color.parseColor("#666666"));
		tvTab_2.setTextColor(Color.parseColor("#666666"));
		tvTab_3.setTextColor(Color.parseColor("#666666"));
		tvTab_4.setTextColor(Color.parseColor("#666666"));
		tvTab_5.setTextColor(Color.parseColor("#666666"));
		tvTab_6.setTextColor(Color.parseColor("#666666"));
	}
	
	/**
	 * Must run before initTabBar and before the WebView is set up, since both use these views; it
	 * also attaches each button and tab to its listener.
	 */
	private void initControls(){
		wvNews = (WebView) findViewById(R.id.wvNews);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		layoutBar = (RelativeLayout) findViewById(R.id.layoutBar);
		tvLoading = (TextView) findViewById(R.id.tvLoading);
		proBarLoading = (ProgressBar) findViewById(R.id.proBarLoading);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBack_Click);
		btnText_1 = (TextView) findViewById(R.id.btnText_1);
		btnText_1.setOnClickListener(btnText_Click);
		btnText_2 = (TextView) findViewById(R.id.btnText_2);
		btnText_2.setOnClickListener(btnText_Click);
		btnRetry = (Button) findViewById(R.id.btnRetry);
		btnRetry.setOnClickListener(btnRetry_Click);
		
		layoutTabs = (LinearLayout) findViewById(R.id.layoutTabs);
		tvTab_1 = (TextView) findViewById(R.id.tvTab_1);
		tvTab_1.setOnClickListener(tab1_Click);
		tvTab_2 = (TextView) findViewById(R.id.tvTab_2);
		tvTab_2.setOnClickListener(tab2_Click);
		tvTab_3 = (TextView) findViewById(R.id.tvTab_3);
		tvTab_3.setOnClickListener(tab3_Click);
		tvTab_4 = (TextView) findViewById(R.id.tvTab_4);
		tvTab_4.setOnClickListener(tab4_Click);
		tvTab_5 = (TextView) findViewById(R.id.tvTab_5);
		tvTab_5.setOnClickListener(tab5_Click);
		tvTab_6 = (TextView) findViewById(R.id.tvTab_6);
		tvTab_6.setOnClickListener(tab6_Click);
	}
	/**
	 * The header back button returns the values the page registered through customClose as a
	 * RESULT_OK result carrying callback and returnValue, so the launching screen runs that
	 * callback. With nothing registered it just finishes, the launching screen gets
	 * RESULT_CANCELED, and that result is ignored.
	 */
	OnClickListener btnBack_Click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(CustomClose_callback!=null && !CustomClose_callback.equals("")){
				Intent it=getIntent();
				it.putExtra("callback",CustomClose_callback);
				it.putExtra("returnValue", CustomClose_returnValue);
				setResult(Activity.RESULT_OK, it);
				finish();
			}else{
				finish();
			}
		}
	};
	
	/**
	 * Shows the loading state again and reloads url, the last address set, after the error page
	 * replaced it.
	 */
	OnClickListener btnRetry_Click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			tvLoading.setVisibility(View.VISIBLE);
			proBarLoading.setVisibility(View.VISIBLE);
			btnRetry.setVisibility(View.GONE);
			tvLoading.setText("正在读取数据...");
			wvNews.loadUrl(url);	
		}
	};
	
	/**
	 * The tag holds the function name that onPageFinished took from showButton, so a tag of
	 * refresh runs javascript:refresh() in the page.
	 */
	OnClickListener btnText_Click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			wvNews.loadUrl("javascript:" + v.getTag() + "()");
		}
	};
	
	/**
	 * Set by the page through customClose and customBackPressed; null or empty means the default
	 * behaviour.
	 */
	String CustomClose_callback;
	String CustomClose_returnValue;
	String CustomBackPressed_callback;
	
	/**
	 * With a page-registered callback, the system back key only calls that function and leaves
	 * closing to the page; otherwise the screen finishes.
	 */
	@Override
	public void onBackPressed() {
		if(CustomBackPressed_callback!=null && !CustomBackPressed_callback.equals("")){
			wvNews.loadUrl("javascript:" + CustomBackPressed_callback + "()");
		}else{
			finish();
		}
	};

	/**
	 * Reads title, url, showButton and tabBarInfo from the launching intent; a tab bar replaces
	 * url with its first tab's address before the first load. sharePref is loaded here because the
	 * WebView callbacks below check URLs against it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dlweb);
		
		initControls();
		sharePref = super.getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		Intent it = super.getIntent();
		String title = it.getStringExtra("title");
		url = it.getStringExtra("url");
		showButton = it.getStringExtra("showButton");
		
		tabBarInfo = it.getStringExtra("tabBarInfo");
		if(tabBarInfo!=null && !tabBarInfo.equals("")){
			initTabBar();
		}
		
		tvTitle.setText(title);

		wvNews.setWebViewClient(new WebViewClient() {
			// Any load error swaps in the bundled error page; onPageFinished recognises it by name
			// and shows the retry state.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				wvNews.loadUrl("file:/android_asset/error.html");
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// A finished URL containing error.html counts as a failure: the WebView is hidden
				// and retry is offered. Otherwise the loading view is hidden, and after 100 ms a
				// Timer thread asks the handler to show the WebView, then cancels itself. The
				// handler is needed because the Timer thread may not touch views.
				if (url.indexOf("error.html") != -1) {
					wvNews.setVisibility(View.GONE);
					proBarLoading.setVisibility(View.GONE);
					tvLoading.setVisibility(View.VISIBLE);
					tvLoading.setText("读取数据失败");
					btnRetry.setVisibility(View.VISIBLE);
				} else {
					tvLoading.setVisibility(View.GONE);
					proBarLoading.setVisibility(View.GONE);
					
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							Message message = new Message();
							message.what = 2;
							handler.sendMessage(message);
							timer.cancel();
						}
					}, 100);
					
					// showButton is a JSON array whose first two objects give title and function
					// for the two header buttons; more entries are ignored, and a parse error
					// leaves the remaining buttons as they were.
					if(showButton!=null && !showButton.equals("")){
						try {
							JSONArray ja=new JSONArray(showButton);
							if(ja.length()>0){
								JSONObject tempObj=ja.getJSONObject(0);						
								btnText_1.setText(tempObj.getString("title"));
								btnText_1.setTag(tempObj.getString("function"));
								btnText_1.setVisibility(View.VISIBLE);							
							}
							if(ja.length()>1){
								JSONObject tempObj=ja.getJSONObject(1);	
								btnText_2.setText(tempObj.getString("title"));
								btnText_2.setTag(tempObj.getString("function"));
								btnText_2.setVisibility(View.VISIBLE);								
							}
						} catch (JSONException e) {
						}
					}
				}
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			  @Override
		      public boolean shouldOverrideUrlLoading(WebView view, String url) {
				  if(url.indexOf("http://")!=-1 || url.indexOf("https://")!=-1){
					  String fileExt=url.substring(url.lastIndexOf(".")+1).toLowerCase();
					  // Files, and pages outside the app's own servers, open in another app, away from the page bridge
					  if(fileExt.equals("apk") || fileExt.equals("doc") || fileExt.equals("docx") || fileExt.equals("zip") || fileExt.equals("rar")
							  || !CustomPushReceiver.isAppServerUrl(sharePref, url)){
						  Uri uri = Uri.parse(url);  
					      Intent it = new Intent(Intent.ACTION_VIEW, uri);  
					      startActivity(it);
					  }else{
						  view.loadUrl(url);
					  }						  
				  }else{
					  // Other schemes, such as tel: or mailto:, are handed to whatever app can
					  // view them; an exception, such as no app accepting the intent, is
					  // swallowed, so the link does nothing.
					  try{
					      Uri uri = Uri.parse(url);  
					      Intent it = new Intent(Intent.ACTION_VIEW, uri);   
					      startActivity(it);
					  }catch(Exception ex){
					  }
				  }
		          
		          return true;
		      }
		});

		wvNews.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
	           // Only a page of the app's own servers, asking for itself, gets the location
	           String page = wvNews.getUrl();
	           // The third argument, false, means the answer is not retained, so the check runs
	           // again on the next request.
	           callback.invoke(origin, CustomPushReceiver.isAppServerUrl(sharePref, page) && page.startsWith(origin), false);
	           super.onGeolocationPermissionsShowPrompt(origin, callback);
	        }
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				// A message of the form title||text is split into dialog title and text, so
				// Delete?||Cannot be undone gives title Delete? and text Cannot be undone. Text
				// after a second || is dropped, and a message without || gets the default title.
				// Every way of closing the dialog confirms or cancels the JsResult, and returning
				// true tells the WebView to wait for that answer.
				String msg,title;
				String[] tmp=message.split("\\|\\|");
				if(tmp.length>1){
					title=tmp[0];
					msg=tmp[1];
				}else{
					title = "确认提交？";
					msg=message;
				}
				Dialog dialog = new AlertDialog.Builder(WebActivity.this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                    	result.cancel();
                    }
                })
                .create();
				dialog.show();
				return true;
			}

		});

		wvNews.getSettings().setJavaScriptEnabled(true);
		// Exposes this activity's @JavascriptInterface methods to page scripts as window.android,
		// so a page can call android.close('done').
		wvNews.addJavascriptInterface(this, "android");  
		wvNews.getSettings().setSupportZoom(true);
		wvNews.getSettings().setBuiltInZoomControls(true);
		wvNews.getSettings().setUseWideViewPort(true);
		
		wvNews.getSettings().setDomStorageEnabled(true); 
		wvNews.getSettings().setDatabaseEnabled(true);
		// Geolocation permission data is kept in the app's private database directory.
		String dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath(); 
		wvNews.getSettings().setGeolocationEnabled(true);
		wvNews.getSettings().setGeolocationDatabasePath(dir);
		
		
		wvNews.getSettings().setAllowFileAccess(true);
		wvNews.setInitialScale(1);
		wvNews.loadUrl(url);

	}

	/**
	 * Opens another instance of this screen for a result and passes callback along; when that
	 * screen closes with a value, onActivityResult here runs callback with that value in this
	 * page.
	 */
	@JavascriptInterface
	public void open(String url, String title, String showButton, String callback){
		Intent intent = new Intent(WebActivity.this, WebActivity.class);
		intent.putExtra("url",url);
		intent.putExtra("title",title);
		intent.putExtra("showButton",showButton);
		intent.putExtra("callback",callback);
		startActivityForResult(intent, SCANNING_REQUEST_CODE);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
		// Results from the photo chooser go to onActivityResult_upload and, when it has prepared a
		// file (return value 1), on to uploadSubmit. Other child results are told apart by result
		// code. RESULT_RELOAD reloads this page and keeps the loading view up until onPageFinished
		// reveals it again. RESULT_OK runs the returned callback with the escaped returnValue, so
		// callback cb with value it's becomes javascript:cb('it\'s'). Any other code, including
		// RESULT_CANCELED, is ignored.
		if(requestCode==FILECHOOSER_RESULTCODE){
			int ret=onActivityResult_upload(requestCode, resultCode, data);
			if(resultCode!=Activity.RESULT_CANCELED && ret==1){
				uploadSubmit();
			}
		}else{
			switch (resultCode) {
			case RESULT_RELOAD:
				tvLoading.setVisibility(View.VISIBLE);
				proBarLoading.setVisibility(View.VISIBLE);
				wvNews.setVisibility(View.GONE);
				wvNews.reload();
				break;
	        case RESULT_OK:
				String callback=data.getStringExtra("callback");
				String returnValue=escapeJs(data.getStringExtra("returnValue"));
				wvNews.loadUrl("javascript:"+callback+"('"+returnValue+"')");
				break;
	        default:
	            break;
			}
		}
    }
	
	// Makes a value safe to place inside a single-quoted JavaScript string
	private static String escapeJs(String value){
		if(value==null){
			return null;
		}
		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again; a'b\c becomes a\'b\\c.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	@JavascriptInterface
	public void toast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * With a value, it returns RESULT_OK carrying the callback extra the launcher put in the
	 * intent plus returnValue, so the launching screen runs callback(returnValue). With a null or
	 * empty value it finishes without setting a result, which the launcher ignores.
	 */
	@JavascriptInterface
	public void close(String returnValue){
		if(returnValue!=null && !returnValue.equals("")){
			Intent it=getIntent();
			it.putExtra("callback",it.getStringExtra("callback"));
			it.putExtra("returnValue", returnValue);
			setResult(Activity.RESULT_OK, it);
			finish();
		}else{
			finish();
		}
	}
	
	/**
	 * Only stores the pair; it takes effect when the header back button is pressed, not the system
	 * back key.
	 */
	@JavascriptInterface
	public void customClose(String callback,String myReturnValue){
		CustomClose_callback=callback;
		CustomClose_returnValue=myReturnValue;
	}

	@JavascriptInterface
	public void customBackPressed(String callback){
		CustomBackPressed_callback=callback;
	}
	
	@JavascriptInterface
	public void fullScreen(){
		Message message = new Message();
		message.what = 3;
		handler.sendMessage(message);
	}

	@JavascriptInterface
	public void exitFullScreen(){
		Message message = new Message();
		message.what = 4;
		handler.sendMessage(message);
	}
	
	/**
	 * Result code that the parent's onActivityResult treats as a request to reload its own page.
	 */
	final int RESULT_RELOAD=9;
	@JavascriptInterface
	public void closeAndReload(){
		Intent it=getIntent();
		setResult(RESULT_RELOAD, it);
		finish();
	}
	
	@JavascriptInterface
	public void loadUrl(String url){
		// The address is stored before message 1 is posted, so the handler, and later the retry
		// button, load this address; the tab listeners use the same path.
		this.url=url;
		Message message = new Message();
		message.what = 1;
		handler.sendMessage(message);
	}
	
	@JavascriptInterface
	public void openActivity(String packageName,String activity){
		if(!getPackageName().equals(packageName)){
			return; // only the app's own screens
		}
		// activity is a class name inside this app's package; it is started with plain
		// startActivity, so nothing comes back to the page.
		ComponentName componentName = new ComponentName(packageName, activity);
		Intent intent = new Intent();
		intent.setComponent(componentName);
		startActivity(intent);
	}
	
	@JavascriptInterface
	public void saveParamAndClose(String key,String value){
		Log.i("MyLog", "saveParamAndClose,"+key);
		SharedPreferences.Editor edit=sharePref.edit();
		edit.putString(key, value);
		// commit writes synchronously, so the value is stored before finish runs; no result is
		// set, so the launching screen has nothing to run.
		edit.commit();
		finish();
	}
	
	/**
	 * Both scan calls start the same scanner screen, marked by the type extra as 1 or 0; its
	 * result comes back through the non-upload branch of onActivityResult.
	 */
	@JavascriptInterface
	public void scanQrcodeForActivity(String scanType,String scanActivityId){
		Intent intent = new Intent();
		intent.setClass(this, CaptureActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("type", "1");
		intent.putExtra("scanType",scanType);
		intent.putExtra("scanActivityId",scanActivityId);
		startActivityForResult(intent, SCANNING_REQUEST_CODE);
	}
	
	@JavascriptInterface
	public void scanQrcode(String callback){
		Intent intent = new Intent();
		intent.setClass(this, CaptureActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("type", "0");
		intent.putExtra("callback",callback);
		startActivityForResult(intent, SCANNING_REQUEST_CODE);
	}
	
	/**
	 * Hands title, target address, file path and callback to the upload screen; its result is
	 * handled by result code like the others.
	 */
	@JavascriptInterface
	public void openUpload(String title,String uploadUrl,String filePath,String callback){
		Intent intent = new Intent(this, UploadActivity.class);
		intent.putExtra("Title",title);
		intent.putExtra("UploadUrl",uploadUrl);
		intent.putExtra("FilePath", filePath);
		intent.putExtra("callback", callback);
		startActivityForResult(intent, SCANNING_REQUEST_CODE);
	}
	
	/**
	 * Shows a point on a map without waiting for a result.
	 */
	@JavascriptInterface
	public void openShowPointMap(double lat,double lng,String pointName,String subInfo_1,String subInfo_2){
		Intent intent = new Intent(this, ShowPointMapActivity.class);
		intent.putExtra("lat",lat);
		intent.putExtra("lng",lng);
		intent.putExtra("pointName",pointName);
		intent.putExtra("subInfo_1",subInfo_1);
		intent.putExtra("subInfo_2",subInfo_2);
		startActivity(intent);
	}
	
	@JavascriptInterface
	public void openMapPicker(double lat,double lng,String callback){
		Intent intent = new Intent(this, MapPickerActivity.class);
		intent.putExtra("lat",lat);
		intent.putExtra("lng",lng);
		intent.putExtra("callback", callback);
		startActivityForResult(intent, SCANNING_REQUEST_CODE);
	}
	
	

	/**
	 * Kept between upload and uploadSubmit, because the file is chosen in another activity and the
	 * upload starts only in onActivityResult.
	 */
	String UploadUrl="",UploadCallBack="";
	/**
	 * Records where to send the photo and which page function gets the server's answer, then opens
	 * the chooser under FILECHOOSER_RESULTCODE.
	 */
	@JavascriptInterface
	public void upload(String uploadUrl,String callback){
		Log.i("MyLog", "btnUpload_Click");
		UploadUrl=uploadUrl;
		UploadCallBack=callback;
		startActivityForResult(createDefaultOpenableIntent(), FILECHOOSER_RESULTCODE);
    }
	
	private Intent createDefaultOpenableIntent() {
		// Create and return a chooser offering the image picker
		// and the camera.
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");

		// Building the camera intent also sets selectedFilePath to the path the camera will write
		// to, so that path is ready if the user picks the camera.
		Intent chooser = createChooserIntent(createCameraIntent());
		chooser.putExtra(Intent.EXTRA_INTENT, i);
		return chooser;
	}

	private Intent createChooserIntent(Intent... intents) {
		Intent chooser = new Intent(Intent.ACTION_CHOOSER);
		// EXTRA_INITIAL_INTENTS adds the camera as an extra entry next to the picker, which is
		// given as EXTRA_INTENT.
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
		chooser.putExtra(Intent.EXTRA_TITLE, "选择要上传的照片");
		return chooser;
	}

	private Intent createCameraIntent() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File cameraDataDir = new File(externalDataDir.getAbsolutePath()
				+ File.separator + "browser-photos");
		cameraDataDir.mkdirs();

		// The file is named by the current time in milliseconds, so each capture gets a new file.
		// The path is stored before the camera runs because the camera's result carries no path.
		selectedFilePath = cameraDataDir.getAbsolutePath() + File.separator
				+ System.currentTimeMillis() + ".jpg";
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(selectedFilePath)));
		return cameraIntent;
	}
	
	final static private int FILECHOOSER_RESULTCODE = 8;
	Uri uploadResult;
	private String selectedFilePath="";
	@SuppressWarnings("deprecation")
	protected int onActivityResult_upload (int requestCode, int resultCode, Intent data) {
		
		// Returns 1 when selectedFilePath names a scaled copy ready to upload, and 0 on cancel or
		// failure. A RESULT_OK with no data is taken as a camera capture and keeps the path
		// createCameraIntent set; otherwise UploadUtil turns the picked content URI into a file
		// path.
		if(resultCode==Activity.RESULT_CANCELED){
			return 0;
		}
		
		uploadResult = (data == null || resultCode != RESULT_OK) ? null : data.getData();
		if (uploadResult == null && data == null && resultCode == RESULT_OK) {
			// capture photo
		} else {
			selectedFilePath = UploadUtil.getRealFilePath(WebActivity.this,
					uploadResult);
		}
		if(selectedFilePath==null || selectedFilePath.equals("")){
			Toast.makeText(this, "图片读取失败，请重新拍照或从图库选择。", Toast.LENGTH_LONG).show();
			return 0;
		}
		
		// inSampleSize 2 decodes at half width and half height, then the long edge is scaled down
		// to 640 with the ratio kept. A 4000x3000 photo decodes to 2000x1500, the scale is 0.32
		// and the result is 640x480. Images whose long edge is 640 or less keep their decoded
		// size.
		BitmapFactory.Options opts = new BitmapFactory.Options();    
		opts.inSampleSize = 2;
		Bitmap bm = BitmapFactory.decodeFile(selectedFilePath,opts);
		if(bm==null){
			Toast.makeText(this, "图片读取失败，请重新拍照或从图库选择。", Toast.LENGTH_LONG).show();
			return 0;
		}
		int width = bm.getWidth(); 
		int height = bm.getHeight();
		int longEdge=height;
		if(width>height){
			longEdge=width;
		}
		
		if(longEdge>640){
			float scale=(float)640/(float)longEdge;
			width=Math.round(width*scale);
			height=Math.round(height*scale);
		}
		
		Log.i("MyLog", "图片height:"+width+",width:"+height);
		Bitmap bm_scale = Bitmap.createScaledBitmap(bm, width, height, false); 
		
		File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File cameraDataDir = new File(externalDataDir.getAbsolutePath()
				+ File.separator + "browser-photos");
		cameraDataDir.mkdirs();
		// The scaled copy gets its own _tmp.jpg file in the same folder, and selectedFilePath
		// moves to it, so uploadSubmit sends the smaller image.
		String filePath = cameraDataDir.getAbsolutePath() + File.separator
				+ System.currentTimeMillis() + "_tmp.jpg";
		UploadUtil.saveBitmap(bm_scale, filePath);
		selectedFilePath=filePath;
		
		Log.i("MyLog", "图片路径:" + selectedFilePath);
		return 1;
	
	}
	
	/**
	 * Calls the page's showProgress, then posts the file as Filedata to UploadUrl with FinalHttp;
	 * the session string from preferences is sent only when the address is an app server. On
	 * success the escaped raw response is passed to UploadCallBack; on failure a toast shows the
	 * library's message. A missing file is only logged, and the post still goes out without it.
	 */
	private void uploadSubmit(){
		wvNews.loadUrl("javascript:showProgress()");
		sharePref = super.getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		final String sessionStr=sharePref.getString("sessionStr", "");
		final String url=UploadUrl;
		File f=new File(selectedFilePath);
		
		AjaxParams params = new AjaxParams();
		// The session goes only to the app's own servers
		params.put("sessionStr", CustomPushReceiver.isAppServerUrl(sharePref, url) ? sessionStr : "");
		try {
			params.put("Filedata", f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		FinalHttp fh = new FinalHttp();
		fh.post(url, params,
		new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String result) {
				if (result!=null) {
					wvNews.loadUrl("javascript:" + UploadCallBack + "('" + escapeJs(result) + "')");
				}
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(WebActivity.this, "文件保存失败。" + strMsg, Toast.LENGTH_SHORT).show();
			}

		});

	}
	
	/**
	 * Created on the main thread with the activity, it does all view work requested from bridge
	 * and Timer threads: 1 shows the loading state and loads url, 2 reveals the WebView after a
	 * page finishes, 3 hides the header bar and enters full screen, and 4 undoes 3.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				wvNews.setVisibility(View.GONE);
				tvLoading.setVisibility(View.VISIBLE);
				proBarLoading.setVisibility(View.VISIBLE);
				btnRetry.setVisibility(View.GONE);
				tvLoading.setText("正在读取数据...");
				wvNews.loadUrl(url);
			} else if (msg.what == 2) {
				wvNews.setVisibility(View.VISIBLE);
			} else if (msg.what == 3) {
				layoutBar.setVisibility(View.GONE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else if (msg.what == 4) {
				layoutBar.setVisibility(View.VISIBLE);
				WindowManager.LayoutParams attrs = getWindow().getAttributes();
				// Leaving full screen clears FLAG_FULLSCREEN in the window attributes and also
				// clears FLAG_LAYOUT_NO_LIMITS.
				attrs.flags &= (~ WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().setAttributes(attrs);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			}

			super.handleMessage(msg);
		}
	};

}
