/*
 * Lets an administrator edit the two server addresses that other screens read from the "userInfo"
 * preferences. On start it loads the saved ServerIP and AdminServerIP into the fields. The one
 * submit button works in two stages, chosen by which layout is visible: first it checks the
 * password and swaps in the server layout, then it saves the trimmed addresses and closes.
 */
package com.jalmetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SettingServerActivity extends FinalActivity {
	@ViewInject(click = "btnBack_Click", id = R.id.btnBack)
	Button btnBack;
	
	@ViewInject(id = R.id.layoutPassword)
	LinearLayout layoutPassword;
	
	@ViewInject(id = R.id.layoutServer)
	LinearLayout layoutServer;
	
	@ViewInject(click = "btnSubmit_Click", id = R.id.btnSubmit)
	TextView btnSubmit;
	
	@ViewInject(id = R.id.txtPassword)
	EditText txtPassword;
	
	@ViewInject(id = R.id.txtServerIP)
	EditText txtServerIP;

	@ViewInject(id = R.id.txtAdminServerIP)
	EditText txtAdminServerIP;
	
	SharedPreferences sharePref = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_setting_server);
		// Uses the same file and keys that SettingActivity reads, so the values saved here decide
		// its update URL.
		sharePref = super.getSharedPreferences("userInfo", Context.MODE_PRIVATE); 
		
		String ServerIP = sharePref.getString("ServerIP", "");
		String AdminServerIP = sharePref.getString("AdminServerIP", "");
		
		txtServerIP.setText(ServerIP);
		txtAdminServerIP.setText(AdminServerIP);
		
	}

	public void btnBack_Click(View v) {
		finish();
	}
	
	// 先校验密码，通过后显示服务器设置并保存
	public void btnSubmit_Click(View v)
	{
		// The password layout's visibility is the stage flag: while it is visible a press checks
		// the password, and once it is gone a press saves.
		if(layoutPassword.getVisibility() == View.VISIBLE)
		{
			// Exact, case-sensitive match on the untrimmed input; a wrong entry leaves the stage
			// unchanged.
			if(txtPassword.getText().toString().equals("ADMIN_PASSWORD_PLACEHOLDER"))	
			{
				layoutPassword.setVisibility(View.GONE);
				layoutServer.setVisibility(View.VISIBLE);
			}
			else
			{
				Toast.makeText(this, "密码错误。", Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			SharedPreferences.Editor edit = sharePref.edit();
			edit.putString("ServerIP", txtServerIP.getText().toString().trim());				
			edit.putString("AdminServerIP", txtAdminServerIP.getText().toString().trim());				
			// commit writes synchronously before the toast and finish, so the settings screen sees
			// the new values when it next reads them.
			edit.commit();
			Toast.makeText(this, "保存成功", Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
