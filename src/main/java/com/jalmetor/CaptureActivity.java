/*
 * Scans QR codes from the camera preview and either returns the decoded text to the caller or
 * opens it as a page. The camera is opened in onResume and released in onPause, and the surface
 * callbacks record whether a drawing surface exists. Preview starts in whichever of onResume and
 * surfaceCreated runs second, because it needs both. Each frame is decoded in onPreviewFrame, and
 * the first frame holding a QR code goes to handleResult, which stops further frames and finishes
 * the activity.
 */
package com.jalmetor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 二维码扫描：type "0" 把扫描结果返回给页面的回调，type "1" 打开扫描到的页面
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	Camera camera;
	SurfaceHolder surfaceHolder;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume checks it because the surface can
	 * already exist when the activity returns from a pause.
	 */
	boolean hasSurface = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The frame callback is cleared before release so no frame is delivered for a released
			// camera; nulling camera keeps surfaceCreated from starting preview on it.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			Log.i("MyLog", "相机预览失败:" + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop covers the whole frame at the preview size; the source reads the frame's
		// leading luminance plane, and false means no horizontal flip.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		Result result;
		try {
			result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return; // 这一帧没有二维码，等下一帧
		}
		handleResult(result.getText());
	}

	private void handleResult(String text) {
		// Clearing the callback stops later frames from reaching handleResult again while the
		// activity finishes.
		camera.setPreviewCallback(null);
		Intent it = getIntent();
		if ("0".equals(it.getStringExtra("type"))) {
			it.putExtra("returnValue", text);
			setResult(RESULT_OK, it);
		} else {
			SharedPreferences sharePref = getSharedPreferences("userInfo", MODE_PRIVATE);
			String url = text + (text.indexOf("?") == -1 ? "?" : "&") + "sessionStr="
					+ sharePref.getString("sessionStr", "");
			String scanType = it.getStringExtra("scanType");
			if (scanType != null) {
				url += "&scanType=" + scanType + "&scanActivityId=" + it.getStringExtra("scanActivityId");
			}
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}
		finish();
	}
}
