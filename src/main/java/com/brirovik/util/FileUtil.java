/*
 * Writes a Bitmap as a PNG file into a directory on external storage, creating the directory when
 * it is absent, and returns the file's absolute path.
 */
package com.brirovik.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 描述：文件存储相关操作.
 * 
 */
public class FileUtil {

	/**
	 * 描述：保存图片到SD卡上，返回图片存储的路径.
	 *
	 * @param path，文件存储路径
	 * @param photoName，包含后缀名的文件存储名称，eg:abc.jpg
	 * @param photoBitmap，要保存的图片
	 * @return 图片绝对路径
	 */
	public static String savePhotoToSDCard(String path, String photoName,
			Bitmap photoBitmap) {
		// This stays empty when external storage is not mounted, so the caller gets "" and nothing
		// is written.
		String fileName = "";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dir = new File(path);
			if (!dir.exists()) {// 文件夹不存在则进行创建操作
				dir.mkdirs();
			}
			File photoFile = new File(path, photoName);
			// The path is set before writing, so it is returned even when the write fails and the
			// file is deleted.
			fileName = photoFile.getAbsolutePath();// 图片绝对路径
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(photoFile);
				// With a null bitmap, the stream has already created an empty file, and its path
				// is still returned.
				if (photoBitmap != null) {
					// PNG is lossless, so the quality of 100 has no effect, and flush runs only
					// when compress reports success.
					if (photoBitmap.compress(Bitmap.CompressFormat.PNG, 100,
							fileOutputStream)) {
						fileOutputStream.flush();
					}
				}
			} catch (FileNotFoundException e) {
				photoFile.delete();
				e.printStackTrace();
			} catch (IOException e) {
				photoFile.delete();
				e.printStackTrace();
			} finally {
				try {
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return fileName;
	}

}
