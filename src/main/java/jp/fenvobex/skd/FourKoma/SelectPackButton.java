/*
 * A plain ImageButton subclass made from a Context alone, adding no behavior.
 */
package jp.fenvobex.skd.FourKoma;

import android.content.Context;
import android.widget.ImageButton;

/** ChoiceImageActivity の画像パック選択ボタン */
public class SelectPackButton extends ImageButton {
	public SelectPackButton(Context context) {
		super(context);
	}
}
