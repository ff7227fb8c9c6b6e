package jp.fenvobex.skd.FourKoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.fenvobex.skd.FourPanelComicMaker.R;

@RunWith(RobolectricTestRunner.class)
public class FourKomaActivityTest {
	@Test
	public void startShowsTitleAndFourPanelsWithDefaultText() {
		FourKomaActivity activity = Robolectric.buildActivity(FourKomaActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup frame = (ViewGroup)activity.findViewById(R.id.komaFrame);
		assertEquals(5, frame.getChildCount());
		for (int i = 0; i < 5; i++) {
			KomaView koma = (KomaView)frame.getChildAt(i);
			float ratio = i == 0 ? 2.8f : 1.4f;
			assertEquals((int)(koma.getWidth() / ratio), koma.getHeight());
			assertTrue(FourKomaActivity.billing.getAllPaidImageList().contains(koma.getResourceId()));
			assertEquals(activity.getString(R.string.defaultText), koma.getText());
		}
	}
}
