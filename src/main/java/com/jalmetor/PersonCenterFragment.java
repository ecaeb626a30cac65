/*
 * Shows the signed-in user's profile card and a menu of personal pages. onCreateView binds the
 * views and their click handlers from the @ViewInject annotations. It also opens the "userInfo"
 * preferences that every other method reads, so it must run before onResume, onShowView or any
 * click. bindInfo fetches the profile as JSON over HTTP and fills in the name, card number,
 * branch, star icons, reminder badge and photo, using showStars to turn the level into icons. The
 * menu handlers build server URLs that carry the stored session string and open them in
 * WebActivity, while logout clears the session and returns to LoginActivity.
 */
package com.jalmetor;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.android.tpush.XGPushManager;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonCenterFragment extends Fragment{

	//依赖注入view对象
		@ViewInject(id=R.id.ivPhoto)
		ImageView ivPhoto;
		@ViewInject(id=R.id.tvNo)
		TextView tvNo;
		@ViewInject(id=R.id.tvName)
		TextView tvName;
		@ViewInject(id=R.id.tvBranch)
		TextView tvBranch;
		@ViewInject(click="ivQrcode_Click",id=R.id.ivQrcode)
		ImageView ivQrcode;
		@ViewInject(click="layoutScan_Click",id=R.id.layoutScan)
		View layoutScan;
		@ViewInject(click="layoutSetting_Click",id=R.id.layoutSetting)
		View layoutSetting;
		@ViewInject(click="layoutPersonInfo_Click",id=R.id.layoutPersonInfo)
		View layoutPersonInfo;
		@ViewInject(click="layoutMyActivity_Click",id=R.id.layoutMyActivity)
		View layoutMyActivity;
		@ViewInject(click="layoutMyTrain_Click",id=R.id.layoutMyTrain)
		View layoutMyTrain;
		@ViewInject(click="layoutMyTime_Click",id=R.id.layoutMyTime)
		View layoutMyTime;
		@ViewInject(click="layoutAward_Click",id=R.id.layoutAward)
		View layoutAward;
		@ViewInject(click="layoutBlog_Click",id=R.id.layoutBlog)
		View layoutBlog;
		@ViewInject(click="layoutScoreRedeem_Click",id=R.id.layoutScoreRedeem)
		View layoutScoreRedeem;
		@ViewInject(click="layoutCardApply_Click",id=R.id.layoutCardApply)
		View layoutCardApply;
		@ViewInject(click="layoutHelp_Click",id=R.id.layoutHelp)
		View layoutHelp;
		@ViewInject(click="layoutDonate_Click",id=R.id.layoutDonate)
		View layoutDonate;
		@ViewInject(click="layoutNotification_Click",id=R.id.layoutNotification)
		View layoutNotification;
		@ViewInject(click="btnLogout_Click",id=R.id.btnLogout)
		TextView  btnLogout;
		/**
		 * Badge on the notifications entry; bindInfo sets both its visibility and its text from
		 * RemindCount.
		 */
		@ViewInject(id=R.id.tvNotificationBadge)
		TextView tvNotificationBadge;
		/**
		 * Eight star icons; showStars hides them all and then reveals either one of the last three
		 * or a run from the first five, depending on the level.
		 */
		@ViewInject(id=R.id.ivStart_1)
		ImageView ivStart_1;
		@ViewInject(id=R.id.ivStart_2)
		ImageView ivStart_2;
		@ViewInject(id=R.id.ivStart_3)
		ImageView ivStart_3;
		@ViewInject(id=R.id.ivStart_4)
		ImageView ivStart_4;
		@ViewInject(id=R.id.ivStart_5)
		ImageView ivStart_5;
		@ViewInject(id=R.id.ivStart_6)
		ImageView ivStart_6;
		@ViewInject(id=R.id.ivStart_7)
		ImageView ivStart_7;
		@ViewInject(id=R.id.ivStart_8)
		ImageView ivStart_8;
		
		View  view;
		/**
		 * Request code sent with the scanner launch in layoutScan_Click, so a result from
		 * CaptureActivity comes back tagged with this value.
		 */
		private final static int SCANNING_REQUEST_CODE = 1;
		/**
		 * Holds ServerIP and sessionStr; it stays null until onCreateView runs, so bindInfo and
		 * every click handler rely on that call having happened first.
		 */
		SharedPreferences sharePref = null;
	    @Override  
	    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
	    	view =  inflater.inflate(R.layout.fragment_person_center, container, false);
	    	// Binds each @ViewInject field to its view inside the inflated layout and wires each
	    	// click attribute to the public method of that name taking a View; a handler renamed
	    	// without its annotation is no longer called.
	    	FinalActivity.initInjectedView(this, view);
	    	// The same private store that PersonInfoActivity reads and that the logout handler
	    	// below clears.
	    	sharePref = getActivity().getSharedPreferences("userInfo", android.content.Context.MODE_PRIVATE);
	        return view;
	 
	    }  
	    
	    @Override
	    public void onResume() {
	    	super.onResume();
	    	// Reloads the profile each time the fragment returns to the foreground, so edits made
	    	// in the pages it opens appear on return.
	    	bindInfo();
	    }
	    /**
	     * Public entry that runs the same refresh as onResume, for callers outside this class.
	     */
	    public void onShowView() {
	    	bindInfo();
	    }

		private void bindInfo() {
			
			 String sessionStr = sharePref.getString("sessionStr", "");
			 String ServerIP = sharePref.getString("ServerIP","");
			 String url = "http://"+ServerIP+"/Mobile/Service/userinfo.do?sessionStr="+sessionStr;
			 FinalHttp fh = new FinalHttp();
			 fh.get(url, new AjaxCallBack<String>(){
				  @Override
			        public void onSuccess(String result) {
			        		if(getActivity()==null){
			        			return; // the centre has left the screen
			        		}
			        		// A null body only raises a toast, and the values already on screen
			        		// stay as they were.
			        		if(result==null){
			        			Toast.makeText(getActivity(), "返回数据为空", Toast.LENGTH_SHORT).show();
			        		}
			        		else{
			        			try{
			        				JSONObject jsonObject = new JSONObject(result);
			        				// A missing "result" key throws JSONException, which the catch
			        				// below swallows; any code other than 0, or an empty data
			        				// array, leaves every view unchanged.
			        				int retCode = jsonObject.getInt("result");
			        				if(retCode ==0){//success
			        					JSONArray ja = jsonObject.getJSONArray("data");
			        					if(ja.length()>0){
			        						// Only the first record in data is used.
			        						JSONObject tempObj = ja.getJSONObject(0);	
			        						tvName.setText(tempObj.getString("RealName"));
			        						
			        						String no = tempObj.getString("GyCardNo");
			        						// An empty GyCardNo is shown as a dash so the label
			        						// never ends bare.
			        						if(no.equals("")){no="-";}
			        						tvNo.setText("义工编号："+no); 									
			        						
			        						// Each getInt or getString throws if its key is
			        						// missing, and the catch then stops the update midway;
			        						// without StarLevel, for example, the name and number
			        						// are already set but the stars, branch, badge and
			        						// photo keep their old state.
			        						int starLevel = tempObj.getInt("StarLevel");
			        						  showStars(starLevel);
			        						  String branch =  tempObj.getString("DeptName");
				        					  tvBranch.setText("所属机构："+branch);
				        					  
				        					  // RemindCount is compared as text: only "0" hides
				        					  // the badge, so "" or "00" would show it; the text
				        					  // is set in both branches.
				        					  String remindCount = tempObj.getString("RemindCount");
				        					  if(!remindCount.equals("0")){
				        						  tvNotificationBadge.setVisibility(View.VISIBLE);
				        					  }
				        					  else{
				        						  tvNotificationBadge.setVisibility(View.GONE);
				        					  }
				        					  tvNotificationBadge.setText(remindCount);
				        					  
				        					String ImageUrl = "http://"+ServerIP+"/images/face_default.jpg";
				     				   		if(!tempObj.getString("CertificatesPhoto").equals(""))
				     				   		{ImageUrl = "http://"+ServerIP+tempObj.getString("CertificatesPhoto");}
				     				  	
				     					// The bundled no-photo bitmap is passed twice to
				     					// FinalBitmap.display, where it serves as the loading
				     					// image and as the image shown if the download fails.
				     					Bitmap defaultImg = BitmapFactory.decodeResource(getActivity().getResources(),R.drawable.preview_no_photo);
				     					FinalBitmap fb = FinalBitmap.create(getActivity());
				     				  	fb.display(ivPhoto, ImageUrl, defaultImg, defaultImg);
			        					}				        					
			        				} 					
			        			}catch(JSONException e){}
			        			} 					
			        	};   			
			 });
			
		}

		

		/**
		 * All eight icons are hidden first so that a lower level, say 3 after 7, leaves no stale
		 * icon visible.
		 */
		private void showStars(int starLevel) {
			ivStart_1.setVisibility(View.GONE);
			 ivStart_2.setVisibility(View.GONE);
			 ivStart_3.setVisibility(View.GONE);
			 ivStart_4.setVisibility(View.GONE);
			 ivStart_5.setVisibility(View.GONE);
			 ivStart_6.setVisibility(View.GONE);
			 ivStart_7.setVisibility(View.GONE);
			 ivStart_8.setVisibility(View.GONE);
			// Levels of 8 and above show only the eighth icon, and 7 and 6 each show only their
			// own icon rather than a run.
			if(starLevel>=8)
			{
				ivStart_8.setVisibility(View.VISIBLE);
			}
			else if(starLevel == 7){
				ivStart_7.setVisibility(View.VISIBLE);
			}
			else if(starLevel==6){
				
				ivStart_6.setVisibility(View.VISIBLE);
			}
			else{
				// Levels 1 to 5 reveal a run starting at the first icon, so 3 shows icons 1, 2 and
				// 3; 0 or a negative level shows none.
				if(starLevel>=1)
				{
					ivStart_1.setVisibility(View.VISIBLE);
				}
				if(starLevel>=2)
				{
					ivStart_2.setVisibility(View.VISIBLE);
				}
				if(starLevel>=3)
				{
					ivStart_3.setVisibility(View.VISIBLE);
				}
				if(starLevel>=4)
				{
					 ivStart_4.setVisibility(View.VISIBLE);
				}
				if(starLevel>=5)
				{
					ivStart_5.setVisibility(View.VISIBLE);
				}
					
			}
		}

		//=============================click事件===================================
	    
		
		public void layoutPersonInfo_Click(View v){
			// Opens the native submenu of account pages rather than a web page.
			Intent intent = new Intent(getActivity(), PersonInfoActivity.class);
			startActivity(intent);
		}
		public void ivQrcode_Click(View v){
			 // Each handler below reads ServerIP and sessionStr at click time, so it uses whatever
			 // the preferences hold at that moment; the session string travels in the query to
			 // open the page under the user's login.
			 String ServerIP = sharePref.getString("ServerIP","");
			 String sessionStr = sharePref.getString("sessionStr", "");
			
			 // WebActivity receives either a single "url" or a "tabBarInfo" list, plus a "title".
			 Intent intent = new Intent(getActivity(), WebActivity.class);
		    String url = "http://"+ServerIP+"/Mobile/Member/qrcodeInfo.do?sessionStr="+sessionStr;
			 intent.putExtra("url",url);
			 intent.putExtra("title","我的二维码");
			 startActivity(intent); 
		}
		public void layoutScan_Click(View v){
			Intent intent = new Intent();  
	        intent.setClass(getActivity(), CaptureActivity.class);  
	        // CLEAR_TOP closes any activities above an already running CaptureActivity instead of
	        // stacking a second scanner on top.
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	        intent.putExtra("type", "1");
	        // The result comes back to this fragment under SCANNING_REQUEST_CODE; "type" is passed
	        // to the scanner as the string "1".
	        startActivityForResult(intent, SCANNING_REQUEST_CODE); 
			
		}
		
		
		public void layoutMyActivity_Click(View v){
			 String ServerIP = sharePref.getString("ServerIP","");
			 String sessionStr = sharePref.getString("sessionStr", "");
			
			 Intent intent = new Intent(getActivity(), WebActivity.class);
		    // Two tabs over the same list page that differ only in type: 1 for the signed-up list
		    // and 3 for history, matching the tab titles.
		    String url_1 = "http://"+ServerIP+"/Mobile/Member/activityList.do?type=1&sessionStr="+sessionStr;
		    String url_3 = "http://"+ServerIP+"/Mobile/Member/activityList.do?type=3&sessionStr="+sessionStr;
			 // tabBarInfo is a JSON-like array with single-quoted values, and each entry pairs a
			 // tab title with its URL.
			 intent.putExtra("tabBarInfo","[{title:'报名的活动',url:'"+url_1+"'},{title:'历史服务',url:'"+url_3+"'}]");
			 intent.putExtra("title","我的活动");
			 startActivity(intent);
		}
		public void layoutMyTrain_Click(View v){
			 String ServerIP = sharePref.getString("ServerIP","");
			 String sessionStr = sharePref.getString("sessionStr", "");
			
			 Intent intent = new Intent(getActivity(), WebActivity.class);
			 // Same two-tab shape as the activity list, pointed at the training list.
			 String url_1 = "http://"+ServerIP+"/Mobile/Member/trainList.do?type=1&sessionStr="+sessionStr;
			 String url_3 = "http://"+ServerIP+"/Mobile/Member/trainList.do?type=3&sessionStr="+sessionStr;
			 intent.putExtra("tabBarInfo","[{title:'报名的培训',url:'"+url_1+"'},{title:'历史培训',url:'"+url_3+"'}]");
			 intent.putExtra("title","我的培训");
			 startActivity(intent);
		}
		public void layoutMyTime_Click(View v){
			 String ServerIP = sharePref.getString("ServerIP","");
			 String sessionStr = sharePref.getString("sessionStr", "");
			
			 Intent intent = new Intent(getActivity(), WebActivity.class);
			 // Three tabs: a total page, then activity and training lists, where both lists are
			 // queried with type=4.
			 String url_1 = "http://"+ServerIP+"/Mobile/Member/serviceTotal.do?sessionStr="+sessionStr;
			 String url_2 = "http://"+ServerIP+"/Mobile/Member/serviceActivityList.do?type=4&sessionStr="+sessionStr;
			 String url_3 = "http://"+ServerIP+"/Mobile/Member/serviceTrainList.do?type=4&sessionStr="+sessionStr;
			 intent.putExtra("tabBarInfo","[{title:'总时长',url:'"+url_1+"'},{title:'活动时长',url:'"+url_2+"'},{title:'培训时长',url:'"+url_3+"'}]");
			 intent.putExtra("title","我的时长");
			 startActivity(intent);
		}
		
		public void layoutAward_Click(View v){
			
			 String ServerIP = sharePref.getString("ServerIP","");
			 String sessionStr = sharePref.getString("sessionStr", "");
			
			 Intent intent = new Intent(getActivity(), WebActivity.class);
		    // Single-page entries pass "url" instead of "tabBarInfo".
		    String url = "http://"+ServerIP+"/Mobile/Member/awardList.do?sessionStr="+sessionStr;
			 intent.putExtra("url",url);
			 intent.putExtra("title","我的奖励");
			 startActivity(intent); 

		}
		public void layoutBlog_Click(View v){
			
			 String ServerIP = sharePref.getString("ServerIP","");
			 String sessionStr = sharePref.getString("sessionStr", "");
			
			 Intent intent = new Intent(getActivity(), WebActivity.class);
		    String url = "http://"+ServerIP+"/Mobile/Member/blogList.do?sessionStr="+sessionStr;
			 intent.putExtra("url",url);
			 intent.putExtra("title","我的公益秀");
			 // showButton describes an extra button as a title plus a function name, here "add".
			 intent.putExtra("showButton", "[{title:'添加',function:'add'}]");
			 startActivity(intent);
			
			
			
		}
		public void layoutScoreRedeem_Click(View v){
			 String ServerIP = sharePref.getString("ServerIP","");
			 String sessionStr = sharePref.getString("sessionStr", "");
			
			 Intent intent = new Intent(getActivity(), WebActivity.class);
		    String url = "http://"+ServerIP+"/Mobile/Member/goodsRedeemList.do?sessionStr="+sessionStr;
			 intent.putExtra("url",url);
			 intent.putExtra("title","我的积分");
			 startActivity(intent); 
		}
		public void layoutCardApply_Click(View v){
			 String ServerIP = sharePref.getString("ServerIP","");
			 String sessionStr = sharePref.getString("sessionStr", "");
			
			 Intent intent = new Intent(getActivity(), WebActivity.class);
		    String url = "http://"+ServerIP+"/Mobile/Member/memberCard.do?sessionStr="+sessionStr;
			 intent.putExtra("url",url);
			 intent.putExtra("title","我的义工证");
			 startActivity(intent); 
		}
		public void layoutHelp_Click(View v){
			 String ServerIP = sharePref.getString("ServerIP","");
			 String sessionStr = sharePref.getString("sessionStr", "");
			
			 Intent intent = new Intent(getActivity(), WebActivity.class);
		    String url_1 = "http://"+ServerIP+"/Mobile/Member/assistMemberList.do?state=1&sessionStr="+sessionStr;
		    String url_2 = "http://"+ServerIP+"/Mobile/Member/assistMemberList.do?state=2&sessionStr="+sessionStr;
		    // The closed tab asks for states 3, 4 and 5 in one comma-separated parameter, while
		    // each of the first two tabs asks for a single state.
		    String url_3 = "http://"+ServerIP+"/Mobile/Member/assistMemberList.do?state=3,4,5&sessionStr="+sessionStr;
			 intent.putExtra("tabBarInfo","[{title:'待审核',url:'"+url_1+"'},{title:'对接中',url:'"+url_2+"'},{title:'已结单',url:'"+url_3+"'}]");
			 intent.putExtra("title","我的求助");
			 intent.putExtra("showButton", "[{title:'求助',function:'add'}]");
			 startActivity(intent);
		}
		
		
		public void layoutDonate_Click(View v){
			 String ServerIP = sharePref.getString("ServerIP","");
			 String sessionStr = sharePref.getString("sessionStr", "");
			
			 Intent intent = new Intent(getActivity(), WebActivity.class);
		    String url_1 = "http://"+ServerIP+"/Mobile/Member/donateMemberList.do?state=1&sessionStr="+sessionStr;
		    String url_2 = "http://"+ServerIP+"/Mobile/Member/donateMemberList.do?state=2&sessionStr="+sessionStr;
		    // Same three-way state split as the help list, against the donation list.
		    String url_3 = "http://"+ServerIP+"/Mobile/Member/donateMemberList.do?state=3,4,5&sessionStr="+sessionStr;
			 intent.putExtra("tabBarInfo","[{title:'待审核',url:'"+url_1+"'},{title:'核实捐助',url:'"+url_2+"'},{title:'已结单',url:'"+url_3+"'}]");
			 intent.putExtra("title","我的捐助");
			 intent.putExtra("showButton", "[{title:'捐助',function:'add'}]");
			 startActivity(intent);
		}
		public void layoutNotification_Click(View v){
			 String ServerIP = sharePref.getString("ServerIP","");
			 String sessionStr = sharePref.getString("sessionStr", "");
			
			 Intent intent = new Intent(getActivity(), WebActivity.class);
		    String url = "http://"+ServerIP+"/Mobile/Member/remindList.do?sessionStr="+sessionStr;
			 intent.putExtra("url",url);
			 intent.putExtra("title","站内通知");
			 startActivity(intent); 
		}
		public void btnLogout_Click(View v){			
			// Nothing is cleared until the user confirms; the negative button's empty listener
			// just lets the dialog close.
			new AlertDialog.Builder(getActivity())   
            .setTitle("注销提示")   
            .setMessage("您确定注销吗？")   
            .setIcon(android.R.drawable.ic_dialog_info)   
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {   
                 
            public void onClick(DialogInterface arg0, int arg1) { 
            	// Removes the login keys but keeps ServerIP, so the next login still has the
            	// server address; commit writes synchronously, before the login screen starts.
            	SharedPreferences.Editor edit = sharePref.edit();			 
					      edit.remove("userid");
					      edit.remove("loginTm");
					      edit.remove("sessionStr");
					      edit.remove("logoutJustNow");
						  edit.commit();	
						  
				XGPushManager.registerPush(getActivity().getApplicationContext(), "*");// 将账号设置为*，取消绑定当前用户
				Toast.makeText(getActivity(), "注销成功。", Toast.LENGTH_SHORT).show();
				// Opens the login screen and finishes the host activity, so it leaves the back
				// stack.
				Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
	        	startActivity(loginIntent);
	        	getActivity().finish();
            }   
           })   
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {   
            public void onClick(DialogInterface dialog, int which) {   
            }   
        })   
       .create()
       .show();

			
		}
		/**
		 * Opens SettingActivity with no extras.
		 */
		public void layoutSetting_Click(View v){			
			Intent intent = new Intent(getActivity(), SettingActivity.class);
			startActivity(intent); 			
		}
		
}
