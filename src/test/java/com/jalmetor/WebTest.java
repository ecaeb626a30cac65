/*
 * Robolectric tests for the web container (WebActivity and WebFragment), the JavaScript bridge
 * methods called on them directly, the upload screen, page uploads and QR scanning. No page is
 * rendered. The tests call the shadow WebView's client callbacks (page finished, load error,
 * confirm, geolocation prompt) and read getLastLoadedUrl, where bridge replies appear as
 * javascript: URLs. Child screens are started for result and answered through receiveResult, so a
 * test goes from the request, to launching the child, to reading its result, to feeding that
 * result back to the parent. Uploads post real JPEG files to the test server and read them back to
 * check format and size. Scans feed a synthetic NV21 camera frame that holds a ZXing-drawn QR
 * code.
 */
package com.jalmetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WebTest extends AppTest {

	/** The media provider the framework asks (targetSdk 22) to scan a camera intent's file: output; none here. */
	@Before
	public void mediaProvider() {
		// The stub provider answers call with an empty Bundle, query, getType and insert with
		// null, and delete and update with 0; it is registered under the "media" authority before
		// each test.
		ContentProvider media = new ContentProvider() {
			public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = "media";
		media.attachInfo(app, info);
		ShadowContentResolver.registerProviderInternal("media", media);
	}

	/**
	 * extras are key/value pairs; an odd count throws ArrayIndexOutOfBoundsException at extras[i +
	 * 1].
	 */
	private WebActivity web(String... extras) {
		Intent it = new Intent(app, WebActivity.class);
		for (int i = 0; i < extras.length; i += 2) {
			it.putExtra(extras[i], extras[i + 1]);
		}
		return launch(WebActivity.class, it);
	}

	private static String last(WebView wv) {
		return shadowOf(wv).getLastLoadedUrl();
	}

	/**
	 * Writes a solid-colour JPEG of exactly w by h pixels; the file name carries the size, so two
	 * calls with the same size overwrite one file.
	 */
	private File jpeg(int w, int h) throws Exception {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.rgb(30, 120, 200));
		File f = new File(app.getCacheDir(), w + "x" + h + ".jpg");
		FileOutputStream out = new FileOutputStream(f);
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** A file that is no picture; decoding it gives null, as on a device. */
	private File note() throws Exception {
		// With invalid image data disallowed, the shadow BitmapFactory returns null for these text
		// bytes.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File f = new File(app.getCacheDir(), "note.txt");
		Files.write(f.toPath(), "不是图片".getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Answers the chooser the activity started (request code 8) with the file's Uri. */
	private static void pick(Activity a, File f) {
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
		assertEquals(8, r.requestCode);
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	/** Plays the page's confirm(message), checks the dialog, taps the button; returns the JsResult's answer. */
	private static boolean confirm(WebView wv, String message, String title, String msg, int button) {
		// A one-element array lets the JsResult lambda store the answer; onJsConfirm must return
		// true to show that the client handles the dialog itself.
		boolean[] answer = {false};
		JsResult result = new JsResult(r -> answer[0] = r.getResult());
		assertTrue(shadowOf(wv).getWebChromeClient().onJsConfirm(wv, "", message, result));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(d).getTitle().toString());
		assertEquals(msg, shadowOf(d).getMessage().toString());
		d.getButton(button).performClick();
		// Idling runs the button's click handler, which confirms or cancels the JsResult, before
		// the answer is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return answer[0];
	}

	/** A 640x480 NV21 camera frame showing the text as a QR code (or nothing when text is null). */
	private static byte[] frame(String text) throws Exception {
		// NV21 size is 640*480 luma bytes (307200) plus half as many interleaved chroma bytes,
		// 460800 in all. Chroma is set to neutral 128 and luma to white 255.
		byte[] f = new byte[640 * 480 * 3 / 2];
		Arrays.fill(f, (byte) 128);
		Arrays.fill(f, 0, 640 * 480, (byte) 255);
		if (text != null) {
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			for (int y = 0; y < m.getHeight(); y++) {
				for (int x = 0; x < m.getWidth(); x++) {
					// The 300x300 code is centred: (640 - 300) / 2 = 170 across and (480 - 300) /
					// 2 = 90 down; dark modules get luma 0.
					f[(y + 90) * 640 + x + 170] = m.get(x, y) ? 0 : (byte) 255;
				}
			}
		}
		return f;
	}

	private static CaptureActivity scan(Intent it, String text) throws Exception {
		CaptureActivity c = launch(CaptureActivity.class, it);
		// The frame is delivered through the camera's preview callback, as if it came from a live
		// preview.
		shadowOf(c.camera).invokePreviewCallback(frame(text));
		return c;
	}

	// Job 10: WebActivity loads url and title, showButton buttons call page functions, tabs switch urls
	@Test
	public void webPageButtonsAndTabs() {
		WebActivity w = web("url", "http://h/p", "title", "活动详情",
				"showButton", "[{title:'报名',function:'join'},{title:'分享',function:'share'}]",
				"tabBarInfo", "[{title:'全部',url:'http://h/t1'},{title:'进行中',url:'http://h/t2'}]");
		// With a tab bar given, the first tab's URL is loaded rather than the "url" extra.
		assertEquals("http://h/t1", last(w.wvNews));
		assertEquals("活动详情", w.tvTitle.getText().toString());
		assertEquals(View.GONE, w.btnText_1.getVisibility());
		// The showButton buttons are set up only after the page finishes; before that the first
		// one is GONE.
		shadowOf(w.wvNews).getWebViewClient().onPageFinished(w.wvNews, "http://h/t1");
		assertEquals("报名", w.btnText_1.getText().toString());
		assertEquals("分享", w.btnText_2.getText().toString());
		assertEquals(View.VISIBLE, w.btnText_2.getVisibility());
		waitFor(() -> w.wvNews.getVisibility() == View.VISIBLE);
		// The second button's function name, share, is called as javascript:share().
		w.btnText_2.performClick();
		assertEquals("javascript:share()", last(w.wvNews));
		assertEquals(View.VISIBLE, w.layoutTabs.getVisibility());
		assertEquals("进行中", w.tvTab_2.getText().toString());
		// Only two tabs are defined, so the third tab view stays hidden.
		assertEquals(View.GONE, w.tvTab_3.getVisibility());
		w.tvTab_2.performClick();
		waitFor(() -> "http://h/t2".equals(last(w.wvNews)));
		// The selected tab turns #1c89e0 and the other returns to #666666.
		assertEquals(Color.parseColor("#1c89e0"), w.tvTab_2.getCurrentTextColor());
		assertEquals(Color.parseColor("#666666"), w.tvTab_1.getCurrentTextColor());
	}

	// Job 10: a load error shows the error page and retry, and retry reloads the url
	@Test
	public void errorPageRetries() {
		WebActivity w = web("url", "http://h/p", "title", "t");
		// Error code -2 replaces the page with the bundled error asset; the retry button appears
		// only once that asset finishes loading.
		shadowOf(w.wvNews).getWebViewClient().onReceivedError(w.wvNews, -2, "down", "http://h/p");
		assertEquals("file:/android_asset/error.html", last(w.wvNews));
		shadowOf(w.wvNews).getWebViewClient().onPageFinished(w.wvNews, last(w.wvNews));
		assertEquals(View.VISIBLE, w.btnRetry.getVisibility());
		assertEquals("读取数据失败", w.tvLoading.getText().toString());
		w.btnRetry.performClick();
		// Retry loads the original URL again, not the error page.
		assertEquals("http://h/p", last(w.wvNews));
		assertEquals(View.GONE, w.btnRetry.getVisibility());
	}

	// Rule: links and location stay with the app's own servers; other pages open in the browser
	@Test
	public void linksAndLocationOnlyForAppServers() {
		String own = "http://" + server + "/Mobile/Web/a.do";
		WebActivity w = web("url", "http://" + server + "/Mobile/Web/p.do", "title", "t");
		WebViewClient c = shadowOf(w.wvNews).getWebViewClient();
		// A link to the app's own server returns true and is loaded in the same WebView.
		assertTrue(c.shouldOverrideUrlLoading(w.wvNews, own));
		assertEquals(own, last(w.wvNews));
		// A foreign link also returns true, but the WebView keeps its URL and an intent carrying
		// the link is started instead.
		assertTrue(c.shouldOverrideUrlLoading(w.wvNews, "http://example.com/page.html"));
		assertEquals(own, last(w.wvNews));
		assertEquals("http://example.com/page.html", shadowOf(w).getNextStartedActivity().getDataString());
		boolean[] allowed = {false};
		GeolocationPermissions.Callback answer = (origin, allow, retain) -> allowed[0] = allow;
		// The geolocation prompt is allowed for the server's origin and refused for any other
		// origin shown here.
		shadowOf(w.wvNews).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://" + server + "/", answer);
		assertTrue(allowed[0]);
		shadowOf(w.wvNews).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.com/", answer);
		assertFalse(allowed[0]);
	}

	// Job 10: WebFragment of main tab 0: url with session, icon button, refresh, confirm, child result escaped
	@Test
	public void webFragmentOfMainTab() throws Exception {
		String s = loginAs("/Mobile/Service/login.do?UserId=zhangsan&Password=123456", "0");
		MainActivity m = launch(MainActivity.class, new Intent(app, MainActivity.class));
		WebFragment f = (WebFragment) m.getFragmentManager().findFragmentById(R.id.content);
		// The fragment appends the login session as sessionStr to its list URL.
		assertEquals("http://" + server + "/Mobile/Web/activityList.do?sessionStr=" + s, last(f.wvNews));
		assertEquals("活动", f.tvTitle.getText().toString());
		assertEquals(View.GONE, f.btnBack.getVisibility());
		shadowOf(f.wvNews).getWebViewClient().onPageFinished(f.wvNews, f.url);
		assertEquals(View.VISIBLE, f.btnRefresh.getVisibility());
		f.btnIcon_1.performClick();
		assertEquals("javascript:filter()", last(f.wvNews));
		f.btnRefresh.performClick();
		assertEquals(f.url, last(f.wvNews));
		// "删除||确定删除吗" is split on "||" into the dialog title and message; the positive button
		// answers true.
		assertTrue(confirm(f.wvNews, "删除||确定删除吗", "删除", "确定删除吗", AlertDialog.BUTTON_POSITIVE));
		f.open("http://h/c", "子页", "", "cb");
		Intent child = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals("http://h/c", child.getStringExtra("url"));
		assertEquals("cb", child.getStringExtra("callback"));
		shadowOf(m).receiveResult(child, Activity.RESULT_OK, new Intent().putExtra("callback", "cb").putExtra("returnValue", "a'b\\c\nd"));
		// The value a'b\c, a newline, then d is escaped for a single-quoted JS string, giving
		// 'a\'b\\c\nd'.
		assertEquals("javascript:cb('a\\'b\\\\c\\nd')", last(f.wvNews));
		// Result code 9 reloads the page without calling the callback, so the last loaded URL is
		// unchanged and the reload count becomes 1.
		shadowOf(m).receiveResult(child, 9, child);
		assertEquals(1, shadowOf(f.wvNews).getReloadInvocations());
		assertEquals("javascript:cb('a\\'b\\\\c\\nd')", last(f.wvNews));
		f.toast("已收藏");
		assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
		f.loadUrl("http://h/next");
		// The bridge loadUrl is not applied synchronously, so the test polls for it.
		waitFor(() -> "http://h/next".equals(last(f.wvNews)));
	}

	// Job 10: bridge open / close with and without a value / closeAndReload
	@Test
	public void bridgeOpenAndClose() {
		WebActivity w = web("url", "http://h/p", "title", "t");
		// open passes url, title, showButton and callback to a new WebActivity started for result.
		w.open("http://h/c", "子页", "[{title:'保存',function:'save'}]", "cb");
		IntentForResult r = shadowOf(w).getNextStartedActivityForResult();
		assertEquals(WebActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals("http://h/c", r.intent.getStringExtra("url"));
		assertEquals("子页", r.intent.getStringExtra("title"));
		assertEquals("[{title:'保存',function:'save'}]", r.intent.getStringExtra("showButton"));
		assertEquals("cb", r.intent.getStringExtra("callback"));
		WebActivity c = launch(WebActivity.class, r.intent);
		// A non-empty value finishes with RESULT_OK, carrying the child's callback and the value
		// back to the parent.
		c.close("42");
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals("cb", shadowOf(c).getResultIntent().getStringExtra("callback"));
		assertEquals("42", shadowOf(c).getResultIntent().getStringExtra("returnValue"));
		WebActivity c2 = launch(WebActivity.class, r.intent);
		// An empty value finishes with no result intent, so the parent has nothing to pass to its
		// callback.
		c2.close("");
		assertTrue(c2.isFinishing());
		assertNull(shadowOf(c2).getResultIntent());
		WebActivity c3 = launch(WebActivity.class, r.intent);
		// closeAndReload finishes with result code 9, which the parent treats as a reload.
		c3.closeAndReload();
		assertTrue(c3.isFinishing());
		assertEquals(9, shadowOf(c3).getResultCode());
	}

	// Job 10: bridge customClose + back button, customBackPressed + back key
	@Test
	public void bridgeCustomCloseAndBack() {
		WebActivity w = web("url", "http://h/p", "title", "t", "callback", "orig");
		// After customBackPressed, the back key calls the named page function instead of
		// finishing.
		w.customBackPressed("cb");
		w.onBackPressed();
		assertEquals("javascript:cb()", last(w.wvNews));
		assertFalse(w.isFinishing());
		// customClose replaces the callback "orig" from the intent; the back button then finishes
		// with "done" and "v1".
		w.customClose("done", "v1");
		w.btnBack.performClick();
		assertTrue(w.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		assertEquals("done", shadowOf(w).getResultIntent().getStringExtra("callback"));
		assertEquals("v1", shadowOf(w).getResultIntent().getStringExtra("returnValue"));
		// Without customBackPressed, back finishes the screen.
		WebActivity plain = web("url", "http://h/p");
		plain.onBackPressed();
		assertTrue(plain.isFinishing());
	}

	// Job 10: bridge loadUrl, toast, openActivity, fullScreen/exitFullScreen, saveParamAndClose
	@Test
	public void bridgePageCalls() {
		WebActivity w = web("url", "http://h/p", "title", "t");
		w.loadUrl("http://h/q");
		waitFor(() -> "http://h/q".equals(last(w.wvNews)));
		// While the new URL loads, the loading text is shown.
		assertEquals("正在读取数据...", w.tvLoading.getText().toString());
		w.toast("保存成功");
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		w.openActivity("com.jalmetor", "com.jalmetor.SettingActivity");
		// A class in the app's own package is started directly.
		assertEquals(new ComponentName("com.jalmetor", "com.jalmetor.SettingActivity"), started(w).getComponent());
		w.openActivity("com.example.other", "com.example.other.Main");
		// The call for another package may start at most one intent; the test discards it and
		// checks that nothing else was started.
		shadowOf(w).getNextStartedActivity();
		assertNull(shadowOf(w).getNextStartedActivity());
		w.fullScreen();
		// The bar hides and FLAG_FULLSCREEN is set only after a delay, so the test polls;
		// exitFullScreen reverses both.
		waitFor(() -> w.layoutBar.getVisibility() == View.GONE);
		assertTrue((w.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		w.exitFullScreen();
		waitFor(() -> w.layoutBar.getVisibility() == View.VISIBLE);
		assertEquals(0, w.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The pair is written to the shared preferences and the screen finishes.
		w.saveParamAndClose("city", "东城区");
		assertEquals("东城区", prefs.getString("city", null));
		assertTrue(w.isFinishing());
	}

	// Job 10: confirm dialog with "title||msg" and with the default title; buttons answer the page
	@Test
	public void confirmDialog() {
		WebActivity w = web("url", "http://h/p", "title", "t");
		assertTrue(confirm(w.wvNews, "退出||确定退出活动？", "退出", "确定退出活动？", AlertDialog.BUTTON_POSITIVE));
		// Without "||", the whole message becomes the dialog message under the default title; the
		// negative button answers false.
		assertFalse(confirm(w.wvNews, "提交报名", "确认提交？", "提交报名", AlertDialog.BUTTON_NEGATIVE));
	}

	// Rule: a child's return value reaches the page callback escaped; result 9 only reloads
	@Test
	public void childResultEscapedToCallback() {
		WebActivity w = web("url", "http://h/p", "title", "t");
		w.open("http://h/c", "c", "", "cb");
		Intent req = shadowOf(w).getNextStartedActivityForResult().intent;
		Intent data = new Intent().putExtra("callback", "cb").putExtra("returnValue", "it's C:\\x\nok");
		shadowOf(w).receiveResult(req, Activity.RESULT_OK, data);
		// "it's C:\x", a newline, then "ok" becomes 'it\'s C:\\x\nok' inside the callback call.
		assertEquals("javascript:cb('it\\'s C:\\\\x\\nok')", last(w.wvNews));
		// A RESULT_OK reply does not reload the page.
		assertEquals(0, shadowOf(w.wvNews).getReloadInvocations());
		w.open("http://h/c", "c", "", "cb");
		req = shadowOf(w).getNextStartedActivityForResult().intent;
		shadowOf(w).receiveResult(req, 9, req);
		assertEquals(1, shadowOf(w.wvNews).getReloadInvocations());
		// During the reload triggered by code 9 the WebView is hidden, and the last loaded URL
		// stays at the previous callback.
		assertEquals(View.GONE, w.wvNews.getVisibility());
		assertEquals("javascript:cb('it\\'s C:\\\\x\\nok')", last(w.wvNews));
	}

	// Job 16: upload screen picks, scales, previews and posts an image; status 1 returns its url
	@Test
	public void uploadScreen() throws Exception {
		loginAs("/Mobile/Service/login.do?UserId=zhangsan&Password=123456", "0");
		WebActivity w = web("url", "http://h/p", "title", "t");
		w.openUpload("上传头像", "http://" + server + "/Mobile/Service/upload.do", "", "cb");
		Intent it = shadowOf(w).getNextStartedActivityForResult().intent;
		assertEquals(UploadActivity.class.getName(), it.getComponent().getClassName());
		UploadActivity u = launch(UploadActivity.class, it);
		assertEquals("上传头像", u.tvTitle.getText().toString());
		click(u, R.id.btnUpload);
		// A cancelled chooser leaves no file, so submitting only toasts.
		shadowOf(u).receiveResult(shadowOf(u).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		click(u, R.id.btnSubmit);
		assertEquals("请选择文件", ShadowToast.getTextOfLatestToast());
		click(u, R.id.btnUpload);
		// A 300x4000 pick is scaled by 0.4 to 120x1600, keeping its aspect ratio.
		pick(u, jpeg(300, 4000));
		Bitmap shown = ((BitmapDrawable) ((ImageView) u.findViewById(R.id.imgFace)).getDrawable()).getBitmap();
		assertEquals(120, shown.getWidth());
		assertEquals(1600, shown.getHeight());
		click(u, R.id.btnUpload);
		// Cancelling a second pick keeps the image already chosen.
		shadowOf(u).receiveResult(shadowOf(u).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		click(u, R.id.btnSubmit);
		// The post happens off the main thread; the screen finishes only after a status-1 reply,
		// returning the stored path as returnValue.
		waitFor(u::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(u).getResultCode());
		Intent res = shadowOf(u).getResultIntent();
		assertEquals("cb", res.getStringExtra("callback"));
		String path = res.getStringExtra("returnValue");
		assertTrue(path, path.startsWith("/upload/"));
		InputStream in = new URL("http://" + server + path).openStream();
		byte[] b = in.readAllBytes();
		in.close();
		// The stored file starts with the JPEG start-of-image bytes FF D8 and has the same
		// 120x1600 size as the preview.
		assertEquals((byte) 0xFF, b[0]);
		assertEquals((byte) 0xD8, b[1]);
		Bitmap up = BitmapFactory.decodeByteArray(b, 0, b.length);
		assertEquals(120, up.getWidth());
		assertEquals(1600, up.getHeight());
	}

	// Rule: a pick with no readable path or picture leaves nothing to post; upload status other than 1 stays open;
	// a failed post toasts "文件保存失败。"
	@Test
	public void uploadOtherStatusAndFailure() throws Exception {
		UploadActivity none = launch(UploadActivity.class, new Intent(app, UploadActivity.class)
				.putExtra("UploadUrl", "http://" + server + "/Mobile/Service/upload.do"));
		// An image from a provider that is not registered, and a text file, both fail to read;
		// each shows the read-failure toast and leaves no file.
		for (Uri picked : new Uri[] {Uri.parse("content://com.example.gallery/images/77"), Uri.fromFile(note())}) {
			click(none, R.id.btnUpload);
			ShadowToast.reset();
			IntentForResult chooser = shadowOf(none).getNextStartedActivityForResult();
			shadowOf(none).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
			assertEquals("图片读取失败，请重新拍照或从图库选择。", ShadowToast.getTextOfLatestToast());
		}
		click(none, R.id.btnSubmit);
		assertEquals("请选择文件", ShadowToast.getTextOfLatestToast());
		// With no file, submit shows no progress dialog.
		assertNull(ShadowDialog.getLatestDialog());
		File f = jpeg(400, 300);
		int closed;
		// The port is bound and then released by try-with-resources, so a post to it is expected
		// to fail.
		try (ServerSocket ss = new ServerSocket(0)) {
			closed = ss.getLocalPort();
		}
		// The first pass posts to the test server without a login and expects the success toast
		// while the screen stays open; the second pass posts to the closed port and expects the
		// failure toast.
		for (String host : new String[] {server, "127.0.0.1:" + closed}) {
			Intent it = new Intent(app, UploadActivity.class).putExtra("Title", "t").putExtra("callback", "cb")
					.putExtra("UploadUrl", "http://" + host + "/Mobile/Service/upload.do");
			UploadActivity u = launch(UploadActivity.class, it);
			click(u, R.id.btnUpload);
			pick(u, f);
			ShadowToast.reset();
			click(u, R.id.btnSubmit);
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			String toast = ShadowToast.getTextOfLatestToast();
			assertTrue(toast, toast.startsWith(host.equals(server) ? "文件保存成功" : "文件保存失败。"));
			assertFalse(u.isFinishing());
		}
	}

	// Job 17: page upload scales the pick to a 640 long edge, posts it and hands the reply to the callback;
	// the session goes to the app's servers only; a file that is no picture is not posted
	@Test
	public void pageUpload() throws Exception {
		loginAs("/Mobile/Service/login.do?UserId=zhangsan&Password=123456", "0");
		WebActivity w = web("url", "http://h/p", "title", "t");
		w.upload("http://" + server + "/Mobile/Service/upload.do", "done");
		// A 2000x1000 pick is scaled by 0.32 to 640x320, so the long edge becomes 640.
		pick(w, jpeg(2000, 1000));
		// The page's showProgress() is called before the post is sent.
		assertEquals("javascript:showProgress()", last(w.wvNews));
		waitFor(() -> last(w.wvNews).startsWith("javascript:done('"));
		String js = last(w.wvNews);
		// "javascript:done('" is 17 characters long and the call ends with "')"; stripping both
		// and undoing the \' and \\ escapes leaves the server's JSON reply.
		JSONObject reply = new JSONObject(js.substring(17, js.length() - 2).replace("\\'", "'").replace("\\\\", "\\"));
		assertEquals(1, reply.getInt("status"));
		InputStream in = new URL("http://" + server + reply.getString("url")).openStream();
		byte[] b = in.readAllBytes();
		in.close();
		Bitmap up = BitmapFactory.decodeByteArray(b, 0, b.length);
		assertEquals(640, up.getWidth());
		assertEquals(320, up.getHeight());
		// This address is not counted as the app's server, so no session is sent and the reply
		// carries the login-expired text.
		w.upload("http://localhost:" + backend.port() + "/Mobile/Service/upload.do", "other");
		pick(w, jpeg(2000, 1000));
		waitFor(() -> last(w.wvNews).startsWith("javascript:other('"));
		assertTrue(last(w.wvNews), last(w.wvNews).contains("登录已失效"));
		w.upload("http://" + server + "/Mobile/Service/upload.do", "done");
		pick(w, note());
		assertEquals("图片读取失败，请重新拍照或从图库选择。", ShadowToast.getTextOfLatestToast());
		// The text file is never posted, so the last callback URL is still the earlier "other"
		// call.
		assertTrue(last(w.wvNews).startsWith("javascript:other('"));
	}

	// Job 18: scan type "0" returns the text to the page callback; a frame without a code keeps scanning
	@Test
	public void scanForPageCallback() throws Exception {
		WebActivity w = web("url", "http://h/p", "title", "t");
		w.scanQrcode("onScan");
		IntentForResult r = shadowOf(w).getNextStartedActivityForResult();
		// A frame with no code leaves the scanner open.
		CaptureActivity c = scan(r.intent, null);
		assertFalse(c.isFinishing());
		shadowOf(c.camera).invokePreviewCallback(frame("GY0001001"));
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals("onScan", shadowOf(c).getResultIntent().getStringExtra("callback"));
		assertEquals("GY0001001", shadowOf(c).getResultIntent().getStringExtra("returnValue"));
		shadowOf(w).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		// The parent passes the scanned text to the page callback named in scanQrcode.
		assertEquals("javascript:onScan('GY0001001')", last(w.wvNews));
	}

	// Job 18: scan type "1" from the person centre and from scanQrcodeForActivity opens the scanned page
	@Test
	public void scanOpensPage() throws Exception {
		String s = loginAs("/Mobile/Service/login.do?UserId=zhangsan&Password=123456", "0");
		MainActivity m = launch(MainActivity.class, new Intent(app, MainActivity.class));
		// The person centre's scan entry appears only after the tab switch, so the test polls for
		// it.
		click(m, R.id.setting_layout);
		waitFor(() -> m.findViewById(R.id.layoutScan) != null);
		click(m, R.id.layoutScan);
		Intent it = shadowOf(m).getNextStartedActivity();
		assertEquals("1", it.getStringExtra("type"));
		String page = "http://" + server + "/Mobile/Web/activityDetail.do?id=A101";
		CaptureActivity c = scan(it, page);
		assertTrue(c.isFinishing());
		// The scanned URL already has a query, so the session is appended with "&".
		assertEquals(page + "&sessionStr=" + s, started(c).getStringExtra("url"));
		assertEquals(WebActivity.class.getName(), started(c).getComponent().getClassName());
		WebActivity w = web("url", "http://h/p", "title", "t");
		w.scanQrcodeForActivity("2", "A101");
		c = scan(shadowOf(w).getNextStartedActivityForResult().intent, "http://" + server + "/sign.do");
		// Here the scanned URL has no query, so "?" starts sessionStr, followed by the scan type
		// and the activity id passed to scanQrcodeForActivity.
		assertEquals("http://" + server + "/sign.do?sessionStr=" + s + "&scanType=2&scanActivityId=A101",
				started(c).getStringExtra("url"));
	}
}
