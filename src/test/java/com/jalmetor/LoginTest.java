/*
 * Robolectric tests of the startup and login screens against AppTest's local backend: the splash's
 * first run and advert cache, update offers, the member, department and store logins with their
 * failures, the login check boxes, a stored session, the register and forgot-password links, and
 * the hidden server settings. Tests tap views with performClick, then use waitFor or toastAfter so
 * that server answers reach the main thread before asserting. The private helpers build a
 * filled-in login screen, check a finished login, read the newest toast, measure an image and find
 * a port with no listener.
 */
package com.jalmetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	@Test // Job 1: first run stores the default server, caches the advert, registers push, opens login at 3000 ms; next run shows the cached advert
	public void splashFirstRunThenCachedAdvert() throws IOException {
		// Clearing userInfo makes this a first run, so the splash has to write its default server
		// addresses itself.
		prefs.edit().clear().commit();
		// The default server is not the local backend, so HTTP is routed through a proxy on the
		// backend's port; the old property values are kept for the finally block.
		String host = System.getProperty("http.proxyHost"), port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.port()));
		try {
			// Time is read before the activity is built, so the 3000 ms deadline below counts from
			// creation.
			long created = SystemClock.uptimeMillis();
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			// The admin address is the default ServerIP with /jmyg appended.
			assertEquals("203.0.113.10", prefs.getString("ServerIP", ""));
			assertEquals("203.0.113.10/jmyg", prefs.getString("AdminServerIP", ""));
			assertTrue(ShadowLog.getLogsForTag("StatService").get(0).msg.startsWith("onCreate"));
			// Registering push logs a bearer report and then an active report, in that order.
			assertTrue(ShadowLog.getLogsForTag("MessageManager").get(0).msg.startsWith("bearer report"));
			assertTrue(ShadowLog.getLogsForTag("MessageManager").get(1).msg.startsWith("active report"));
			// The advert loads in the background; waiting for a 64-pixel-wide bitmap waits for the
			// downloaded advert to be shown.
			waitFor(() -> width(splash.imgSplash) == 64);
			assertEquals("http://203.0.113.10/images/adv.png", prefs.getString("AdvImage", ""));

			ShadowLooper main = shadowOf(Looper.getMainLooper());
			// Example: if 40 ms passed since created, the looper advances 2959 ms to created +
			// 2999, one millisecond short of the deadline, where nothing may have started; the
			// next 1 ms must start login.
			main.idleFor(Duration.ofMillis(created + 2999 - SystemClock.uptimeMillis()));
			assertNull(started(splash));
			assertFalse(splash.isFinishing());
			main.idleFor(Duration.ofMillis(1));
			Intent next = started(splash);
			assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("SplashActivity", next.getStringExtra("from"));
			assertTrue(splash.isFinishing());

			// The second run points ServerIP at a port with no listener, so the 64-pixel advert it
			// shows has to come from what the first run stored.
			prefs.edit().putString("ServerIP", "127.0.0.1:" + closedPort()).commit();
			SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
			waitFor(() -> width(again.imgSplash) == 64);
		} finally {
			restore("http.proxyHost", host);
			restore("http.proxyPort", port);
		}
	}

	@Test // Job 2: a newer server version offers the apk from login (after splash) and main, not from main after login
	public void newerVersionOffersApk() throws IOException {
		// Setting the installed versionName to 0.9 makes the backend's version (the apk named 1.0)
		// newer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		// Main opened from login is pointed at a non-blocking channel that is never answered; the
		// accept at the end returning null shows no request reached it.
		try (ServerSocketChannel silent = ServerSocketChannel.open()) {
			silent.bind(new InetSocketAddress("127.0.0.1", 0)).configureBlocking(false);
			prefs.edit().putString("ServerIP", "127.0.0.1:" + silent.socket().getLocalPort()).commit();
			// ServerIP is restored right after this launch, so only the login and later main
			// launches reach the backend.
			launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from", "LoginActivity"));
			prefs.edit().putString("ServerIP", server).commit();

			LoginActivity login = launch(LoginActivity.class,
					new Intent(app, LoginActivity.class).putExtra("from", "SplashActivity"));
			// The offer dialog appears only after the version answer reaches the main thread.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent view = started(login);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("http://" + server + "/download/app-android-1.0.apk", view.getDataString());

			launch(MainActivity.class, new Intent(app, MainActivity.class));
			// The second main launch, without the from extra, has to show a new dialog rather than
			// leave the earlier one as latest.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			// On a non-blocking channel accept returns null when no connection is waiting.
			assertNull(silent.accept());
		}
	}

	@Test // Job 2 rule: settings' check with an equal version says latest, a failed check toasts the error
	public void settingsUpdateCheckEqualOrFailing() throws IOException {
		SettingActivity settings = launch(SettingActivity.class, new Intent(app, SettingActivity.class));
		// An equal version gives the up-to-date toast and no dialog.
		assertEquals("当前版本已经是最新版本", toastAfter(settings.trUpdate));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With nothing listening, the check fails with a connection error, shown as a toast that
		// starts with the failure prefix.
		prefs.edit().putString("ServerIP", "127.0.0.1:" + closedPort()).commit();
		assertTrue(toastAfter(settings.trUpdate).startsWith("检查更新失败："));
	}

	@Test // Job 3: member login stores the session and opens main
	public void memberLogin() {
		loggedIn(login("zhangsan", "123456"), "zhangsan", "0", "0_1001");
	}

	@Test // Job 3 branches: empty field, several branches, wrong password, network failure
	public void memberLoginBranches() throws IOException {
		LoginActivity a = login("zhangsan", "");
		assertEquals("请填写用户名和密码！", toastAfter(a.btnLogin));
		// An empty field is rejected before any request, so no progress dialog is shown.
		assertNull(ShadowDialog.getLatestDialog());

		a.txtUserId.setText("wangwu");
		a.txtPassword.setText("888888");
		a.btnLogin.performClick();
		waitFor(() -> started(a) != null);
		Intent branch = started(a);
		assertEquals(WebActivity.class.getName(), branch.getComponent().getClassName());
		assertEquals("http://" + server + "/Mobile/Member/choiceBranch.do?username=wangwu", branch.getStringExtra("url"));
		assertEquals("机构选择", branch.getStringExtra("title"));
		// Both fields are emptied after the branch choice opens; joining them checks both in one
		// assert.
		assertEquals("", a.txtUserId.getText().toString() + a.txtPassword.getText());

		// Stale session values are seeded so the wrong-password answer can be shown to remove all
		// three.
		prefs.edit().putString("sessionStr", "s").putString("userid", "u").putString("loginTm", "t").commit();
		a.txtUserId.setText("zhangsan");
		a.txtPassword.setText("bad");
		assertEquals("用户名或密码错误", toastAfter(a.btnLogin));
		assertFalse(prefs.contains("sessionStr") || prefs.contains("userid") || prefs.contains("loginTm"));

		// A closed port turns the request into a network failure with the retry toast.
		prefs.edit().putString("ServerIP", "127.0.0.1:" + closedPort()).commit();
		assertEquals("登录失败，请重试。", toastAfter(a.btnLogin));
	}

	@Test // Job 4: department login on AdminServerIP, wrong password then right
	public void deptLogin() {
		LoginActivity a = login("jmdept", "bad");
		// Department login goes to AdminServerIP, and its wrong password yields the retry toast
		// rather than the wrong-password text.
		a.btnDept.performClick();
		assertEquals("登录失败，请重试。", toastAfter(a.btnLogin));
		a.txtPassword.setText("dept123");
		// The same screen is reused with the right password, so the box stays ticked from the
		// earlier tap.
		loggedIn(a, "jmdept", "1", "2_501");
	}

	@Test // Job 5: store login, wrong password then right
	public void storeLogin() {
		LoginActivity a = login("shop01", "bad");
		a.btnStore.performClick();
		assertEquals("用户名或密码错误", toastAfter(a.btnLogin));
		a.txtPassword.setText("shop123");
		loggedIn(a, "shop01", "2", "3_9001");
	}

	@Test // Rule: a stored isdept preselects its box; dept and store boxes exclude each other and toggle off
	public void loginBoxesToggle() {
		// isdept "2" is stored before launch, so the store box must start ticked.
		prefs.edit().putString("isdept", "2").commit();
		LoginActivity a = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
		assertEquals(View.VISIBLE, a.ivCheckBoxStore.getVisibility());
		a.btnDept.performClick();
		assertEquals(View.VISIBLE, a.ivCheckBoxDept.getVisibility());
		assertEquals(View.GONE, a.ivCheckBoxStore.getVisibility());
		// Tapping the visible tick also clears it; the double tap on store shows that a second tap
		// turns its box off again.
		a.ivCheckBoxDept.performClick();
		assertEquals(View.GONE, a.ivCheckBoxDept.getVisibility());
		a.btnStore.performClick();
		a.btnStore.performClick();
		assertEquals(View.GONE, a.ivCheckBoxStore.getVisibility());
	}

	@Test // Job 6: a stored session goes straight to main
	public void storedSessionSkipsLogin() throws Exception {
		// loginAs writes a session straight into userInfo, so the launch finds it and skips the
		// form.
		loginAs("/Mobile/Service/login.do?UserId=zhangsan&Password=123456", "0");
		LoginActivity a = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
		assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test // Job 7: register and forgot-password links open their pages
	public void registerAndForgotPasswordPages() {
		LoginActivity a = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
		a.btnRegister.performClick();
		Intent register = shadowOf(a).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), register.getComponent().getClassName());
		assertEquals("http://" + server + "/Mobile/Member/memberRegister.do", register.getStringExtra("url"));
		assertEquals("会员注册", register.getStringExtra("title"));
		assertEquals("[{title:'提交',function:'save'}]", register.getStringExtra("showButton"));
		a.btnForgetPassword.performClick();
		Intent forgot = shadowOf(a).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), forgot.getComponent().getClassName());
		assertEquals("http://" + server + "/Mobile/Web/forgetPwd.do", forgot.getStringExtra("url"));
		assertEquals("忘记密码", forgot.getStringExtra("title"));
	}

	@Test // Job 8: five logo taps (login or about) open server settings; password gate; save trims and stores
	public void serverSettings() {
		LoginActivity login = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
		SettingAboutUsActivity about = launch(SettingAboutUsActivity.class, new Intent(app, SettingAboutUsActivity.class));
		// Four taps on each logo start nothing; the fifth on each opens server settings, and the
		// intent from login's logo is the one launched.
		for (int i = 0; i < 4; i++) {
			login.ivLogo.performClick();
			about.ivLogo.performClick();
		}
		assertNull(started(login));
		login.ivLogo.performClick();
		about.ivLogo.performClick();
		assertEquals(SettingServerActivity.class.getName(), started(about).getComponent().getClassName());
		SettingServerActivity s = launch(SettingServerActivity.class, started(login));

		s.txtPassword.setText("wrong");
		// A wrong password keeps the server form hidden.
		assertEquals("密码错误。", toastAfter(s.btnSubmit));
		assertEquals(View.GONE, s.layoutServer.getVisibility());
		s.txtPassword.setText("ADMIN_PASSWORD_PLACEHOLDER");
		s.btnSubmit.performClick();
		assertEquals(View.GONE, s.layoutPassword.getVisibility());
		assertEquals(View.VISIBLE, s.layoutServer.getVisibility());
		// The form is filled with the current ServerIP.
		assertEquals(server, s.txtServerIP.getText().toString());
		// Spaces around both addresses check that saving trims them.
		s.txtServerIP.setText(" 127.0.0.1:9 ");
		s.txtAdminServerIP.setText(" 127.0.0.1:9/jmyg ");
		s.btnSubmit.performClick();
		assertEquals("127.0.0.1:9", prefs.getString("ServerIP", ""));
		assertEquals("127.0.0.1:9/jmyg", prefs.getString("AdminServerIP", ""));
		assertTrue(s.isFinishing());
	}

	/**
	 * Launches a new login screen and fills both fields without tapping login.
	 */
	private LoginActivity login(String user, String password) {
		LoginActivity a = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
		a.txtUserId.setText(user);
		a.txtPassword.setText(password);
		return a;
	}

	/**
	 * Taps login and checks success: main is started with from LoginActivity, login finishes, and
	 * userInfo holds a session, the user id, the isdept code and a loginTm of the form yyyy-MM-dd
	 * HH:mm:ss; the push account must equal pushAccount.
	 */
	private void loggedIn(LoginActivity a, String user, String isdept, String pushAccount) {
		a.btnLogin.performClick();
		waitFor(() -> started(a) != null);
		Intent main = started(a);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("LoginActivity", main.getStringExtra("from"));
		assertTrue(a.isFinishing());
		assertFalse(prefs.getString("sessionStr", "").isEmpty());
		assertEquals(user, prefs.getString("userid", null));
		assertEquals(isdept, prefs.getString("isdept", null));
		assertTrue(prefs.getString("loginTm", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(pushAccount, app.getSharedPreferences("XGPushManager", 0).getString("account", null));
	}

	/**
	 * The toast count is read before the tap so a toast shown earlier cannot end the wait; the
	 * newest toast's text is returned.
	 */
	private static String toastAfter(View tapped) {
		int shown = ShadowToast.shownToastCount();
		tapped.performClick();
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Expects a BitmapDrawable; any other drawable throws ClassCastException.
	 */
	private static int width(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	/**
	 * Binds a free loopback port and closes it on return, so connections to that number are
	 * refused unless something else takes it.
	 */
	private static int closedPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/**
	 * A property that was unset before the test is cleared, since System.setProperty throws on a
	 * null value.
	 */
	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}
}
