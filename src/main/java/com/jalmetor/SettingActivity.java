/*
 * Settings screen that checks for updates, opens the about screen and goes back. The update check
 * reads the ServerIP that the server settings screen saves in the "userInfo" preferences and
 * requests the update endpoint through FinalHttp. It then compares the first returned version with
 * the installed versionName as numbers. A higher server version brings a dialog that can open the
 * APK address; otherwise a toast says the app is current. Results arrive in asynchronous callbacks
 * that use this activity as context.
 */
package com.jalmetor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends FinalActivity {
	@ViewInject(click = "btnBack_Click", id = R.id.btnBack)
	Button btnBack;
	
	@ViewInject(click = "trUpdate_Click", id = R.id.trUpdate)
	View trUpdate;
	
	@ViewInject(click = "trAboutUs_Click", id = R.id.trAboutUs)
	View trAboutUs;
	
	/**
	 * Set in onCreate; checkUpdate reads it, so it needs onCreate to have run.
	 */
	SharedPreferences sharePref = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_setting);
		
		sharePref = super.getSharedPreferences("userInfo", Context.MODE_PRIVATE); 
		
	}

	public void trUpdate_Click(View v)
	{
		checkUpdate();
	}
	
	private void checkUpdate()
	{
		final String ServerIP = sharePref.getString("ServerIP", "");
		final String url = "http://" + ServerIP + "/Mobile/Service/update.do?Type=ANDROID_CLIENT";
		FinalHttp fh = new FinalHttp();
        fh.get(url, new AjaxCallBack<String>() {       
            @Override
            public void onSuccess(String result) {
            	try
            	{
            		// A null body ends the check with no message.
            		if(result == null)
            			return;
            		
	            	JSONObject jsonObject = new JSONObject(result);
					// Only result code 0 is acted on; any other code, or an empty data array, ends
					// without feedback.
					int retCode = jsonObject.getInt("result");
					if (retCode == 0) {
						JSONArray ja = jsonObject.getJSONArray("data");
						if(ja.length() > 0){
							final JSONObject tempObj = ja.getJSONObject(0);
							
							// Versions compare as doubles, so "1.10" becomes 1.1 and counts as
							// lower than "1.9".
							Double version_server = tempObj.getDouble("version");
							// The download address uses the same server, with the entry's "url"
							// field placed under /download/.
							final String apkUrl = "http://" + ServerIP + "/download/" + tempObj.getString("url");

							// Stays 0.0 if the package lookup fails, so any server version above 0
							// brings up the prompt.
							Double version_phone = 0.0; 
							PackageManager pm = getPackageManager();
							try {
								PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
								// A versionName that is not a plain number, such as "1.2.3",
								// throws NumberFormatException, which the JSONException handler
								// below does not catch.
								version_phone = Double.valueOf(pi.versionName);
							} catch (PackageManager.NameNotFoundException e) {
							}
							if(version_phone < version_server)
							{
							    //创建对话框
							    new AlertDialog.Builder(SettingActivity.this)
							    .setTitle("更新提示")//设置对话框标题
							    .setMessage("检测到新版程序，是否更新？")//设置显示的内容
							    .setIcon(android.R.drawable.ic_dialog_info)//设置图标
							    .setPositiveButton("立即更新",new DialogInterface.OnClickListener() {//添加确定按钮
							
							        @Override
							        public void onClick(DialogInterface arg0, int arg1) {//确定按钮的响应事件
							        	// apkUrl is final so this listener can use it after the
							        	// callback returns.
							        	appUpdate(apkUrl);
							        }
							
							    }).setNegativeButton("以后再说",new DialogInterface.OnClickListener() {//添加取消
							
							        @Override
							        public void onClick(DialogInterface dialog, int which) {
							            
							
							        }
							    }).create().show();//显示此对话框
							}
							else
								Toast.makeText(SettingActivity.this, "当前版本已经是最新版本",Toast.LENGTH_SHORT).show();
						}
					}
		        }
            	catch(JSONException e)
            	{
            		// Malformed JSON or missing "result", "data", "version" or "url" keys end up
            		// here, and the parser's message is shown.
            		Toast.makeText(SettingActivity.this, "检查更新失败：" + e.getMessage(),Toast.LENGTH_SHORT).show();
            	}
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {

            	// Network and HTTP errors come here with FinalHttp's message text.
            	Toast.makeText(SettingActivity.this, "检查更新失败：" + strMsg,Toast.LENGTH_SHORT).show();
            }
        });
	}
	
	private void appUpdate(String apkUrl)
	{
		// The APK is not downloaded here; the address goes to whichever app handles ACTION_VIEW
		// for it.
		Uri uri = Uri.parse(apkUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
	
	public void trAboutUs_Click(View v)
	{
    	// The about screen is also where five logo taps open the server settings.
    	Intent intent = new Intent(this, SettingAboutUsActivity.class);
    	startActivity(intent);
	}

	public void btnBack_Click(View v) {
		finish();
	}
}
