/*
 * Robolectric tests for the map screens: the nearby activity and training lists, the organisation
 * map, the coordinate picker and the single-point viewer. Each screen is reached the way the app
 * reaches it, through a discovery tile click or a WebActivity bridge call. GPS fixes are fed
 * through the shadow LocationManager, and the test polls the map's overlays before it checks
 * markers, the legend, the info panel and outgoing intents. Navigation is checked in two phases.
 * With no app handling the baidumap scheme, a dialog offers a download; after installMapApp
 * registers a handler, the same click starts a direction URI.
 */
package com.jalmetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MapTest extends AppTest {

	// Job 12 + rule COLOR n -> loc_n and one legend entry per type: fix, list, marker info, detail, navigation.
	@Test
	public void nearbyActivities() throws Exception {
		// loginAs returns the session string that later appears as sessionStr in the detail page
		// URL.
		String session = loginAs("/Mobile/Service/login.do?UserId=zhangsan&Password=123456", "0");
		Intent it = tile(R.id.layoutActivityNear);
		// The list URL still carries the {Lng}/{Lat} placeholders, so the screen can only load it
		// once a fix supplies coordinates.
		assertEquals("http://" + server + "/Mobile/Service/activityNearList.do?Lng={Lng}&Lat={Lat}", it.getStringExtra("dataUrl"));
		ActivityNearActivity a = launch(ActivityNearActivity.class, it);
		assertEquals("找活动", a.tvTitle.getText().toString());
		fix(22.5905, 113.0802);
		// The list is requested only after the fix, so the test polls for the four markers instead
		// of asserting straight away.
		waitFor(() -> a.mBaiduMap.getOverlays().size() == 4);
		// Four markers use colours 3, 1, 1 and 2, but the legend has three entries, because the
		// two loc_1 markers share one type and one legend line.
		assertColours(a, a.mBaiduMap, new int[] {3, 1, 1, 2}, "文化教育", 3, "社区服务", 1, "环境保护", 2);
		// Index 1 is the second marker, the first loc_1 one; its record fills the info panel, with
		// the address and phone label prefixes added by the screen.
		tap(a.mBaiduMap, 1);
		assertInfo(a, "社区敬老探访", "地址：东城区青松街道敬老院", "电话：0750-3200101");
		click(a, R.id.layoutLocationInfo);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("http://" + server + "/Mobile/Web/activityInfo.do?id=A101&sessionStr=" + session, detail.getStringExtra("url"));
		assertEquals("活动详情", detail.getStringExtra("title"));
		// The first navigation click finds no handler for the baidumap scheme, so the install
		// dialog is expected; the second click, after installMapApp, routes from the fix to the
		// tapped record at 22.5842,113.0871.
		click(a, R.id.layoutNavi);
		confirmInstall(a);
		installMapApp();
		click(a, R.id.layoutNavi);
		assertRoute(a, "22.5905,113.0802", "22.5842,113.0871");
	}

	// Job 12 (training tile): filter page opened for result; its returned url becomes the list url, also before a fix.
	@Test
	public void nearbyTrainingFilter() {
		ActivityNearActivity a = launch(ActivityNearActivity.class, tile(R.id.layoutTrainNear));
		assertEquals("找培训", a.tvTitle.getText().toString());
		fix(22.5831, 113.0890);
		waitFor(() -> a.mBaiduMap.getOverlays().size() == 3);
		assertColours(a, a.mBaiduMap, new int[] {4, 5, 5}, "基础培训", 4, "专业培训", 5);
		// The filter button is shown for this tile.
		assertEquals(View.VISIBLE, a.btnText_1.getVisibility());
		click(a, R.id.btnText_1);
		IntentForResult filter = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("http://" + server + "/Mobile/Web/trainNearFilter.do", filter.intent.getStringExtra("url"));
		assertEquals("培训搜索", filter.intent.getStringExtra("title"));
		String list = "http://" + server + "/Mobile/Service/activityNearList.do?Lng={Lng}&Lat={Lat}";
		// The filter page's returnValue replaces dataUrl and triggers a reload, which brings the
		// marker count from 3 to 4.
		shadowOf(a).receiveResult(filter.intent, Activity.RESULT_OK, new Intent().putExtra("returnValue", list));
		waitFor(() -> a.mBaiduMap.getOverlays().size() == 4);
		assertEquals(list, a.dataUrl);
		// This second screen receives the filter result before any further fix is simulated;
		// dataUrl must be replaced all the same.
		ActivityNearActivity early = launch(ActivityNearActivity.class, tile(R.id.layoutTrainNear));
		click(early, R.id.btnText_1);
		shadowOf(early).receiveResult(shadowOf(early).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("returnValue", list));
		assertEquals(list, early.dataUrl);
	}

	// Job 13: organisation map with ADDRESS/TEL, route with a map app installed (to the record shown, after
	// the list has been reloaded nearest first), filter 机构搜索.
	@Test
	public void organisationMap() {
		MapActivity a = launch(MapActivity.class, tile(R.id.layoutMap));
		fix(22.5837, 113.0882);
		waitFor(() -> a.mBaiduMap.getOverlays().size() == 3);
		assertColours(a, a.mBaiduMap, new int[] {6, 7, 7}, "市级机构", 6, "区级机构", 7);
		tap(a.mBaiduMap, 0);
		assertInfo(a, "市志愿者联合会", "地址：东城区光明路88号", "电话：0750-3201001");
		// Lets delayed main-thread work run for one simulated second before the second fix is
		// delivered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		fix(22.5899, 113.0775);
		// The second fix reloads the list nearest first, so the first overlay becomes the record
		// at the new position, 22.5899.
		waitFor(() -> ((Marker) a.mBaiduMap.getOverlays().get(0)).getPosition().latitude == 22.5899);
		installMapApp();
		click(a, R.id.layoutNavi);
		// The route still ends at the record shown in the panel (22.5837,113.0882), not at the new
		// first marker.
		assertRoute(a, "22.5899,113.0775", "22.5837,113.0882");
		click(a, R.id.btnText_1);
		IntentForResult filter = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("http://" + server + "/Mobile/Web/deptNearFilter.do", filter.intent.getStringExtra("url"));
		assertEquals("机构搜索", filter.intent.getStringExtra("title"));
		// This returned list URL has fixed coordinates and no placeholders, so it loads without
		// waiting for a fix.
		String list = "http://" + server + "/Mobile/Service/deptNearList.do?Lng=113.1012&Lat=22.5704";
		shadowOf(a).receiveResult(filter.intent, Activity.RESULT_OK, new Intent().putExtra("returnValue", list));
		// A filter result hides the info panel at once, before the new markers arrive.
		assertEquals(View.GONE, a.layoutMapinfo.getVisibility());
		waitFor(() -> ((Marker) a.mBaiduMap.getOverlays().get(0)).getPosition().latitude == 22.5704);
	}

	// Job 14 (no start point): submit before a pick toasts; taps move the one marker; submit reaches the page callback.
	@Test
	public void mapPicker() {
		WebActivity web = web();
		// Passing 0,0 means no start point, so the picker turns on my-location instead of placing
		// a marker.
		web.openMapPicker(0, 0, "onPick");
		IntentForResult pick = shadowOf(web).getNextStartedActivityForResult();
		MapPickerActivity p = launch(MapPickerActivity.class, pick.intent);
		assertTrue(p.mBaiduMap.isMyLocationEnabled());
		// Submitting before any tap only toasts; the screen stays open.
		click(p, R.id.btnText_1);
		assertEquals("请点击地图上的位置选择坐标！", ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());
		p.mBaiduMap.getOnMapClickListener().onMapClick(new LatLng(22.5, 113.0));
		// The second tap moves the single marker rather than adding one, leaving one overlay at
		// 22.6.
		p.mBaiduMap.getOnMapClickListener().onMapClick(new LatLng(22.6, 113.1));
		assertEquals(1, p.mBaiduMap.getOverlays().size());
		assertEquals(22.6, ((Marker) p.mBaiduMap.getOverlays().get(0)).getPosition().latitude, 0);
		click(p, R.id.btnText_1);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		Intent result = shadowOf(p).getResultIntent();
		// The result is "lat,lng" built from the tapped doubles, here 22.6 and 113.1.
		assertEquals("22.6,113.1", result.getStringExtra("returnValue"));
		shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK, result);
		// The WebActivity hands the picked value to the page function named in openMapPicker.
		assertEquals("javascript:onPick('22.6,113.1')", shadowOf(web.wvNews).getLastLoadedUrl());
	}

	// Job 14 branch: a start point shows its marker, starts no location client, is submitted as is, and destroys cleanly.
	@Test
	public void mapPickerWithStartPoint() {
		WebActivity web = web();
		web.openMapPicker(22.58, 113.08, "onPick");
		// Built through an ActivityController so the test can drive destroy() at the end.
		ActivityController<MapPickerActivity> c = Robolectric.buildActivity(MapPickerActivity.class,
				shadowOf(web).getNextStartedActivityForResult().intent).setup();
		MapPickerActivity p = c.get();
		assertEquals(22.58, ((Marker) p.mBaiduMap.getOverlays().get(0)).getPosition().latitude, 0);
		assertFalse(p.mBaiduMap.isMyLocationEnabled());
		// With a start point, no location updates are requested from the LocationManager.
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		click(p, R.id.btnText_1);
		assertEquals("22.58,113.08", shadowOf(p).getResultIntent().getStringExtra("returnValue"));
		// Destroying must not fail even though no location client was started.
		c.destroy();
	}

	// Job 15: marker and info shown; navigation refused before a fix, then install dialog, then route.
	@Test
	public void showPoint() {
		WebActivity web = web();
		web.openShowPointMap(22.5837, 113.0882, "市志愿者联合会", "东城区光明路88号", "0750-3201001");
		ShowPointMapActivity s = launch(ShowPointMapActivity.class, shadowOf(web).getNextStartedActivity());
		assertEquals(1, s.mBaiduMap.getOverlays().size());
		assertEquals(113.0882, ((Marker) s.mBaiduMap.getOverlays().get(0)).getPosition().longitude, 0);
		// Unlike the nearby screens, the address and phone are shown exactly as passed, with no
		// label prefix.
		assertInfo(s, "市志愿者联合会", "东城区光明路88号", "0750-3201001");
		click(s, R.id.layoutNavi);
		// Before any fix, navigation only toasts and starts nothing.
		assertEquals("当前位置尚未定位，无法导航。", ShadowToast.getTextOfLatestToast());
		fix(22.59, 113.08);
		click(s, R.id.layoutNavi);
		confirmInstall(s);
		installMapApp();
		click(s, R.id.layoutNavi);
		assertRoute(s, "22.59,113.08", "22.5837,113.0882");
	}

	/**
	 * Hosts DiscoveryFragment in a bare Activity; commitNow makes the tile views exist before the
	 * click, and the started intent is returned for the caller to launch.
	 */
	private Intent tile(int id) {
		Activity host = Robolectric.setupActivity(Activity.class);
		host.getFragmentManager().beginTransaction().add(android.R.id.content, new DiscoveryFragment()).commitNow();
		click(host, id);
		return shadowOf(host).getNextStartedActivity();
	}

	private WebActivity web() {
		return launch(WebActivity.class, new Intent(app, WebActivity.class).putExtra("url", "http://" + server + "/page").putExtra("title", "t"));
	}

	private LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Idling the main looper delivers the simulated location to registered listeners before the
	 * caller checks anything.
	 */
	private void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Registers an activity with a VIEW/DEFAULT filter for the baidumap scheme, so the route
	 * intent resolves and the install dialog is skipped; addActivityIfNotPresent keeps a repeat
	 * call from adding a second activity.
	 */
	private void installMapApp() {
		ComponentName map = new ComponentName("com.baidu.BaiduMap", "com.baidu.BaiduMap.Main");
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme("baidumap");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(map);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(map, f);
	}

	private static void tap(BaiduMap map, int i) {
		// Calls the marker listener directly and requires it to return true, meaning the click was
		// consumed.
		assertTrue(map.getOnMarkerClickListener().onMarkerClick((Marker) map.getOverlays().get(i)));
	}

	/**
	 * Presses the dialog's positive button and idles so that the download intent is recorded, then
	 * expects an ACTION_VIEW on an http address.
	 */
	private static void confirmInstall(Activity a) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertTrue(download.getDataString().startsWith("http://"));
	}

	private static void assertRoute(Activity a, String from, String to) {
		String uri = shadowOf(a).getNextStartedActivity().getDataString();
		assertTrue(uri, uri.startsWith("baidumap://map/direction?origin=latlng:" + from + "|"));
		assertTrue(uri, uri.contains("destination=latlng:" + to + "|"));
	}

	/**
	 * Lines are title, address and phone in that order; fewer than three arguments would throw.
	 */
	private static void assertInfo(Activity a, String... lines) {
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutMapinfo).getVisibility());
		int[] ids = {R.id.tvLocationTitle, R.id.tvLocationAddress, R.id.tvLocationPhone};
		for (int i = 0; i < 3; i++) {
			assertEquals(lines[i], ((TextView) a.findViewById(ids[i])).getText().toString());
		}
	}

	/**
	 * legend is a flat list of (label, colour number) pairs: ("基础培训", 4, "专业培训", 5) means two
	 * entries, the first drawn with loc_4. Each entry is a ViewGroup holding the icon at child 0
	 * and the label at child 1.
	 */
	private void assertColours(Activity a, BaiduMap map, int[] markers, Object... legend) {
		for (int i = 0; i < markers.length; i++) {
			assertEquals(loc(markers[i]), ((Marker) map.getOverlays().get(i)).getIcon().getResourceId());
		}
		LinearLayout tips = a.findViewById(R.id.layoutTips);
		assertEquals(legend.length / 2, tips.getChildCount());
		for (int i = 0; i < tips.getChildCount(); i++) {
			ViewGroup entry = (ViewGroup) tips.getChildAt(i);
			assertEquals(loc((Integer) legend[2 * i + 1]), shadowOf(((ImageView) entry.getChildAt(0)).getDrawable()).getCreatedFromResId());
			assertEquals(legend[2 * i], ((TextView) entry.getChildAt(1)).getText().toString());
		}
	}

	private int loc(int n) {
		// Looks up drawable loc_n by name; a missing drawable yields 0, which fails against any
		// real marker icon id.
		return app.getResources().getIdentifier("loc_" + n, "drawable", app.getPackageName());
	}
}
