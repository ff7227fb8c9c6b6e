/*
 * Builds the comic editing screen from five KomaView panels: a wide title panel and four story
 * panels, each followed in the same frame by its edit button. Billing is created first, because
 * its paid image list gives each panel its starting picture. An edit button opens a menu: the
 * first item starts the image chooser with the panel index as request code, the second edits the
 * panel text, and the rest open single-choice style dialogs. onActivityResult writes the chosen
 * image back to that panel, onResume reapplies the font and line-feed settings, and the save menu
 * stacks all five panels into one PNG.
 */
package jp.fenvobex.skd.FourKoma;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import jp.fenvobex.skd.FourPanelComicMaker.R;

public class FourKomaActivity extends Activity {
	/**
	 * Item ids passed to menu.add and matched again in onOptionsItemSelected; they are
	 * package-visible so the tests can select them directly.
	 */
	static final int MENU_SAVE = 1;
	static final int MENU_SETTINGS = 2;

	/** コマのメニューの3番目以降、スタイルの選択肢 */
	private static final int[] STYLE_ARRAYS = {
		R.array.textColors, R.array.textSizes, R.array.orientations, R.array.reflections, R.array.imageColors
	};

	/** 課金と画像パックの情報。コマの計測より先に作る */
	static BillingMaster billing;

	/** 0 がタイトル、1～4 が四コマ */
	private KomaView[] komas = new KomaView[5];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The field is static and replaced on every onCreate, so it always belongs to the latest
		// activity; it must exist before the loop below asks it for images.
		billing = new BillingMaster(this);
		setContentView(R.layout.main);

		final ViewGroup frame = (ViewGroup)findViewById(R.id.komaFrame);
		ArrayList<Integer> imgList = billing.getAllPaidImageList();
		// Each panel is added before its button, so frame child 2*i is panel i and child 2*i+1 is
		// its edit button, an order the tests rely on.
		for (int i = 0; i < komas.length; i++) {
			KomaView koma = new KomaView(this);
			koma.setScaleType(ImageView.ScaleType.FIT_XY);
			// 高さの比率は ChoiceImageActivity と同じ
			koma.setIsTitle(i == 0);
			// Height is width times the scale, so a 280-wide frame gives a 100-high title and
			// 200-high panels.
			koma.setHeightScaleFromWidth(i == 0 ? 1 / 2.8f : 1 / 1.4f);
			// The modulo cycles through the paid images; with three images, panels 0 to 4 get
			// images 0, 1, 2, 0, 1.
			koma.setImageResource(imgList.get(i % imgList.size()));
			frame.addView(koma);
			komas[i] = koma;

			Button edit = new Button(this);
			edit.setText(R.string.editKoma);
			// Each listener keeps its own index so the menu acts on the panel whose button was
			// pressed.
			edit.setOnClickListener(new OnEditClickListener(i));
			frame.addView(edit);
		}

		// 吹き出しはコマの幅が決まってから作られるので、最初のレイアウトの後に計測し直す
		frame.post(new Runnable() {
			@Override
			public void run() {
				for (KomaView koma : komas) {
					koma.requestLayout();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 設定の反映
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Both settings default to true when never stored; invalidate makes each panel redraw with
		// the new values.
		KomaView.loadFont(this, pref.getBoolean("useInternalFont", true));
		boolean autoLineFeed = pref.getBoolean("autoLineFeed", true);
		for (KomaView koma : komas) {
			koma.setAutoLineFeed(autoLineFeed);
			koma.invalidate();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.menuSave);
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menuSettings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SAVE:
			save();
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent(this, Preference.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** タイトルと四コマを上から順に一枚の画像にして保存し、ギャラリーに登録する */
	private void save() {
		// Every panel is switched to saving mode before anything is drawn, and only the last one
		// shows the logo; both flags are cleared again at the end of the method.
		int height = 0;
		for (KomaView koma : komas) {
			koma.setSaving(true);
			height += koma.getHeight();
		}
		komas[komas.length - 1].setShowLogo(true);

		// The image is as wide as the title panel and as tall as all five panels together.
		Bitmap bitmap = Bitmap.createBitmap(komas[0].getWidth(), height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (KomaView koma : komas) {
			// save and restore keep a panel's own canvas changes from reaching the next panel, and
			// the translate after restore moves the origin down by that panel's height; heights
			// 100, 200, 200, 200, 200 put the panels at 0, 100, 300, 500 and 700 in a 900-high
			// image.
			canvas.save();
			koma.draw(canvas);
			canvas.restore();
			canvas.translate(0, koma.getHeight());
		}
		// The written file is registered with the content resolver, and its path is shown in the
		// toast, which is where the save test reads it from.
		File file = BitmapExporter.exportBitmapAsPng(bitmap, getString(R.string.app_name));
		BitmapExporter.registPng(getContentResolver(), file);
		// The pixels are released once the PNG has been written.
		bitmap.recycle();
		Toast.makeText(this, file.getPath(), Toast.LENGTH_LONG).show();

		for (KomaView koma : komas) {
			koma.setSaving(false);
		}
		komas[komas.length - 1].setShowLogo(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode は画像を選んだコマの番号
		if (resultCode == RESULT_OK) {
			// The request code is the panel index passed in startActivityForResult; an intent
			// without the extra gives 0. Any other result code leaves the panel unchanged.
			komas[requestCode].setImageResource(data.getIntExtra("SELECTED_IMG_ID", 0));
		}
	}

	class OnEditClickListener implements View.OnClickListener {
		private int komaIdx;

		public OnEditClickListener(int komaIdx) {
			this.komaIdx = komaIdx;
		}

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(FourKomaActivity.this)
				.setItems(R.array.komaMenu, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Menu positions: 0 chooses an image, 1 edits text, and 2 and above are
						// shifted down by 2 to index STYLE_ARRAYS, so the komaMenu array has to
						// keep this order.
						if (which == 0) {
							Intent intent = new Intent(FourKomaActivity.this, ChoiceImageActivity.class);
							// The title panel asks for "title" images and every other panel for
							// "img", which also keeps their recent-image histories apart.
							intent.putExtra("prefix", komaIdx == 0 ? "title" : "img");
							startActivityForResult(intent, komaIdx);
						} else if (which == 1) {
							editText(komas[komaIdx]);
						} else {
							editStyle(komas[komaIdx], which - 2);
						}
					}
				}).show();
		}
	}

	private void editText(final KomaView koma) {
		final EditText edit = new EditText(this);
		edit.setText(koma.getText());
		new AlertDialog.Builder(this)
			.setView(edit)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The text changes only on OK; cancel leaves the panel as it was.
					koma.setText(edit.getText().toString());
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/** style は STYLE_ARRAYS の番号。今の値を選んだ状態で開く */
	private void editStyle(final KomaView koma, final int style) {
		// Must list the getters in STYLE_ARRAYS order, so that current[style] is the item shown as
		// checked.
		int[] current = {
			koma.getTextColorIdx(), koma.getTextSizeIdx(), koma.getOrientationIdx(),
			koma.getReflectionIdx(), koma.getImageColorIdx()
		};
		new AlertDialog.Builder(this)
			.setSingleChoiceItems(STYLE_ARRAYS[style], current[style], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Style 4, and any index past it, falls through to the image color.
					switch (style) {
					case 0:
						koma.setTextColorIdx(which);
						break;
					case 1:
						koma.setTextSizeIdx(which);
						break;
					case 2:
						koma.setOrientationIdx(which);
						break;
					case 3:
						koma.setReflectionIdx(which);
						break;
					default:
						koma.setImageColorIdx(which);
						break;
					}
					// Closing right after the pick makes one tap both apply the choice and dismiss
					// the dialog.
					dialog.dismiss();
				}
			}).show();
	}
}
