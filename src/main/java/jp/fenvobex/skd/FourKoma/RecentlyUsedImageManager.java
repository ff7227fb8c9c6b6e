/*
 * Each instance holds one in-memory list for one prefix. load replaces that list from a file with
 * one id per line, addIdToFirst changes it, and save writes it back. Changes are kept only after
 * save, and another instance sees them only after its own load.
 */
package jp.fenvobex.skd.FourKoma;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * 最近使った画像IDを画像種別(prefix)ごとに新しい順で、重複なく、最大数まで覚える。
 * 外部ストレージのファイルに保存するので、アプリを閉じても残る。
 */
public class RecentlyUsedImageManager {
	private static final String TAG = "RecentlyUsedImageManager";

	private String prefix;
	private int maxCount;
	private ArrayList<Integer> ids = new ArrayList<Integer>();

	public RecentlyUsedImageManager(String prefix, int maxCount) {
		this.prefix = prefix;
		this.maxCount = maxCount;
	}

	private File getFile() {
		// A hidden folder under external storage, with one file per prefix, so "img" and "title"
		// never share history.
		return new File(Environment.getExternalStorageDirectory(), ".FourKoma/recentlyUsed_" + prefix);
	}

	public void load() {
		// Clearing first means a missing file gives an empty list instead of keeping old ids.
		ids.clear();
		File file = getFile();
		if (!file.exists()) return;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				ids.add(Integer.parseInt(line));
			}
			reader.close();
		} catch (IOException e) {
			Log.w(TAG, e);
		}
	}

	public void save() {
		File file = getFile();
		// Creates the folder on the first save.
		file.getParentFile().mkdirs();
		try {
			// FileWriter replaces the old contents, so the file holds exactly the current list.
			PrintWriter writer = new PrintWriter(new FileWriter(file));
			for (Integer id : ids) {
				writer.println(id);
			}
			writer.close();
		} catch (IOException e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * With a maximum of 3, adding 1, 2, 1 gives [1, 2]; adding 3 then 4 gives [3, 1, 2], then [4,
	 * 3, 1, 2], which is trimmed to [4, 3, 1].
	 */
	public void addIdToFirst(int id) {
		// Integer.valueOf makes this remove by value; a plain int would remove by position.
		ids.remove(Integer.valueOf(id));
		ids.add(0, id);
		while (ids.size() > maxCount) {
			ids.remove(ids.size() - 1);
		}
	}

	/**
	 * Returns the live list, so changes made by the caller change this manager's state.
	 */
	public ArrayList<Integer> getIds() {
		return ids;
	}
}
