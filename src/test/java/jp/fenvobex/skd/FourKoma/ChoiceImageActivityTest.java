/*
 * Robolectric tests for the image chooser, the recent-image history and the pack billing state.
 * Each test first builds FourKomaActivity so the static billing object exists. It then opens
 * ChoiceImageActivity with a prefix extra and clicks pack and image buttons by their position in
 * the two frames. The checks cover backgrounds, sizes, enabled state, the returned result and
 * toasts. History is written to files, so a pick made in one open chooser shows up in the next.
 */
package jp.fenvobex.skd.FourKoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.fenvobex.skd.FourPanelComicMaker.R;

@RunWith(RobolectricTestRunner.class)
public class ChoiceImageActivityTest {
	/**
	 * Positions in the pack frame: history comes first, then the packs in order, which is why the
	 * frame has one more child than there are pack ids.
	 */
	private static final int HISTORY = 0, BASIC = 1, XMAS = 2, SCHOOL = 3;

	private BillingMaster billing;

	@Before
	public void startComic() {
		// setup runs onCreate, which replaces the static billing that the tests then read.
		Robolectric.buildActivity(FourKomaActivity.class).setup();
		billing = FourKomaActivity.billing;
	}

	private static ChoiceImageActivity open(String prefix) {
		Intent intent = new Intent().putExtra("prefix", prefix);
		ChoiceImageActivity chooser = Robolectric.buildActivity(ChoiceImageActivity.class, intent).setup().get();
		// Runs posted work so that layout and measurement have finished before the test looks at
		// sizes.
		shadowOf(Looper.getMainLooper()).idle();
		return chooser;
	}

	private static ViewGroup packFrame(Activity chooser) {
		return (ViewGroup)chooser.findViewById(R.id.choicePackFrame);
	}

	private static ViewGroup imageFrame(Activity chooser) {
		return (ViewGroup)chooser.findViewById(R.id.choiceImageFrame);
	}

	private static void showPack(Activity chooser, int pack) {
		packFrame(chooser).getChildAt(pack).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The n-th image button, rows of four after the header. */
	private static SelectKomaButton image(Activity chooser, int n) {
		// Child 0 of the image frame is the header and each later child is a row of four, so n = 5
		// is in child 2 at position 1.
		return (SelectKomaButton)((ViewGroup)imageFrame(chooser).getChildAt(1 + n / 4)).getChildAt(n % 4);
	}

	private static int background(View v) {
		// The resource id the view's background drawable was created from, which shows whether a
		// pack button is highlighted.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void browsePacksAndPickAnImageRecordedInHistory() {
		ChoiceImageActivity chooser = open("img");
		assertEquals(1 + billing.getPackIDs().size(), packFrame(chooser).getChildCount());

		showPack(chooser, XMAS);
		assertEquals(R.drawable.my_menubutton, background(packFrame(chooser).getChildAt(XMAS)));
		assertEquals(R.drawable.my_pack_button_default, background(packFrame(chooser).getChildAt(BASIC)));
		// 3 images: one row, its last place kept by an invisible button
		assertEquals(2, imageFrame(chooser).getChildCount());
		assertEquals(billing.getPack("02xmas").name, ((TextView)imageFrame(chooser).findViewById(R.id.title)).getText());
		assertEquals(View.INVISIBLE, image(chooser, 3).getVisibility());
		// The hidden button still takes its place, so visible buttons keep the width they would
		// have in a full row.
		assertEquals(image(chooser, 0).getWidth(), image(chooser, 3).getWidth());

		int picked = billing.getPack("02xmas").imgList.get(1);
		image(chooser, 1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(picked, shadowOf(chooser).getResultIntent().getIntExtra("SELECTED_IMG_ID", 0));
		assertTrue(chooser.isFinishing());

		// 開き直しても、履歴に残っている
		chooser = open("img");
		showPack(chooser, HISTORY);
		assertEquals(R.drawable.my_menubutton, background(packFrame(chooser).getChildAt(HISTORY)));
		// An image button's id is the image resource id it returns.
		assertEquals(picked, image(chooser, 0).getId());
		assertTrue(image(chooser, 0).isEnabled());
	}

	@Test
	public void historyIsPerPrefixAndEmptyShowsJustItsHeader() {
		ChoiceImageActivity chooser = open("img");
		showPack(chooser, BASIC);
		image(chooser, 0).performClick();

		chooser = open("title");
		showPack(chooser, HISTORY);
		// The pick above used "img", so the title history has only its header.
		assertEquals(1, imageFrame(chooser).getChildCount());
		assertEquals(chooser.getString(R.string.recentryUsedImage),
				((TextView)imageFrame(chooser).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void historyIsNewestFirstWithoutRepeatsAndCapped() {
		RecentlyUsedImageManager ruim = new RecentlyUsedImageManager("img", 3);
		for (int id : new int[] { 1, 2, 1 }) {
			ruim.addIdToFirst(id);
		}
		assertEquals(Arrays.asList(1, 2), ruim.getIds());
		ruim.addIdToFirst(3);
		ruim.addIdToFirst(4);
		assertEquals(Arrays.asList(4, 3, 1), ruim.getIds());
		ruim.save();

		RecentlyUsedImageManager reloaded = new RecentlyUsedImageManager("img", 3);
		reloaded.load();
		assertEquals(Arrays.asList(4, 3, 1), reloaded.getIds());
		RecentlyUsedImageManager other = new RecentlyUsedImageManager("title", 3);
		other.load();
		assertTrue(other.getIds().isEmpty());
	}

	@Test
	public void titleImagesAreWideAndPanelImagesAreNot() {
		ChoiceImageActivity chooser = open("title");
		showPack(chooser, BASIC);
		// Title images use a ratio of 2.8 and panel images 1.4, the same as the panels on the main
		// screen.
		assertEquals((int)(image(chooser, 0).getWidth() / 2.8f), image(chooser, 0).getHeight());

		chooser = open("img");
		showPack(chooser, BASIC);
		assertEquals((int)(image(chooser, 0).getWidth() / 1.4f), image(chooser, 0).getHeight());
	}

	@Test
	public void lockedPackIsRefusedByTheStandInAndUnlockedOnlyWhenPaid() {
		ChoiceImageActivity chooser = open("img");
		showPack(chooser, SCHOOL);
		assertFalse(image(chooser, 0).isEnabled());
		View buy = imageFrame(chooser).findViewById(R.id.buyButton);

		// The purchase is refused: the toast is the pack name followed by the refused message, and
		// the pack is drawn again with a new buy button while staying locked.
		buy.performClick();
		String school = billing.getPack("03school").name;
		assertEquals(school + chooser.getString(R.string.buyRefused), ShadowToast.getTextOfLatestToast());
		// 断られたパックは描き直され、鍵がかかったまま
		View redrawnBuy = imageFrame(chooser).findViewById(R.id.buyButton);
		assertNotNull(redrawnBuy);
		assertNotSame(buy, redrawnBuy);
		assertFalse(image(chooser, 0).isEnabled());
		assertFalse(billing.isPaid("03school"));

		// 購入はテスト自身の呼び出しでだけ成立する
		billing.paidList.add("03school");
		billing.onPurchasePurchased("03school");
		chooser.onPurchasePurchased("03school");
		assertEquals(school + chooser.getString(R.string.buyConfirm), ShadowToast.getTextOfLatestToast());
		assertNull(imageFrame(chooser).findViewById(R.id.buyButton));
		assertTrue(image(chooser, 0).isEnabled());
	}

	@Test
	public void onlyFreeAndPaidPacksAreOpen() {
		// Basic and xmas count as paid with nothing in paidList; school only does once it is
		// added.
		assertTrue(billing.isPaid("01basic"));
		assertTrue(billing.isPaid("02xmas"));
		assertFalse(billing.isPaid("03school"));
		assertFalse(billing.getAllPaidImageList().containsAll(billing.getPack("03school").imgList));

		billing.paidList.add("03school");
		assertTrue(billing.isPaid("03school"));
		assertTrue(billing.getAllPaidImageList().containsAll(billing.getPack("03school").imgList));
	}

	@Test
	public void billingCallbacksToastTheirOwnStrings() {
		Activity a = open("img");
		String school = billing.getPack("03school").name;
		// Each callback shows the pack name followed by its own message, except onError, whose
		// message comes after the error text.
		billing.onRestore("03school");
		assertEquals(school + a.getString(R.string.buyRestored), ShadowToast.getTextOfLatestToast());
		billing.onPurchaseCanceled("03school");
		assertEquals(school + a.getString(R.string.buyCanceled), ShadowToast.getTextOfLatestToast());
		billing.onError("offline");
		assertEquals(a.getString(R.string.buyError) + "offline", ShadowToast.getTextOfLatestToast());
	}
}
