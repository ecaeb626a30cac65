/*
 * Shows a full-screen splash image for three seconds, then opens LoginActivity and closes itself.
 * On the first start it writes default server addresses into the "userInfo" preferences. It then
 * starts analytics and push registration and shows the advertisement image whose URL is cached, or
 * a bundled image if none is cached. In the background it asks the server for the current image,
 * which replaces both the shown image and the cached URL when a usable answer comes back. The
 * delayed jump to login runs whether or not that request has finished.
 */
package com.jalmetor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tencent.android.tpush.XGPushManager;
import com.tencent.stat.StatService;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends FinalActivity {

	// 延迟3秒
	private final int SPLASH_DISPLAY_LENGTH = 3000;
	
	/**
	 * FinalActivity binds this field by id once setContentView has run, so it is usable right
	 * after that call.
	 */
	@ViewInject(id = R.id.imgSplash)
	ImageView imgSplash;

	
	SharedPreferences sharePref = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//纯代码的实现全屏的方法
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window flags and the no-title feature are set before setContentView, which they must
		// precede to take effect.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);

		sharePref = super.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		
		//判断参数是否为空
		if (sharePref.getString("ServerIP", "").equals("")) {
			// Defaults are written only when ServerIP is empty or absent, so values saved later
			// are never overwritten here.
			SharedPreferences.Editor editor = sharePref.edit();
			editor.putString("ServerIP", "203.0.113.10");
			editor.putString("AdminServerIP", "203.0.113.10/jmyg");
			editor.commit();
		}

		//腾讯统计
		StatService.trackCustomEvent(this, "onCreate", "");

		//信鸽推送sdk
		XGPushManager.registerPush(getApplicationContext());
		
		//界面广告
		if (sharePref.getString("AdvImage", "").equals("")) {
			imgSplash.setImageResource(R.drawable.splash1);
		} else {			
			//设置默认图片
			Bitmap defaultFaceImg = BitmapFactory.decodeResource(getResources(), R.drawable.splash1);
			FinalBitmap fb = FinalBitmap.create(this);
			// The bundled splash bitmap is shown while the cached URL loads and stays if loading
			// fails.
			fb.display(imgSplash, sharePref.getString("AdvImage", ""), defaultFaceImg, defaultFaceImg);
		}		
		bindAdvertisementImage();
		
		
		
		// The Handler posts to the main thread, so the jump runs 3000 ms after onCreate, on the UI
		// thread.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// 页面跳转
				Intent mainIntent = new Intent(SplashActivity.this,
						LoginActivity.class);
				mainIntent.putExtra("from", "SplashActivity");
				SplashActivity.this.startActivity(mainIntent);
				SplashActivity.this.finish();
			}

		}, SPLASH_DISPLAY_LENGTH);

	}

	/**
	 * 绑定广告图片
	 */
	private void bindAdvertisementImage() {
		String ServerIP = sharePref.getString("ServerIP", "");
		// Uses the ServerIP just stored or defaulted in onCreate, so it is never empty at this
		// point.
		String url = "http://" + ServerIP + "/Mobile/Service/getAdvImage.do";
		FinalHttp fh = new FinalHttp();
		fh.get(url, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String result) {
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						int retCode = jsonObject.getInt("result");
						// Only result code 0 with a non-empty data array and a non-empty url in
						// its first item changes anything; malformed JSON is caught and ignored,
						// leaving the current image.
						if (retCode == 0) {
							JSONArray ja = jsonObject.getJSONArray("data");
							if (ja.length() > 0) {
								JSONObject tempObj = ja.getJSONObject(0);
								if (!tempObj.getString("url").equals("")) {
									//绑定图片
									String ImageUrl = "http://" + ServerIP + tempObj.getString("url");
									FinalBitmap fb = FinalBitmap.create(SplashActivity.this);
									fb.display(imgSplash, ImageUrl);
									
									SharedPreferences.Editor editor = sharePref.edit();
									editor.putString("AdvImage", ImageUrl);
									editor.commit();
									
								}
							}
						}
					} catch (JSONException e) {

					}
				}
			}
		});
	}
}
