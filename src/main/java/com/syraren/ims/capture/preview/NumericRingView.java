/*
 * Paints a circular progress ring inside a RelativeLayout: a border ring, radial tick lines, a
 * filled center disc, an arc on the disc edge that sweeps clockwise from the top by the filled
 * ratio, a centered label picked from a string array by that ratio, an optional Drawable and an
 * optional sine wave whose height follows an AudioAverager reading. Each constructor resolves
 * sizes and colors from styled attributes (initAttr, then init), and onSizeChanged shrinks them to
 * fit and fixes the center and bounds that every draw helper uses. The inner SM class holds the
 * state (idle, animating, showing a drawable) and an accumulated animation clock, and onDraw
 * combines it with the draw-mode bit flags to choose which layers to paint. Callers start with
 * startAnimation, feed setRatioFilled and setActivationState, and finish with stopAnimation or
 * stopAnimatingAndDisplayDrawable, and those calls share mAnimLock with onDraw.
 */
package com.syraren.ims.capture.preview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.syraren.ims.R;

public class NumericRingView extends RelativeLayout {
    private float mTextSize = 14;
    private float mSegmentThickness = 10;
    private float mBorderThickness = 10;
    private float mOutlineThickness = 1; // TODO reference dimen
    /**
     * One Paint serves every layer, so each draw helper sets the color, style and stroke width it
     * needs instead of relying on what an earlier layer left behind.
     */
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Guards the draw mode, drawable, center, bounds, listener and SM transitions between callers
     * and onDraw; Java monitors are reentrant, so stopAnimatingAndDisplayDrawable can call
     * setDrawMode and setDisplayDrawable while already holding it.
     */
    private final Object mAnimLock = new Object();

    private PointF mCenter = new PointF();
    /**
     * Square of side 2 * mActualRadius around mCenter, rebuilt in onSizeChanged and setCenter;
     * drawable placement and the sine wave are laid out inside it.
     */
    private RectF mBounds = new RectF(); // TODO fix/wire this up to be
                                         // consistent after changes made to
                                         // sizes
    private int mSegmentColor = SEGMENT_LINE;
    private int mInactiveColor = INACTIVE_COLOR;
    private int mActiveColor = ACTIVE_COLOR;
    private int mTextColor = 0xffffffff;
    private int mFilledColor = FILLED_CIRCLE_OUTLINE;
    private int mBorderColor = CIRCLE_OUTLINE;
    /**
     * Takes ACTIVE_COLOR at construction because mActiveColor is initialized on an earlier line;
     * later changes to the active color do not carry over, only setSineColor does.
     */
    private int mSineColor = mActiveColor;

    private boolean mDisplaySegments = true;
    private boolean mDisplayBorder = true;
    private boolean mDisplayOutline = true;

    /**
     * Outer radius in pixels, from the diameter attribute and lowered in onSizeChanged when the
     * view is smaller; every ring, tick and disc radius is measured inward from it.
     */
    private int mActualRadius;

    private DisplayMetrics mDispMetrics;
    private DisplayInfo mDInfo;

    private static long MILLISECONDS_PER_SECOND = 1000;
    private static long NANOS_PER_MILLI = 1000000;
    private static long NANOS_PER_SECOND = MILLISECONDS_PER_SECOND
            * NANOS_PER_MILLI;

    /**
     * One second in nanoseconds; onDraw uses it as the clock value for the edit-mode preview.
     */
    private long mTimePerString = 1 * NANOS_PER_SECOND;

    private String[] mDispStrings = null;
    private final SM mSM = new SM();

    private Drawable mDrawable = null;

    private boolean mActivated = false;

    private float mAmplitude = 0;

    /**
     * Bitmask of the MODE_ flags, read by the SM predicates on every frame.
     */
    private int mDrawMode = 0;

    AudioAverager mAverager = null;

    private long mAnimTime = 0;

    /**
     * Expected in 0..1; it sets both the outline arc sweep and which display string is shown.
     */
    private float mRatioFilled = 0;

    private DrawListener mDrawListener = null;

    static final int ACTIVE_COLOR = 0xff339933;
    static final int INACTIVE_COLOR = 0xff336633;
    static final int SEGMENT_LINE = 0xff999999;
    static final int CIRCLE_OUTLINE = 0xff666666;
    static final int FILLED_CIRCLE_OUTLINE = 0xffffffff;

    // TODO tie this to the style
    public static final int MODE_NONE = 0;
    /**
     * Bit flags meant to be combined with OR, for example MODE_NUMBERS | MODE_WAVE = 5 draws
     * ticks, label and wave together.
     */
    public static final int MODE_NUMBERS = 1;
    public static final int MODE_DRAWABLE = 2;
    public static final int MODE_WAVE = 4;
    /**
     * Negative sentinels for the width and height of setDisplayDrawable; translateDrawableMetric
     * replaces them, and any other value is taken as pixels.
     */
    public static final int DRAWABLE_USE_INTRINSIC = -2;
    public static final int DRAWABLE_MATCH_PARENT = -1; // TODO add a dimension
                                                        // value as well

    public SineDrawer mSineDrawer = new SineDrawer(400);

    public NumericRingView(Context context) {
        super(context);
        // initAttr must run before init, because init copies the resolved mTextSize into the
        // paint.
        initAttr(null, 0);
        init();
    }

    public NumericRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttr(attrs, 0);
        init();
    }

    public NumericRingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttr(attrs, defStyle);
        init();
    }

    public void setDisplaySegments(boolean display) {
        mDisplaySegments = display;
    }

    public void setDisplayBorder(boolean display) {
        mDisplayBorder = display;
    }

    public void setDisplayOutline(boolean display) {
        mDisplayOutline = display;
    }

    public int getSineColor() {
        return mSineColor;
    }

    public int getFilledOutlineColor() {
        return mFilledColor;
    }

    public int getSegmentColor() {
        return mSegmentColor;
    }

    public int getInactiveColor() {
        return mInactiveColor;
    }

    public int getActiveColor() {
        return mActiveColor;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public void setSegmentColor(int color) {
        mSegmentColor = color;
    }

    public void setInactiveColor(int color) {
        mInactiveColor = color;
    }

    public void setActiveColor(int color) {
        mActiveColor = color;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
    }

    public void setSineColor(int color) {
        mSineColor = color;
    }

    public void setFilledOutlineColor(int color) {
        mFilledColor = color;
    }

    public int getRadius() {
        return mActualRadius;
    }

    public void setAudioAverager(AudioAverager averager) {
        mAverager = averager;
    }

    public void setDrawMode(int mode) {
        synchronized (mAnimLock) {
            mDrawMode = mode;
        }
    }

    public int getDrawMode() {
        return mDrawMode;
    }

    public float getRatioFilled() {
        // The layout editor preview always shows a half-filled ring, so the arc and label have
        // something to draw.
        return isInEditMode() ? 0.5f : mRatioFilled;
    }

    public void setRatioFilled(float r) {
        mRatioFilled = r;
    }

    private String getCurrentDisplayString() {
        String s = null;
        if (mDispStrings != null && mDispStrings.length != 0) {
            // The ratio scales to a string index, for example 0.5 with 4 strings gives floor(2.0)
            // = 2; a ratio of 1.0 gives 4, which is clamped to the last string, and negative
            // ratios clamp to the first.
            int index = (int) Math.floor(getRatioFilled() * getSegments());
            if (index < 0) {
                s = mDispStrings[0];
            } else if (index >= mDispStrings.length) {
                s = mDispStrings[mDispStrings.length - 1];
            } else {
                s = mDispStrings[index];
            }
        }
        return s;
    }

    public void startAnimation(int fps, boolean forceRestart) {
        synchronized (mAnimLock) {
            // A call while already animating is ignored unless forceRestart is set, which resets
            // the clock, ratio and drawable through animStart.
            if (!mSM.isAnimating() || forceRestart) {
                // The frame rate is clamped to 10..30, so 60 fps gives a 33 ms delay (1000 / 30)
                // and 5 fps gives 100 ms.
                final int fps_bounded = Math.max(Math.min(fps, 30), 10);
                final long millis = MILLISECONDS_PER_SECOND / fps_bounded;
                animStart();
                // Self-reposting redraw loop: it invalidates, then schedules itself again only
                // while the state is ANIMATING and the view is activated, so deactivating or
                // stopping ends it and a later restart needs another startAnimation call.
                post(new Runnable() {
                    @Override
                    public void run() {
                        postInvalidate();
                        if (mSM.isAnimating() && mActivated) {
                            NumericRingView.this.postDelayed(this, millis);
                        }
                    }
                });
            }
        }
    }

    public void stopAnimation() {
        synchronized (mAnimLock) {
            // Moving to NONE zeroes the clock; border and ticks keep drawing in NONE, but the arc,
            // label and wave stop.
            mSM.setState(SM.NONE);
            mSM.pauseAnimation();
        }
    }

    private void animStart() {
        // setState(ANIMATING) leaves the timestamp at the paused sentinel, so resumeAnimation must
        // follow to let the next addFrame take the current time as its baseline.
        mSM.setState(SM.ANIMATING);
        mSM.resumeAnimation();
        setAmplitude(0);
        setRatioFilled(0);
        // Clears any image set by an earlier stopAnimatingAndDisplayDrawable so a restarted
        // animation does not show it.
        mDrawable = null;
    }

    public void setDisplayDrawable(final Drawable d) {
        setDisplayDrawable(d, DRAWABLE_MATCH_PARENT, DRAWABLE_MATCH_PARENT);
    }

    private static int translateDrawableMetric(int v, int intrinsic,
            int width_height_from_bounds) {
        // TODO lots of proper error checking
        int ret = v;
        // For example, with bounds 200 wide, DRAWABLE_MATCH_PARENT gives 200,
        // DRAWABLE_USE_INTRINSIC gives the drawable's intrinsic width, and 64 stays 64.
        if (v == DRAWABLE_MATCH_PARENT) {
            ret = width_height_from_bounds;
        } else if (v == DRAWABLE_USE_INTRINSIC) {
            ret = intrinsic;
        }
        return ret;
    }

    public RectF getDrawBounds() {
        // Returns a copy, so callers cannot move the ring by editing the result.
        return new RectF(mBounds);
    }

    public void setDisplayDrawable(final Drawable d, int width, int height) {
        synchronized (mAnimLock) {
            mDrawable = d;
            if (null != mDrawable) {
                int width_translated = translateDrawableMetric(width,
                        mDrawable.getIntrinsicWidth(), (int) mBounds.width());
                int height_translated = translateDrawableMetric(height,
                        mDrawable.getIntrinsicHeight(), (int) mBounds.height());
                Rect r = new Rect();
                // Centers the drawable in mBounds at call time; with centerX 150 and width 50,
                // left = 125 and right = 175, and the bounds are not recomputed when the view
                // later resizes or setCenter moves it.
                r.left = (int) (mBounds.centerX() - width_translated / 2);
                r.right = r.left + width_translated;
                r.top = (int) (mBounds.centerY() - height_translated / 2);
                r.bottom = r.top + height_translated;

                mDrawable.setBounds(r);
            }
            // Only requests a redraw when the drawable bit is set, because otherwise drawDrawable
            // would not paint it.
            if (mSM.modeDrawable()) {
            	postInvalidate();
            }
        }
    }

    public void stopAnimatingAndDisplayDrawable(final Drawable resource,
            int width, int height) {
        synchronized (mAnimLock) {
            // DISPLAYING_CHECK hides the border, ticks, arc and label but keeps the center disc,
            // the wave if enabled, and the full filled outline ring once the drawable bit is added
            // on the next line.
            mSM.setState(SM.DISPLAYING_CHECK);
            setDrawMode(getDrawMode() | NumericRingView.MODE_DRAWABLE);
            setDisplayDrawable(resource, width, height);
        }
    }

    private void resolveColors(final TypedArray s,
            final StyleableHelper helper) {
        // Each color falls back to its class default when the attribute is absent; the
        // filled-outline and sine colors are not read from attributes.
        mSegmentColor = s.getColor(
                helper.getIndex("segment_color", getContext()), SEGMENT_LINE);
        mInactiveColor = s.getColor(
                helper.getIndex("inactive_center_color", getContext()),
                INACTIVE_COLOR);
        mActiveColor = s.getColor(
                helper.getIndex("active_center_color", getContext()),
                ACTIVE_COLOR);
        mTextColor = s.getColor(helper.getIndex("text_color", getContext()),
                0xffffffff);
        mBorderColor = s.getColor(
                helper.getIndex("border_color", getContext()), CIRCLE_OUTLINE);

    }

    private float getTypedPixels(final TypedArray s, final int id,
            final int base, final int pbase, float defaultValue) {
        // A fraction attribute resolves against base (plain percent) or pbase (percent with the p
        // suffix); any other value is converted as a dimension with the display metrics; an absent
        // attribute returns defaultValue unchanged.
        TypedValue val = s.peekValue(id);
        if (null != val) {
            if (val.type == TypedValue.TYPE_FRACTION) {
                defaultValue = val.getFraction(base, pbase);
            } else {
                defaultValue = val.getDimension(mDispMetrics);
            }
        }
        return defaultValue;
    }

    private void resolveSizes(final TypedArray s, final StyleableHelper helper) {

        // Defaults come from the display width: at 1080 px wide, maxSize = 648, so the diameter
        // defaults to 648 and the radius to 324.
        float maxSize = .6f * mDInfo.getWidth(); // TODO use real smallest
                                                 // width/ 3/4 of screen
        float defaultRadius = maxSize / 2;

        // TODO more desired methods for defining circle
        float diameter = getTypedPixels(s,
                helper.getIndex("diameter", getContext()),
                mDInfo.getWidth() /* base */,
                mDInfo.getHeight() /* percent base */, defaultRadius * 2);
        mActualRadius = (int) (diameter / 2);

        // Default border thickness is radius / 50, for example 324 / 50 = 6.48 px; percentages are
        // taken of the diameter.
        mBorderThickness = getTypedPixels(s,
                helper.getIndex("border_thickness", getContext()), mActualRadius * 2,
                mActualRadius * 2, mActualRadius / 50.f);

        mTextSize = mActualRadius * 2; // how big can our text ever be??
        // Text size defaults to the full diameter (648 px for radius 324); percentages are taken
        // of the diameter.
        mTextSize = getTypedPixels(s,
                helper.getIndex("text_size", getContext()), mActualRadius * 2,
                mActualRadius * 2, mActualRadius * 2);

        // A percent value here is relative to the border thickness and a parent percent to the
        // diameter; the default matches the border.
        mSegmentThickness = getTypedPixels(s,
                helper.getIndex("segment_thickness", getContext()),
                (int) mBorderThickness, mActualRadius * 2, mBorderThickness);

        // Outline thickness defaults to a quarter of the border, for example 6.48 / 4 = 1.62 px.
        mOutlineThickness = getTypedPixels(s,
                helper.getIndex("outline_thickness", getContext()),
                (int) mBorderThickness, mActualRadius * 2, mBorderThickness / 4.0f);
    }

    private void initAttr(AttributeSet attrs, int defStyle) {
        mDispMetrics = getContext().getResources().getDisplayMetrics();
        mDInfo = new DisplayInfo(mDispMetrics.widthPixels,
                mDispMetrics.heightPixels, mDispMetrics.densityDpi);
        // Load attributes
        int styleable[] = StyleableHelper.getStyleable(getContext(),
                "com.syraren.ims.capture.preview.NumericRingView");
        if (null == styleable) {
            styleable = R.styleable.com_syraren_ims_capture_preview_NumericRingView; // TODO
                                                                                    // double
                                                                                    // check
                                                                                    // this
                                                                                    // works
        }
        final TypedArray s = getContext().obtainStyledAttributes(attrs,
                styleable, defStyle, 0);
        try {
            final StyleableHelper helper = new StyleableHelper(getContext(),
                    styleable);
            if (null != s) {
                resolveColors(s, helper);
                resolveSizes(s, helper);
            }
        } finally {
            // The TypedArray is recycled in finally so it is returned even if resolving colors or
            // sizes throws.
            if (null != s) {
                s.recycle();
            }
        }
    }

    private void init() {
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(0xffffffff);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setStrokeWidth(3);
        // A missing font is only logged; the paint keeps its default typeface.
        Typeface rtf = FontCache.getTypeface("SourceSansPro-Regular.ttf",
                getContext());
        if (null == rtf) {
            Log.d("FONT", "Could not load typeface");
        } else {
            mTextPaint.setTypeface(rtf);
        }

        if (isInEditMode()) {
            // Sample strings let the layout editor show four segments and a label.
            mDispStrings = new String[] { "1", "2", "+", "4" };
        }
    }

    public int getSegments() {
        return (mDispStrings != null) ? mDispStrings.length : 0;
    }

    protected double getSegmentStartAngle(int i) {
        // Segments split the full circle evenly, starting at PI/2; with 4 segments the angles are
        // PI/2, PI, 3PI/2 and 2PI, and with zero segments the division yields Infinity.
        double delta_angle = 2 * Math.PI / getSegments();
        final double SPACING = Math.PI / 2; // start end of a full circle
        return (i * delta_angle + SPACING);
    }

    // TODO make this watch out for negative angles, aka, use measure instead of
    // summation
    protected PointF getSegEndPoint(int seg) {
        double angle = getSegmentStartAngle(seg);
        // The y value is negated because screen y grows downward, so angle PI/2 lands straight
        // above the center and angles increase counterclockwise on screen.
        PointF raw = new PointF(
                (float) (mActualRadius * Math.cos(angle)),
                -1.0f * (float) (mActualRadius * Math.sin(angle))
        // start at 270 degree
        );
        raw.offset(mCenter.x, mCenter.y);
        return raw;
    }

    protected PointF getSegBeginPoint(int seg) {
        double angle = getSegmentStartAngle(seg);
        // Inner end of a tick sits at the inner edge of the border, so each tick crosses exactly
        // the border band; radius 100 and border 10 give a tick from 90 to 100.
        double r = (mActualRadius - mBorderThickness);
        PointF raw = new PointF(
                (float) (r * Math.cos(angle)),
                (float) (-1.0 * r * Math.sin(angle))
        // start at 270 degree
        );
        raw.offset(mCenter.x, mCenter.y);

        return raw;
    }

    public void setStrings(String[] strs) {
        mDispStrings = strs;
        postInvalidate();
    }

    int compMeasureSpec(int spec, int desired) {
        // EXACTLY takes the parent size, AT_MOST caps the desired size (desired 648 with limit 500
        // gives 500), and UNSPECIFIED keeps the desired size.
        switch (MeasureSpec.getMode(spec)) {
        case MeasureSpec.EXACTLY:
            desired = MeasureSpec.getSize(spec);
            break;
        case MeasureSpec.AT_MOST:
            desired = Math.min(MeasureSpec.getSize(spec), desired);
            break;
        default:
            break;
        }
        return desired;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured by the layout first; the view's own size is then replaced by the
        // ring diameter as allowed by each spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float reqRadius = mActualRadius; // TODO compute border over measure
                                         // size?

        int mW = compMeasureSpec(widthMeasureSpec, (int) (reqRadius * 2.0f));
        int mH = compMeasureSpec(heightMeasureSpec, (int) (reqRadius * 2.0f));

        setMeasuredDimension(mW, mH);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The display info is replaced by the view size, keeping the original density.
        mDInfo = new DisplayInfo(w, h, mDInfo.getDensity());
        mCenter = new PointF(w / 2.0f, h / 2.0f);

        int maxRadius = Math.min(w, h) / 2;

        // Only shrinks: for a 300 x 200 view and radius 324, maxRadius = 100 and scale = 100 /
        // 324, so the border 6.48 becomes 2.0; a later larger size does not grow the radius back.
        if (maxRadius < mActualRadius) {
            float scale = ((float) maxRadius) / mActualRadius;
            mActualRadius = maxRadius;
            // Scale as well so we make it through drawing cleanly
            mTextSize *= scale;
            mSegmentThickness *= scale;
            mBorderThickness *= scale;
            mOutlineThickness *= scale;
        }

        // Bounds follow the new center and the possibly reduced radius.
        mBounds = new RectF(mCenter.x - mActualRadius, mCenter.y
                - mActualRadius, mCenter.x + mActualRadius, mCenter.y
                + mActualRadius);

    }

    private void drawRing(float thickness, float outer_radius, PointF center,
            Canvas canvas, Paint p) {
        float middle = outer_radius;
        Paint.Style og = p.getStyle();

        p.setStrokeWidth(thickness);
        p.setStyle(Paint.Style.STROKE);

        // A stroke is centered on its path, so pulling the radius in by half the thickness keeps
        // the outer edge at outer_radius; outer 100 with thickness 10 draws at 95 and covers 90 to
        // 100.
        middle -= thickness / 2.0f;
        canvas.drawCircle(center.x, center.y, middle, p);

        // Only the style is restored; the stroke width set above stays on the shared paint.
        p.setStyle(og);
    }

    private void drawHollowArc(float thickness, float outer_radius,
            PointF center, float startAngle, float sweepAngle, Canvas canvas,
            Paint p) {
        // startAngle in degrees, sweep angle in degrees
        Paint.Style og = p.getStyle();

        p.setStrokeWidth(thickness);
        p.setStyle(Paint.Style.STROKE);

        float middle = outer_radius;
        middle -= thickness / 2.0f;
        // Same half-thickness inset as drawRing, so the arc's outer edge lies on outer_radius.
        RectF oval = new RectF(center.x - middle, center.y - middle, center.x
                + middle, center.y + middle);
        canvas.drawArc(oval, startAngle, sweepAngle, false, p);

        p.setStyle(og);
    }

    public void setCenter(PointF pos) {
        synchronized (mAnimLock) {
            if (null == pos) {
                // A null center re-derives the bounds around the current bounds center, for
                // example after the radius shrank.
                pos = new PointF(mBounds.centerX(), mBounds.centerY());
            }
            mCenter = new PointF(pos.x, pos.y);
            // update our bounds
            mBounds = new RectF(mCenter.x - mActualRadius, mCenter.y
                    - mActualRadius, mCenter.x + mActualRadius, mCenter.y
                    + mActualRadius);

        }

        postInvalidate();
    }

    public PointF getCenter() {
        // Returns the field itself rather than a copy.
        return mCenter;
    }

    public void setDrawListener(DrawListener d) {
        synchronized (mAnimLock) {
            mDrawListener = d;
        }

        postInvalidate();
    }

    public boolean getActivationState() {
        return mActivated;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long time = 0;

        // TODO fix lots of locks!
        synchronized (mAnimLock) {
            // The clock only advances while animating and activated; otherwise time stays 0 for
            // this frame.
            if (mSM.isAnimating()) {
                if (mActivated) {
                    time = mSM.addFrame();
                }
            }
            // Edit-mode preview forces an animating, activated, blue-centered ring with a
            // half-filled arc and a fixed wave.
            if (isInEditMode()) {
                mSM.setState(SM.ANIMATING);
                setDrawMode(MODE_NUMBERS);
                time = mTimePerString;
                mActivated = true;
                mActiveColor = Color.argb(0xFF, 0x00, 0x00, 0xFF);

                mSineDrawer.setAmplitude(0.25f);
                mSineDrawer.update(0);

                setRatioFilled(0.5f);
            }

            if ((mDrawMode & NumericRingView.MODE_WAVE) == NumericRingView.MODE_WAVE) {

                double avg = 0.0f;
                if (null != mAverager) {
                    // The averager is locked while its average is taken and marked for reset, so
                    // each frame reads the samples gathered since the previous frame.
                    synchronized (mAverager) {
                        avg = mAverager.getAverageAndMarkForReset();
                        Log.d("AMP", String.format("Raw avg: %f", avg));
                    }

                    // The raw average is scaled to about 0..1 against the largest 16-bit sample;
                    // an average of 16384 gives roughly 0.5.
                    avg = Math.abs(avg) / Short.MAX_VALUE;
                    mSineDrawer.setAmplitude((float) avg);
                }
            }

            // Order sets layering: the center disc covers what lies inside the border, and the
            // drawable, label and wave paint over the disc.
            drawBorder(canvas);
            drawOutline(canvas, time);
            drawSegments(canvas, time);
            drawCenter(canvas);
            drawDrawable(canvas);
            drawText(canvas, time);
            drawSine(canvas, time);

            // The listener draws last, still under the lock, so its output sits on top of the
            // ring.
            if (null != mDrawListener) {
                mDrawListener.onDraw(canvas);
            }
        }
        // Requests another frame while animating, which keeps onDraw running even without the
        // posted loop.
        if (mSM.isAnimating()) {
            postInvalidate();
        }
    }

    class SineDrawer {

        public int winStart = 0;
        public final int segments;
        /**
         * Multiplies the 0..1 amplitude before drawing, so 0.5 gives a peak of 2.72 half-heights
         * before the edge taper.
         */
        public float gain = 5.44f;

        public float[] amplitudes;
        public float curAmplitude = 0.0f;

        public float phasesOnScreen = 1.5f;
        /**
         * Phase advance per second in radians, about 5 full cycles per second.
         */
        public float phaseRate = 31.415926f;

        public long lastUpdate = -1;

        // where are we currently at in our established pattern of phasing
        public float lastPhase = 0;

        public float phaseOffset = 0;

        public boolean mPrinted = false;

        // phase in radians per segment
        float phasePerSeg;

        public SineDrawer(int s) {
            segments = s;
            amplitudes = new float[segments * 2]; // feeling generous for
                                                  // rolling
                                                  // over

            for (int i = 0; i < amplitudes.length; i++) {
                amplitudes[i] = 0;
            }
            // Phase step between neighboring points: 1.5 * 2 * PI / 400, about 0.0236 rad, so 1.5
            // cycles span the bounds.
            phasePerSeg = (float) (phasesOnScreen * Math.PI * 2 / segments);
        }

        public synchronized void setAmplitude(float f) {
            curAmplitude = f;
        }

        public void update(long time) {
            synchronized (this) {
                // The first update only sets the baseline, so it adds no phase.
                if (lastUpdate == -1) {
                    lastUpdate = time;
                    phaseOffset = 0;
                }
                // How much time since we last updated?
                long diffNanos = time - lastUpdate;
                lastUpdate = time;

                // Clock values are nanoseconds, so 0.1 s of animation time adds about 3.14 rad.
                float addedPhase = (phaseRate * diffNanos) / NANOS_PER_SECOND;
                phaseOffset += addedPhase;
                // Keeps the offset in range for positive growth by subtracting whole turns.
                while (phaseOffset > (2 * Math.PI)) {
                    phaseOffset -= 2 * Math.PI;
                }
            }
        }

        public void draw(final Canvas c, final RectF bounds, final Paint p) {
            float cY = bounds.centerY();

            float xPerSeg = bounds.width() / segments;
            // Negative so a positive sine value moves the line up on screen; scaling by half the
            // height makes amplitude 1 reach the bounds edge.
            float yScale = -bounds.height() / 2;

            double width = bounds.width();
            double rightMost = width / 2;
            double phasesOnScren = 2 / width;

            float fakeAmplitude = gain * curAmplitude;

            float rs = mActualRadius * mActualRadius;

            synchronized (this) {
                // The line starts at the left edge on the center line, and the loop begins at
                // index 1 because each step draws from the previous point.
                float curX = bounds.left;
                float lastX = curX;
                float lastY = cY;

                p.setStyle(Paint.Style.STROKE);

                for (int i = 1; i < segments; i++) {
                    curX += xPerSeg;
                    // Tapers the wave toward the circle edge by the circle's height at that x: at
                    // the center the factor is 1, and 0.6 radius away it is sqrt(1 - 0.36) = 0.8.
                    float radialComp = (float) Math.sqrt(1 - Math.pow(
                            (curX - mCenter.x), 2)
                            / rs);

                    float phase2 = phaseOffset + phasePerSeg * i;
                    // Example: fakeAmplitude 1, sin = 1, height 200 and taper 0.8 give yOff = 1 *
                    // -100 * 0.8 = -80, 80 px above center.
                    float yOff = (float) (fakeAmplitude * Math.sin(phase2))
                            * yScale * radialComp;
                    float curY = cY + yOff;
                    c.drawLine(lastX, lastY, curX, curY, p);
                    lastY = curY;
                    lastX = curX;
                }
            }
        }

        private int getNextIndex() {
            return (winStart + segments) % amplitudes.length;
        }

        private float getNextPhase() {
            return lastPhase + phasePerSeg;
        }
    }

    private void drawSine(Canvas c, long time) {
        // Wave drawing needs the wave bit and either ANIMATING or DISPLAYING_CHECK; the phase
        // advances with the animation clock, so a paused clock freezes the wave.
        if (this.mSM.shouldDrawWave()) {
            this.mSineDrawer.update(time);
            this.mTextPaint.setColor(getSineColor());
            // The wave uses the border thickness as its line width.
            this.mTextPaint.setStrokeWidth(this.mBorderThickness);
            this.mSineDrawer.draw(c, this.mBounds, this.mTextPaint);
        }
    }

    public void setAmplitude(float amp) {
        mAmplitude = amp;
    }

    public float getAmplitude() {
        return mAmplitude;
    }

    private void drawDrawable(final Canvas c) {
        // TODO implement transition animation
        // TODO use the canvas offsets and such to avoid need to set bounds?
        if (mSM.shouldDrawImage() && null != mDrawable) {
            mDrawable.draw(c);
        }
    }

    private void drawCenter(final Canvas c) {
        // The disc is drawn in every state and fills up to the inner edge of the border.
        float drawRadius = mActualRadius - mBorderThickness; // account for
                                                             // border
        int color = mActivated ? mActiveColor : mInactiveColor;

        mTextPaint.setColor(color);
        mTextPaint.setStyle(Paint.Style.FILL);
        c.drawCircle(mCenter.x, mCenter.y, drawRadius, mTextPaint);
    }

    private void drawBorder(Canvas c) {
        // The border shows only in NONE and ANIMATING and can be turned off with setDisplayBorder.
        if (mSM.shouldDrawBorder() && mDisplayBorder) {
            mTextPaint.setColor(getBorderColor());
            drawRing(mBorderThickness, mActualRadius, mCenter, c, mTextPaint);
        }
    }

    private void drawOutline(Canvas c, long time) {
        if (mDisplayOutline) {
            // This outline always goes just around the active center
            float radius = mActualRadius - mBorderThickness
                    + mOutlineThickness;
            float thickness = mOutlineThickness;

            // In drawable mode the outline is a full ring regardless of activation or ratio.
            if (mSM.shouldDrawImage()) {
                mTextPaint.setColor(getFilledOutlineColor());
                drawRing(thickness, radius, mCenter, c, mTextPaint);
            } else {
                if (mActivated) {
                    if (mSM.shouldDrawOutline()) {
                        float theta = 360;
                        float amountDone = getRatioFilled();

                        mTextPaint.setColor(getFilledOutlineColor());
                        // Canvas arcs measure degrees clockwise from 3 o'clock, so 270 starts at
                        // the top; a ratio of 0.25 sweeps 90 degrees to 3 o'clock.
                        drawHollowArc(thickness, radius, mCenter, 270,
                                theta * amountDone, c, mTextPaint);
                    }
                }
            }
        }
    }

    private void drawText(final Canvas c, long time) {
        // The label needs activation, ANIMATING state and the numbers bit.
        if (mActivated) {
            if (mSM.shouldDisplayText()) {
                // each string gets it's own space
                mTextPaint.setColor(getTextColor());
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                mTextPaint.setTextSize(mTextSize);
                mTextPaint.setStyle(Paint.Style.FILL);

                String txt = getCurrentDisplayString();
                if (null == txt) {
                    return;
                }
                Rect b = new Rect();
                mTextPaint.getTextBounds(txt, 0, txt.length(), b);
                // TODO store this for speed for testing its actually right
                float bottom_offset = b.bottom;
                float height = b.height();
                // draw the string centered around
                mTextPaint.setColor(getTextColor());
                // Centers the glyph box vertically: text bounds from -30 to 5 give height 35,
                // baseline at centerY + 12.5, so the glyphs span centerY - 17.5 to centerY + 17.5.
                c.drawText(txt, mCenter.x, mCenter.y + height / 2 - bottom_offset,
                        mTextPaint);
            }
        }
    }

    private void drawSegments(final Canvas c, long time) {
        // Ticks draw in NONE or ANIMATING with the numbers bit, one per display string.
        if (mSM.shouldDrawSegments() && mDisplaySegments) {
            mTextPaint.setColor(getSegmentColor());
            mTextPaint.setStrokeWidth(mSegmentThickness);
            mTextPaint.setStyle(Paint.Style.STROKE);
            for (int i = 0; i < getSegments(); i++) {
                PointF start = getSegEndPoint(i);
                PointF end = getSegBeginPoint(i);

                c.drawLine(end.x, end.y, start.x, start.y, mTextPaint);
            }
        }
    }

    // TODO add a color saturation/curve measure?
    // TODO use times to allow view to fade in/out showing on/off interactions?

    public void setActivationState(boolean state) {
        // While animating, deactivation parks the clock at its total and reactivation resumes from
        // the next frame, so inactive time is not counted.
        if (state != mActivated) {
            mActivated = state;
            if (mSM.isAnimating()) {
                if (mActivated) {
                    mSM.resumeAnimation();
                } else {
                    mSM.pauseAnimation();
                }
            }
            postInvalidate();
        }
    }

    private class SM {
        /**
         * NONE is idle, ANIMATING runs the clock, DISPLAYING_CHECK shows the disc, drawable and
         * wave only.
         */
        static final int NONE = 0;
        static final int ANIMATING = 1;
        static final int DISPLAYING_CHECK = 2;

        int mState = NONE;
        long mTotalAnimTime = 0;
        /**
         * Timestamp sentinels: -2 means paused, -1 means the next addFrame should take the current
         * time as its baseline; other values are the previous frame's nanoTime.
         */
        long mLastTimeStamp = -2;

        public boolean isAnimating() {
            return mState == ANIMATING ? true : false;
        }

        public boolean shouldDisplayText() {
            return ANIMATING == mState && modeNumbers();
        }

        public boolean modeNumbers() {
            return (mDrawMode & MODE_NUMBERS) != 0;
        }

        public boolean modeDrawable() {
            return (mDrawMode & MODE_DRAWABLE) != 0;
        }

        public boolean modeWave() {
            return (mDrawMode & MODE_WAVE) != 0;
        }

        public boolean shouldDrawSegments() {
            return (mState == NONE || mState == ANIMATING) && modeNumbers();
        }

        public boolean shouldDrawBorder() {
            return mState == NONE || mState == ANIMATING;
        }

        public boolean shouldDrawOutline() {
            return mState == ANIMATING;
        }

        public boolean shouldDrawImage() {
            return modeDrawable();
        }

        public boolean shouldDrawWave() {
            return modeWave() && (mState == ANIMATING || mState == DISPLAYING_CHECK);
        }

        /**
         * Any state change zeroes the accumulated time; entering ANIMATING leaves the clock paused
         * until resumeAnimation.
         */
        public void setState(int s) {
            mState = s;
            mLastTimeStamp = -1;
            mTotalAnimTime = 0;
            if (isAnimating()) {
                mLastTimeStamp = -2;
            }
        }

        public int getState() {
            return mState;
        }

        public void resumeAnimation() {
            mLastTimeStamp = -1;
        }

        public void pauseAnimation() {
            mLastTimeStamp = -2;
        }

        /**
         * Returns total animation nanoseconds: paused returns the stored total; otherwise, in
         * ANIMATING, frames at 0, 16 ms and 33 ms after resume add 0 and then 16 ms and 17 ms,
         * giving 33 ms.
         */
        public long addFrame() {
            long ret;
            if (mLastTimeStamp == -2) {
                // animation stopped
                ret = mTotalAnimTime;
            } else {
                if (mState == ANIMATING) {
                    long ts = System.nanoTime();
                    if (-1 == mLastTimeStamp) {
                        mLastTimeStamp = ts;
                    }
                    long timeDiff = ts - mLastTimeStamp;
                    mTotalAnimTime += timeDiff;
                    mLastTimeStamp = ts;
                }
                ret = mTotalAnimTime;
            }
            return ret;
        }

    }

    /**
     * Hook called at the end of each onDraw so outside code can paint over the ring.
     */
    public static interface DrawListener {
        public abstract void onDraw(Canvas c);
    }
}
