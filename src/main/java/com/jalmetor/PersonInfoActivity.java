/*
 * Shows a native menu of account pages for the signed-in user. Because the class extends
 * FinalActivity, setContentView binds each @ViewInject field and routes its click to the public
 * method named in the annotation, so that call in onCreate comes before any tap. Every entry
 * except back reads ServerIP and sessionStr from the "userInfo" preferences at click time, builds
 * a Member page URL and opens it in WebActivity with a title. The three editing pages also pass a
 * save button through showButton.
 */
package com.jalmetor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class PersonInfoActivity extends FinalActivity {

	//依赖注入view对象		
	@ViewInject(click="btnBack_Click",id=R.id.btnBack)
	Button btnBack;
	@ViewInject(click="layoutPersonInfo_Click",id=R.id.layoutPersonInfo)
	View layoutPersonInfo;
	@ViewInject(click="layoutDeptAdminInfo_Click",id=R.id.layoutDeptAdminInfo)
	View layoutDeptAdminInfo;
	@ViewInject(click="layoutQrcode_Click",id=R.id.layoutQrcode)
	View layoutQrcode;
	@ViewInject(click="layoutServiceItem_Click",id=R.id.layoutServiceItem)
	View layoutServiceItem;
	@ViewInject(click="layoutPwd_Click",id=R.id.layoutPwd)
	View layoutPwd;
	@ViewInject(click="layoutTurnout_Click",id=R.id.layoutTurnout)
	View layoutTurnout;
	@ViewInject(click="layoutRegister_Click",id=R.id.layoutRegister)
	View layoutRegister;
	
	
	/**
	 * Assigned in onCreate after setContentView; the click handlers read it, and they can fire
	 * only once the layout is on screen.
	 */
	SharedPreferences sharePref = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_info);
		// The same private store that PersonCenterFragment reads and clears on logout.
		sharePref = super.getSharedPreferences("userInfo",  android.content.Context.MODE_PRIVATE);	
	}
	
	// 二维码
	public void layoutQrcode_Click(View v){
				 String ServerIP = sharePref.getString("ServerIP","");
				 String sessionStr = sharePref.getString("sessionStr", "");				
				 Intent intent = new Intent(this, WebActivity.class);
			    // The same QR page that the fragment's ivQrcode_Click opens.
			    String url = "http://"+ServerIP+"/Mobile/Member/qrcodeInfo.do?sessionStr="+sessionStr;
				 intent.putExtra("url",url);
				 intent.putExtra("title","我的二维码");
				 startActivity(intent);   
			}
	// 管理员信息
	public void layoutDeptAdminInfo_Click(View v){
		String ServerIP = sharePref.getString("ServerIP","");
		String sessionStr = sharePref.getString("sessionStr", "");			
		 Intent intent = new Intent(this, WebActivity.class);
	    // Contact details of the administrators, shown as a single page with no action button.
	    String url = "http://"+ServerIP+"/Mobile/Member/ContactMsg.do?sessionStr="+sessionStr;
		 intent.putExtra("url",url);
		 intent.putExtra("title","管理员信息");
		 startActivity(intent);	
	}
	// 注册
	public void layoutRegister_Click(View v){
		String ServerIP = sharePref.getString("ServerIP","");
		String sessionStr = sharePref.getString("sessionStr", "");				
		 Intent intent = new Intent(this, WebActivity.class);
	    // Registration progress page, opened without an action button.
	    String url = "http://"+ServerIP+"/Mobile/Member/applyProgress.do?sessionStr="+sessionStr;
		 intent.putExtra("url",url);
		 intent.putExtra("title","注册进度");
		 startActivity(intent);
		
	}
	// 基本资料
	public void layoutPersonInfo_Click(View v){
		String ServerIP = sharePref.getString("ServerIP","");
		String sessionStr = sharePref.getString("sessionStr", "");	
		 Intent intent = new Intent(this, WebActivity.class);
	    String url = "http://"+ServerIP+"/Mobile/Member/memberInfo.do?sessionStr="+sessionStr;
		 intent.putExtra("url",url);
		 intent.putExtra("title","修改资料");
		 // Asks WebActivity for a 提交 button bound to the page's save function; the service item
		 // and password pages pass the same button.
		 intent.putExtra("showButton", "[{title:'提交',function:'save'}]");
		 startActivity(intent);
	}
	// 服务意向
	public void layoutServiceItem_Click(View v){
		String ServerIP = sharePref.getString("ServerIP","");
		String sessionStr = sharePref.getString("sessionStr", "");
		 Intent intent = new Intent(this, WebActivity.class);
	    String url = "http://"+ServerIP+"/Mobile/Member/memberFwitem.do?sessionStr="+sessionStr;
		 intent.putExtra("url",url);
		 intent.putExtra("title","服务意向");
		 intent.putExtra("showButton", "[{title:'提交',function:'save'}]");
		 startActivity(intent);
	}
	// 修改密码
	public void layoutPwd_Click(View v){
		String ServerIP = sharePref.getString("ServerIP","");
		String sessionStr = sharePref.getString("sessionStr", "");	
		 Intent intent = new Intent(this, WebActivity.class);
	    String url = "http://"+ServerIP+"/Mobile/Member/memberPwd.do?sessionStr="+sessionStr;
		 intent.putExtra("url",url);
		 intent.putExtra("title","修改密码");
		 intent.putExtra("showButton", "[{title:'提交',function:'save'}]");
		 startActivity(intent);
	}
	// 转出记录
	public void layoutTurnout_Click(View v){
		String ServerIP = sharePref.getString("ServerIP","");
		String sessionStr = sharePref.getString("sessionStr", "");	
		 Intent intent = new Intent(this, WebActivity.class);
	    // Transfer records page, shown as a single page with no action button.
	    String url = "http://"+ServerIP+"/Mobile/Member/trunoutList.do?sessionStr="+sessionStr;
		 intent.putExtra("url",url);
		 intent.putExtra("title","转出记录");
		 startActivity(intent);		
	}
	public void btnBack_Click(View v){
		// Closes this activity and returns to whatever launched it.
		this.finish();
	}
}
