package jp.fenvobex.skd.FourKoma;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.fenvobex.skd.FourPanelComicMaker.R;

public class FourKomaActivity extends Activity {
	/** 課金と画像パックの情報。コマの計測より先に作る */
	static BillingMaster billing;

	/** 0 がタイトル、1～4 が四コマ */
	private KomaView[] komas = new KomaView[5];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		billing = new BillingMaster(this);
		setContentView(R.layout.main);

		final ViewGroup frame = (ViewGroup)findViewById(R.id.komaFrame);
		ArrayList<Integer> imgList = billing.getAllPaidImageList();
		for (int i = 0; i < komas.length; i++) {
			KomaView koma = new KomaView(this);
			koma.setScaleType(ImageView.ScaleType.FIT_XY);
			// 高さの比率は ChoiceImageActivity と同じ
			koma.setIsTitle(i == 0);
			koma.setHeightScaleFromWidth(i == 0 ? 1 / 2.8f : 1 / 1.4f);
			koma.setImageResource(imgList.get(i % imgList.size()));
			frame.addView(koma);
			komas[i] = koma;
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
		KomaView.loadFont(this, pref.getBoolean("useInternalFont", true));
		for (KomaView koma : komas) {
			koma.setAutoLineFeed(pref.getBoolean("autoLineFeed", true));
			koma.invalidate();
		}
	}
}
