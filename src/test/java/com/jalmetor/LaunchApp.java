/*
 * Runs the app's startup under Robolectric and prints what it shows. The splash screen is built,
 * three seconds of main-looper time pass, and the intent the splash started is used to build the
 * next screen, whose visible text is written to standard output. It asserts nothing.
 */
package com.jalmetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as Android does (README: "Start the app"): the backend replacement, then the
 * launcher SplashActivity, its 3 s, and the screen it leads to. Not one of the tests.
 */
public class LaunchApp extends AppTest {

	@Test
	public void launch() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println("Showing: SplashActivity (ServerIP " + server + ")");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		System.out.println("Showing: " + screen.getClass().getSimpleName() + " (splash finished: "
				+ splash.isFinishing() + ")");
		print(screen.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// An invisible view hides its whole subtree, so the walk stops there; text views with no
		// text print their hint in brackets instead.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(indent + view.getClass().getSimpleName() + ": "
					+ (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Children get the same indent, so the printout is flat rather than nested.
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
