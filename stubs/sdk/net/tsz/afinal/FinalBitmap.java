// Stand-in for afinal's FinalBitmap: downloads an image off the main thread and shows it in a view.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FinalBitmap {
	private final Context context;

	private FinalBitmap(Context context) {
		this.context = context;
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap(context);
	}

	public void display(View imageView, String uri) {
		display(imageView, uri, null, null);
	}

	public void display(final View imageView, final String uri, Bitmap loadingBitmap, final Bitmap failBitmap) {
		if (loadingBitmap != null) {
			show(imageView, loadingBitmap);
		}
		// Every call downloads and decodes the image again, with no memory or disk cache, unlike
		// afinal's FinalBitmap, which caches loaded bitmaps.
		FinalHttp.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(uri).openStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (IOException e) {
					bitmap = null;
				}
				final Bitmap result = bitmap != null ? bitmap : failBitmap;
				if (result != null) {
					FinalHttp.onMain(new Runnable() {
						@Override
						public void run() {
							show(imageView, result);
						}
					});
				}
			}
		});
	}

	private void show(View view, Bitmap bitmap) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bitmap);
		} else {
			view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
		}
	}
}
