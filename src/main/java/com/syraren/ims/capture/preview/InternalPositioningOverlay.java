package com.syraren.ims.capture.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * This view is an overlay for positioning the camera. It draws a blue vertical and horizontal line in the center,
 * semi-transparent lines at the quarter marks, and green lines near the left, right, top, and bottom sides for
 * camera alignment.
 */
public class InternalPositioningOverlay extends RelativeLayout
{

    private Paint mSolid;
    private RectF mBounds;

    public InternalPositioningOverlay(Context context)
    {
        super(context);
        mSolid = new Paint(Paint.ANTI_ALIAS_FLAG);
        init();
    }

    public InternalPositioningOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mSolid = new Paint(Paint.ANTI_ALIAS_FLAG);
        init();
    }

    public InternalPositioningOverlay(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mSolid = new Paint(Paint.ANTI_ALIAS_FLAG);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // All drawing reads mBounds, so onDraw must not run before the first size change.
        mBounds = new RectF(0, 0, w, h);
    }

    /**
     * Sets some initial parameters for the Paint.
     */
    private void init()
    {
        mSolid.setColor(Color.BLUE);
        mSolid.setStrokeWidth(5);
        // Without this, a layout container skips its own onDraw.
        setWillNotDraw(false);
    }

    void drawVertLine(float at, Paint with, Canvas canv)
    {
        canv.drawLine(at, mBounds.top, at, mBounds.bottom, with);
    }

    void drawHorizLine(float at, Paint with, Canvas canv)
    {
        canv.drawLine(mBounds.left, at, mBounds.right, at, with);
    }

    public void onDraw(Canvas canv)
    {
        PointF center = new PointF(mBounds.centerX(), mBounds.centerY());
        mSolid.setColor(Color.BLUE);
        mSolid.setStrokeWidth(5);
        float x, y;
        x = center.x;
        // Starts at 0 rather than mBounds.top; both are 0 because the bounds always begin at the
        // origin.
        canv.drawLine(x, 0, x, mBounds.bottom, mSolid);
        y = center.y;

        drawHorizLine(y, mSolid, canv);

        // Half the center coordinate is a quarter of the width, so quartW and 3 * quartW are the
        // 25% and 75% marks, e.g. 1000 px wide gives 250 and 750.
        float quartW = center.x / 2;
        float quartH = center.y / 2;

        mSolid.setStrokeWidth(3);
        // Keeps the current RGB and sets alpha to 127, about 50% opacity, for the quarter-mark
        // lines.
        mSolid.setColor(mSolid.getColor() & 0x00FFFFFF | Color.argb(127, 0, 0, 0));

        drawVertLine(quartW, mSolid, canv);
        drawVertLine(3 * quartW, mSolid, canv);
        drawHorizLine(quartH, mSolid, canv);
        drawHorizLine(3 * quartH, mSolid, canv);

        // Green guides sit 10% in from each edge, e.g. at 100 and 900 on a 1000 px width.
        float tenthW = mBounds.width() / 10;
        float tenthH = mBounds.height() / 10;

        // Setting GREEN also resets the alpha to fully opaque; the stroke width of 3 stays.
        mSolid.setColor(Color.GREEN);
        drawVertLine(tenthW, mSolid, canv);
        drawVertLine(mBounds.right - tenthW, mSolid, canv);
        drawHorizLine(tenthH, mSolid, canv);
        drawHorizLine(mBounds.bottom - tenthH, mSolid, canv);
    }
}
