/*
 * An image button whose measured height is always its given width times a ratio, set from code and
 * 1 until set.
 */
package jp.fenvobex.skd.FourKoma;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** ChoiceImageActivity の画像選択ボタン。高さは幅から決める */
public class SelectKomaButton extends ImageButton {
	private float heightScaleFromWidth = 1f;

	public SelectKomaButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The superclass still measures first; only the height it settles on is replaced.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// A width of 280 with a ratio of 1/1.4 gives a height of 200.
		setMeasuredDimension(width, (int)(width * heightScaleFromWidth));
	}

	void setHeightScaleFromWidth(float heightScaleFromWidth) {
		this.heightScaleFromWidth = heightScaleFromWidth;
		// Asks for a new layout so a changed ratio takes effect at once.
		requestLayout();
	}
}
