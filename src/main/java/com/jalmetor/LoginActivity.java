/*
 * Runs the sign-in screen. On create it jumps straight to MainActivity when the "userInfo"
 * preferences hold a saved session string. Otherwise it restores the login mode last used and,
 * when opened from SplashActivity, asks the server whether a newer client build exists. Two
 * checkbox images act as a three-way mode switch (member, dept, store) that btnLogin_Click reads
 * to pick one of three login requests. Each login sends the encoded credentials as GET parameters
 * and shows a cancellable progress dialog. On success it saves the session, user id, mode code and
 * login time to the same preferences, registers for push and opens MainActivity.
 */
package com.jalmetor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.android.tpush.XGPushManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FinalActivity {
	//用户名密码控件
	@ViewInject(id = R.id.txtUserId)
	EditText txtUserId;
	@ViewInject(id = R.id.txtPassword)
	EditText txtPassword;	
	//按钮控件
	@ViewInject(id = R.id.btnRegister, click = "btnRegister_Click")
	TextView btnRegister;
	@ViewInject(id = R.id.btnLogin, click = "btnLogin_Click")
	Button btnLogin;		
	@ViewInject(id = R.id.btnDept, click = "btnDept_Click")
	Button btnDept;	
	@ViewInject(id = R.id.btnStore, click = "btnStore_Click")
	Button btnStore;	
	@ViewInject(id = R.id.ivCheckBoxDept, click = "btnDept_Click")
	ImageView ivCheckBoxDept;
	@ViewInject(id = R.id.ivCheckBoxStore, click = "btnStore_Click")
	ImageView ivCheckBoxStore;
	@ViewInject(id = R.id.ivLogo, click = "ivLogo_Click")
	ImageView ivLogo;	
	@ViewInject(id = R.id.btnForgetPassword, click = "btnForgetPassword_Click")
	TextView btnForgetPassword;
	
	/**
	 * Assigned in onCreate and read by every handler for server addresses and session keys, so no
	 * handler may run before onCreate.
	 */
	SharedPreferences sharePref = null;
	/**
	 * Counts taps on the logo; it only resets after reaching five, so taps accumulate across the
	 * activity's lifetime rather than needing to be quick.
	 */
	int clickCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// The same "userInfo" file holds configuration (ServerIP, AdminServerIP) and session keys
		// (sessionStr, userid, isdept, loginTm, loginJustNow).
		sharePref = super.getSharedPreferences("userInfo", MODE_PRIVATE);

		// 如果之前登录过，就直接跳转到主页面，不用重新登录
		String sessionStr = sharePref.getString("sessionStr", "");
		// A non-empty session means an earlier login succeeded and no failed login cleared it
		// since; finish() drops this screen so Back from MainActivity does not return here.
		if (sessionStr != null && !sessionStr.equals("")) {
			Intent mainIntent = new Intent(LoginActivity.this,
					MainActivity.class);
			startActivity(mainIntent);
			finish();
		} else {
			// 检查是否有更新版本
			Intent intent = super.getIntent();

			// isdept records the mode of the last successful login: "0" member, "1" dept, "2"
			// store. Showing the matching checkbox makes btnLogin_Click reuse that mode; "0"
			// leaves both images as the layout sets them.
			String isdept = sharePref.getString("isdept", "0");
			if (isdept.equals("1")) {
				ivCheckBoxDept.setVisibility(View.VISIBLE);
			}
			if (isdept.equals("2")) {
				ivCheckBoxStore.setVisibility(View.VISIBLE);
			}
			
			String from = intent.getStringExtra("from");
			// The update check runs only on the launch path from SplashActivity, so reaching this
			// screen any other way does not prompt again.
			if (from != null && from.equals("SplashActivity")) {
				checkUpdate();
			}
		}
	}

	/**
	 * Expects a body like {result:0, data:[{version, url}]} and reads only the first data entry; a
	 * non-zero result, empty array or JSON error ends silently with no prompt.
	 */
	private void checkUpdate() {
		final String ServerIP = sharePref.getString("ServerIP", "");

		String url = "http://" + ServerIP
				+ "/Mobile/Service/update.do?Type=ANDROID_CLIENT";
		FinalHttp fh = new FinalHttp();
		fh.get(url, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String result) {
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						int retCode = jsonObject.getInt("result");
						if (retCode == 0) {
							JSONArray ja = jsonObject.getJSONArray("data");
							if (ja.length() > 0) {
								JSONObject tempObj = ja.getJSONObject(0);
								// Versions compare as doubles: server 1.3 against a phone
								// versionName of "1.2" gives 1.2 < 1.3, so the prompt appears.
								Double version_server = tempObj.getDouble("version");
								// The APK is fetched from /download/ on the same server; final so
								// the dialog listener can capture it.
								final String apkUrl = "http://" + ServerIP
										+ "/download/" + tempObj.getString("url");
								Double version_phone = 0.0;
								PackageManager pm = LoginActivity.this
										.getPackageManager();
								try {
							        PackageInfo pi = pm.getPackageInfo(
									        LoginActivity.this.getPackageName(), 0);
									// If the package lookup fails, version_phone stays 0.0, so any
									// positive server version triggers the prompt.
									version_phone = Double.valueOf(pi.versionName);
								} catch (PackageManager.NameNotFoundException e) {}
								
								if (version_phone < version_server) {
									new AlertDialog.Builder(LoginActivity.this)
									.setTitle("更新提示")
									.setMessage("检测到新版程序，是否更新？")
									.setIcon(android.R.drawable.ic_dialog_info)
									.setPositiveButton("立即更新",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface arg0,
														int arg1) {
													appUpdate(apkUrl);
												}
											})
											.setNegativeButton("以后再说",
													new DialogInterface.OnClickListener() {
														// Declining just closes the dialog; the login screen
														// stays usable and the check is not repeated until
														// the next launch from SplashActivity.
														@Override
														public void onClick(DialogInterface dialog, int which) {}
													}).create().show();
								}
							}
						}
					} catch (JSONException e) {}
				}
			}
		});
	}

	/**
	 * Hands the download URL to the system with ACTION_VIEW; whichever app handles that http link
	 * performs the download.
	 */
	private void appUpdate(String apkUrl) {
		// 调用系统程序进行更新
		Uri uri = Uri.parse(apkUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public void btnRegister_Click(View v) {
		final String ServerIP = sharePref.getString("ServerIP", "");
		
		// 进入注册页
		Intent intent = new Intent(LoginActivity.this, WebActivity.class);
		String url = "http://" + ServerIP + "/Mobile/Member/memberRegister.do";
		intent.putExtra("url", url);
		intent.putExtra("title", "会员注册");
		// Passed unchanged to WebActivity as a button spec: one button titled 提交 bound to the page
		// function 'save'.
		intent.putExtra("showButton", "[{title:'提交',function:'save'}]");
		startActivity(intent);
	}

	/**
	 * Both images hidden selects member login; the click handlers keep at most one visible. An
	 * image left INVISIBLE rather than GONE or VISIBLE matches no branch, and the tap does
	 * nothing.
	 */
	public void btnLogin_Click(View v) {
		if(ivCheckBoxDept.getVisibility() == View.GONE && ivCheckBoxStore.getVisibility() == View.GONE) {
			loginMember();
		}
		else if(ivCheckBoxDept.getVisibility() == View.VISIBLE) {
			loginDept();
		}
		else if(ivCheckBoxStore.getVisibility() == View.VISIBLE) {
			loginStore();
		}
	}

	/**
	 * The user id is trimmed but the password is not, so leading or trailing spaces in a password
	 * are sent as typed.
	 */
	private void loginMember() {
		String userid = txtUserId.getText().toString().trim();
		String password = txtPassword.getText().toString();

		if (userid.equals("") || password.equals("")) {
			Toast.makeText(this, "请填写用户名和密码！", Toast.LENGTH_LONG).show();
			return;
		}

		final String ServerIP = sharePref.getString("ServerIP", "");
		String tmpUserId = "";
		String tmpPassword = "";
		try {
			// Encoding keeps the query intact: "a b&c" becomes "a+b%26c", so an '&' in a password
			// cannot start a new parameter.
			tmpUserId = URLEncoder.encode(userid,"utf-8");
			tmpPassword = URLEncoder.encode(password,"utf-8");
		} catch (UnsupportedEncodingException e) {}
		// Final copy so the success callback can build the branch-choice URL with the already
		// encoded id.
		final String tmpUserId1 = tmpUserId;
		String url = "http://" + ServerIP + "/Mobile/Service/login.do?UserId="
				+ tmpUserId + "&Password=" + tmpPassword;
		// 日志中不输出密码
		Log.i("MyLog", url.substring(0, url.lastIndexOf("&Password=")));

		// The dialog is shown from onStart. Cancel only dismisses it; the request keeps running,
		// and its callback can still log in and navigate.
		final ProgressDialog progressDiag = new ProgressDialog(
				LoginActivity.this);
		progressDiag.setTitle("登录提示");
		progressDiag.setMessage("正在登录账户，请稍候");
		progressDiag.setButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				progressDiag.dismiss();
			}
		});

		FinalHttp fh = new FinalHttp();
		fh.get(url, new AjaxCallBack<String>() {
			@Override
			public void onStart() {
				progressDiag.show();
			}

			@Override
			public void onSuccess(String result) {
				if (result == null) {
					Toast.makeText(LoginActivity.this, "返回数据为空",
							Toast.LENGTH_SHORT).show();
					progressDiag.dismiss();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// Member and store responses carry their status under "result"; the dept
						// service uses "code".
						int retCode = jsonObject.getInt("result");
						if (retCode == 0) {
							// All keys are committed together. A missing sessionStr key throws
							// before commit, so a malformed success response writes nothing.
							SharedPreferences.Editor edit = sharePref.edit();
							edit.putString("sessionStr",
									jsonObject.getString("sessionStr"));
							edit.putString("userid", userid);
							edit.putString("isdept", "0");
							
							// loginTm is stored as a local-time "yyyy-MM-dd HH:mm:ss" string.
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							edit.putString("loginTm", df.format(new Date()));
							edit.putBoolean("loginJustNow", true);
							edit.commit();

							// 启动信鸽推送SDK
							Context context = getApplicationContext();
							// The push account is the mode prefix plus an id: "0_"+mid here,
							// "2_"+userid for dept, "3_"+mid for store. The same number in
							// different modes therefore registers distinct accounts.
							XGPushManager.registerPush(context, "0_"
									+ jsonObject.getString("mid"));

							Toast.makeText(LoginActivity.this, "登录成功。",
									Toast.LENGTH_SHORT).show();
							progressDiag.dismiss();

							// 跳转到主页面
							Intent mainIntent = new Intent(LoginActivity.this,
									MainActivity.class);
							// Marks the MainActivity launch as coming from a fresh login, unlike
							// the saved-session jump in onCreate, which adds no extra.
							mainIntent.putExtra("from", "LoginActivity");
							startActivity(mainIntent);
							finish();
						} else if (retCode == 2) { //该用户对应多个机构
							Intent intent = new Intent(LoginActivity.this, WebActivity.class);
							String url = "http://" + ServerIP + "/Mobile/Member/choiceBranch.do?username=" + tmpUserId1;
							intent.putExtra("url", url);
							intent.putExtra("title", "机构选择");
							startActivity(intent);
							progressDiag.dismiss();
							
							txtUserId.setText("");
							txtPassword.setText("");
						} else {
							// Any other code clears the session keys but keeps isdept and the
							// server addresses, so the chosen mode survives a failed attempt.
							SharedPreferences.Editor edit = sharePref.edit();
							edit.remove("sessionStr");
							edit.remove("userid");
							edit.remove("loginTm");
							edit.remove("loginJustNow");
							edit.commit();

							progressDiag.dismiss();
							Toast.makeText(LoginActivity.this,
									jsonObject.getString("msg"),
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						// Also reached when the body is not JSON or a read key such as "msg" is
						// missing; the dialog is dismissed either way.
						Toast.makeText(LoginActivity.this,
								"很抱歉，出现错误。" + e.getMessage(), Toast.LENGTH_SHORT)
								.show();
						progressDiag.dismiss();
					}
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(LoginActivity.this, "登录失败，请重试。",
						Toast.LENGTH_SHORT).show();
				progressDiag.dismiss();
			}
		});
	}
	
	/**
	 * Mirrors loginMember, with these differences: it uses AdminServerIP, the /mobile/ssologin.do
	 * path and lowercase parameter names, and reads the status from "code". It takes the push id
	 * from a numeric "userid", has no branch-choice case and shows a fixed failure text instead of
	 * a server message.
	 */
	private void loginDept() {
		String userid = txtUserId.getText().toString().trim();
		String password = txtPassword.getText().toString();

		if (userid.equals("") || password.equals("")) {
			Toast.makeText(this, "请填写用户名和密码！", Toast.LENGTH_LONG).show();
			return;
		}

		final String AdminServerIP = sharePref.getString("AdminServerIP", "");
		String tmpUserId = "";
		String tmpPassword = "";
		try {
			tmpUserId = URLEncoder.encode(userid,"utf-8");
			tmpPassword = URLEncoder.encode(password,"utf-8");
		} catch (UnsupportedEncodingException e) {}
		String url = "http://" + AdminServerIP + "/mobile/ssologin.do?loginId="
				+ tmpUserId + "&password=" + tmpPassword;
		// 日志中不输出密码
		Log.i("MyLog", url.substring(0, url.lastIndexOf("&password=")));

		final ProgressDialog progressDiag = new ProgressDialog(
				LoginActivity.this);
		progressDiag.setTitle("登录提示");
		progressDiag.setMessage("正在登录账户，请稍候");
		progressDiag.setButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				progressDiag.dismiss();
			}
		});

		FinalHttp fh = new FinalHttp();
		fh.get(url, new AjaxCallBack<String>() {
			@Override
			public void onStart() {
				progressDiag.show();
			}

			@Override
			public void onSuccess(String result) {
				if (result == null) {
					Toast.makeText(LoginActivity.this, "返回数据为空",
							Toast.LENGTH_SHORT).show();
					progressDiag.dismiss();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(result);
						int retCode = jsonObject.getInt("code");
						if (retCode == 0) {
							SharedPreferences.Editor edit = sharePref.edit();
							edit.putString("sessionStr",
									jsonObject.getString("sessionStr"));
							edit.putString("userid", userid);
							// Mode "1" makes onCreate show the dept checkbox next time.
							edit.putString("isdept", "1");
							
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							edit.putString("loginTm", df.format(new Date()));
							edit.putBoolean("loginJustNow", true);
							edit.commit();

							// 启动信鸽推送SDK
							Log.d("MyLog", "信鸽注册用户：2_"
									+ jsonObject.getInt("userid"));
							Context context = getApplicationContext();
							XGPushManager.registerPush(context, "2_"
									+ jsonObject.getInt("userid"));

							Toast.makeText(LoginActivity.this, "登录成功。",
									Toast.LENGTH_SHORT).show();
							progressDiag.dismiss();

							// 跳转到主页面
							Intent mainIntent = new Intent(LoginActivity.this,
									MainActivity.class);
							mainIntent.putExtra("from", "LoginActivity");
							startActivity(mainIntent);
							finish();
						} else {
							SharedPreferences.Editor edit = sharePref.edit();
							edit.remove("sessionStr");
							edit.remove("userid");
							edit.remove("loginTm");
							edit.remove("loginJustNow");
							edit.commit();

							progressDiag.dismiss();
							Toast.makeText(LoginActivity.this,
									"登录失败，请重试。",
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						Toast.makeText(LoginActivity.this,
								"很抱歉，出现错误。" + e.getMessage(), Toast.LENGTH_SHORT)
								.show();
						progressDiag.dismiss();
					}
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(LoginActivity.this, "登录失败，请重试。",
						Toast.LENGTH_SHORT).show();
				progressDiag.dismiss();
			}
		});
	}

	/**
	 * Same flow as loginMember against loginStore.do. It stores mode "2", registers push as
	 * "3_"+mid and has no branch-choice case.
	 */
	private void loginStore() {
		String userid = txtUserId.getText().toString().trim();
		String password = txtPassword.getText().toString();

		if (userid.equals("") || password.equals("")) {
			Toast.makeText(this, "请填写用户名和密码！", Toast.LENGTH_LONG).show();
			return;
		}

		final String ServerIP = sharePref.getString("ServerIP", "");
		String tmpUserId = "";
		String tmpPassword = "";
		try {
			tmpUserId = URLEncoder.encode(userid,"utf-8");
			tmpPassword = URLEncoder.encode(password,"utf-8");
		} catch (UnsupportedEncodingException e) {}
		String url = "http://" + ServerIP + "/Mobile/Service/loginStore.do?UserId="
				+ tmpUserId + "&Password=" + tmpPassword;
		// 日志中不输出密码
		Log.i("MyLog", url.substring(0, url.lastIndexOf("&Password=")));

		final ProgressDialog progressDiag = new ProgressDialog(
				LoginActivity.this);
		progressDiag.setTitle("登录提示");
		progressDiag.setMessage("正在登录账户，请稍候");
		progressDiag.setButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				progressDiag.dismiss();
			}
		});

		FinalHttp fh = new FinalHttp();
		fh.get(url, new AjaxCallBack<String>() {
			@Override
			public void onStart() {
				progressDiag.show();
			}

			@Override
			public void onSuccess(String result) {
				if (result == null) {
					Toast.makeText(LoginActivity.this, "返回数据为空",
							Toast.LENGTH_SHORT).show();
					progressDiag.dismiss();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(result);
						int retCode = jsonObject.getInt("result");
						if (retCode == 0) {
							SharedPreferences.Editor edit = sharePref.edit();
							edit.putString("sessionStr",
									jsonObject.getString("sessionStr"));
							edit.putString("userid", userid);
							edit.putString("isdept", "2");
							
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							edit.putString("loginTm", df.format(new Date()));
							edit.putBoolean("loginJustNow", true);
							edit.commit();

							// 启动信鸽推送SDK
							Context context = getApplicationContext();
							XGPushManager.registerPush(context, "3_"
									+ jsonObject.getString("mid"));

							Toast.makeText(LoginActivity.this, "登录成功。",
									Toast.LENGTH_SHORT).show();
							progressDiag.dismiss();

							// 跳转到主页面
							Intent mainIntent = new Intent(LoginActivity.this,
									MainActivity.class);
							mainIntent.putExtra("from", "LoginActivity");
							startActivity(mainIntent);
							finish();
						} else {
							SharedPreferences.Editor edit = sharePref.edit();
							edit.remove("sessionStr");
							edit.remove("userid");
							edit.remove("loginTm");
							edit.remove("loginJustNow");
							edit.commit();

							progressDiag.dismiss();
							Toast.makeText(LoginActivity.this,
									jsonObject.getString("msg"),
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						Toast.makeText(LoginActivity.this,
								"很抱歉，出现错误。" + e.getMessage(), Toast.LENGTH_SHORT)
								.show();
						progressDiag.dismiss();
					}
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(LoginActivity.this, "登录失败，请重试。",
						Toast.LENGTH_SHORT).show();
				progressDiag.dismiss();
			}
		});
	}
	
	/**
	 * Toggles dept mode and always hides the store image, so at most one mode is selected. The
	 * label button and the image share this handler.
	 */
	public void btnDept_Click(View v) {
		if(ivCheckBoxDept.getVisibility() == View.GONE) {
			ivCheckBoxDept.setVisibility(View.VISIBLE);
		}
		else {
			ivCheckBoxDept.setVisibility(View.GONE);
		}
		ivCheckBoxStore.setVisibility(View.GONE);
	}
	
	/**
	 * Same toggle for store mode, always hiding the dept image.
	 */
	public void btnStore_Click(View v) {
		if(ivCheckBoxStore.getVisibility() == View.GONE) {
			ivCheckBoxStore.setVisibility(View.VISIBLE);
		}
		else {
			ivCheckBoxStore.setVisibility(View.GONE);
		}
		ivCheckBoxDept.setVisibility(View.GONE);
	}	
	
	public void ivLogo_Click(View v) {
		clickCount++;
		// The fifth tap opens SettingServerActivity and resets the counter, so another five taps
		// are needed to open it again.
		if(clickCount >= 5) {
			clickCount = 0;
			Intent intent = new Intent(LoginActivity.this, SettingServerActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Opens the forgot-password page in WebActivity; unlike registration it passes no showButton
	 * extra.
	 */
	public void btnForgetPassword_Click(View v) {
		final String ServerIP = sharePref.getString("ServerIP", "");
		// 进入忘记密码页 
		Intent intent = new Intent(LoginActivity.this, WebActivity.class);
		String url = "http://" + ServerIP + "/Mobile/Web/forgetPwd.do";
		intent.putExtra("url", url);
		intent.putExtra("title", "忘记密码");
		startActivity(intent);
	}
}
