/*
 * Shows a picker of comic images and returns the picked image's resource ID to its caller. A top
 * row holds the pack buttons, and below it is a grid of the chosen pack's images. It uses the
 * shared billing object from FourKomaActivity, listens for billing events while alive, and
 * rebuilds the grid after a purchase or refusal. The first button shows recently used images kept
 * by RecentlyUsedImageManager; picking any image moves it to the front of that list and saves it
 * before finishing. The selected pack is kept in a static field, so it is shown again the next
 * time the screen opens.
 */
package jp.fenvobex.skd.FourKoma;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.fenvobex.skd.FourPanelComicMaker.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.fenvobex.skd.Billing3.OnBillingEventListener;

public class ChoiceImageActivity extends Activity implements OnBillingEventListener {
	private BillingMaster billing;
	private RecentlyUsedImageManager ruim;
	private int rowLayoutID = R.layout.choice_image_row;
	private int[] colomnIDs = new int[]{
			R.id.column1,
			R.id.column2,
			R.id.column3,
			R.id.column4
	};
	
	private String graphicsPrefix;
	/**
	 * Static, so the chosen pack outlives this activity instance; null means the history view.
	 */
	private static BillingMaster.Pack currentPack = null;
	/**
	 * Keyed by pack ID, plus the literal "null" for the history button.
	 */
	private Map<String, ImageButton> packButtons = new HashMap<String, ImageButton>();

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		billing = FourKomaActivity.billing;
		
		// 画像種別
		graphicsPrefix = getIntent().getStringExtra("prefix");
		// The intent's prefix selects the recent list here and also sets image cell height in
		// addPicturesToView.
		ruim =  new RecentlyUsedImageManager(graphicsPrefix, 40);
		ruim.load();
		
		// 	レイアウトのセットアップ
		LayoutInflater li = getLayoutInflater();
		View mainLayout = li.inflate(R.layout.choice_image, null); 
		ViewGroup topMenuFrame = (ViewGroup)mainLayout.findViewById(R.id.choicePackFrame);
		ViewGroup choiceImageFrame = (ViewGroup)mainLayout.findViewById(R.id.choiceImageFrame);
		setContentView(mainLayout);
		setChoicePackFrame(topMenuFrame);
		// The button row must be built first, because updateChoicePackFrame looks the button up by
		// key.
		if (currentPack == null) {
			updateChoicePackFrame("null");
		} else {
			updateChoicePackFrame(currentPack.packID);
		}
		setChoiceImageFrame(choiceImageFrame, currentPack);


		// onDestroy clears this listener again, so billing events stop reaching this screen once
		// it is gone.
		billing.setOnBillingEventListener(this);
	}

	
	protected void setChoicePackFrame(ViewGroup frame) {
		ImageButton ib = new SelectPackButton(this);
		ib.setScaleType(ImageView.ScaleType.FIT_XY);
		ib.setImageResource(R.drawable.pack_icon_00history);
		ib.setOnClickListener(new OnPackClickListener(null));
		frame.addView(ib);
		packButtons.put("null", ib);

		for (String packID : billing.getPackIDs()) {
			BillingMaster.Pack pack =  billing.getPack(packID);
			ImageButton ib1 = new SelectPackButton(this);
			ib1.setScaleType(ImageView.ScaleType.FIT_XY);
			ib1.setImageResource(pack.iconID);
			ib1.setOnClickListener(new OnPackClickListener(pack));
			ib1.setPadding(5, 5, 5, 5);
			frame.addView(ib1);
			packButtons.put(pack.packID, ib1);
		}	
	}


	protected void updateChoicePackFrame(String selectedPack) {
		for (ImageButton imageButton : packButtons.values()) {
			imageButton.setBackgroundResource(R.drawable.my_pack_button_default);
		}
		// The key must be in packButtons, either "null" or an ID from billing.getPackIDs, or this
		// line fails on a null button.
		ImageButton selectedImageButton = packButtons.get(selectedPack);
		selectedImageButton.setBackgroundResource(R.drawable.my_menubutton);
	}
	
	protected void setChoiceImageFrame(ViewGroup frame, BillingMaster.Pack packToShow) {
		LayoutInflater li = getLayoutInflater();
		// Three cases: the history list, a free or bought pack with clickable images, or an
		// unbought pack shown greyed and disabled with a buy button.
		if (packToShow == null) {
			View header = li.inflate(R.layout.choice_image_header, null);
			TextView title = (TextView)(header.findViewById(R.id.title));
			title.setText(R.string.recentryUsedImage);
			frame.addView(header, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			addPicturesToView(frame, ruim.getIds(), true);

		} else if(billing.isPaid(packToShow.packID)){
			View header = li.inflate(R.layout.choice_image_header, null);
			TextView title = (TextView)(header.findViewById(R.id.title));
			title.setText(packToShow.name);
			frame.addView(header, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			addPicturesToView(frame, packToShow.imgList, true);

		} else {
			View header = li.inflate(R.layout.choice_image_header_buy, null);
			TextView title = (TextView)(header.findViewById(R.id.title));
			title.setText(packToShow.name);
			frame.addView(header, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			addPicturesToView(frame, packToShow.imgList, false);
			Button btn = (Button)header.findViewById(R.id.buyButton);
			btn.setOnClickListener(new OnBuyButtonClickListener(packToShow.packID));
		}
	}

	class OnBuyButtonClickListener implements View.OnClickListener {
		String packID;
		
		public OnBuyButtonClickListener(String itemID) {
			packID = itemID;
		}
		
		@Override
		public void onClick(View v) {
			// The purchase result comes back through onActivityResult below and then the billing
			// callbacks.
			billing.requestPurchase(ChoiceImageActivity.this, packID);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		FourKomaActivity.billing.setOnBillingEventListener(null);
		super.onDestroy();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// billing gets the result first; only results it does not claim go to the superclass.
		if (!billing.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}



	class OnImageClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The button's ID was set to the image resource ID, so v.getId() is the picked image.
			ruim.addIdToFirst(v.getId());
			ruim.save();
			
			Intent i = new Intent();
			i.putExtra("SELECTED_IMG_ID", v.getId());
			setResult(RESULT_OK, i);
			finish();
		}
	}
	
	
	private void addPicturesToView(ViewGroup v, ArrayList<Integer> ids, boolean paid) {
		// 画像をボタンに配置する
		// 高さは画像種別に応じてsetHeightScaleFromWidthで幅から決める
		LayoutInflater li = LayoutInflater.from(this);
		int currentColmnIdx = 0;
		View currentRowView = null;
		// Fills rows of four columns and inflates a new row whenever the column index wraps to
		// zero: for six IDs, row one fills columns 0 to 3 and row two columns 0 and 1.
		for (int i = 0; i < ids.size(); i++) {
			if (currentColmnIdx == 0) {		
				currentRowView = li.inflate(rowLayoutID, null);
				if (!paid) {
					currentRowView.setBackgroundColor(Color.rgb(102, 102, 102));
				}
				v.addView(currentRowView);
			}

			SelectKomaButton ib = (SelectKomaButton)currentRowView.findViewById(colomnIDs[currentColmnIdx]);
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Decodes at half width and height with 16-bit pixels, so each thumbnail needs about
			// an eighth of the memory of a full ARGB_8888 decode.
			o.inSampleSize = 2;
			o.inPreferredConfig = Bitmap.Config.ARGB_4444;
			Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), ids.get(i), o );
			ib.setImageBitmap(bitmap);
			// The resource ID doubles as the view ID so OnImageClickListener can read it back.
			ib.setId(ids.get(i));
			ib.setOnClickListener(new OnImageClickListener());
			if (!paid) {
				ib.setEnabled(false);
			}
			// Images with the "img" prefix get height = width / 1.4, all others width / 2.8.
			if (graphicsPrefix.equals("img")) {
				ib.setHeightScaleFromWidth(1 / 1.4f);
			} else {
				ib.setHeightScaleFromWidth(1 / 2.8f);
			}
			
			currentColmnIdx++;
			if (currentColmnIdx == colomnIDs.length) currentColmnIdx = 0;
		}
		
		// In the six-ID example, columns 2 and 3 of the last row are hidden but keep a height, so
		// that row lays out like a full one.
		if (currentColmnIdx != 0) {
			// 4の倍数でないとき
			while (currentColmnIdx < colomnIDs.length) {
				SelectKomaButton ib = (SelectKomaButton)currentRowView.findViewById(colomnIDs[currentColmnIdx]);
				ib.setHeightScaleFromWidth(1 / 1.4f);
				ib.setVisibility(View.INVISIBLE);
				currentColmnIdx++;
			}
		}
	}

	public static final void cleanupView(View view)
	{
		// Clears image drawables through the whole tree before views are removed, so these views
		// no longer hold the decoded bitmaps.
		if (view instanceof ImageButton) {
			((ImageButton)view).setImageDrawable(null);

		} else if (view instanceof ImageView)
		{
			((ImageView) view).setImageDrawable(null);
		} 
		
		if (view instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			for (int i = 0; i < size; i++) {
				cleanupView(vg.getChildAt(i));
			}
		}
	}

	@Override
	public void onPurchasePurchased(String productId) {
		// Rebuilds the grid for the pack named by productId; the highlighted pack button is not
		// changed.
		ViewGroup frame = (ViewGroup)findViewById(R.id.choiceImageFrame);
		cleanupView(frame);
		frame.removeAllViews();
		setChoiceImageFrame(frame, billing.getPack(productId));
	}


	@Override
	public void onPurchaseCanceled(String productId) {
	}


	@Override
	public void onPurchaseRefused(String productId) {	
		// Same rebuild after a refusal, so the pack is shown again in whatever state isPaid now
		// reports.
		ViewGroup frame = (ViewGroup)findViewById(R.id.choiceImageFrame);
		cleanupView(frame);
		frame.removeAllViews();
		setChoiceImageFrame(frame, FourKomaActivity.billing.getPack(productId));
		
	}


	@Override
	public void onRestore(String productId) {
	}
	
	class OnPackClickListener implements View.OnClickListener {
		private BillingMaster.Pack packToShow;
		
		public OnPackClickListener(BillingMaster.Pack packToShow) {
			this.packToShow = packToShow;
		}
		
		public void onClick(View v) {
			ViewGroup frame = (ViewGroup)findViewById(R.id.choiceImageFrame);
			cleanupView(frame);
			frame.removeAllViews();
			if (packToShow == null) {
				updateChoicePackFrame("null");
			} else {
				updateChoicePackFrame(packToShow.packID);	
			}

			
			setChoiceImageFrame(frame, packToShow);
			// Stored after the grid is built, so the next onCreate reopens this pack.
			currentPack = packToShow;
		}
	}


	@Override
	public void onError(String errorMessage) {
	}
	
	
}
