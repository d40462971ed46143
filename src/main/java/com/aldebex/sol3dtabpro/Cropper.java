/*
 * Opens the system image picker as soon as it is created and finishes when the picker returns, so
 * it never shows a screen of its own. makeBack decodes the chosen image twice, first for its
 * bounds and then at a power-of-two sample size, crops and scales the result, writes it as a PNG
 * to private storage and puts it in the cache.
 */
package com.aldebex.sol3dtabpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.aldebex.sol3dtabpro.database.Logger;
import com.aldebex.sol3dtabpro.images.ImageCache;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes the custom card back from a picked image: its largest centred part in the proportions of
 * a back, at the size of the built-in backs, kept as "custom_back.png" (ImageCache slot 17).
 * Returns RESULT_OK when the back was made.
 */
public class Cropper extends Activity {
	private final String tag = "Cropper";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Common.currentActivity = this;
		try {
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0);
		} catch (Exception | Error e) {
			Logger.error(tag, "onCreate()", e);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Common.currentActivity = this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, a missing intent or URI, or a failed makeBack all finish without
		// setting RESULT_OK.
		if (resultCode == RESULT_OK && data != null && data.getData() != null && makeBack(data.getData()))
			setResult(RESULT_OK);
		finish();
	}

	private boolean makeBack(Uri picture) {
		try {
			// The target size is taken from backgrounds[0].
			int width = ImageCache.backgrounds[0].getWidth();
			int height = ImageCache.backgrounds[0].getHeight();
			// Decodes at the coarsest power-of-two sampling that still covers the back.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream input = getContentResolver().openInputStream(picture);
			BitmapFactory.decodeStream(input, null, options);
			input.close();
			int sample = 1;
			// Example: a 4000x3000 image with a 500x700 back gives sample 2 (2000x1500) and then 4
			// (1000x750); at 8 the height would be 375, below 700, so the loop stops at 4.
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
				sample *= 2;
			// A fresh Options clears inJustDecodeBounds, so this pass returns pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			input = getContentResolver().openInputStream(picture);
			Bitmap image = BitmapFactory.decodeStream(input, null, options);
			input.close();

			// The full width is used unless it needs more height than the image has. Example:
			// 1000x750 for a 500x700 back gives 750*500/700 = 535, so the crop is 535 wide and
			// 535*700/500 = 749 high, offset by 232 and 0.
			int cropWidth = Math.min(image.getWidth(), image.getHeight() * width / height);
			int cropHeight = cropWidth * height / width;
			Bitmap crop = Bitmap.createBitmap(image, (image.getWidth() - cropWidth) / 2, (image.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
			Bitmap back = Bitmap.createScaledBitmap(crop, width, height, true);
			// Written to the app's private files, replacing any earlier custom back.
			OutputStream output = openFileOutput("custom_back.png", MODE_PRIVATE);
			back.compress(Bitmap.CompressFormat.PNG, 100, output);
			output.close();
			ImageCache.backgrounds[17] = back;
			ImageCache.customBackFound = true;
			return true;
		} catch (Exception | Error e) {
			Logger.error(tag, "makeBack()", e);
			return false;
		}
	}
}
