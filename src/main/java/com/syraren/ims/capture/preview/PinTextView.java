package com.syraren.ims.capture.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that draws its own look: one underline per digit, dots for typed digits, the newest
 * digit shown briefly, and a blinking cursor.
 */
public class PinTextView extends EditText implements TextWatcher
{
    private int mDigits = 6;
    private float mSpaceDistance = 0;

    private float mDotDistance = 0;

    /** Indicates whether or not the cursor should be drawn. */
    private boolean mDrawCursor = true;

    /**
     * The amount of time when typing that the character typed will show before the dot is drawn.
     */
    private long mMillisToShowChar = 250;
    /** The amount of time that the cursor will remain visible. */
    private long mCursorOnTime = 500;
    /** The amount of time that the cursor will remain invisible. */
    private long mCursorOffTime = 500;

    private Paint mPaint = new Paint();

    /** If we should be drawing the cursor. */
    private boolean mCursorIsShowing = false;
    /** The next time that the cursor should be swapped. */
    private long mTimeToSwitchCursorsState = 0;
    /** The time to stop showing a character if we are in the middle of that operation. */
    private long mTimeToStopShowingChar = 0L;

    private Paint.FontMetrics mMetrics = new Paint.FontMetrics();

    // Cached to avoid allocations while drawing.
    private float[] mCacheTextWidth = new float[1];
    private Rect mTrueRect = new Rect();

    public PinTextView(Context context)
    {
        super(context);
        init(context, null);
    }

    public PinTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public PinTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attr)
    {
        // Do not draw the background, we draw that ourselves.
        setBackgroundResource(0);
        // Both distances start at 0, so scaling keeps them 0 and onDraw uses its automatic layout.
        mSpaceDistance *= context.getResources().getDisplayMetrics().density;
        mDotDistance *= context.getResources().getDisplayMetrics().density;
        addTextChangedListener(this);
    }

    public void setNumberOfDigits(int digits)
    {
        if (digits > 0)
        {
            synchronized (this)
            {
                mDigits = digits;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        synchronized (this)
        {
            mPaint.setColor(getCurrentTextColor());
            mPaint.setTextSize(getTextSize());

            mPaint.getFontMetrics(mMetrics);

            mTrueRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

            int singleWidth;
            int space = (int) mSpaceDistance;
            if (space <= 0)
            {
                // With no set spacing, the width splits into digits plus gaps of equal size, e.g.
                // 6 digits use 11 slots; 660 px gives 60 px each.
                singleWidth = mTrueRect.width() / (2 * mDigits - 1);
                space = singleWidth;
            }
            else
            {
                // With a fixed spacing, the leftover width is shared among the digits, using
                // integer division.
                singleWidth = (mTrueRect.width() - space * (mDigits - 1)) / mDigits;
            }

            // Draw the bottom line of the widget.
            for (int i = 0; i < mDigits; i++)
            {
                int offset = (singleWidth + space) * i;
                canvas.drawLine(mTrueRect.left + offset, mTrueRect.bottom, mTrueRect.left + offset + singleWidth,
                        mTrueRect.bottom, mPaint);
            }

            // Draw the dots.
            int dotheight = (int) mDotDistance;
            if (mDotDistance <= 0)
            {
                dotheight = mTrueRect.height() / 2;
            }
            Paint.Style prevStyle = mPaint.getStyle();
            mPaint.setStyle(Paint.Style.FILL);
            // All characters but the last are always dots; the last is handled below so it can
            // show briefly.
            for (int i = 0; i < getText().length() - 1; i++)
            {
                int offset = (singleWidth + space) * i, x = mTrueRect.left + singleWidth / 2 + offset, y = mTrueRect.bottom - dotheight;
                canvas.drawCircle(x, y, this.getTextSize() / 4, mPaint);
            }

            if (getText().length() != 0)
            {
                int offset = (singleWidth + space) * (getText().length() - 1), x = mTrueRect.left + singleWidth / 2 + offset, y = mTrueRect.bottom
                        - dotheight;

                if (shouldShowLastCharacter())
                {
                    // Shifting left by half the glyph width centers the character in its slot; the
                    // descent pushes it below the dot line.
                    mPaint.getTextWidths(getText().toString(), getText().length() - 1, getText().length(), mCacheTextWidth);
                    y += mMetrics.descent;
                    x -= mCacheTextWidth[0] / 2;
                    canvas.drawText("" + getText().toString().charAt(getText().length() - 1), x, y, mPaint);
                }
                else
                {
                    canvas.drawCircle(x, y, this.getTextSize() / 4, mPaint);
                }
            }

            if (mDrawCursor)
            {
                updateCursorInfo();
                // Draw the cursor on top of the dots.
                if (mCursorIsShowing && getText().length() < mDigits)
                {
                    int offset = (singleWidth + space) * getText().length(), x = mTrueRect.left + singleWidth / 2 + offset, y = mTrueRect.bottom
                            - dotheight;
                    canvas.drawLine(x, y - (getTextSize() / 2), x, y + (getTextSize() / 2), mPaint);
                }
            }
            mPaint.setStyle(prevStyle);
        }
    }

    /**
     * Returns <code>true</code> if a character was recently typed and we should show the recent character.
     */
    private boolean shouldShowLastCharacter()
    {
        // nanoTime is monotonic, so changing the clock can't stretch or cut the reveal.
        return System.nanoTime() < mTimeToStopShowingChar;
    }

    private void updateCursorInfo()
    {
        synchronized (this)
        {
            long curTime = System.nanoTime();
            // 0 means the blink has not started, so the cursor begins in its on phase.
            if (mTimeToSwitchCursorsState == 0)
            {
                // The millisecond settings are turned into nanoseconds, e.g. 500 ms is 500,000,000
                // ns.
                mTimeToSwitchCursorsState = curTime + (mCursorOnTime * 1000000);
                mCursorIsShowing = true;
            }

            // The blink only advances while drawing, and the view does not schedule its own
            // redraws here.
            if (curTime >= mTimeToSwitchCursorsState)
            {
                mTimeToSwitchCursorsState = curTime + (mCursorIsShowing ? mCursorOffTime : mCursorOnTime) * 1000000;
                mCursorIsShowing = !mCursorIsShowing;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        synchronized (this)
        {
            // A growing text starts the 250 ms reveal; a deletion ends it at once. A same-length
            // replacement leaves it as it was.
            if (after < count)
            {
                // Characters were removed.
                mTimeToStopShowingChar = 0;
            }
            else if (after > count)
            {
                // Show the input character for a little bit.
                mTimeToStopShowingChar = System.nanoTime() + (mMillisToShowChar * 1000000);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        synchronized (this)
        {
            // Any text change makes the next draw flip the cursor to on, restarting the blink with
            // the cursor visible.
            mTimeToSwitchCursorsState = System.nanoTime();
            mCursorIsShowing = false;
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Nothing to do.
    }
}
