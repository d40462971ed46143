/*
 * Decodes the picture on its own thread, turning it 90 degrees when customImageRotate is set, and
 * writes it as custom_wallpaper.png into the app's private files. Whatever happens, apply is then
 * posted to the main looper. Besides installing the bitmap, apply marks settings dirty, clears
 * ImageCache.wallpaperThread and asks the renderer to reload the background.
 */
package com.aldebex.sol3dtabpro.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.aldebex.sol3dtabpro.Common;
import com.aldebex.sol3dtabpro.Front;
import com.aldebex.sol3dtabpro.database.Logger;

import java.io.FileOutputStream;

/**
 * Loads the user's own table picture (Common.customImage) off the UI thread and keeps a copy in
 * the app files for the next start. The result is applied on the UI thread, after the caller has
 * chosen texture 12: a picture that can't be read falls back to built-in texture 1.
 */
class WallpaperLoader extends Thread {
	/**
	 * Written by run, read by apply on the main thread; null means no usable picture.
	 */
	private Bitmap bitmap = null;

	@Override
	public void run() {
		try {
			bitmap = ImageCache.decodeUri(Uri.parse(Common.instance.customImage));
			// Rotation builds a new bitmap with width and height swapped.
			if (bitmap != null && Common.instance.customImageRotate) {
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			if (bitmap != null) {
				FileOutputStream fos = Common.instance.openFileOutput("custom_wallpaper.png", Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			}
		} catch (Exception | Error e) {
			Logger.error("Images", "WallpaperLoader", e);
		}
		// Posted even after an exception, so a picture decoded before a failed file write is still
		// applied.
		new Handler(Looper.getMainLooper()).post(this::apply);
	}

	private void apply() {
		// Falls back to texture 1 and loads that background.
		if (bitmap == null) {
			Logger.log("Images", "WallpaperLoader background load fail");
			Common.instance.backgroundTexture = 1;
			ImageCache.loadBackground();
		} else {
			ImageCache.tableBackground = bitmap;
			ImageCache.customWallpaperLoaded = true;
		}
		Common.instance.settingsDirty = true;
		ImageCache.wallpaperThread = null;
		// Without a front or renderer the new background only takes effect through ImageCache.
		if (Front.current != null && Front.current.renderer != null) {
			Front.current.renderer.reloadBackground();
		}
	}
}
