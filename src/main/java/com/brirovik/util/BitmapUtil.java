/*
 * Static helpers for reading image files from a path and naming their small copies.
 */
package com.brirovik.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片工具类
 */
public class BitmapUtil {

	/**
	 * 描述：读取图片文件，读不出时返回null
	 */
	public static Bitmap getBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 描述：缩略图的文件名，如 a.jpg 得 a_small.jpg
	 */
	public static String getSmallImageName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// Inserts the suffix before the last dot, or appends it when there is none: photo.v2.png
		// gives photo.v2_small.png, and readme gives readme_small.
		return dot < 0 ? fileName + "_small" : fileName.substring(0, dot) + "_small" + fileName.substring(dot);
	}

	/**
	 * 描述：按所需宽高缩小采样后读取图片
	 */
	public static Bitmap decodeWantedBitmap(String path, int wantedWidth, int wantedHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample while one more halving still meets both wanted sizes. For a 4000x3000
		// image with 1000x700 wanted, samples 2 and 4 pass and 8 would give 500 wide, so the
		// sample is 4. Zero or negative wanted sizes keep it at 1.
		while (wantedWidth > 0 && wantedHeight > 0 && options.outWidth / (sample * 2) >= wantedWidth
				&& options.outHeight / (sample * 2) >= wantedHeight) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
