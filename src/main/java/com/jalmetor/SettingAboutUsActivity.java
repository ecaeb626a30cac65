/*
 * Shows the installed version on the about screen, shares a fixed text through the system chooser,
 * and opens the server settings screen after repeated taps on the logo. FinalActivity fills the
 * annotated fields and sends their clicks to the named public methods.
 */
package com.jalmetor;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SettingAboutUsActivity extends FinalActivity {
	@ViewInject(id = R.id.tvVersion)
	TextView tvVersion;

	@ViewInject(click = "btnBack_Click", id = R.id.btnBack)
	Button btnBack;

	@ViewInject(click = "btnShare_Click", id = R.id.btnShare)
	Button btnShare;

	@ViewInject(click = "ivLogo_Click", id = R.id.ivLogo)
	ImageView ivLogo;

	/**
	 * Counts logo taps since the server settings screen was last opened. It lives only in this
	 * instance and is not saved.
	 */
	int clickCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_about_us);
		// Runs after setContentView, because the injected tvVersion is only usable once the layout
		// is set.
		bindVersion();
	}

	private void bindVersion() {
		PackageManager pm = getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, the exception is swallowed and the text view keeps
			// whatever the layout gave it.
			tvVersion.setText(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public void btnBack_Click(View v) {
		finish();
	}

	public void btnShare_Click(View v) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT,
				"“示例应用”，志愿服务平台，快快下载！http://download.example/Mobile/download.do");
		// NEW_TASK is set on the shared intent; the chooser itself is started from this activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, "分享给小伙伴"));

	}
	
	// 连续点击标志五次后进入服务器设置
	public void ivLogo_Click(View v)
	{
		clickCount++;
		// For example, the fifth tap makes the count 5, resets it to 0 and opens the screen, so
		// the tenth tap opens it again.
		if(clickCount >= 5)
		{
			clickCount = 0;
			Intent intent = new Intent(this, SettingServerActivity.class);
			startActivity(intent);
		}
	}
}
