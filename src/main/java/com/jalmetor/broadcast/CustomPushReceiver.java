/*
 * Turns pass-through push messages into system notifications. onTextMessage hands the message's
 * title, content and custom JSON to sendNotification, which reads the saved session and server
 * hosts from the "userInfo" preferences. It builds the tap target in this order: a pushType
 * preset, then explicit title and url overrides, then a server prefix for relative urls, then
 * session substitution for the app's own hosts. Tapping opens either MainActivity or a named
 * activity carrying url, title and showButton extras. The other receiver callbacks do nothing, and
 * isAppServerUrl lets other code apply the same host check.
 */
package com.jalmetor.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalmetor.MainActivity;
import com.jalmetor.R;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;


public class CustomPushReceiver extends XGPushBaseReceiver {
	/**
	 * The registration, tag and click/show result callbacks are empty, so those events are ignored
	 * here.
	 */
	@Override
	public void onDeleteTagResult(Context arg0, int arg1, String arg2) {
	}

	@Override
	public void onNotifactionClickedResult(Context arg0,
			XGPushClickedResult arg1) {
	}

	@Override
	public void onNotifactionShowedResult(Context arg0,
			XGPushShowedResult arg1) {
	}

	@Override
	public void onRegisterResult(Context arg0, int arg1,
			XGPushRegisterResult arg2) {
	}

	@Override
	public void onSetTagResult(Context arg0, int arg1, String arg2) {
	}

	@Override
	public void onUnregisterResult(Context arg0, int arg1) {
	}

	// 透传消息
	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		String title = message.getTitle();
		String content = message.getContent();
		String customContent = message.getCustomContent();

		sendNotification(context, title, content, customContent);
	}

	private void sendNotification(Context context, String Title,
			String Content,String customContent) {
		// isdept defaults to "0", so when it was never saved, relative urls resolve against
		// ServerIP rather than AdminServerIP.
		SharedPreferences sharePref=context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		String sessionStr=sharePref.getString("sessionStr", "");
		String ServerIP=sharePref.getString("ServerIP", "");
		String AdminServerIP=sharePref.getString("AdminServerIP", "");
		String isdept=sharePref.getString("isdept", "0");
		
		// Without a notificationId every message uses id 0, so each new one replaces the previous
		// notification, and FLAG_UPDATE_CURRENT overwrites the extras of the shared PendingIntent.
		int param_notificationId = 0;
		String param_activity = "";
		String param_title = "";
		String param_url = "";
		String param_showButton = "";

		// A null or empty payload skips parsing, so the notification simply opens MainActivity.
		if(customContent!=null&&customContent.length()!=0)
		{
			// A JSONException ends parsing silently and keeps whatever fields were already set, so
			// the url may stay relative or still contain its placeholder.
			try {
				JSONObject obj = new JSONObject(customContent);
				
				// The id is read as a string and parsed, so both 7 and "7" give 7.
				if(!obj.isNull("notificationId"))
					param_notificationId=Integer.valueOf(obj.getString("notificationId"));
				if(!obj.isNull("activity"))
					param_activity = obj.getString("activity");
				if(!obj.isNull("pushType"))
				{	
					int pushType = obj.getInt("pushType");
					// Codes 201 to 215 preset a title and a relative url with a {sessionStr}
					// placeholder, and some also set a filter button; any other code leaves the
					// defaults.
					switch (pushType) {
					case 201:
						param_title = "未初审志愿者";
						param_url="/mobile/member/list.do?liststate=1&sessionStr={sessionStr}";
						param_showButton="[{\"title\":\"筛选\",\"function\":\"filter\"}]";
						break;
					case 202:
						param_title = "未审核活动";
						param_url="/mobile/activity/list.do?applystate=1&sessionStr={sessionStr}";
						break;
					case 203:
						param_title = "未审核培训";
						param_url="/mobile/train/list.do?applystate=1&sessionStr={sessionStr}";
						break;
					case 204:
						param_title = "未审核活动时长";
						param_url="/mobile/activity/listActivityServiceApply.do?servicestate=1&sessionStr={sessionStr}";
						break;
					case 205:
						param_title = "未审核培训时长";
						param_url="/mobile/train/listTrainServiceApply.do?servicestate=1&sessionStr={sessionStr}";
						break;
					case 206:
						param_title = "审核通过志愿者";
						param_url="/mobile/member/list.do?liststate=2&isself=1&sessionStr={sessionStr}";
						param_showButton="[{\"title\":\"筛选\",\"function\":\"filter\"}]";
						break;
					case 207:
						param_title = "审核不通过志愿者";
						param_url="/mobile/member/list.do?liststate=3&sessionStr={sessionStr}";
						param_showButton="[{\"title\":\"筛选\",\"function\":\"filter\"}]";
						break;
					case 208:
						param_title = "审核通过活动";
						param_url="/mobile/activity/list.do?liststate=2&sessionStr={sessionStr}";
						break;
					case 209:
						param_title = "审核不通过活动";
						param_url="/mobile/activity/list.do?liststate=4&sessionStr={sessionStr}";
						break;
					case 210:
						param_title = "审核通过培训";
						param_url="/mobile/train/list.do?liststate=2&sessionStr={sessionStr}";
						break;
					case 211:
						param_title = "审核不通过培训";
						param_url="/mobile/train/list.do?liststate=4&sessionStr={sessionStr}";
						break;
					case 212:
						param_title = "历史活动";
						param_url="/mobile/activity/list.do?liststate=3&sessionStr={sessionStr}";
						break;
					case 213:
						param_title = "审核不通过活动时长";
						param_url="/mobile/activity/list.do?liststate=5&sessionStr={sessionStr}";
						break;
					case 214:
						param_title = "历史培训";
						param_url="/mobile/train/list.do?liststate=3&sessionStr={sessionStr}";
						break;
					case 215:
						param_title = "审核不通过培训时长";
						param_url="/mobile/train/list.do?liststate=5&sessionStr={sessionStr}";
						break;
					default:
						break;
					}
					
				}
				// Explicit title and url override the pushType preset because they are read after
				// it.
				if(!obj.isNull("title"))
					param_title = obj.getString("title");
				if(!obj.isNull("url"))
					param_url = obj.getString("url");
				if(param_url.indexOf("http://")==-1 && param_url.indexOf("https://")==-1)
				{
					if(isdept.equals("0"))
						param_url="http://"+ServerIP+param_url;
					else
						param_url="http://"+AdminServerIP+param_url;
				}
				// The session string is inserted only when the url is on ServerIP or
				// AdminServerIP, so urls on other hosts keep the literal placeholder.
				if(isServerUrl(param_url, ServerIP)||isServerUrl(param_url, AdminServerIP))
					param_url=param_url.replace("{sessionStr}", sessionStr);
				if(!obj.isNull("showButton"))
					param_showButton = obj.getString("showButton");
			} catch (JSONException e) {
			}
		}
		
		PendingIntent contentIntent;
		// An empty activity means no extras are passed; otherwise the class name is resolved
		// inside the com.jalmetor package.
		if(param_activity.equals(""))
		{
			Intent intentMain=new Intent(context, MainActivity.class);
			contentIntent=PendingIntent.getActivity(context,  param_notificationId, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else
		{
			ComponentName componentName = new ComponentName("com.jalmetor", param_activity);

			Intent intent = new Intent();
			intent.setComponent(componentName);
			// 传参数
			intent.putExtra("url", param_url);
			intent.putExtra("title", param_title);
			intent.putExtra("showButton", param_showButton);

			contentIntent=PendingIntent.getActivity(context,  param_notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Content serves as both ticker text and body; DEFAULT_ALL adds sound, vibration and
		// lights, and FLAG_AUTO_CANCEL removes the notification once tapped.
		Notification notification = new Notification(R.drawable.logo_small, Content, System.currentTimeMillis());
		notification.setLatestEventInfo(context, Title, Content, contentIntent);
		notification.defaults = Notification.DEFAULT_ALL;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(param_notificationId, notification);
	}

	private static boolean isServerUrl(String url, String serverIP) {
		String base = "http://" + serverIP;
		return url.equals(base) || url.startsWith(base + "/");
	}

	/** Whether the url is on one of the app's own servers, ServerIP or AdminServerIP. */
	public static boolean isAppServerUrl(SharedPreferences sharePref, String url) {
		// A null url yields false.
		return url != null && (isServerUrl(url, sharePref.getString("ServerIP", ""))
				|| isServerUrl(url, sharePref.getString("AdminServerIP", "")));
	}
}
