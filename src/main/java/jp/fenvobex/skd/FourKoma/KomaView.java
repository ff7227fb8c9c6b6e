/*
 * An image view that shows one comic panel, optionally tinted and mirrored, with text balloons
 * drawn on top. setImageResource, and every later measure pass, rebuild the balloon list from
 * bitmap-space centers taken from FourKomaActivity.billing. The pixel under each center picks the
 * text color, and text, size and orientation carry over from the previous list by index. Gestures
 * act on the current balloon: a tap selects one, a double tap toggles mirroring, a long press
 * toggles orientation, and a horizontal swipe cycles text size. Each Balloon wraps its input into
 * showTexts by scanning the bitmap outward from its center to the balloon edge. onDraw then paints
 * the image, the frame, the selection mark and the text.
 */
package jp.fenvobex.skd.FourKoma;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.fenvobex.skd.FourPanelComicMaker.R;

public class KomaView extends ImageView {
	/**
	 * Reflection codes live in reflectionArray; reflectionIdx indexes it and getReflection maps
	 * back to a code.
	 */
	static final int REFLECTION_NONE = 201;
	static final int REFLECTION_HORIZONTAL = 202;

	/**
	 * Loaded by the first constructor to run and then shared by every instance; drawImage
	 * stretches it over the whole view when showLogo is set.
	 */
	private static Bitmap logoBitmap;

	private Context context;

	/**
	 * Static and set by loadFont, so one call changes the typeface for text drawing and wrapping
	 * in every KomaView.
	 */
	private static Typeface face = null;
	private static boolean useInternalFont = true;

	/**
	 * Tinted copy of the image for the selected color, rebuilt in onDraw; null while the plain
	 * image is shown.
	 */
	private Bitmap colorChangedBitmap;
	/**
	 * Index into balloons that gestures and the text getters and setters act on; reset to 0
	 * whenever a new image is set.
	 */
	private int currentBalloonIdx;

	private GestureDetector gestureDetector;

	/**
	 * 0 means no image has been set through setImageResource; onMeasure and
	 * Balloon.updateShowTexts skip their work in that case.
	 */
	private int resourceId = 0;

	/**
	 * onMeasure sets height = width × this value, e.g. a width of 600 with 1.5 gives 900.
	 */
	private float heightScaleFromWidth = 1f;

	/**
	 * imageColorIdx indexes this array; BLACK means the untinted original image, and the other
	 * entries pick the channel that createColorChangedBitmap boosts.
	 */
	private final int[] imageColorArray = { Color.BLACK, Color.RED, Color.GREEN, Color.BLUE };
	private final int[] reflectionArray = { REFLECTION_NONE, REFLECTION_HORIZONTAL };

	private boolean isTitle = false;
	private int imageColorIdx = 0;
	private int reflectionIdx = 0;

	private boolean autoLineFeed = true;

	/**
	 * While true, onDraw leaves out the selection circle.
	 */
	private boolean saving = false;
	private boolean showLogo = false;

	private List<Balloon> balloons = new ArrayList<KomaView.Balloon>();


	/**
	 * Set when the image or its color changes and cleared by the next onDraw, so the costly tint
	 * pass runs at most once per change.
	 */
	private boolean reserveToMakeColorChangedBitmap = false;

	private final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		// Time of the last size change made by a swipe. A swipe arrives as many scroll events, and
		// those within 100 ms of the last change are ignored, which limits it to one step per 100
		// ms.
		long lastScrollTime = 0;

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Each balloon whose drawn center lies within 50 px of the tap becomes current, so
			// when several qualify the last one in the list wins. The view is redrawn only if the
			// selection changed.
			int oldBalloonIdx = currentBalloonIdx;

			for (Balloon b : balloons) {
				// A mirrored image shows its balloons at the reflected x, as onDraw draws them.
				double distX = Math.abs((getReflection() == REFLECTION_HORIZONTAL ? getWidth() - b.baloonCenterOnWindow.x : b.baloonCenterOnWindow.x) - e.getX());
				double distY = Math.abs(b.baloonCenterOnWindow.y - e.getY());

				// Example: a tap at (130, 140) and a center at (100, 100) give dx 30 and dy 40, a
				// distance of exactly 50, which is not below 50 and so does not select.
				if (Math.sqrt(distX * distX + distY * distY) < 50) {
					currentBalloonIdx = balloons.indexOf(b);
				}
			}

			if (oldBalloonIdx != currentBalloonIdx) {
				invalidate();
			}

			return super.onSingleTapConfirmed(e);
		}

		@SuppressWarnings("unused")
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
			// Gives a 120 ms buzz as feedback, then toggles between plain and mirrored display of
			// the image and its balloon positions.
			vibrator.vibrate(120);
			changeReflection();
			invalidate();
			return super.onDoubleTap(event);
		}

		@SuppressWarnings("unused")
		@Override
		public void onLongPress(MotionEvent event) {
			Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(120);
			// With no balloons, currentBalloon returns a new detached Balloon, so the orientation
			// change has no visible effect.
			currentBalloon().changeOrientation();
			invalidate();
			super.onLongPress(event);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			// distanceX is the previous x minus the current x, so a negative value means the
			// finger moved right, which grows the text size; moving left shrinks it. Only events
			// with under 30 px of vertical and over 30 px of horizontal movement count, and both
			// directions wrap around the size list.
			if (Math.abs(distanceY) < 30) {
				if (distanceX < -30) {
					long currentTime = System.currentTimeMillis();
					if (lastScrollTime < currentTime - 100) {
						Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(120);
						currentBalloon().changeTextSize(true);
						invalidate();
						lastScrollTime = currentTime;
					}
				}
				if (distanceX > 30) {
					long currentTime = System.currentTimeMillis();
					if (lastScrollTime < currentTime - 100) {
						Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(120);
						currentBalloon().changeTextSize(false);
						invalidate();
						lastScrollTime = currentTime;
					}
				}
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

	};

	public KomaView(Context context) {
		super(context);

		this.context = context;

		// All three constructors do the same setup: store the context, create the gesture detector
		// and load the shared logo if no earlier instance did.
		gestureDetector = new GestureDetector(simpleOnGestureListener);

		if (logoBitmap == null) {
			logoBitmap = ((BitmapDrawable) this.context.getResources().getDrawable(R.drawable.panel_logo)).getBitmap();
		}
	}

	public KomaView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		gestureDetector = new GestureDetector(simpleOnGestureListener);

		if (logoBitmap == null) {
			logoBitmap = ((BitmapDrawable) this.context.getResources().getDrawable(R.drawable.panel_logo)).getBitmap();
		}
	}

	public KomaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;

		gestureDetector = new GestureDetector(simpleOnGestureListener);

		if (logoBitmap == null) {
			logoBitmap = ((BitmapDrawable) this.context.getResources().getDrawable(R.drawable.panel_logo)).getBitmap();
		}
	}

	/**
	 * With an empty list this returns a fresh Balloon on each call, so anything written through
	 * it, such as setText before any balloons exist, is discarded.
	 */
	public Balloon currentBalloon() {
		if (balloons.size() == 0) {
			return new Balloon();
		} else {
			return balloons.get(currentBalloonIdx);
		}
	}

	/**
	 * Loads the bundled font and calls it usable when a 45 px paint using it reports any nonzero
	 * ascent, descent or leading; all-zero metrics count as a failed load. No static state is
	 * changed.
	 */
	public static boolean isCanUseInternalFont(Context context) {
		Typeface face = Typeface.createFromAsset(context.getAssets(), "HuiFont109.ttf");
		Paint mainTextPaint = new Paint();
		mainTextPaint.setColor(Color.BLACK);
		mainTextPaint.setTextSize(45f);
		mainTextPaint.setAntiAlias(true);
		mainTextPaint.setTypeface(face);
		Paint.FontMetrics fontMetrics = mainTextPaint.getFontMetrics();
		if (fontMetrics.descent != 0 || fontMetrics.ascent != 0 || fontMetrics.leading != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same metrics test as isCanUseInternalFont, but it keeps the loaded typeface in the static
	 * face field and stores the result in useInternalFont. A false preference turns the font off
	 * without loading anything.
	 */
	public static boolean loadFont(Context context, boolean preferenceFont) {
		if (preferenceFont) {
			if (face == null) {
				face = Typeface.createFromAsset(context.getAssets(), "HuiFont109.ttf");
			}
			Paint mainTextPaint = new Paint();
			mainTextPaint.setColor(Color.BLACK);
			mainTextPaint.setTextSize(45f);
			mainTextPaint.setAntiAlias(true);
			mainTextPaint.setTypeface(face);
			Paint.FontMetrics fontMetrics = mainTextPaint.getFontMetrics();
			if (fontMetrics.descent != 0 || fontMetrics.ascent != 0 || fontMetrics.leading != 0) {
				useInternalFont = true;
			} else {
				useInternalFont = false;
			}
		} else {
			useInternalFont = false;
		}
		return useInternalFont;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super runs ImageView's own measuring first, then the size is replaced by the spec's
		// width and a height derived from it.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = (int)(width * heightScaleFromWidth);
		setMeasuredDimension(width, height);

		// initTextPositionAndColor checks getWidth, the laid-out width rather than the measured
		// one, so it does nothing until the first layout; after that, each measure rebuilds the
		// balloons and keeps their texts by index.
		if (resourceId != 0) {
			initTextPositionAndColor(resourceId);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for every event keeps the later moves and the up of a gesture arriving
		// here, which the detector needs to recognize taps, long presses and scrolls.
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {

		// The tinted bitmap is rebuilt once, on the draw after the image or color changes. The old
		// copy is always dropped first, so with black selected the plain image shows again.
		if (reserveToMakeColorChangedBitmap) {
			if (colorChangedBitmap != null) {
				colorChangedBitmap.recycle();
				colorChangedBitmap = null;
			}
			if (getImageColor() != Color.BLACK) {
				Bitmap wkBitmap = ((BitmapDrawable)getDrawable()).getBitmap();
				Bitmap src = wkBitmap.copy(Bitmap.Config.ARGB_8888, true);
				colorChangedBitmap = createColorChangedBitmap(src, getImageColor());
			}
			reserveToMakeColorChangedBitmap = false;
		}

		// Draw order is image, frame, selection mark, then text, so the text sits on top of
		// everything else.
		drawImage(canvas);

		// Each 8 px frame line is centered on a view edge, so only half of its stroke falls inside
		// the view.
		Paint wakPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		wakPaint.setColor(Color.BLACK);
		wakPaint.setStrokeWidth(8);
		canvas.drawLine(0, 0, 0, getHeight(), wakPaint);
		canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), wakPaint);

		wakPaint.setStrokeWidth(8);
		canvas.drawLine(0, 0, getWidth(), 0, wakPaint);
		canvas.drawLine(0, getHeight(), getWidth(), getHeight(), wakPaint);

		// 編集中の吹き出しのマーク
		if (balloons.size() > 1 && !saving) {
			// The mark is drawn before the text, so the circle sits behind the letters.
			drawCurrentBalloonMark(canvas);
		}

		for (Balloon b : balloons) {
			PointF centerOfText = new PointF();

			// When mirrored, only the balloon position is reflected, as x' = width − x; e.g. a
			// view width of 600 and x 150 give 450. The text itself is drawn unmirrored.
			if (getReflection() == REFLECTION_HORIZONTAL) {
				centerOfText.x = getWidth() - b.baloonCenterOnWindow.x;
				centerOfText.y = b.baloonCenterOnWindow.y;
			} else {
				centerOfText.x = b.baloonCenterOnWindow.x;
				centerOfText.y = b.baloonCenterOnWindow.y;
			}

			if (b.showTexts != null) {
				if (b.getOrientation() == Balloon.ORIENTATION_VERTICAL) {
					drawTextsVertical(canvas, centerOfText, b);
				} else {
					drawTextsHorizontal(canvas, centerOfText, b);
				}
			}
		}

	}

	/**
	 * Mirroring flips the canvas about its center with scale(-1, 1), and a second identical scale
	 * undoes it. A tinted bitmap is stretched to fill the view by scaling the canvas by view size
	 * over bitmap size and then back by the inverse; e.g. a 300 px bitmap in a 600 px view is
	 * drawn at 2× and the canvas is then scaled by 0.5.
	 */
	private void drawImage(Canvas canvas) {
		if (getImageColor() == Color.BLACK) {
			if (getReflection() == REFLECTION_HORIZONTAL) {
				canvas.scale(-1, 1, getWidth()/2, getHeight()/2);
				super.onDraw(canvas);
				canvas.scale(-1, 1, getWidth()/2, getHeight()/2);
			} else {
				super.onDraw(canvas);
				if (colorChangedBitmap != null) {
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					canvas.scale((float)getWidth()/colorChangedBitmap.getWidth(), (float)getHeight()/colorChangedBitmap.getHeight());
					canvas.drawBitmap(colorChangedBitmap, 0, 0, paint);
					canvas.scale((float)colorChangedBitmap.getWidth()/getWidth(), (float)colorChangedBitmap.getHeight()/getHeight());
				}
			}
		} else {
			if (getReflection() == REFLECTION_HORIZONTAL) {
				canvas.scale(-1, 1, getWidth()/2, getHeight()/2);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				canvas.scale((float)getWidth()/colorChangedBitmap.getWidth(), (float)getHeight()/colorChangedBitmap.getHeight());
				canvas.drawBitmap(colorChangedBitmap, 0, 0, paint);
				canvas.scale((float)colorChangedBitmap.getWidth()/getWidth(), (float)colorChangedBitmap.getHeight()/getHeight());
				canvas.scale(-1, 1, getWidth()/2, getHeight()/2);
			} else {
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				canvas.scale((float)getWidth()/colorChangedBitmap.getWidth(), (float)getHeight()/colorChangedBitmap.getHeight());
				canvas.drawBitmap(colorChangedBitmap, 0, 0, paint);
				canvas.scale((float)colorChangedBitmap.getWidth()/getWidth(), (float)colorChangedBitmap.getHeight()/getHeight());
			}
		}

		// The logo is stretched over the whole view after the image, so it lies above the picture
		// but below the frame and the text.
		if (showLogo) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			canvas.scale((float)getWidth()/logoBitmap.getWidth(), (float)getHeight()/logoBitmap.getHeight());
			canvas.drawBitmap(logoBitmap, 0, 0, paint);
			canvas.scale((float)logoBitmap.getWidth()/getWidth(), (float)logoBitmap.getHeight()/getHeight());
		}

	}

	@SuppressWarnings("unused")
	private void drawBaseLine(Canvas canvas, PointF p) {
		final float centerY = p.y;
		final float centerX = p.x;
		Paint centerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerLinePaint.setColor(Color.YELLOW);
		canvas.drawLine(0, centerY, getWidth(), centerY, centerLinePaint);
		canvas.drawLine(centerX, 0, centerX, getHeight(), centerLinePaint);
	}

	/**
	 * Filled circle of radius 30 at the balloon's drawn center, light grey on light balloons and
	 * dark grey on dark ones so that it stands out from the balloon interior.
	 */
	private void drawCurrentBalloonMark(Canvas canvas) {
		Balloon b = currentBalloon();

		PointF centerOfText = new PointF();

		if (getReflection() == REFLECTION_HORIZONTAL) {
			centerOfText.x = getWidth() - b.baloonCenterOnWindow.x;
			centerOfText.y = b.baloonCenterOnWindow.y;
		} else {
			centerOfText.x = b.baloonCenterOnWindow.x;
			centerOfText.y = b.baloonCenterOnWindow.y;
		}

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (b.isWhite) {
			paint.setARGB(255, 200, 200, 200);
		} else {
			paint.setARGB(255, 55, 55, 55);
		}

		canvas.drawCircle(centerOfText.x, centerOfText.y, 30, paint);
	}

	private void drawTextsHorizontal(Canvas canvas, PointF p, Balloon b) {
		Paint mainTextPaint = new Paint();
		mainTextPaint.setColor(b.getTextColor());
		mainTextPaint.setTextSize(b.getTextSize());
		mainTextPaint.setAntiAlias(true);

		String[] texts = b.showTexts;

		if (useInternalFont) {
			mainTextPaint.setTypeface(face);
		}
		Paint.FontMetrics fontMetrics = mainTextPaint.getFontMetrics();

		// Every line starts at the same x, the smallest p.x − width/2, so the widest line is
		// centered on p and the shorter lines are left-aligned with it. 9999 only serves as a
		// starting minimum.
		float minBaseX = 9999;
		int i;
		for (i = 0; i < texts.length; i++) {
			float textWidth = mainTextPaint.measureText(texts[i]);
			float baseX = p.x - textWidth / 2;

			if (minBaseX > baseX) {
				minBaseX = baseX;
			}
		}

		final float lineHeight = fontMetrics.descent - fontMetrics.ascent + fontMetrics.leading;
		// Baselines are spaced one line height apart and the block is centered on p.y; e.g. 3
		// lines, line height 50 and p.y 200 give baselines 175, 225 and 275.
		float baseY = p.y + lineHeight / 2 - (texts.length - 1) * lineHeight / 2;

		for (i = 0; i < texts.length; i++) {
			canvas.drawText(texts[i], minBaseX, baseY + i * lineHeight, mainTextPaint);
		}
	}

	private void drawTextsVertical(Canvas canvas, PointF p, Balloon b) {
		Paint mainTextPaint = new Paint();
		mainTextPaint.setColor(b.getTextColor());
		mainTextPaint.setTextSize(b.getTextSize());
		mainTextPaint.setAntiAlias(true);

		String[] texts = b.showTexts;

		if (useInternalFont) {
			mainTextPaint.setTypeface(face);
		}
		Paint.FontMetrics fontMetrics = mainTextPaint.getFontMetrics();

		final float lineHeight = fontMetrics.descent - fontMetrics.ascent + fontMetrics.leading;

		// Each cell is one "あ" wide and one line height tall; the input lines become columns that
		// run from right to left.
		float lineWidth = mainTextPaint.measureText("あ");

		// All columns start at the top baseline of the longest line, p.y − length × lineHeight / 2
		// + lineHeight. For example, p.y 300, line height 50 and 4 characters give 250, so its
		// characters sit at 250, 300, 350 and 400.
		float minBaseY = 9999;
		int i;
		for (i = 0; i < texts.length; i++) {
			float baseY = p.y - texts[i].length() * lineHeight / 2 + lineHeight;

			if (minBaseY > baseY) {
				minBaseY = baseY;
			}
		}

		// Column 0 starts at p.x − w/2 + (n − 1)·w/2, and each next column moves one width left,
		// so n columns are centered on p.x.
		float baseX = p.x - lineWidth / 2 + (texts.length - 1) * lineWidth / 2;

		for (i = 0; i < texts.length; i++) {
			for (int j = 0; j < texts[i].length(); j++) {
				String ch = texts[i].substring(j, j + 1);
				if (ch.equals("ー") || ch.equals("～") || ch.equals("‥") || ch.equals("…")) {
					// Long-vowel marks, wave dashes and ellipses are turned 90° about the cell's
					// center so that they run along the column, and are drawn 0.3 line heights
					// above the normal baseline. The rotation is undone right away.
					canvas.rotate(90, baseX - i * lineWidth + lineWidth / 2, minBaseY + j * lineHeight - lineHeight / 2);
					canvas.drawText(ch, baseX - i * lineWidth, minBaseY + j * lineHeight - (int)(lineHeight * 0.3), mainTextPaint);
					canvas.rotate(-90, baseX - i * lineWidth + lineWidth / 2, minBaseY + j * lineHeight - lineHeight / 2);
				} else if (
						ch.equals("、") || ch.equals("。") ||
						ch.equals(",") || ch.equals(".")) {
					// Commas and periods move 0.7 of a cell right and up, to the upper-right
					// corner where vertical text puts them.
					canvas.translate(lineWidth * 0.7f, -lineHeight * 0.7f);
					canvas.drawText(ch, baseX - i * lineWidth, minBaseY + j * lineHeight, mainTextPaint);
					canvas.translate(-lineWidth * 0.7f, lineHeight * 0.7f);
				} else {
					canvas.drawText(ch, baseX - i * lineWidth, minBaseY + j * lineHeight, mainTextPaint);
				}
			}
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);

		// Stores the id, marks the tint for rebuilding on the next draw, selects the first balloon
		// and then rebuilds the balloons, which does nothing before the first layout.
		resourceId = resId;
		this.reserveToMakeColorChangedBitmap =true;
		this.currentBalloonIdx = 0;

		initTextPositionAndColor(resourceId);
	}

	/**
	 * setImageResourceとonMeasureから呼ばれ、吹き出しの位置と文字色を作り直す。
	 * 以前の吹き出しの文字・サイズ・向きは引き継ぐ
	 */
	private void initTextPositionAndColor(int imgID) {
		// Before layout the width is 0; returning here leaves the current balloon list untouched.
		if (getWidth() == 0) {
			return;
		}

		// The old list is kept so that per-index user settings can be copied onto the new balloons
		// below.
		List<Balloon> oldBalloons = balloons;

		balloons= new ArrayList<KomaView.Balloon>();

		Bitmap bitmap = ((BitmapDrawable)context.getResources().getDrawable(resourceId)).getBitmap();

		List<Point> bs = FourKomaActivity.billing.getBalloonCenters(imgID);

		if (bs != null) {
			for (Point p : bs) {
				Balloon balloon = new Balloon();

				// Bitmap coordinates are scaled to view coordinates; e.g. a 300×400 bitmap shown
				// at 600×800 maps (150, 100) to (300, 200).
				float scaleX = (float)getWidth() / bitmap.getWidth();
				float scaleY = (float)getHeight() / bitmap.getHeight();
				balloon.baloonCenterOnWindow.x = p.x * scaleX;
				balloon.baloonCenterOnWindow.y = p.y * scaleY;

				balloon.balloonCenterOnBitmap.x = p.x;
				balloon.balloonCenterOnBitmap.y = p.y;

				// A near-black pixel under the center, with every channel below 10, gets text
				// color index 1, white in Balloon's color list, and isWhite false; anything else
				// gets black text.
				int color = bitmap.getPixel(p.x, p.y);
				int r = Color.red(color);
				int g = Color.green(color);
				int b = Color.blue(color);

				System.out.println("r=" + r + " g=" + g + " b=" + b);

				if (r < 10 && g < 10 && b < 10) {
					balloon.textColorIdx = 1;
					balloon.isWhite = false;
				} else {
					balloon.textColorIdx = 0;
					balloon.isWhite = true;
				}

				// Title panels use orientation index 1 (horizontal) and size index 4 (70 px);
				// other panels take their orientation from a string resource, where "vertical"
				// selects index 0.
				if (isTitle) {
					balloon.orientationIdx = 1;
					balloon.textSizeIdx = 4;
				} else {
					if (getResources().getString(R.string.defaultOrientation).equals("vertical")) {
						balloon.orientationIdx = 0;
					} else {
						balloon.orientationIdx = 1;
					}
				}

				balloon.inputTexts = getResources().getString(R.string.defaultText).split("\n");
				balloon.updateShowTexts();

				balloons.add(balloon);
			}
			// Balloon i takes old balloon i's size, text array and orientation, while color and
			// isWhite stay freshly sampled. Extra new balloons keep the defaults and extra old
			// ones are dropped.
			for (int i = 0; (i < oldBalloons.size()) && (i < balloons.size()); i++) {
				Balloon ob = oldBalloons.get(i);
				Balloon b = balloons.get(i);
				b.textSizeIdx = ob.textSizeIdx;
				b.inputTexts = ob.inputTexts;
				b.orientationIdx = ob.orientationIdx;
				b.updateShowTexts();
			}
		} else {
			// With no centers, balloons remains the new empty list, so the previous balloons are
			// gone.
			System.out.println("initTextPositionAndColor balloon center not found. ID=" + imgID);
		}
	}

	/**
	 * Changes and returns src itself, which onDraw passes in as a mutable copy. Any pixel with all
	 * channels under 240 gets the chosen channel set to r + g + b + 200, capped at 255. For
	 * example, black (0, 0, 0) tinted red becomes (200, 0, 0), and grey (30, 30, 30) becomes (255,
	 * 30, 30). Near-white pixels are left as they are.
	 */
	private Bitmap createColorChangedBitmap(Bitmap src, int color) {
		int width = src.getWidth();
		int height = src.getHeight();

		int pixels[] = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = pixels[y * width + x];
				int r = Color.red(pixel);
				int g = Color.green(pixel);
				int b = Color.blue(pixel);

				if (r < 240 && g < 240 && b < 240) {
					int n = r + g + b + 200;
					if (n > 255) {
						n = 255;
					}
					if (color == Color.RED) {
						pixels[y * width + x] = Color.rgb(n, g, b);
					}
					if (color == Color.GREEN) {
						pixels[y * width + x] = Color.rgb(r, n, b);
					}
					if (color == Color.BLUE) {
						pixels[y * width + x] = Color.rgb(r, g, n);
					}
				}
			}
		}

		src.setPixels(pixels, 0, width, 0, 0, width, height);
		return src;
	}

	public void setIsTitle(boolean isTitle) {
		// Read only when initTextPositionAndColor builds balloons, so it must be set before the
		// image is set or laid out.
		this.isTitle = isTitle;
	}


	public String getText() {
		String margedText;

		if (currentBalloon().inputTexts == null) {
			margedText = null;
		} else {
			// Lines are joined with "\n", the inverse of setText's split.
			// Text of line breaks only splits into no lines at all, and joins back to "".
			margedText= currentBalloon().inputTexts.length == 0 ? "" : currentBalloon().inputTexts[0];

			for (int i = 1; i < currentBalloon().inputTexts.length; i++) {
				margedText = margedText + "\n" + currentBalloon().inputTexts[i];
			}
		}

		return margedText;
	}
	void setText(String margedText) {
		// String.split drops trailing empty strings, so "a\n\n" becomes ["a"], while "" becomes
		// [""].
		currentBalloon().inputTexts = margedText.split("\n");
		currentBalloon().updateShowTexts();
		invalidate();
	}

	int getTextColorIdx() {
		return currentBalloon().textColorIdx;
	}
	void setTextColorIdx(int textColorIdx) {
		// Valid range 0–4, since getTextColor indexes the five-entry textColorArray at draw time.
		currentBalloon().textColorIdx = textColorIdx;
		invalidate();
	}

	int getTextSizeIdx() {
		return currentBalloon().textSizeIdx;
	}
	void setTextSizeIdx(int textSizeIdx) {
		// Valid range 0–4. The text is rewrapped because the number of characters per line depends
		// on the character size.
		currentBalloon().textSizeIdx = textSizeIdx;
		currentBalloon().updateShowTexts();
		invalidate();
	}

	int getOrientationIdx() {
		return currentBalloon().orientationIdx;
	}
	void setOrientationIdx(int orientationIdx) {
		// 0 is vertical and 1 is horizontal. The text is rewrapped because wrapping measures the
		// balloon's height or width depending on the direction.
		currentBalloon().orientationIdx = orientationIdx;
		currentBalloon().updateShowTexts();
		invalidate();
	}

	int getReflectionIdx() {
		return reflectionIdx;
	}
	void setReflectionIdx(int reflectionIdx) {
		// Valid range 0–1, the indexes of reflectionArray.
		this.reflectionIdx = reflectionIdx;
		invalidate();
	}

	int getReflection() {
		return reflectionArray[reflectionIdx];
	}
	private void changeReflection() {
		// Cycles 0 → 1 → 0, toggling the mirroring.
		reflectionIdx++;
		if (reflectionIdx >= reflectionArray.length) {
			reflectionIdx = 0;
		}
	}

	int getImageColorIdx() {
		return imageColorIdx;
	}
	void setImageColorIdx(int imageColorIdx) {
		// Valid range 0–3. The flag makes the next onDraw rebuild the tinted bitmap.
		this.imageColorIdx = imageColorIdx;
		reserveToMakeColorChangedBitmap = true;
		invalidate();
	}

	int getImageColor() {
		return imageColorArray[imageColorIdx];
	}

	int getResourceId() {
		return resourceId;
	}

	void setHeightScaleFromWidth(float heightScaleFromWidth) {
		// Takes effect at the next measure pass; this method does not request one.
		this.heightScaleFromWidth = heightScaleFromWidth;
	}

	boolean getAutoLineFeed() {
		return autoLineFeed;
	}
	void setAutoLineFeed(boolean autoLineFeed) {
		// Every balloon is rewrapped, but nothing is invalidated, so the new wrapping shows on the
		// next draw.
		this.autoLineFeed = autoLineFeed;

		for (Balloon b : balloons) {
			b.updateShowTexts();
		}
	}

	void setSaving(boolean saving) {
		// saving and showLogo are read during drawing only, so a redraw is needed to see a change.
		this.saving = saving;
	}
	void setShowLogo(boolean logo) {
		this.showLogo = logo;
	}


	/** 吹き出し内に表示することができる文章（折り返し含む）のデータ */
	private class Balloon {
		final static int ORIENTATION_HORIZONTAL = 101;
		/**
		 * orientationArray lists vertical first, so orientation index 0 is vertical.
		 */
		final static int ORIENTATION_VERTICAL = 102;

		/**
		 * Sizes in pixels given to Paint.setTextSize; the default index 2 gives 45.
		 */
		final private int[] textSizeArray = { 25, 35, 45, 55, 70 };
		final private int[] textColorArray = { Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE };
		final private int[] orientationArray = { ORIENTATION_VERTICAL, ORIENTATION_HORIZONTAL };

		/** 画像内での中心位置 */
		private Point balloonCenterOnBitmap = new Point(-100, -100);

		/** 表示上での中心位置 */
		private PointF baloonCenterOnWindow = new PointF(-100, -100);

		/** 吹きだし内の色が白か黒か */
		private boolean isWhite = true;

		/** 吹き出し内ユーザが入力した文字データ */
		private String[] inputTexts = { "" };

		/** 実際に表示する時の行データ */
		private String showTexts[];


		/** index */
		private int textSizeIdx = 2;
		/**
		 * Defaults: black text and vertical orientation.
		 */
		private int textColorIdx = 0;
		private int orientationIdx = 0;

		private int getTextColor() {
			return textColorArray[textColorIdx];
		}
		private void changeTextSize(boolean plus) {
			// Wraps around: stepping up from index 4 gives 0 (25 px), and stepping down from 0
			// gives 4 (70 px). The text is rewrapped for the new size.
			textSizeIdx = textSizeIdx + (plus ? 1 : -1);
			if (textSizeIdx >= textSizeArray.length) {
				textSizeIdx = 0;
			}
			if (textSizeIdx < 0) {
				textSizeIdx = textSizeArray.length - 1;
			}
			updateShowTexts();
		}
		private int getTextSize() {
			return textSizeArray[textSizeIdx];
		}
		private void changeOrientation() {
			orientationIdx++;
			if (orientationIdx >= orientationArray.length) {
				orientationIdx = 0;
			}
			updateShowTexts();
		}
		private int getOrientation() {
			return orientationArray[orientationIdx];
		}

		private void updateShowTexts() {
			// Wrapping needs a resource, a laid-out width and a balloon center inside the bitmap,
			// since the default center is (-100, -100). Otherwise the text is copied unwrapped.
			if (resourceId == 0 || getWidth() == 0 || balloonCenterOnBitmap.x < 0) {
				showTexts = inputTexts.clone();
				return;
			}

			// Wrapping measures the free length inside the balloon along the text direction, in
			// view pixels, and cuts each input line into pieces that fit it.
			if (autoLineFeed) {
				Paint mainTextPaint = new Paint();
				mainTextPaint.setColor(getTextColor());
				mainTextPaint.setTextSize(textSizeArray[textSizeIdx]);
				mainTextPaint.setAntiAlias(true);
				if (useInternalFont) {
					mainTextPaint.setTypeface(face);
				}
				Paint.FontMetrics fontMetrics = mainTextPaint.getFontMetrics();
				final float lineHeight = fontMetrics.descent - fontMetrics.ascent + fontMetrics.leading;
				float lineWidth;

				// The character width is taken from the first character of the first line, or from
				// "あ" if there is none.
				if (inputTexts.length > 0 && inputTexts[0].length() > 0) {
					lineWidth = mainTextPaint.measureText(inputTexts[0].substring(0, 1));
				} else {
					lineWidth = mainTextPaint.measureText("あ");
				}

				Bitmap bitmap;
				try {
					bitmap = ((BitmapDrawable)context.getResources().getDrawable(resourceId)).getBitmap();
				} catch (Exception e) {
					// If the bitmap can't be loaded, the text is shown unwrapped.
					showTexts = inputTexts.clone();
					return;
				}

				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				int pixels[] = new int[width * height];
				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

				float scaleX = (float)getWidth() / bitmap.getWidth();
				float scaleY = (float)getHeight() / bitmap.getHeight();

				int startX = balloonCenterOnBitmap.x;
				int startY = balloonCenterOnBitmap.y;

				// For a light interior the scan stops at the first dark pixel, and for a dark one
				// (all channels under 10 at the center) at the first light pixel. Only the red
				// channel is compared with 128.
				boolean findBlack = true;

				int balloonColor = pixels[startY * width + startX];
				int r = Color.red(balloonColor);
				int g = Color.green(balloonColor);
				int b = Color.blue(balloonColor);

				if (r < 10 && g < 10 && b < 10) {
					findBlack = false;
				}

				int charPerLine;

				if (getOrientation() == ORIENTATION_VERTICAL) {
					// Scans up and down image column startX; when no edge is found, the defaults
					// are the top and bottom of the view. Edges are converted to view coordinates.
					int top = 0;
					int bottom = (int)(height * scaleY);

					for (int y = startY; y >= 0; y--) {
						int color = pixels[y * width + startX];
						if ( (findBlack && Color.red(color) < 128)
								|| (!findBlack && Color.red(color) > 128)) {
							top = (int)(y * scaleY);
							break;
						}
					}
					for (int y = startY; y < height; y++) {
						int color = pixels[y * width + startX];
						if ( (findBlack && Color.red(color) < 128)
								|| (!findBlack && Color.red(color) > 128)) {
							bottom = (int)(y * scaleY);
							break;
						}
					}

					// For example, a span of 400 and a line height of 50 give 8 − 1 = 7 characters
					// per column.
					charPerLine = (int)((bottom - top) / lineHeight) - 1;
				} else {
					int left = 0;
					int right = (int)(width * scaleX);

					for (int x = startX; x >= 0; x--) {
						int color = pixels[startY * width + x];
						if ( (findBlack && Color.red(color) < 128)
								|| (!findBlack && Color.red(color) > 128)) {
							left = (int)(x * scaleX);
							break;
						}
					}
					for (int x = startX; x < width; x++) {
						int color = pixels[startY * width + x];
						if ( (findBlack && Color.red(color) < 128)
								|| (!findBlack && Color.red(color) > 128)) {
							right = (int)(x * scaleX);
							break;
						}
					}

					// For example, a span of 300 and a character width of 45 give (int) 6.66 − 1 =
					// 5 characters per line.
					charPerLine = (int)((right - left) / lineWidth) - 1;
				}

				// At least one character per line, so the splitting loop below always advances.
				if (charPerLine < 1) {
					charPerLine = 1;
				}

				ArrayList<String> wk = new ArrayList<String>();

				for (int i = 0; i < inputTexts.length; i++) {
					String text = inputTexts[i];
					// With 3 per line, "abcdefg" becomes "abc", "def", "g", while "abcdef" gives
					// just "abc", "def". An empty input line adds "" and so is kept as a blank
					// line.
					for (int j = 0; true; j += charPerLine) {
						if (j + charPerLine > text.length()) {
							wk.add(text.substring(j, text.length()));
							break;
						}
						wk.add(text.substring(j, j + charPerLine));
						if (j + charPerLine == text.length()) {
							break;	// 行が満杯だった場合は、次の行は必要ない
						}
					}
				}

				// The list is copied into a fresh array that replaces showTexts.
				showTexts = new String[wk.size()];
				int index = 0;
				for (String text : wk) {
					showTexts[index++] = text;
				}

			} else {
				// With automatic line feed off, the lines are shown exactly as entered.
				showTexts = inputTexts.clone();
			}
		}
	}

}
