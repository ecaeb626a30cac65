// Stand-in for afinal's FinalHttp: asynchronous GET and POST over HttpURLConnection, answered on the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class FinalHttp {
	static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	/** Runs the task on the main thread. */
	static void onMain(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	public <T> void get(String url, AjaxCallBack<T> callBack) {
		send(url, null, callBack);
	}

	public <T> void post(String url, AjaxParams params, AjaxCallBack<T> callBack) {
		send(url, params, callBack);
	}

	private <T> void send(final String url, final AjaxParams params, final AjaxCallBack<T> callBack) {
		callBack.onStart();
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				int status = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// Timeouts are fixed at 15 seconds to connect and 30 seconds to read, whereas
					// afinal's FinalHttp sends through Apache HttpClient and lets the timeout be
					// set.
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					if (params != null) {
						conn.setDoOutput(true);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type", params.getContentType());
						OutputStream out = conn.getOutputStream();
						params.writeTo(out);
						out.close();
					}
					status = conn.getResponseCode();
					if (status < 200 || status > 299) {
						throw new IOException(status + " " + conn.getResponseMessage());
					}
					final String body = read(conn.getInputStream());
					conn.disconnect();
					onMain(new Runnable() {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							callBack.onSuccess((T) body);
						}
					});
				} catch (final IOException e) {
					final int errorNo = status;
					onMain(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, errorNo, e.getMessage());
						}
					});
				}
			}
		});
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
