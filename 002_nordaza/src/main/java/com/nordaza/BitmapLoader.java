/*
 * Decodes image files from disk into Bitmaps, tags each with the screen density and caches it by
 * full path in a static map. loadFromFilesDir and loadFromSdCard each build a path and share
 * decodeFile.
 */
package com.nordaza;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class BitmapLoader {

	private final static Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	/**
	 * A cache hit returns the same Bitmap instance without reading the disk. On a miss,
	 * ResourceExtractor runs first, then the file is decoded and cached. A file that cannot be
	 * decoded makes decodeStream return null, so setDensity throws and the catch returns null. A
	 * missing file also ends in null, and nothing is cached for it.
	 */
	private static Bitmap decodeFile(Context context, String localFile) {
		Bitmap bitmap = BitmapLoader.bitmapCache.get(localFile);
		if (bitmap != null) {
			return bitmap;
		}
		ResourceExtractor.extractResources(context);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(localFile);
			bitmap = BitmapFactory.decodeStream(fis);
			Resources resources = context.getResources();
			// 160 dpi is the baseline density, used when the context has no resources.
			int density = 160;
			if (context.getResources() != null) {
				density = resources.getDisplayMetrics().densityDpi;
			}
			bitmap.setDensity(density);
			BitmapLoader.bitmapCache.put(localFile, bitmap);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtils.debugLog(e.toString());
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	public static Bitmap loadFromFilesDir(Context context, String name) {
		String filePath = context.getFilesDir().getPath() + File.separator + "suntengres"
				+ File.separator + name;
		return decodeFile(context, filePath);
	}

	public static Bitmap loadFromSdCard(Context context, String name) {
		String filePath = CommonUtils.getVideoRootPath() + File.separator + name;
		return decodeFile(context, filePath);
	}

}
