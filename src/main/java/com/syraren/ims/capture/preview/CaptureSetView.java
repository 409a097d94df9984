/*
 * Draws a horizontal strip split into mSets equal segments labelled 1 to n. The first mFinished
 * segments are filled with the finished color, and the rest with the unfinished color.
 * onSizeChanged sets the drawing bounds and the text size (half the height) that onDraw relies on.
 * The setters post an invalidate so that the strip redraws with the new counts.
 */
package com.syraren.ims.capture.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class CaptureSetView extends RelativeLayout {

    static final int CIRCLE_OUTLINE                     = 0xFF666666;
    static final int ACTIVE_COLOR                       = 0xFF339933;
    static final int INACTIVE_COLOR                     = 0xFF336633;
    static final int FILLED_CIRCLE_OUTLINE              = 0xFFFFFFFF;
    static final int SEGMENT_LINE                       = 0xFF999999;

    private int mSets                                   = 1;
    private int mFinished                               = 0;
    private int mUnfinishedColor                        = INACTIVE_COLOR;
    private int mFinishedColor                          = ACTIVE_COLOR;
    private int mTextColor                              = FILLED_CIRCLE_OUTLINE;
    private float mTextSize                             = 0F;
    private RectF mDrawBounds;

    private Paint mPaint                                = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CaptureSetView(Context context) {
        super(context);
        init(null, 0);
    }

    public CaptureSetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CaptureSetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        mPaint.setColor(mUnfinishedColor);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Without this, a layout container skips its own onDraw.
        setWillNotDraw(false);
        // Sample values let the layout editor show a strip of 3 segments with 2 of them filled.
        if (isInEditMode()) {
            mSets = 3;
            mFinished = 2;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is forced to 1/15 of the offered height. For example, a height size of 1500
        // gives a strip 100 pixels tall.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec) / 15);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // For example, a width of 300 with 3 sets gives segments 100 wide, with labels centered at
        // x = 50, 150 and 250.
        float segWidth = mDrawBounds.width() / mSets;
        RectF segRect = new RectF(mDrawBounds.left, mDrawBounds.top, mDrawBounds.left + segWidth, mDrawBounds.bottom);
        Rect txtBounds = new Rect();
        canvas.drawColor(mUnfinishedColor);
        for (int i = 0; i < mSets; ++i) {
            String label = "" + (i + 1);
            mPaint.setColor((i < mFinished) ? mFinishedColor : mUnfinishedColor);
            canvas.drawRect(segRect, mPaint);
            mPaint.setColor(mTextColor);
            mPaint.getTextBounds(label, 0, label.length(), txtBounds);
            // txtBounds.top is negative above the baseline, so half of it moves the baseline down
            // and centers the digits vertically. For example, a top of -22 places the baseline at
            // centerY + 11.
            float offset = -txtBounds.top / 2F;
            canvas.drawText(label, segRect.centerX(), segRect.centerY() + offset, mPaint);
            segRect.offset(segWidth, 0);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mDrawBounds = new RectF(0, 0, w, h);
        mTextSize = mDrawBounds.height() / 2F;
        mPaint.setTextSize(mTextSize);
    }

    public int getSets() { return mSets; }
    /**
     * postInvalidate, rather than invalidate, allows these setters to be called off the UI thread.
     */
    public void setSets(int num) {
        mSets = num;
        postInvalidate();
    }

    public int getFinished() { return mFinished; }

    public void setFinished(int finished) {
        mFinished = finished;
        postInvalidate();
    }

    public int incrementFinished() {
        ++mFinished;
        postInvalidate();
        return mFinished;
    }

}
