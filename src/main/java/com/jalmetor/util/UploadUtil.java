/*
 * Two static image helpers: one turns a file or content Uri into a filesystem path, and the other
 * writes a Bitmap to a path as JPEG at quality 90.
 */
package com.jalmetor.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class UploadUtil {

	/**
	 * 取得图片的文件路径：file: 的路径，content: 的数据列；没有则为 ""
	 */
	public static String getRealFilePath(Context context, Uri uri) {
		if (uri == null) {
			return "";
		}
		String scheme = uri.getScheme();
		String data = null;
		// A Uri with no scheme is treated like a file: Uri, so its path is returned as it stands.
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			// For content: Uris the path is the media DATA column of the first row; a null cursor,
			// no row or no such column all leave data null, which is returned as "".
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return data == null ? "" : data;
	}

	/**
	 * 把图片以 JPEG 保存到指定路径
	 */
	public static void saveBitmap(Bitmap bitmap, String filePath) {
		try {
			FileOutputStream out = new FileOutputStream(filePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			Log.i("MyLog", "保存图片失败:" + e.getMessage());
		}
	}
}
