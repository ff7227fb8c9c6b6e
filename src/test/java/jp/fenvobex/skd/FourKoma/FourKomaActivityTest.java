/*
 * Robolectric tests drive FourKomaActivity through its frame, where panel i is child 2*i and its
 * edit button is child 2*i+1. Menus are opened and their items clicked through ShadowAlertDialog,
 * and chooser results arrive through receiveResult. Private fields such as balloons, saving,
 * showLogo and the static useInternalFont are read by reflection. Tests that compare pixels or
 * text wrapping run with NATIVE graphics.
 */
package jp.fenvobex.skd.FourKoma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import jp.fenvobex.skd.FourPanelComicMaker.R;

@RunWith(RobolectricTestRunner.class)
public class FourKomaActivityTest {
	private ActivityController<FourKomaActivity> controller;
	private FourKomaActivity activity;

	@Before
	public void start() {
		// setup runs create, start and resume; the idle that follows runs the relayout posted in
		// onCreate.
		controller = Robolectric.buildActivity(FourKomaActivity.class).setup();
		activity = controller.get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private KomaView koma(int i) {
		return (KomaView)((ViewGroup)activity.findViewById(R.id.komaFrame)).getChildAt(2 * i);
	}

	/** The panel's Edit control, then an item of its menu. */
	private AlertDialog openKomaMenu(int i, int item) {
		((ViewGroup)activity.findViewById(R.id.komaFrame)).getChildAt(2 * i + 1).performClick();
		// The latest dialog is the one the item opened; when the item starts an activity instead,
		// it is still the panel menu.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void chooseImage(int i, int imgId) {
		openKomaMenu(i, 0);
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("SELECTED_IMG_ID", imgId));
		idle();
	}

	private static Object field(Object o, String name) throws Exception {
		// Passing a Class reads a static field with a null receiver; passing an object reads that
		// object's field.
		Field f = (o instanceof Class ? (Class<?>)o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o instanceof Class ? null : o);
	}

	private static List<?> balloons(KomaView koma) throws Exception {
		return (List<?>)field(koma, "balloons");
	}

	@Test
	public void startShowsTitleAndFourPanelsWithDefaultText() {
		for (int i = 0; i < 5; i++) {
			float ratio = i == 0 ? 2.8f : 1.4f;
			// Title height is width / 2.8 and panel height is width / 1.4, cast down to int just
			// as in measurement.
			assertEquals((int)(koma(i).getWidth() / ratio), koma(i).getHeight());
			assertTrue(FourKomaActivity.billing.getAllPaidImageList().contains(koma(i).getResourceId()));
			assertEquals(activity.getString(R.string.defaultText), koma(i).getText());
		}
	}

	@Test
	public void chooseImageOpensChooserAndSetsItsResult() throws Exception {
		openKomaMenu(0, 0);
		// The title chooser was started first, so it is read first; the panel-2 chooser that
		// follows carries request code 2.
		Intent title = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChoiceImageActivity.class.getName(), title.getComponent().getClassName());
		assertEquals("title", title.getStringExtra("prefix"));

		openKomaMenu(2, 0);
		ShadowActivity.IntentForResult panel = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("img", panel.intent.getStringExtra("prefix"));
		assertEquals(2, panel.requestCode);

		shadowOf(activity).receiveResult(panel.intent, Activity.RESULT_OK,
				new Intent().putExtra("SELECTED_IMG_ID", R.drawable.img_02xmas_02));
		idle();
		assertEquals(R.drawable.img_02xmas_02, koma(2).getResourceId());
		// After the image change the panel holds two balloons and keeps its default text.
		assertEquals(2, balloons(koma(2)).size());
		assertEquals(activity.getString(R.string.defaultText), koma(2).getText());

		// 選ばずに戻ったときはそのまま
		shadowOf(activity).receiveResult(panel.intent, Activity.RESULT_CANCELED, null);
		assertEquals(R.drawable.img_02xmas_02, koma(2).getResourceId());
	}

	@Test
	public void editTextDialogHoldsTheTextAndOkSetsIt() {
		AlertDialog dialog = openKomaMenu(1, 1);
		EditText edit = (EditText)shadowOf(dialog).getView();
		// The dialog opens with the panel's current text.
		assertEquals("Hi!", edit.getText().toString());
		edit.setText("Good\nmorning");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Good\nmorning", koma(1).getText());

		dialog = openKomaMenu(1, 1);
		((EditText)shadowOf(dialog).getView()).setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", koma(1).getText());

		// 改行だけの文字は空の行になり、次に開いても落ちない
		dialog = openKomaMenu(1, 1);
		((EditText)shadowOf(dialog).getView()).setText("\n");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// After text made of only a line break, reopening the dialog shows empty text and does not
		// throw.
		assertEquals("", ((EditText)shadowOf(openKomaMenu(1, 1)).getView()).getText().toString());
	}

	private static Bitmap render(KomaView k) {
		Bitmap bitmap = Bitmap.createBitmap(k.getWidth(), k.getHeight(), Bitmap.Config.ARGB_8888);
		k.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void styleDialogsPreselectTheCurrentValueAndSetTheChosenOne() {
		// The default index of each style; menu item 2 + style opens that style's dialog.
		int[] before = { 0, 2, 0, 0, 0 };
		int[] chosen = { 2, 4, 1, 1, 3 };
		for (int style = 0; style < 5; style++) {
			AlertDialog dialog = openKomaMenu(1, 2 + style);
			assertEquals(before[style], dialog.getListView().getCheckedItemPosition());
			shadowOf(dialog).clickOnItem(chosen[style]);
		}
		KomaView k = koma(1);
		assertArrayEquals(chosen, new int[] { k.getTextColorIdx(), k.getTextSizeIdx(), k.getOrientationIdx(),
				k.getReflectionIdx(), k.getImageColorIdx() });

		// 色を付けてから黒に戻すと元の絵に戻る
		k.setReflectionIdx(0);
		k.setImageColorIdx(0);
		Bitmap black = render(k);
		k.setImageColorIdx(3);
		// Color 3 changes the pixels, and going back to 0 gives a bitmap identical to the first
		// one.
		assertFalse(black.sameAs(render(k)));
		k.setImageColorIdx(0);
		assertTrue(black.sameAs(render(k)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void saveWritesTheComicAsOnePngAndRegistersIt() throws Exception {
		activity.onOptionsItemSelected(new RoboMenuItem(FourKomaActivity.MENU_SAVE));

		// The save toast is the written file's path.
		File file = new File(ShadowToast.getTextOfLatestToast());
		assertTrue(file.getParent().endsWith(activity.getString(R.string.app_name)));
		Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(file));
		int height = 0;
		for (int i = 0; i < 5; i++) {
			height += koma(i).getHeight();
			assertFalse((Boolean)field(koma(i), "saving"));
			assertFalse((Boolean)field(koma(i), "showLogo"));
		}
		assertEquals(koma(0).getWidth(), saved.getWidth());
		assertEquals(height, saved.getHeight());
		// ロゴは最後のコマの右下だけ
		assertEquals(Color.rgb(230, 120, 20), saved.getPixel(saved.getWidth() - 6, saved.getHeight() - 6) | 0xff000000);
		int aboveLast = height - koma(4).getHeight() - 6;
		assertNotEquals(Color.rgb(230, 120, 20), saved.getPixel(saved.getWidth() - 6, aboveLast) | 0xff000000);

		ShadowContentResolver.InsertStatement insert =
				shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		assertEquals(file.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void settingsOpenPreferenceAndAreAppliedOnReturn() throws Exception {
		activity.onOptionsItemSelected(new RoboMenuItem(FourKomaActivity.MENU_SETTINGS));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The settings screen is built from the intent the menu started.
		Preference pref = Robolectric.buildActivity(Preference.class, intent).setup().get();
		CheckBoxPreference font = (CheckBoxPreference)pref.getPreferenceScreen().findPreference("useInternalFont");
		assertTrue(font.isEnabled());
		assertTrue((Boolean)field(KomaView.class, "useInternalFont"));

		font.setChecked(false);
		((CheckBoxPreference)pref.getPreferenceScreen().findPreference("autoLineFeed")).setChecked(false);
		// pause then resume runs onResume, which reads the changed settings again.
		controller.pause().resume();
		assertFalse((Boolean)field(KomaView.class, "useInternalFont"));
		for (int i = 0; i < 5; i++) {
			assertFalse(koma(i).getAutoLineFeed());
		}
	}

	@Test
	public void preferenceDisablesTheFontWhenItCannotBeUsed() {
		// 既定の LEGACY グラフィックスではフォントの寸法がすべて 0 になる
		Preference pref = Robolectric.buildActivity(Preference.class).setup().get();
		CheckBoxPreference font = (CheckBoxPreference)pref.getPreferenceScreen().findPreference("useInternalFont");
		// The font option is turned off and unchecked, and its summary says why.
		assertFalse(font.isEnabled());
		assertFalse(font.isChecked());
		assertTrue(font.getSummary().toString().endsWith(pref.getString(R.string.canNotUseInternalFont)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void autoLineFeedWrapsLongLinesToTheBalloon() throws Exception {
		chooseImage(1, R.drawable.img_01basic_02);
		KomaView k = koma(1);
		k.setOrientationIdx(1);
		String text = "The quick brown fox jumps";
		k.setText(text);
		// showTexts of the first balloon holds the wrapped lines; joined back together they equal
		// the text, so wrapping only splits it and getText is unchanged.
		String[] lines = (String[])field(balloons(k).get(0), "showTexts");
		assertTrue(lines.length > 1);
		assertEquals(text, String.join("", lines));
		assertEquals(text, k.getText());

		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("autoLineFeed", false).commit();
		controller.pause().resume();
		// With auto line feed off, the same text stays on a single line.
		assertArrayEquals(new String[] { text }, (String[])field(balloons(k).get(0), "showTexts"));
	}

	private void touch(KomaView k, long downTime, long time, int action, float x, float y) {
		k.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
	}

	private void tap(KomaView k, float x, float y) {
		long now = SystemClock.uptimeMillis();
		touch(k, now, now, MotionEvent.ACTION_DOWN, x, y);
		touch(k, now, now + 10, MotionEvent.ACTION_UP, x, y);
		// Waits 500 ms so that the next tap begins a separate gesture.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void tapSelectsTheNearestBalloonForEditing() {
		chooseImage(1, R.drawable.img_01basic_03);
		KomaView k = koma(1);
		// Scales points given on a 280 by 200 base to the view's size; a 560-wide view gives sx =
		// 2, so 200 * sx is 400.
		float sx = k.getWidth() / 280f, sy = k.getHeight() / 200f;
		tap(k, 200 * sx, 60 * sy);
		k.setText("right");
		tap(k, 80 * sx, 60 * sy);
		assertEquals("Hi!", k.getText());
		tap(k, 200 * sx + 20, 60 * sy);
		assertEquals("right", k.getText());
		// 吹き出しから遠いタップは選択を変えない
		tap(k, 140 * sx, 180 * sy);
		assertEquals("right", k.getText());
		// 左右反転した絵では、表示された吹き出しの位置で選ぶ
		k.setReflectionIdx(1);
		// With the picture mirrored, the left balloon appears at width minus its x.
		tap(k, k.getWidth() - 80 * sx, 60 * sy);
		assertEquals("Hi!", k.getText());
	}

	@Test
	public void gesturesMirrorTurnAndResize() {
		KomaView k = koma(1);
		long t = SystemClock.uptimeMillis();
		// Two taps 100 ms apart form a double tap, which mirrors the picture.
		touch(k, t, t, MotionEvent.ACTION_DOWN, 50, 50);
		touch(k, t, t + 10, MotionEvent.ACTION_UP, 50, 50);
		touch(k, t + 100, t + 100, MotionEvent.ACTION_DOWN, 50, 50);
		touch(k, t + 100, t + 110, MotionEvent.ACTION_UP, 50, 50);
		assertEquals(1, k.getReflectionIdx());

		t = SystemClock.uptimeMillis();
		touch(k, t, t, MotionEvent.ACTION_DOWN, 50, 50);
		// Holding for 1000 ms is a long press, which changes the orientation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(k, t, t + 1000, MotionEvent.ACTION_UP, 50, 50);
		assertEquals(1, k.getOrientationIdx());

		t = SystemClock.uptimeMillis();
		touch(k, t, t, MotionEvent.ACTION_DOWN, 50, 50);
		// A 50 px drag to the right takes the text size from its default 2 to 3.
		touch(k, t, t + 20, MotionEvent.ACTION_MOVE, 100, 50);
		touch(k, t, t + 40, MotionEvent.ACTION_UP, 100, 50);
		assertEquals(3, k.getTextSizeIdx());
	}
}
