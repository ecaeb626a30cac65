/*
 * Lets the user pick an image from the gallery or take one with the camera, shows a shrunken
 * preview, saves that shrunken copy and uploads it by POST to the URL passed in by the launching
 * intent. The launching intent also supplies the title and an existing image path, which is only
 * displayed. btnUpload_Click opens a chooser built by createDefaultOpenableIntent, and
 * onActivityResult resolves the picked file, scales it and stores the copy's path in
 * selectedFilePath. btnSubmit_Click sends that file, and a response with status 1 returns its url
 * to the caller as the activity result. The camera target path in cameraFilePath must be prepared
 * by createCameraIntent before the camera result arrives.
 */
package com.jalmetor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.broadcast.CustomPushReceiver;
import com.jalmetor.util.UploadUtil;

import java.io.File;
import java.io.FileNotFoundException;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends FinalActivity {

	@ViewInject(id = R.id.imgFace)
	ImageView imgFace;

	/**
	 * The click attribute names the handler method by string, so btnSubmit_Click must keep this
	 * exact name and its single View parameter or the button loses its handler.
	 */
	@ViewInject(click = "btnSubmit_Click", id = R.id.btnSubmit)
	TextView btnSubmit;

	@ViewInject(click = "btnUpload_Click", id = R.id.btnUpload)
	Button btnUpload;

	@ViewInject(id = R.id.tvTitle)
	TextView tvTitle;

	/**
	 * Assigned on each submit rather than in onCreate.
	 */
	SharedPreferences sharePref = null;
	@ViewInject(click = "btnBack_Click", id = R.id.btnBack)
	Button btnBack;
	public void btnBack_Click(View v){
		finish();
	}

	/**
	 * Request code for the chooser; onActivityResult ignores results carrying any other code.
	 */
	private static final int FILECHOOSER_RESULTCODE = 8;
	/**
	 * Used only for the initial preview; what gets uploaded is selectedFilePath, which starts
	 * empty.
	 */
	String FilePath = "";// 头像路径

	String Title = "";
	String UploadUrl = "";// 图片上传地址
	Uri uploadResult;// 相册返回的Uri

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);

		Intent it = super.getIntent();
		Title = it.getStringExtra("Title");
		FilePath = it.getStringExtra("FilePath");
		UploadUrl = it.getStringExtra("UploadUrl");

		tvTitle.setText(Title);

		// A missing FilePath extra leaves it null, which bindPhoto skips.
		bindPhoto();// 绑定头像
	}

	private void bindPhoto() {// 绑定头像
		if (FilePath != null && !FilePath.equals("")) {
			// 加载bitmap
			String ImageUrl = FilePath;
			FinalBitmap fb = FinalBitmap.create(this);
			fb.display(imgFace, ImageUrl);
		}
	}

	public void btnSubmit_Click(View v) {
		sharePref = super.getSharedPreferences("userInfo", MODE_PRIVATE);

		String sessionStr = sharePref.getString("sessionStr", "");

		// Empty until a picture has been picked or captured, and reset to empty when a path cannot
		// be resolved or its picture cannot be read. Submitting in that state only shows a prompt.
		if (selectedFilePath.equals("")) {
			Toast.makeText(this, "请选择文件", Toast.LENGTH_SHORT).show();
		} else {

			// 上传图片
			String url = this.UploadUrl;

			// 等待窗口
			final ProgressDialog progressDiag = new ProgressDialog(this);
			progressDiag.setTitle("操作提示");
			progressDiag.setMessage("正在提交，请稍候");
			progressDiag.setButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							progressDiag.dismiss();
						}
					});

			// Points at the scaled _tmp.jpg copy written in onActivityResult, not at the picture
			// the user chose.
			File f = new File(this.selectedFilePath);

			AjaxParams params = new AjaxParams();
			// The session string comes from the "userInfo" preferences and is empty if it was
			// never stored. It goes only to the app's own servers.
			params.put("sessionStr", CustomPushReceiver.isAppServerUrl(sharePref, url) ? sessionStr : "");
			try {
				// Throws when the file does not exist, and then nothing is posted and the dialog
				// is never shown.
				params.put("Filedata", f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(this, "请选择文件", Toast.LENGTH_SHORT).show();
				return;
			}

			FinalHttp fh = new FinalHttp();
			// onStart shows the dialog, and both onSuccess and onFailure dismiss it.
			fh.post(url, params, new AjaxCallBack<String>() {

				@Override
				public void onSuccess(String result) {
					progressDiag.dismiss();

					Toast.makeText(UploadActivity.this, "文件保存成功",
							Toast.LENGTH_SHORT).show();

					// Expects JSON with an int status and a string url; any other status or
					// unparsable text leaves the activity open even though the success toast was
					// shown.
					if (result != null) {
						try {
							JSONObject jsonObject = new JSONObject(result);

							int status = jsonObject.getInt("status");
							if (status == 1) {// 成功
								String url = jsonObject.getString("url");

								// The launching intent is reused as the result, so every extra it
								// carried goes back to the caller along with returnValue.
								Intent it = UploadActivity.this.getIntent();
								it.putExtra("callback",
										it.getStringExtra("callback"));
								it.putExtra("returnValue", url);// 图片路径
								UploadActivity.this
										.setResult(RESULT_OK, it);

								UploadActivity.this.finish();
							}

						} catch (JSONException e) {
						}
					}
				}

				@Override
				public void onStart() {
					progressDiag.show();
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					progressDiag.dismiss();

					Toast.makeText(UploadActivity.this, "文件保存失败。" + strMsg,
							Toast.LENGTH_SHORT).show();
				}

			});

		}
	}

	public void btnUpload_Click(View v) {
		Log.i("MyLog", "btnUpload_Click");
		// 上传照片
		startActivityForResult(createDefaultOpenableIntent(),
				FILECHOOSER_RESULTCODE);
	}

	/**
	 * Creates a chooser that offers picking an image or taking a photo
	 * with the camera.
	 * 
	 * @return An intent that can be startActivityForResult'd.
	 */
	private Intent createDefaultOpenableIntent() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");

		// The camera intent is offered as an extra choice beside the gallery intent; building it
		// also sets cameraFilePath, so each opening of the chooser gets a fresh camera target.
		Intent chooser = createChooserIntent(this.createCameraIntent());
		chooser.putExtra(Intent.EXTRA_INTENT, i);
		return chooser;

	}

	private Intent createChooserIntent(Intent... intents) {
		Intent chooser = new Intent(Intent.ACTION_CHOOSER);
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
		chooser.putExtra(Intent.EXTRA_TITLE, "选择要上传的照片");
		return chooser;
	}

	private Intent createCameraIntent() {
		Intent cameraIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		File externalDataDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File cameraDataDir = new File(externalDataDir.getAbsolutePath()
				+ File.separator + "browser-photos");
		cameraDataDir.mkdirs();
		// Named by the current time in milliseconds with a .jpg suffix, inside
		// DCIM/browser-photos, which mkdirs creates if it is missing.
		cameraFilePath = cameraDataDir.getAbsolutePath() + File.separator
				+ System.currentTimeMillis() + ".jpg";
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(cameraFilePath)));
		return cameraIntent;
	}

	private String selectedFilePath = "";
	private String cameraFilePath = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// On cancel or another request code, the previous selectedFilePath is kept.
		if (requestCode != FILECHOOSER_RESULTCODE || resultCode == RESULT_CANCELED) {
			return;
		}

		// Null unless the result is OK and carries data, in which case it is the gallery Uri.
		uploadResult = (data == null || resultCode != RESULT_OK) ? null : data
				.getData();// 选择相册返回的Uri
		// Runs unless the result is OK with neither data nor a Uri, which is what a camera capture
		// to EXTRA_OUTPUT can return. In that case the path prepared by createCameraIntent is
		// taken. Otherwise the path is resolved from the gallery Uri.
		if (uploadResult != null || data != null || resultCode != RESULT_OK) {
			selectedFilePath = UploadUtil.getRealFilePath(this, uploadResult);
		} else {
			selectedFilePath = cameraFilePath;
		}

		if (selectedFilePath == null || selectedFilePath.equals("")) {
			Toast.makeText(this, "图片读取失败，请重新拍照或从图库选择。", Toast.LENGTH_LONG)
					.show();
		} else {
			// 对指定路径图片进行压缩

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decodes every second pixel in each direction, so a 4000x3000 picture comes back as
			// 2000x1500.
			opts.inSampleSize = 2;

			Bitmap bm = BitmapFactory.decodeFile(selectedFilePath, opts);
			if (bm == null) {
				// Cleared so that a later submit shows the choose-a-file prompt.
				selectedFilePath = "";
				Toast.makeText(this, "图片读取失败，请重新拍照或从图库选择。", Toast.LENGTH_LONG).show();
				return;
			}

			int width = bm.getWidth();
			int height = bm.getHeight();
			// Only the height is capped, with the width kept in proportion: 1500x2000 gives a
			// ratio of 0.8, so it becomes 1200x1600. Pictures 1600 high or less keep their size.
			if (height > 1600) {
				float ratio = 1600.0F / height;
				width = Math.round(width * ratio);
				height = 1600;
			}
			Log.i("MyLog", "图片height:" + width + ",width:" + height);
			Bitmap bm_scale = Bitmap.createScaledBitmap(bm, width, height, false);
			imgFace.setImageBitmap(bm_scale);

			// 保存文件
			File externalDataDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			File cameraDataDir = new File(externalDataDir.getAbsolutePath()
					+ File.separator + "browser-photos");
			cameraDataDir.mkdirs();
			// The scaled picture is written to a new _tmp.jpg file, so the chosen or captured file
			// is left as it was.
			String filePath = cameraDataDir.getAbsolutePath() + File.separator
					+ System.currentTimeMillis() + "_tmp.jpg";
			UploadUtil.saveBitmap(bm_scale, filePath);
			selectedFilePath = filePath;

			Log.i("MyLog", "图片路径:" + selectedFilePath);

		}
	}

}
