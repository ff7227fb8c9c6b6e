/*
 * Writes a Bitmap to a PNG named from the current time, in an app folder on external storage, and
 * adds or removes that file in the MediaStore image table. The overload that takes an app name
 * picks a free file name and passes it to the overload that takes a directory and file name. That
 * overload creates the folder and writes only when the file is new. registPng takes the File that
 * an export returns.
 */
package jp.fenvobex.skd.FourKoma;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class BitmapExporter {
	private static final String TAG = "BitmapExporter";

	private static boolean isExist(String dir, String fileName) {
		File f = new File(dir, fileName);
		return f.exists();
	}
	
	/**
	 * デフォルトのディレクトリ名を生成します。
	 */
	private static String makeDefaultDirectoryName(String appName) {
		return Environment.getExternalStorageDirectory().toString() + "/" +
		       appName;
	}
	
	/**
	 * デフォルトのファイル名を生成します。
	 */
	private static String makeDefaultFileName() {
		// kk is the hour from 1 to 24 in Android's DateFormat.
		return DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()).toString();
	}
	
	public static File exportBitmapAsPng(Bitmap bitmap, String appName) {
		// Names look like yyyyMMdd_kkmmss_i.png with i from 0 to 19, so up to twenty exports in
		// the same second get distinct names.
		for (int i = 0; i < 20; i++) {
			String dir = makeDefaultDirectoryName(appName);
			String fileName = makeDefaultFileName() + "_" + i + ".png";
			
			if (isExist(dir, fileName)) continue;
			
			return exportBitmapAsPng(bitmap, dir, fileName);
		}
		// 連番付きの名前がすべて使用済みのときは連番なしの名前で出力する
		return exportBitmapAsPng(bitmap, makeDefaultDirectoryName(appName), makeDefaultFileName() + ".png");
	}
	
	
	public static File exportBitmapAsPng(Bitmap bitmap,
			String directory, String fileName) {
		File dirFile = new File(directory);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		
		File exportFile = new File(directory, fileName);
		try {
			// createNewFile returns false when the file already exists, and then nothing is
			// written; the File is returned either way, and write errors are only logged.
			if (exportFile.createNewFile()) {
				OutputStream outputStream =
					new FileOutputStream(exportFile);
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				outputStream.close();
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		return exportFile;
	}

	/**
	 * Gallery に画像ファイルを登録します。
	 */
	public static Uri registPng(ContentResolver cr, File pngFile) {
		// 登録するデータ
		ContentValues values =
			new ContentValues(7);
		// DATA stores the absolute path so the media entry points at the exported file; DATE_TAKEN
		// uses the current time.
		values.put(MediaStore.Images.ImageColumns.TITLE,
				pngFile.getName());
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME,
				pngFile.getName());
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN,
				System.currentTimeMillis());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE,
				"image/png");
		values.put(MediaStore.Images.ImageColumns.DATA,
				pngFile.getAbsolutePath());

		// データの登録
		return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	/**
	 * Gallery から画像の登録を削除します。
	 */
	public static int unRegistPng(ContentResolver cr, Uri image_uri) {
		// Returns the number of rows deleted.
		return cr.delete(image_uri, null, null);
	}
}
