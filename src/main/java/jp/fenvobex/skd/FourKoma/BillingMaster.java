/*
 * Builds the app's catalogue of image packs from Android resources and tells the user about
 * billing results. At construction, drawable names are grouped into packs. A raw comma-separated
 * table supplies speech-balloon centre points for each image, and each pack gets its display name
 * and icon by looking up resource names. The purchase callbacks show a toast naming the pack,
 * while isPaid and getAllPaidImageList combine paidList with a fixed set of free pack IDs. Any
 * pack ID given to getPack or the callbacks must be one found among the drawables, or a
 * RuntimeException is thrown.
 */
package jp.fenvobex.skd.FourKoma;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.fenvobex.skd.Billing3.SKDBilling;
import jp.fenvobex.skd.FourPanelComicMaker.R;

public class BillingMaster extends SKDBilling {
	private static final String imgPrefix = "img";
	static private String TAG = "BillingMaster";

	/**
	 * Field initializers run after super(context) returns, so createBallonCentersMap can read
	 * resources through context; packs is then replaced in the constructor.
	 */
	private Map<String, ArrayList<Integer>> imgListMap = createImgListMap(imgPrefix);
	private Map<Integer, ArrayList<Point>> balloonCenters = createBallonCentersMap();
	private List<Pack> packs = new ArrayList<Pack>();

    /**
     * Packs listed here count as paid whether or not paidList holds them.
     */
    private static final List<String> FREE_PACK_IDS = Arrays.asList("01basic", "02xmas");

	public BillingMaster(Activity context) {
		super( context);
		packs = createPacksData();

		// Only logs image IDs that have no balloon row; such images get null from
		// getBalloonCenters.
		for (Pack p : packs) {
			for (Integer imgId : p.imgList) {
				if (!balloonCenters.containsKey(imgId)) {
					System.out.println("balloon center not found. ID=" + imgId);					
				}
			}
		}
	}


	@Override
	public void onPurchasePurchased(String productId) {
		// getPack throws for an ID that is not a known pack, so every callback here that names a
		// product needs an ID equal to a pack ID.
		String text = getPack(productId).name + context.getResources().getString(R.string.buyConfirm);
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPurchaseCanceled(String productId) {
		String text = getPack(productId).name + context.getResources().getString(R.string.buyCanceled);
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPurchaseRefused(String productId) {
		String text = getPack(productId).name + context.getResources().getString(R.string.buyRefused);
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRestore(String productId) {
		String text = getPack(productId).name + context.getResources().getString(R.string.buyRestored);
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onError(String errorMessage) {
		String text = context.getResources().getString(R.string.buyError) + errorMessage;
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	// 画像ID一覧の作成
	private static Map<String, ArrayList<Integer>> createImgListMap(String imgPrefix) {
		// Reflects over every drawable field: a name such as img_01basic_003 splits into three
		// parts, and its second part, 01basic, becomes the pack key. Order inside each list
		// follows getFields, which gives no fixed order, and fields whose value can't be read are
		// skipped after a stack trace.
		Map<String, ArrayList<Integer>> ret = new HashMap<String, ArrayList<Integer>>();
		Field[] fields = R.drawable.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			String[] name = f.getName().split("_");
			if (name[0].equals(imgPrefix) && name.length >= 3) {
				ArrayList<Integer> imgList = ret.get(name[1]);
				if (imgList ==  null) {
					imgList = new ArrayList<Integer>();
					ret.put(name[1], imgList);
				}

				try {
					imgList.add(f.getInt(null));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			
		}
		
		return ret;
	}
	
	
	// 吹き出し位置リストの作成
	private Map<Integer, ArrayList<Point>> createBallonCentersMap() {
		Map<Integer, ArrayList<Point>> ret = new HashMap<Integer, ArrayList<Point>>();
		// データテーブル読み込み
		InputStream is = context.getResources().openRawResource(R.raw.balloon);
		// Each row is name,x,y; rows with fewer than three fields are skipped, and an I/O error
		// stops reading and keeps what was collected so far.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line = "";
		while (true) {
			try {
				line = reader.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			if (line == null) break;
			String[] parts = line.split(",");
			if (parts.length < 3) continue;
			int imgId;
			try {
				// Drops the last four characters of the first column, so a name like a.png becomes
				// the field name a; names with no matching drawable are skipped.
				Field f = R.drawable.class.getField(parts[0].substring(0, parts[0].length() - 4));
				if (f == null) {
					continue;
				}
				imgId = f.getInt(null);
			} catch (Exception e) {
				continue;
			}
			// Several rows for one image add several points, kept in file order.
			ArrayList<Point> points = ret.get(imgId);
			if (points == null) {
				points = new ArrayList<Point>();
				ret.put(imgId, points);
			}
			// A non-numeric coordinate throws NumberFormatException out of the constructor, since
			// this parse is outside the try.
			points.add(new Point(Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
		}
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static class Pack {
		String packID;
		String name;
		int iconID;
		ArrayList<Integer> imgList;
		
		public Pack(String _packID, String _name, int _iconID,	ArrayList<Integer> _imgList) {
			packID = _packID;
			name = _name;
			iconID = _iconID;
			imgList = _imgList;
		}
	}
	public ArrayList<String> getPackIDs() {
		ArrayList<String> ret = new ArrayList<String>();
		
		Set<String> packIdSet = imgListMap.keySet();
		for (Iterator<String> iterator = packIdSet.iterator(); iterator.hasNext();) {
			String productId = iterator.next();
			ret.add(productId);
		}
		// Sorted because HashMap key order is not fixed, so packs and their buttons come in a
		// stable order, e.g. 01basic before 02xmas.
		Collections.sort(ret);
		
		return ret;
	}

	private ArrayList<Pack> createPacksData() {
		ArrayList<Pack> ret = new ArrayList<Pack>();
		for (String packID : getPackIDs()) {
			try {
				// Each pack needs a string pack_name_<id> and a drawable pack_icon_<id>; if either
				// is missing, the whole constructor fails with a RuntimeException.
				Field nameField = R.string.class.getField("pack_name_" + packID);
				String name = context.getResources().getString(nameField.getInt(null));
				int iconID = R.drawable.class.getField("pack_icon_" + packID).getInt(null);
				ret.add(new Pack(packID, name , iconID, imgListMap.get(packID)));
			} catch (Exception e) {
				Log.e(TAG, "createPacksData"+ e);
				throw new RuntimeException(e);
			}
		}
		return ret;
	}

	/**
	 * Linear search over packs, which the constructor fills in getPackIDs order.
	 */
	public Pack getPack(String packID) {
		for (Pack p : packs) {
			if (p.packID.equals(packID)) return p;
		}
		throw new RuntimeException("packID " + packID + "not found.");
	}
	
	public boolean isPaid(String packID) {
		return paidList.contains(packID) || FREE_PACK_IDS.contains(packID);
	}

	
	public ArrayList<Integer> getAllPaidImageList() {
		ArrayList<Integer> ret = new ArrayList<Integer>();
		
		// Iterates a HashMap, so the order of packs in the result is not fixed.
		for (String packID : imgListMap.keySet()) {
			// 無料もしくは有料の場合のみ追加
			if (isPaid(packID)) {
				ret.addAll(imgListMap.get(packID));	
			}
		}
		
		return ret;
	}
	
	public ArrayList<Point> getBalloonCenters(Integer imgId) {
		// Returns null for an image with no balloon row.
		return balloonCenters.get(imgId);
	}
}
