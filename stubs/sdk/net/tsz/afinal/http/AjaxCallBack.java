// Stand-in for afinal's AjaxCallBack: what FinalHttp reports back, on the main thread.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	public void onStart() {
	}

	public void onSuccess(T t) {
	}

	/** errorNo is the HTTP status code, or 0 when no reply came. */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
