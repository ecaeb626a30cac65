/*
 * Shows a web page in a WebView with a title bar, optional header buttons and an optional row of
 * up to six tabs, set up from the title, url, showButton and tabBarInfo fields. Page script
 * reaches the fragment through the android bridge. There, open starts WebActivity for a result
 * that is later passed to a named script function, and loadUrl switches pages. Bridge calls and
 * the timer reach the views only by sending messages to handler. The url field holds the page that
 * retry, refresh and handler load.
 */
package com.jalmetor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint warning for turning on JavaScript in onCreateView, which the bridge and header
 * buttons depend on.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebFragment extends Fragment {
	/**
	 * Root layout inflated in onCreateView; initControls looks up every widget inside it, so it
	 * must be set first.
	 */
	View view;
	
	WebView wvNews;
	TextView tvTitle;
	/**
	 * title and tabBarInfo are read once in onCreateView, showButton is re-read on every finished
	 * page, and url is what retry and handler load.
	 */
	String title = "";
	String url = "";
	String showButton = "";
	String tabBarInfo = "";
	RelativeLayout layoutBar;

	TextView tvLoading;
	ProgressBar proBarLoading;
	Button btnBack;
	TextView btnText_1;
	TextView btnText_2;
	Button btnIcon_1;
	Button btnRetry;
	Button btnRefresh;
	
	LinearLayout layoutTabs;
	TextView tvTab_1, tvTab_2, tvTab_3, tvTab_4, tvTab_5, tvTab_6;
	/**
	 * Key of the highlighted tab; tab listeners skip a click on it so the current page is not
	 * reloaded.
	 */
	String activeTab = "tab_1";
	/**
	 * Target page of each tab, filled by initTabBar; a tab with no entry keeps the empty string.
	 */
	String url_1 = "", url_2 = "", url_3 = "", url_4 = "", url_5 = "", url_6 = "";
	/**
	 * Preferences named userInfo, opened in onCreateView and passed to isAppServerUrl to decide
	 * which links stay in the WebView and which pages get the location.
	 */
	SharedPreferences sharePref = null;
	
	/**
	 * Each tab listener does the same steps: clear every tab's highlight, highlight itself, and
	 * load its url through loadUrl, which records it as url and goes through handler. Then it
	 * marks itself active.
	 */
	View.OnClickListener tab1_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!activeTab.equals("tab_1")) {
				unactiveAll();
				tvTab_1.setBackgroundResource(R.drawable.tab_active);
				tvTab_1.setTextColor(Color.parseColor("#1c89e0"));
				loadUrl(url_1);
				activeTab = "tab_1";
			}
		}
	};
	View.OnClickListener tab2_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!activeTab.equals("tab_2")) {
				unactiveAll();
				tvTab_2.setBackgroundResource(R.drawable.tab_active);
				tvTab_2.setTextColor(Color.parseColor("#1c89e0"));
				loadUrl(url_2);
				activeTab = "tab_2";
			}
		}
	};
	View.OnClickListener tab3_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!activeTab.equals("tab_3")) {
				unactiveAll();
				tvTab_3.setBackgroundResource(R.drawable.tab_active);
				tvTab_3.setTextColor(Color.parseColor("#1c89e0"));
				loadUrl(url_3);
				activeTab = "tab_3";
			}
		}
	};
	View.OnClickListener tab4_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!activeTab.equals("tab_4")) {
				unactiveAll();
				tvTab_4.setBackgroundResource(R.drawable.tab_active);
				tvTab_4.setTextColor(Color.parseColor("#1c89e0"));
				loadUrl(url_4);
				activeTab = "tab_4";
			}
		}
	};
	View.OnClickListener tab5_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!activeTab.equals("tab_5")) {
				unactiveAll();
				tvTab_5.setBackgroundResource(R.drawable.tab_active);
				tvTab_5.setTextColor(Color.parseColor("#1c89e0"));
				loadUrl(url_5);
				activeTab = "tab_5";
			}
		}
	};
	View.OnClickListener tab6_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!activeTab.equals("tab_6")) {
				unactiveAll();
				tvTab_6.setBackgroundResource(R.drawable.tab_active);
				tvTab_6.setTextColor(Color.parseColor("#1c89e0"));
				loadUrl(url_6);
				activeTab = "tab_6";
			}
		}
	};
	
	/**
	 * Parses tabBarInfo as an array of {title, url} objects and shows one tab per entry, at most
	 * six. The first entry's url becomes the start page before any tab is filled. Entries are
	 * handled from the sixth down, so a JSONException stops the work and leaves every lower tab
	 * unset. Example: three entries show tabs 1 to 3, fill url_1 to url_3 and set url equal to
	 * url_1. Entries past the sixth are ignored. An empty array throws at index 0, so no tab is
	 * filled and url keeps its value.
	 */
	private void initTabBar() {
		layoutTabs.setVisibility(View.VISIBLE);
		try {
			JSONArray ja = new JSONArray(tabBarInfo);
			url = ja.getJSONObject(0).getString("url");
			JSONObject tmp;
			if(ja.length()>=6) {
				tmp = ja.getJSONObject(5);
				tvTab_6.setVisibility(View.VISIBLE);
				tvTab_6.setText(tmp.getString("title"));
				url_6 = tmp.getString("url");
			}		
			if(ja.length()>=5) {
				tmp = ja.getJSONObject(4);
				tvTab_5.setVisibility(View.VISIBLE);
				tvTab_5.setText(tmp.getString("title"));
				url_5 = tmp.getString("url");
			}
			if(ja.length()>=4) {
				tmp = ja.getJSONObject(3);
				tvTab_4.setVisibility(View.VISIBLE);
				tvTab_4.setText(tmp.getString("title"));
				url_4 = tmp.getString("url");
			}
			if(ja.length()>=3) {
				tmp = ja.getJSONObject(2);
				tvTab_3.setVisibility(View.VISIBLE);
				tvTab_3.setText(tmp.getString("title"));
				url_3 = tmp.getString("url");
			}
			if(ja.length()>=2) {
				tmp = ja.getJSONObject(1);
				tvTab_2.setVisibility(View.VISIBLE);
				tvTab_2.setText(tmp.getString("title"));
				url_2 = tmp.getString("url");	
			}
			if(ja.length()>=1) {
				tmp = ja.getJSONObject(0);
				tvTab_1.setVisibility(View.VISIBLE);
				tvTab_1.setText(tmp.getString("title"));
				url_1 = tmp.getString("url");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Resource 0 removes the background, and grey text marks every tab inactive before the clicked
	 * one is restyled.
	 */
	private void unactiveAll() {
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
	 * Both header text buttons and the icon button share btnText_Click; refresh and retry share
	 * btnRetry_Click.
	 */
	private void initControls()
	{
		wvNews = (WebView)view.findViewById(R.id.wvNews);
		tvTitle = (TextView)view.findViewById(R.id.tvTitle);
		layoutBar = (RelativeLayout)view.findViewById(R.id.layoutBar);
		
		tvLoading = (TextView)view.findViewById(R.id.tvLoading);
		proBarLoading = (ProgressBar)view.findViewById(R.id.proBarLoading);		
		btnBack = (Button)view.findViewById(R.id.btnBack);
		btnText_1 = (TextView)view.findViewById(R.id.btnText_1);
		btnText_1.setOnClickListener(btnText_Click);
		btnText_2 = (TextView)view.findViewById(R.id.btnText_2);
		btnText_2.setOnClickListener(btnText_Click);
		btnIcon_1 = (Button)view.findViewById(R.id.btnIcon_1);
		btnIcon_1.setOnClickListener(btnText_Click);
		btnRefresh = (Button)view.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(btnRetry_Click);
		btnRetry = (Button)view.findViewById(R.id.btnRetry);
		btnRetry.setOnClickListener(btnRetry_Click);
		
		layoutTabs = (LinearLayout)view.findViewById(R.id.layoutTabs);
		
		tvTab_1 = (TextView)view.findViewById(R.id.tvTab_1);
		tvTab_1.setOnClickListener(tab1_Click);
		tvTab_2 = (TextView)view.findViewById(R.id.tvTab_2);
		tvTab_2.setOnClickListener(tab2_Click);
		tvTab_3 = (TextView)view.findViewById(R.id.tvTab_3);
		tvTab_3.setOnClickListener(tab3_Click);
		tvTab_4 = (TextView)view.findViewById(R.id.tvTab_4);
		tvTab_4.setOnClickListener(tab4_Click);
		tvTab_5 = (TextView)view.findViewById(R.id.tvTab_5);
		tvTab_5.setOnClickListener(tab5_Click);
		tvTab_6 = (TextView)view.findViewById(R.id.tvTab_6);
		tvTab_6.setOnClickListener(tab6_Click);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		view = inflater.inflate(R.layout.activity_dlweb, container, false);
		// Widgets must be found before initTabBar fills the tabs and before the clients below
		// touch them.
		initControls();
		sharePref = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Tabs appear only when a tab spec was given; initTabBar may replace url with the first
		// tab's page.
		if(tabBarInfo != null && !tabBarInfo.equals("")) {
			initTabBar();
		}
				
		tvTitle.setText(title);
		btnBack.setVisibility(View.GONE);
		layoutBar.setBackgroundColor(Color.parseColor("#fb7f43"));
		
		// The client sends failed loads to a bundled error page, sets up the header buttons when a
		// page finishes, and decides which links stay in the WebView.
		wvNews.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Loading error.html in place lets onPageFinished see that url and switch to the
				// failure text with a retry button.
				wvNews.loadUrl("file:/android_asset/error.html");
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Any url containing error.html counts as the failure page; the WebView stays
				// hidden until btnRetry reloads url.
				if(url.indexOf("error.html") != -1)
				{
					wvNews.setVisibility(View.GONE);
					proBarLoading.setVisibility(View.GONE);
					tvLoading.setVisibility(View.VISIBLE);
					tvLoading.setText("读取数据失败");
					btnRetry.setVisibility(View.VISIBLE);
				}else
				{
					tvLoading.setVisibility(View.GONE);
					proBarLoading.setVisibility(View.GONE);
					
					// The WebView is revealed 100 ms after the page finishes, by message 2 to
					// handler, because this timer runs on its own thread. Cancelling inside run
					// ends that thread after the single task.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask()
					{
						public void run()
						{
							Message message = new Message();
							message.what = 2;
							handler.sendMessage(message);
							timer.cancel();
						}
					},100);
					// showButton is a JSON array. A first entry with an icon name is shown as
					// btnIcon_1 together with btnRefresh; otherwise its title goes on btnText_1. A
					// second entry fills btnText_2, and each button's tag is the script function
					// it calls. Example: [{"title":"Save","function":"save"}] shows btnText_1
					// reading Save, and a tap runs javascript:save(). A malformed spec is dropped
					// silently.
					if(showButton != null && !showButton.equals(""))
					{
						try {
							JSONArray ja = new JSONArray(showButton);
							if(ja.length() > 0){
								JSONObject tempObj = ja.getJSONObject(0);
								if(tempObj.has("icon")){
									String pngName = tempObj.getString("icon");
									// The drawable id is found at runtime from the icon's name
									// through MResource.
									int id = MResource.getIdByName(getActivity().getApplication(), "drawable",
											pngName);
									btnIcon_1.setBackgroundResource(id);
									btnIcon_1.setTag(tempObj.getString("function"));
									btnIcon_1.setVisibility(View.VISIBLE);
									btnRefresh.setVisibility(View.VISIBLE);
								}else{
									btnText_1.setText(tempObj.getString("title"));
									btnText_1.setTag(tempObj.getString("function"));
									btnText_1.setVisibility(View.VISIBLE);
								}
							}
							if(ja.length() > 1){
								JSONObject tempObj = ja.getJSONObject(1);
								btnText_2.setText(tempObj.getString("title"));
								btnText_2.setTag(tempObj.getString("function"));
								btnText_2.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
						}
					}
				}
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.indexOf("http://") == -1 && url.indexOf("https://") == -1)
				{
					try
					{
						Uri uri = Uri.parse(url);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					}catch(Exception e)
					{
					}
				}
				else
				{
					String fileExt = url.substring(url.lastIndexOf(".") + 1).toLowerCase();
					// Files, and pages outside the app's own servers, open in another app, away from the page bridge
					if(fileExt.equals("apk") || fileExt.equals("doc") || fileExt.equals("docx") ||
					   fileExt.equals("zip") || fileExt.equals("rar") || !CustomPushReceiver.isAppServerUrl(sharePref, url))
					{
						Uri uri = Uri.parse(url);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					}else
					{
						// Loaded explicitly because returning true below tells the WebView not to
						// load the url on its own.
						view.loadUrl(url);
					}
				}
			return true;
			}
		});
		
		wvNews.setWebChromeClient(new WebChromeClient() {
		    @Override
		    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		      // Only a page of the app's own servers, asking for itself, gets the location
		      String page = wvNews.getUrl();
		      // Granted only when the current page passes isAppServerUrl and starts with the
		      // requesting origin. The final false keeps the answer from being remembered, so
		      // every prompt is decided again.
		      callback.invoke(origin, CustomPushReceiver.isAppServerUrl(sharePref, page) && page.startsWith(origin), false);
		      super.onGeolocationPermissionsShowPrompt(origin, callback);
		    }
		   
		    @Override
		    public boolean onJsAlert(WebView view, String url, String message,
		            final JsResult result) {
			  // Alerts keep the WebView's default handling.
			  return super.onJsAlert(view, url, message, result);
		    }
		    
		    // message may be "title||text"; otherwise a default title is used
		    @Override
		    public boolean onJsConfirm(WebView view, String url, String message,
		    		final JsResult result) {	    	
		    	// Splits on a literal ||. For example, "Delete?||Remove this item" gives the title
		    	// Delete? and the message Remove this item. With no separator the default title
		    	// stays and the whole text is the message, and a third part is ignored.
		    	String[] tmp = message.split("\\|\\|");
		    	String title = "确认提交？";
		    	String msg = message;
		    	if(tmp.length > 1) {
		    		title = tmp[0];
		    		msg = tmp[1];
		    	}
		    	// The positive button, the negative button and a back-press cancel each settle
		    	// result, so the page's confirm() gets an answer; returning true marks the dialog
		    	// as handled here.
		    	Dialog dialog = new AlertDialog.Builder(getActivity())
		                .setTitle(title)
		                .setMessage(msg)
		                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override   
				    		public void onClick(DialogInterface dialog, int which) {
				    			result.confirm();
							}
		                })
		                .setNegativeButton("取消", new DialogInterface.OnClickListener() {   
		                    @Override   
							public void onClick(DialogInterface dialog, int which) {
		                        result.cancel();
		                	}
		                })
		                .setOnCancelListener(new DialogInterface.OnCancelListener(){

							@Override
							public void onCancel(DialogInterface arg0) {
								result.cancel();
							}})
				        .create();
		    	dialog.show();
		    	return true;
		    }
		    
		});
		
		wvNews.getSettings().setJavaScriptEnabled(true);
		// Exposes this fragment's three @JavascriptInterface methods (open, toast and loadUrl) to
		// page script as window.android.
		wvNews.addJavascriptInterface(this, "android");
		
		wvNews.getSettings().setSupportZoom(true);
		wvNews.getSettings().setBuiltInZoomControls(true);
		
		wvNews.getSettings().setUseWideViewPort(true);	
		
		wvNews.getSettings().setDomStorageEnabled(true);	
		wvNews.getSettings().setDatabaseEnabled(true);
		// Private app directory, used below as the geolocation database path.
		String dir = getActivity().getApplicationContext().getDir("database",
				Context.MODE_PRIVATE) .getPath();	
		wvNews.getSettings().setGeolocationEnabled(true);
		wvNews.getSettings().setGeolocationDatabasePath(dir);
		
		wvNews.getSettings().setAllowFileAccess(true);
		
		wvNews.setInitialScale(1);
		
		// Starts at url, which initTabBar may have set to the first tab's page.
		wvNews.loadUrl(url);
		
		return view;
	}

	/**
	 * Opens the page in WebActivity with request code 1; callback names the script function that
	 * onActivityResult later calls with the returned value.
	 */
	@JavascriptInterface	
	public void open(String url, String title, String showButton, String callback)
	{
		Intent intent = new Intent(getActivity(), WebActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putExtra("showButton", showButton);
		intent.putExtra("callback", callback);
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Result code that makes onActivityResult show the loading state and reload the current page;
	 * requestCode is not checked.
	 */
	final int RESULT_RELOAD = 9;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (resultCode){
        case RESULT_RELOAD:
        	tvLoading.setVisibility(View.VISIBLE);
    		proBarLoading.setVisibility(View.VISIBLE);
    		wvNews.setVisibility(View.GONE);
            wvNews.reload();
            break;
        case Activity.RESULT_OK:
                // data is read only on RESULT_OK, and callback is used as a script function name.
                String callback = data.getStringExtra("callback");
                String returnValue = data.getStringExtra("returnValue");
                // escape so the value stays inside the single-quoted JS string
                if(returnValue != null){
                    returnValue = returnValue.replace("\\", "\\\\").replace("'", "\\'")
                                        .replace("\n", "\\n").replace("\r", "\\r");
                }
                // Example: a returnValue of it's with callback done loads
                // javascript:done('it\'s'). A missing returnValue is joined in as the text null.
                wvNews.loadUrl("javascript:" + callback
                                    + "('" + returnValue + "')");
                break;
        default:
                break;
        }
	}
	
	@JavascriptInterface	
	public void toast(String msg)
	{
		// getActivity() supplies the context for the short toast.
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
	
	@JavascriptInterface	
	public void loadUrl(String url)
	{
		// Bridge methods run on a WebView thread, not the UI thread, so this only stores the page
		// and leaves the view changes and the load to handler's message 1. Tab listeners use the
		// same path.
		this.url = url;
		Message message = new Message();
		message.what = 1;
		handler.sendMessage(message);
	}
	
	View.OnClickListener btnRetry_Click = new View.OnClickListener() {
		public void onClick(View v) {
			// Hides the page behind the loading text and spinner before reloading url.
			// onPageFinished then hides the spinner, and the timer reveals the page.
			wvNews.setVisibility(View.GONE);
			tvLoading.setVisibility(View.VISIBLE);
	        proBarLoading.setVisibility(View.VISIBLE);
	        btnRetry.setVisibility(View.GONE);
	        tvLoading.setText("正在读取数据...");
			wvNews.loadUrl(url);
		}
	};
	
	View.OnClickListener btnText_Click = new View.OnClickListener() {
		public void onClick(View v) {
			// The tag is the function name from showButton, so a tag of save runs
			// javascript:save().
			wvNews.loadUrl("javascript:" + v.getTag() + "()");
		}
	};
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment. Message
	 * 1 shows the loading state and loads url, and message 2 reveals the WebView after a finished
	 * page.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1)
			{
				wvNews.setVisibility(View.GONE);
				tvLoading.setVisibility(View.VISIBLE);
		        proBarLoading.setVisibility(View.VISIBLE);
		        btnRetry.setVisibility(View.GONE);
		        tvLoading.setText("正在读取数据...");
				wvNews.loadUrl(url);
			}else if(msg.what == 2)
			{
				wvNews.setVisibility(View.VISIBLE);
			}
			super.handleMessage(msg);
		}
	};
}
