/*
 * Draws a horizontal strip one fifteenth as tall as the height it is offered, split into equal
 * cells, one per capture set. The first cell is labelled left palm and every later cell right
 * palm. The cell whose index equals the finished count gets the active colours, and all others get
 * the inactive ones. The setters change the counts and post a redraw. onSizeChanged stores the
 * bounds and text size that onDraw reads, so it must run before the first draw.
 */
package com.syraren.ims.capture.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.syraren.ims.R;

public class PalmVerifyCaptureSetView extends RelativeLayout
{
    /**
     * Opaque blue fill with opaque white text, used only for the cell whose index equals
     * mFinished.
     */
    static final int ACTIVE_BACKGROUND_COLOR = 0xFF3399CC;
    static final int ACTIVE_TEXT_COLOR = 0xFFFFFFFF;

    /**
     * Fully transparent fill with white text at about half alpha (0x7F), used for every other
     * cell.
     */
    static final int INACTIVE_BACKGROUND_COLOR = 0x00000000;
    static final int INACTIVE_TEXT_COLOR = 0x7FFFFFFF;

    /**
     * @see #getSets
     * @see #setSets
     */
    private int mSets = 1;
    /**
     * @see #getFinished
     * @see #setFinished
     */
    private int mFinished = 0;
    private RectF mDrawBounds;
    private float mTextSize = 0;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PalmVerifyCaptureSetView(Context context)
    {
        super(context);

        init(null, 0);
    }

    public PalmVerifyCaptureSetView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs, 0);
    }

    public PalmVerifyCaptureSetView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle)
    {
        mPaint.setColor(INACTIVE_BACKGROUND_COLOR);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Without this, a layout container skips its own onDraw.
        setWillNotDraw(false);
        // In the layout editor, this shows two cells with the second highlighted, since index 1
        // equals mFinished.
        if (isInEditMode())
        {
            mSets = 2;
            mFinished = 1;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Keeps the full offered width but only a fifteenth of the offered height, using integer
        // division; for example, a 1080x1920 spec gives 1080x128.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec) / 15);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Each set gets an equal share of the width; for example, 1080 px over 2 sets gives 540 px
        // cells.
        float setWidth = mDrawBounds.width() / mSets;
        // The first rectangle to draw.
        RectF next = new RectF(mDrawBounds.left, mDrawBounds.top, mDrawBounds.left + setWidth, mDrawBounds.bottom);

        Rect toCalcBounds = new Rect();
        // This is purely an estimation of the text height.
        float textHeight;
        float center;

        String text;

        int textColor;

        boolean setFinished;

        canvas.drawColor(INACTIVE_BACKGROUND_COLOR);
        for (int i = 0; i < mSets; i++)
        {
            // Start text calculation
            if (i == 0)
            {
                text = getResources().getString(R.string.left_palm);
            }
            else
            {
                text = getResources().getString(R.string.right_palm);
            }
            // At most one cell is highlighted, and none is once mFinished reaches mSets or goes
            // below zero.
            setFinished = mFinished == i;
            if (setFinished)
            {
                mPaint.setColor(ACTIVE_BACKGROUND_COLOR);
                textColor = ACTIVE_TEXT_COLOR;
            }
            else
            {
                mPaint.setColor(INACTIVE_BACKGROUND_COLOR);
                textColor = INACTIVE_TEXT_COLOR;
            }

            canvas.drawRect(next, mPaint);

            mPaint.setColor(textColor);
            mPaint.getTextBounds(text, 0, text.length(), toCalcBounds);
            // The bounds top is negative, being measured upward from the baseline, so negating it
            // gives the glyph height. Moving the baseline down by half of it centres the text; for
            // example, a 40 px glyph sits with its baseline 20 px below the cell centre.
            textHeight = -toCalcBounds.top;
            center = textHeight / 2;
            canvas.drawText(text, next.centerX(), next.centerY() + center, mPaint);
            // End text calculation.

            next.offset(setWidth, 0);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        mDrawBounds = new RectF(0, 0, w, h);
        // Recomputed on every resize from 24 sp and the current display metrics.
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getResources().getDisplayMetrics());
        mPaint.setTextSize(mTextSize);
    }

    /**
     * The number of capture sets to display on screen.
     */
    public int getSets()
    {
        return mSets;
    }

    /**
     * Sets the number of sets, and invalidates the view.
     */
    public void setSets(int num)
    {
        // No range check; zero or negative values make onDraw draw no cells.
        mSets = num;
        postInvalidate();
    }

    public int getFinished()
    {
        return mFinished;
    }

    public void setFinished(int finished)
    {
        mFinished = finished;
        postInvalidate();
    }

    /**
     * Increments the number finished capturing and returns the incremented value. Invalidates the view.
     */
    public int incrementFinished()
    {
        // Not bounded by mSets; once past the last index, no cell is highlighted.
        mFinished++;
        postInvalidate();
        return mFinished;
    }
}
