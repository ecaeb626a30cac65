/*
 * Robolectric tests of the main screen and what it leads to: the four bottom tabs and their pages
 * for each isdept value, the discovery tiles, the member, department and store centres with their
 * rows and logout, the person info rows, the about screen, and push notifications and reports.
 * Tests log in through loginAs or seed sessionStr and isdept directly, then launch MainActivity
 * with from LoginActivity and tap views. Most row checks go through opens, which taps each listed
 * view and compares the started intent's class and string extras; tab returns the page a tab tap
 * added, and push turns a broadcast into the posted notification's intent.
 */
package com.jalmetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.android.tpush.XGPushManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class MainTest extends AppTest {
	/**
	 * Backend login paths for the three account kinds, passed to loginAs; the department one sits
	 * under the /jmyg admin path.
	 */
	static final String MEMBER = "/Mobile/Service/login.do?UserId=zhangsan&Password=123456";
	static final String DEPT = "/jmyg/mobile/ssologin.do?loginId=jmdept&password=dept123";
	static final String STORE = "/Mobile/Service/loginStore.do?UserId=shop01&Password=shop123";

	private MainActivity main() {
		// The from extra marks a launch straight from login, the case in which LoginTest shows no
		// update request is made.
		MainActivity a = launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from", "LoginActivity"));
		// Idling runs what creation posted to the main looper before the caller looks at views.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Taps a bottom tab and returns the page it added last. */
	private View tab(MainActivity a, int id) {
		click(a, id);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = a.findViewById(R.id.content);
		// Taking the last child relies on the tapped tab's page being the one most recently added
		// to the content frame.
		return content.getChildAt(content.getChildCount() - 1);
	}

	/** Rows: view id, class opened (null: nothing), then extra name/value pairs. */
	private void opens(Activity a, View root, Object[][] rows) {
		for (Object[] row : rows) {
			click(root, (Integer) row[0]);
			// getNextStartedActivity removes the intent it returns, so each row sees only what its
			// own tap started; a null class in the row means the tap must start nothing.
			Intent i = shadowOf(a).getNextStartedActivity();
			if (row[1] == null) {
				assertNull(i);
				continue;
			}
			assertEquals(((Class<?>) row[1]).getName(), i.getComponent().getClassName());
			// Extras come in name/value pairs from index 2; for {id, WebActivity.class, "url", u,
			// "title", t} k = 2 checks url and k = 4 checks title; a null value asserts the extra
			// is absent.
			for (int k = 2; k < row.length; k += 2) {
				assertEquals(row[k + 1], i.getStringExtra((String) row[k]));
			}
		}
	}

	private static String tabs(String... titleUrl) {
		StringBuilder b = new StringBuilder();
		for (int k = 0; k < titleUrl.length; k += 2) {
			// Builds the tabBarInfo text, e.g. tabs("A", "u1", "B", "u2") gives
			// [{title:'A',url:'u1'},{title:'B',url:'u2'}]; an odd argument count throws
			// ArrayIndexOutOfBoundsException.
			b.append(k == 0 ? "[" : ",").append("{title:'").append(titleUrl[k]).append("',url:'").append(titleUrl[k + 1]).append("'}");
		}
		return b.append("]").toString();
	}

	private void logsOut(MainActivity a, View root) {
		// Registering push and seeding userid and loginTm gives logout something to remove, so the
		// checks below show it clears them along with the push account.
		XGPushManager.registerPush(app, "2_501");
		prefs.edit().putString("userid", "501").putString("loginTm", "1").commit();
		click(root, R.id.btnLogout);
		// Logout asks for confirmation first; the positive button carries it out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.contains("userid") || prefs.contains("loginTm") || prefs.contains("sessionStr"));
		assertFalse(app.getSharedPreferences("XGPushManager", 0).contains("account"));
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	private static int resId(View v) {
		// Image views are compared by drawable and other views by background, each by the resource
		// id it was created from.
		return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
	}

	// Job 9: the four tabs, their pages and the highlighted tab; recreated, one page again
	@Test
	public void mainTabs() throws Exception {
		String s = loginAs(MEMBER, "0");
		// Main is launched after loginAs so every page reads the same session s.
		MainActivity a = main();
		int[] tabIds = {R.id.message_layout, R.id.contacts_layout, R.id.news_layout, R.id.setting_layout};
		int[] texts = {R.id.activity_text, R.id.training_text, R.id.discovery_text, R.id.setting_text};
		int[] images = {R.id.activity_image, R.id.training_image, R.id.discovery_image, R.id.setting_image};
		int[] selected = {R.drawable.activity_selected, R.drawable.training_selected, R.drawable.discovery_selected, R.drawable.setting_selected};
		View[] pages = new View[4];
		// Each pass taps one tab, keeps its page and then checks all four labels and the tapped
		// tab's icon.
		for (int t = 0; t < 4; t++) {
			pages[t] = tab(a, tabIds[t]);
			for (int k = 0; k < 4; k++) {
				// Only the tapped tab's label has the colour 0xfffcae04; the other three keep
				// 0xff82858b.
				assertEquals(k == t ? 0xfffcae04 : 0xff82858b, ((TextView) a.findViewById(texts[k])).getCurrentTextColor());
			}
			assertEquals(selected[t], resId(a.findViewById(images[t])));
		}
		String web = "http://" + server + "/Mobile/Web/";
		// Member list pages load with the stored session appended as sessionStr.
		assertEquals(web + "activityList.do?sessionStr=" + s, shadowOf((WebView) pages[0].findViewById(R.id.wvNews)).getLastLoadedUrl());
		assertEquals("活动", ((TextView) pages[0].findViewById(R.id.tvTitle)).getText().toString());
		WebView wv = pages[1].findViewById(R.id.wvNews);
		assertEquals(web + "trainList.do?sessionStr=" + s, shadowOf(wv).getLastLoadedUrl());
		assertEquals("培训", ((TextView) pages[1].findViewById(R.id.tvTitle)).getText().toString());
		// The page-finished callback is invoked directly because the WebView loads nothing here;
		// only after it does the training page show its filter icon and refresh button.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, web + "trainList.do");
		View icon = pages[1].findViewById(R.id.btnIcon_1);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertEquals("filter", icon.getTag());
		// The icon's drawable is looked up by name, so it must be the resource named icon_search.
		assertEquals(MResource.getIdByName(app, "drawable", "icon_search"), resId(icon));
		assertEquals(View.VISIBLE, pages[1].findViewById(R.id.btnRefresh).getVisibility());
		assertNotNull(pages[2].findViewById(R.id.layoutActivityNear));
		assertNotNull(pages[3].findViewById(R.id.ivStart_1));
		// A member sees the fourth tab labelled with the member wording.
		assertEquals("我的", ((TextView) a.findViewById(R.id.setting_text)).getText().toString());
		// recreate destroys and rebuilds the activity as a configuration change does; exactly one
		// fragment must remain, so restoring state does not add a second page.
		ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
				.putExtra("from", "LoginActivity")).setup().recreate();
		assertEquals(1, rotated.get().getFragmentManager().getFragments().size());
	}

	// Job 9 rule: isdept 1 / 2 pass isdept to the lists, label "管理中心", department or store centre
	@Test
	public void mainTabsForDeptAndStore() throws Exception {
		// Each isdept value gets a fresh MainActivity and seeded session; the list urls then carry
		// isdept and no sessionStr.
		for (String isdept : new String[] {"1", "2"}) {
			prefs.edit().putString("isdept", isdept).putString("sessionStr", "S").commit();
			MainActivity a = main();
			assertEquals("管理中心", ((TextView) a.findViewById(R.id.setting_text)).getText().toString());
			View p0 = tab(a, R.id.message_layout);
			View p1 = tab(a, R.id.contacts_layout);
			assertEquals("http://" + server + "/Mobile/Web/activityList.do?isdept=" + isdept, shadowOf((WebView) p0.findViewById(R.id.wvNews)).getLastLoadedUrl());
			assertEquals("http://" + server + "/Mobile/Web/trainList.do?isdept=" + isdept, shadowOf((WebView) p1.findViewById(R.id.wvNews)).getLastLoadedUrl());
			View p3 = tab(a, R.id.setting_layout);
			assertNotNull(p3.findViewById(R.id.layoutScan));
			// Only the department centre, isdept 1, has the member row; neither shows star icons.
			assertEquals(isdept.equals("1"), p3.findViewById(R.id.layoutMember) != null);
			assertNull(p3.findViewById(R.id.ivStart_1));
		}
	}

	// Job 11: every discovery tile
	@Test
	public void discoveryMenu() throws Exception {
		// No login is needed: the tiles open fixed urls without a session.
		MainActivity a = main();
		View d = tab(a, R.id.news_layout);
		String p = "http://" + server;
		// The layoutDonate row expects no started activity; the map row's dataType and the help
		// row's url are checked as absent.
		opens(a, d, new Object[][] {
			{R.id.layoutActivityNear, ActivityNearActivity.class, "dataUrl", p + "/Mobile/Service/activityNearList.do?Lng={Lng}&Lat={Lat}",
				"filterUrl", p + "/Mobile/Web/activityNearFilter.do", "dataType", "1"},
			{R.id.layoutTrainNear, ActivityNearActivity.class, "dataUrl", p + "/Mobile/Service/trainNearList.do?Lng={Lng}&Lat={Lat}",
				"filterUrl", p + "/Mobile/Web/trainNearFilter.do", "dataType", "2"},
			{R.id.layoutMap, MapActivity.class, "dataUrl", p + "/Mobile/Service/deptNearList.do?Lng={Lng}&Lat={Lat}",
				"filterUrl", p + "/Mobile/Web/deptNearFilter.do", "dataType", null},
			{R.id.layoutYg, WebActivity.class, "url", p + "/Mobile/Web/starsList.do", "title", "优秀志愿者"},
			{R.id.layoutHelp, WebActivity.class, "tabBarInfo", tabs("我要求助", p + "/Mobile/Member/assistList.do", "我要捐助", p + "/Mobile/Member/donateList.do"),
				"title", "求助中心", "url", null},
			{R.id.layoutDonate, null},
			{R.id.layoutNews, WebActivity.class, "tabBarInfo", tabs("公告", p + "/Mobile/Web/newsList.do?ItemId=128", "动态", p + "/Mobile/Web/newsList.do?ItemId=129"),
				"title", "志愿快讯"},
			{R.id.layoutZCNews, WebActivity.class, "url", p + "/Mobile/Web/newsList.do?ItemId=222", "title", "众筹资讯"},
			{R.id.layoutBlog, WebActivity.class, "url", p + "/Mobile/Web/newsList.do?ItemId=330", "title", "志愿博客"},
			{R.id.layoutWelfareShow, WebActivity.class, "url", p + "/Mobile/Web/blogList.do", "title", "公益秀"},
			{R.id.layoutScoreStore, WebActivity.class, "url", p + "/Mobile/Web/goodsRedeemList.do", "title", "积分商城"},
			{R.id.layoutUnion, WebActivity.class, "url", p + "/Mobile/Web/storeList.do", "title", "公益联盟"}});
	}

	// Job 19: member profile, every row, logout
	@Test
	public void personCentre() throws Exception {
		// s is the session the backend issued, expected inside every member url below.
		String s = loginAs(MEMBER, "0");
		MainActivity a = main();
		View c = tab(a, R.id.setting_layout);
		// The profile arrives from the backend in the background, so the name is awaited before
		// the other fields are read.
		waitFor(() -> "张三".equals(((TextView) c.findViewById(R.id.tvName)).getText().toString()));
		assertEquals("义工编号：GY0001001", ((TextView) c.findViewById(R.id.tvNo)).getText().toString());
		assertEquals(View.VISIBLE, c.findViewById(R.id.ivStart_3).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.ivStart_4).getVisibility());
		assertEquals("所属机构：市志愿者联合会", ((TextView) c.findViewById(R.id.tvBranch)).getText().toString());
		// The badge shows the profile's reminder count as text.
		TextView badge = c.findViewById(R.id.tvNotificationBadge);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
		ImageView photo = c.findViewById(R.id.ivPhoto);
		// The photo loads after the text fields; a height of 32 marks the downloaded bitmap.
		waitFor(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight() == 32);
		// m is the member page prefix, q the session query for urls with no other query, and add
		// the button template filled by String.format with each button's title.
		String m = "http://" + server + "/Mobile/Member/", q = "?sessionStr=" + s, add = "[{title:'%s',function:'add'}]";
		opens(a, c, new Object[][] {
			{R.id.layoutPersonInfo, PersonInfoActivity.class},
			{R.id.ivQrcode, WebActivity.class, "url", m + "qrcodeInfo.do" + q, "title", "我的二维码"},
			{R.id.layoutMyActivity, WebActivity.class, "title", "我的活动", "tabBarInfo",
				tabs("报名的活动", m + "activityList.do?type=1&sessionStr=" + s, "历史服务", m + "activityList.do?type=3&sessionStr=" + s)},
			{R.id.layoutMyTrain, WebActivity.class, "title", "我的培训", "tabBarInfo",
				tabs("报名的培训", m + "trainList.do?type=1&sessionStr=" + s, "历史培训", m + "trainList.do?type=3&sessionStr=" + s)},
			{R.id.layoutMyTime, WebActivity.class, "title", "我的时长", "tabBarInfo", tabs("总时长", m + "serviceTotal.do" + q,
				"活动时长", m + "serviceActivityList.do?type=4&sessionStr=" + s, "培训时长", m + "serviceTrainList.do?type=4&sessionStr=" + s)},
			{R.id.layoutAward, WebActivity.class, "url", m + "awardList.do" + q, "title", "我的奖励"},
			{R.id.layoutBlog, WebActivity.class, "url", m + "blogList.do" + q, "title", "我的公益秀", "showButton", String.format(add, "添加")},
			{R.id.layoutScoreRedeem, WebActivity.class, "url", m + "goodsRedeemList.do" + q, "title", "我的积分"},
			{R.id.layoutCardApply, WebActivity.class, "url", m + "memberCard.do" + q, "title", "我的义工证"},
			{R.id.layoutHelp, WebActivity.class, "title", "我的求助", "showButton", String.format(add, "求助"), "tabBarInfo",
				tabs("待审核", m + "assistMemberList.do?state=1&sessionStr=" + s, "对接中", m + "assistMemberList.do?state=2&sessionStr=" + s,
					"已结单", m + "assistMemberList.do?state=3,4,5&sessionStr=" + s)},
			{R.id.layoutDonate, WebActivity.class, "title", "我的捐助", "showButton", String.format(add, "捐助"), "tabBarInfo",
				tabs("待审核", m + "donateMemberList.do?state=1&sessionStr=" + s, "核实捐助", m + "donateMemberList.do?state=2&sessionStr=" + s,
					"已结单", m + "donateMemberList.do?state=3,4,5&sessionStr=" + s)},
			{R.id.layoutNotification, WebActivity.class, "url", m + "remindList.do" + q, "title", "站内通知"},
			{R.id.layoutScan, CaptureActivity.class, "type", "1"},
			{R.id.layoutSetting, SettingActivity.class}});
		// Logout runs last because it finishes the activity the rows were tapped on.
		logsOut(a, c);
	}

	// Job 19 rule: empty card number shows "-", RemindCount "0" hides the badge; an answer after leaving is dropped
	@Test
	public void personCentreWithoutCardOrReminders() throws Exception {
		loginAs("/Mobile/Service/login.do?UserId=lisi&Password=abc123", "0");
		// The profile for this account has an empty card number and a reminder count of "0".
		View c = tab(main(), R.id.setting_layout);
		waitFor(() -> "李四".equals(((TextView) c.findViewById(R.id.tvName)).getText().toString()));
		assertEquals("义工编号：-", ((TextView) c.findViewById(R.id.tvNo)).getText().toString());
		assertEquals(View.GONE, c.findViewById(R.id.tvNotificationBadge).getVisibility());
		// A listening socket that never answers until the activity is gone makes the profile
		// request hang, so its reply arrives for a destroyed centre.
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			prefs.edit().putString("ServerIP", "127.0.0.1:" + slow.getLocalPort()).commit();
			ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
					.putExtra("from", "LoginActivity")).setup();
			tab(left.get(), R.id.setting_layout);
			Socket request = slow.accept();
			BufferedReader head = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8));
			// Reading up to the blank line consumes the request headers, which shows the request
			// was sent before teardown.
			while (!head.readLine().isEmpty()) {
			}
			// The activity goes through pause, stop and destroy before any reply is written; the
			// test passes if handling the late reply throws nothing.
			left.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
			// HTTP/1.0 with no Content-Length means the body ends when the socket closes.
			request.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n{\"result\":0,\"data\":[{\"RealName\":\"李四\",\"GyCardNo\":\"\","
					+ "\"StarLevel\":1,\"DeptName\":\"d\",\"RemindCount\":\"0\",\"CertificatesPhoto\":\"\"}]}").getBytes(StandardCharsets.UTF_8));
			request.close();
			// Waits, up to 10 s, until the background reply posts work to the main looper, which
			// then stops being idle.
			for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end;) {
				Thread.sleep(10);
			}
			shadowOf(Looper.getMainLooper()).idle(); // the profile answer reaches the destroyed centre
		}
	}

	// Job 19 rule: star levels 0-9
	@Test
	public void starLevels() throws Exception {
		loginAs(MEMBER, "0");
		MainActivity a = main();
		View c = tab(a, R.id.setting_layout);
		Fragment f = null;
		// f ends as the last PersonCenterFragment in the manager; other fragments are passed over.
		for (Fragment x : a.getFragmentManager().getFragments()) {
			f = x instanceof PersonCenterFragment ? x : f;
		}
		// showStars is private, so it is reached through reflection and called for every level.
		Method show = PersonCenterFragment.class.getDeclaredMethod("showStars", int.class);
		show.setAccessible(true);
		for (int level = 0; level <= 9; level++) {
			show.invoke(f, level);
			for (int k = 1; k <= 8; k++) {
				// Rule checked: levels up to 5 show icons 1 to level; above 5 only the icon at
				// min(level, 8) shows. Example: level 3 shows 1-3, level 7 only 7, level 9 only 8,
				// level 0 none.
				boolean on = level <= 5 ? k <= level : k == Math.min(level, 8);
				assertEquals(level + "/" + k, on ? View.VISIBLE : View.GONE,
						c.findViewById(app.getResources().getIdentifier("ivStart_" + k, "id", app.getPackageName())).getVisibility());
			}
		}
	}

	// Job 20: the seven person info rows and back
	@Test
	public void personInfo() throws Exception {
		String s = loginAs(MEMBER, "0");
		// Person info is launched on its own, with the session loginAs stored.
		PersonInfoActivity a = launch(PersonInfoActivity.class, new Intent(app, PersonInfoActivity.class));
		String m = "http://" + server + "/Mobile/Member/", q = "?sessionStr=" + s, save = "[{title:'提交',function:'save'}]";
		opens(a, a.getWindow().getDecorView(), new Object[][] {
			{R.id.layoutPersonInfo, WebActivity.class, "url", m + "memberInfo.do" + q, "title", "修改资料", "showButton", save},
			{R.id.layoutDeptAdminInfo, WebActivity.class, "url", m + "ContactMsg.do" + q, "title", "管理员信息"},
			{R.id.layoutQrcode, WebActivity.class, "url", m + "qrcodeInfo.do" + q, "title", "我的二维码"},
			{R.id.layoutServiceItem, WebActivity.class, "url", m + "memberFwitem.do" + q, "title", "服务意向", "showButton", save},
			{R.id.layoutPwd, WebActivity.class, "url", m + "memberPwd.do" + q, "title", "修改密码", "showButton", save},
			{R.id.layoutTurnout, WebActivity.class, "url", m + "trunoutList.do" + q, "title", "转出记录"},
			{R.id.layoutRegister, WebActivity.class, "url", m + "applyProgress.do" + q, "title", "注册进度"}});
		// The back button only finishes the screen.
		click(a, R.id.btnBack);
		assertTrue(a.isFinishing());
	}

	// Job 21: department centre pages, scan, settings, logout
	@Test
	public void deptCentre() throws Exception {
		// Department pages sit under /jmyg/mobile/ and take the session issued by the department
		// login.
		String s = loginAs(DEPT, "1");
		MainActivity a = main();
		View c = tab(a, R.id.setting_layout);
		String p = "http://" + server + "/jmyg/mobile/", q = "?sessionStr=" + s;
		opens(a, c, new Object[][] {
			{R.id.layoutMember, WebActivity.class, "url", p + "member/indexmember.do" + q, "title", "志愿者管理"},
			{R.id.layoutActivity, WebActivity.class, "url", p + "activity/indexactivity.do" + q, "title", "活动管理"},
			{R.id.layoutTrain, WebActivity.class, "url", p + "train/indextrain.do" + q, "title", "培训管理"},
			{R.id.layoutScoreRedeem, WebActivity.class, "url", p + "exchange/indexexchange.do" + q, "title", "积分兑换"},
			{R.id.layoutService, WebActivity.class, "url", p + "assist/indexassist.do" + q, "title", "服务对接管理"},
			{R.id.layoutScan, CaptureActivity.class, "type", "1"},
			{R.id.layoutSetting, SettingActivity.class}});
		// Department logout must clear the same values as member logout.
		logsOut(a, c);
	}

	// Job 22: store centre scan, settings, logout
	@Test
	public void storeCentre() throws Exception {
		// A store account has just the scan and settings rows in its centre.
		loginAs(STORE, "2");
		MainActivity a = main();
		View c = tab(a, R.id.setting_layout);
		opens(a, c, new Object[][] {{R.id.layoutScan, CaptureActivity.class, "type", "1"}, {R.id.layoutSetting, SettingActivity.class}});
		logsOut(a, c);
	}

	// Job 23: about screen from settings, version and share
	@Test
	public void about() throws Exception {
		SettingActivity st = launch(SettingActivity.class, new Intent(app, SettingActivity.class));
		click(st, R.id.trAboutUs);
		Intent i = shadowOf(st).getNextStartedActivity();
		assertEquals(SettingAboutUsActivity.class.getName(), i.getComponent().getClassName());
		SettingAboutUsActivity a = launch(SettingAboutUsActivity.class, i);
		// Expects the package's versionName, 1.0 in this run.
		assertEquals("1.0", ((TextView) a.findViewById(R.id.tvVersion)).getText().toString());
		click(a, R.id.btnShare);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the share intent in EXTRA_INTENT; the plain-text message is compared
		// whole.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("“示例应用”，志愿服务平台，快快下载！http://download.example/Mobile/download.do", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Sends the push broadcast and returns the posted notification's intent. */
	private Intent push(String title, String content, String custom) {
		// The broadcast uses the push library's message action with title, content and custom
		// JSON; the receiver's notification is read back at id 0.
		app.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE")
				.putExtra("title", title).putExtra("content", content).putExtra("custom_content", custom));
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(content, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content PendingIntent's saved intent is what tapping the notification would start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	// Job 24: a push message posts a notification opening the given activity, else MainActivity
	@Test
	public void pushMessage() throws Exception {
		prefs.edit().putString("isdept", "1").putString("sessionStr", "S1").commit();
		// With an activity named, pushType 202 opens its admin page with the stored session;
		// without one the notification opens MainActivity.
		Intent i = push("新通知", "有活动待审核", "{\"pushType\":202,\"activity\":\"com.jalmetor.WebActivity\"}");
		assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://" + server + "/jmyg/mobile/activity/list.do?applystate=1&sessionStr=S1", i.getStringExtra("url"));
		assertEquals("未审核活动", i.getStringExtra("title"));
		assertEquals(MainActivity.class.getName(), push("t", "c", "{\"pushType\":202}").getComponent().getClassName());
	}

	// Job 24 rule: push types 201-215 pick title, admin url and buttons
	@Test
	public void pushTypes() throws Exception {
		prefs.edit().putString("isdept", "2").putString("sessionStr", "S2").commit();
		String f = "[{\"title\":\"筛选\",\"function\":\"filter\"}]";
		// Row t is pushType 201 + t: expected title, admin path and showButton; only the three
		// member lists get the filter button, the rest an empty string.
		String[][] types = {
			{"未初审志愿者", "member/list.do?liststate=1", f}, {"未审核活动", "activity/list.do?applystate=1", ""},
			{"未审核培训", "train/list.do?applystate=1", ""}, {"未审核活动时长", "activity/listActivityServiceApply.do?servicestate=1", ""},
			{"未审核培训时长", "train/listTrainServiceApply.do?servicestate=1", ""}, {"审核通过志愿者", "member/list.do?liststate=2&isself=1", f},
			{"审核不通过志愿者", "member/list.do?liststate=3", f}, {"审核通过活动", "activity/list.do?liststate=2", ""},
			{"审核不通过活动", "activity/list.do?liststate=4", ""}, {"审核通过培训", "train/list.do?liststate=2", ""},
			{"审核不通过培训", "train/list.do?liststate=4", ""}, {"历史活动", "activity/list.do?liststate=3", ""},
			{"审核不通过活动时长", "activity/list.do?liststate=5", ""}, {"历史培训", "train/list.do?liststate=3", ""},
			{"审核不通过培训时长", "train/list.do?liststate=5", ""}};
		for (int t = 0; t < types.length; t++) {
			Intent i = push("t", "c", "{\"pushType\":" + (201 + t) + ",\"activity\":\"com.jalmetor.WebActivity\"}");
			assertEquals(types[t][0], i.getStringExtra("title"));
			// Every expected path already has a query, so the session follows with &.
			assertEquals("http://" + server + "/jmyg/mobile/" + types[t][1] + "&sessionStr=S2", i.getStringExtra("url"));
			assertEquals(types[t][2], i.getStringExtra("showButton"));
		}
	}

	// Job 24 rule: relative urls per isdept, {sessionStr} only on own servers, custom fields override
	@Test
	public void pushUrlRules() throws Exception {
		// isdept 0 makes relative urls resolve against ServerIP.
		prefs.edit().putString("isdept", "0").putString("sessionStr", "S0").commit();
		String w = ",\"activity\":\"com.jalmetor.WebActivity\"}";
		// Custom title, url and showButton override the pushType defaults, and {sessionStr} in a
		// url on the app's own server is replaced.
		Intent i = push("t", "c", "{\"pushType\":201,\"title\":\"T\",\"url\":\"/a.do?s={sessionStr}\",\"showButton\":\"[]\"" + w);
		assertEquals("http://" + server + "/a.do?s=S0", i.getStringExtra("url"));
		assertEquals("T", i.getStringExtra("title"));
		assertEquals("[]", i.getStringExtra("showButton"));
		// An absolute url on the app's admin path also gets the session filled in.
		i = push("t", "c", "{\"url\":\"http://" + server + "/jmyg/b.do?s={sessionStr}\"" + w);
		assertEquals("http://" + server + "/jmyg/b.do?s=S0", i.getStringExtra("url"));
		// A host other than the app's servers keeps the placeholder as it stands.
		i = push("t", "c", "{\"url\":\"http://other.example/c.do?s={sessionStr}\"" + w);
		assertEquals("http://other.example/c.do?s={sessionStr}", i.getStringExtra("url"));
		prefs.edit().putString("isdept", "1").commit();
		// For isdept 1 a relative url goes on AdminServerIP instead.
		i = push("t", "c", "{\"url\":\"/d.do?s={sessionStr}\"" + w);
		assertEquals("http://" + server + "/jmyg/d.do?s=S0", i.getStringExtra("url"));
	}

	// Job 25: registering push runs the bearer and active reports
	@Test
	public void pushReports() throws Exception {
		ShadowLog.clear();
		// Clearing the log first leaves only this registration's lines; the whole joined sequence
		// must match, so an extra or reordered report fails.
		XGPushManager.registerPush(app, "0_1001");
		StringBuilder b = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MessageManager")) {
			b.append(item.msg).append(';');
		}
		assertEquals("bearer report null;active report -1;", b.toString());
	}
}
