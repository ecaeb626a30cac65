package com.jalmetor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import backend.Backend;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the app's tests: the backend replacement on 127.0.0.1, and "userInfo" pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Static, so one backend serves every test in the JVM; it starts on the first test only.
	 */
	static Backend backend;
	protected Application app;
	protected SharedPreferences prefs;
	protected String server;

	@Before
	public void pointAtBackend() throws IOException {
		if (backend == null) {
			// Port 0 lets the system pick a free port, read back through port().
			backend = Backend.start(0);
		}
		app = RuntimeEnvironment.getApplication();
		server = "127.0.0.1:" + backend.port();
		prefs = app.getSharedPreferences("userInfo", 0);
		prefs.edit().putString("ServerIP", server).putString("AdminServerIP", server + "/jmyg").commit();
	}

	/**
	 * Logs in on the backend directly (e.g. "/Mobile/Service/login.do?UserId=zhangsan&Password=123456")
	 * and stores the session as the app's login would, with the given isdept.
	 */
	protected String loginAs(String pathAndQuery, String isdept) throws IOException, JSONException {
		InputStream in = new URL("http://" + server + pathAndQuery).openStream();
		// The whole body is read as UTF-8 JSON. A body without sessionStr throws JSONException.
		String sessionStr = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("sessionStr");
		in.close();
		prefs.edit().putString("sessionStr", sessionStr).putString("isdept", isdept).commit();
		return sessionStr;
	}

	/** Runs the main thread until the condition holds; server answers reach the app through it. */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline is 10 s from now.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs the tasks queued on the main thread, so answers posted from background
			// threads get handled. The sleep lets that background work go on.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The intent the activity started last, or null. */
	protected static Intent started(Activity activity) {
		// peek does not consume, so repeated calls return the same intent.
		return shadowOf(activity).peekNextStartedActivity();
	}

	/** Starts the activity the intent names, as Android would. */
	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		// setup() runs create, start, post-create, resume and makes the window visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	protected static void click(View root, int id) {
		root.findViewById(id).performClick();
	}
}
