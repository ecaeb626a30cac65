/*
 * Fragment holding a store menu with three actions: scan a code, open settings, and log out.
 * onCreateView inflates the layout, then FinalActivity.initInjectedView binds the three annotated
 * views and routes their clicks to the public methods of the same names. It also loads the
 * "userInfo" preferences that logout edits. Logout asks for confirmation, removes the stored login
 * keys, re-registers push, then opens LoginActivity and finishes the host activity.
 */
package com.jalmetor;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.android.tpush.XGPushManager;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class StoreCenterFragment extends Fragment {

	View view;
	/**
	 * The click value must match a public method name exactly, because the injector looks up the
	 * handler by that name.
	 */
	@ViewInject(click = "layoutScan_Click", id = R.id.layoutScan)
	View layoutScan;
	
	@ViewInject(click = "layoutSetting_Click", id = R.id.layoutSetting)
	View layoutSetting;
	
	@ViewInject(click = "btnLogout_Click", id = R.id.btnLogout)
	TextView btnLogout;
	
	SharedPreferences sharePref = null;
	
	/** 请求码 */
	private static final int SCANNING_REQUEST_CODE = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_store_center, container, false);
		// Binding has to follow the inflate, since the annotated ids are looked up in this view.
		FinalActivity.initInjectedView(this, view);
		sharePref = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		return view;
	}
	
	public void layoutScan_Click(View v) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), CaptureActivity.class);
		// The scan result comes back to this fragment's onActivityResult under request code 1; the
		// "type" extra of "1" is passed to the scanner.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("type", "1");
		startActivityForResult(intent, SCANNING_REQUEST_CODE);
	}
	
	public void layoutSetting_Click(View v) {
		Intent intent = new Intent(getActivity(), SettingActivity.class);
		startActivity(intent);
	}
	
	public void btnLogout_Click(View v) {
		new AlertDialog.Builder(getActivity())  
		.setTitle("注销提示")  
		.setMessage("您确定注销吗？")  
		.setIcon(android.R.drawable.ic_dialog_info)  
		.setPositiveButton("确定",  
		new DialogInterface.OnClickListener() {  
		@Override  
		public void onClick(DialogInterface arg0, int arg1) {  
		
		//清除登录信息
		SharedPreferences.Editor editor = sharePref.edit();
		// Only these four keys are removed; other userInfo entries, such as ServerIP, survive
		// logout.
		editor.remove("userid");
		editor.remove("loginTm");
		editor.remove("sessionStr");
		editor.remove("logoutJustNow");
		
		editor.commit();	
		
		// Push is registered again with "*" as the account argument before leaving for login.
		XGPushManager.registerPush(getActivity().getApplicationContext(),"*");
		
		Toast.makeText(getActivity(), "注销成功。", Toast.LENGTH_SHORT).show();
		
		//页面跳转
		Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
		startActivity(loginIntent);
		// Finishing the host activity means Back from the login screen does not return to this
		// menu.
		getActivity().finish();		

		}  
		})  
		.setNegativeButton("取消",  
		new DialogInterface.OnClickListener() {  
		  
		@Override  
		public void onClick(DialogInterface dialog, int which) {  
		
		}  
		})  
		.create()  
		.show(); 	
	}
}
