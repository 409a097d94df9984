/*
 * Draws a rectangle outline over a RelativeLayout's children, plus points placed relative to the
 * rectangle's top-left corner. setRect copies the bounds, drops old points and requests a redraw;
 * addPoint appends points; dispatchDraw paints after the children so the overlay sits on top.
 * mRect, mPoints and mPath are shared under mRectLock between those callers and the drawing pass.
 */
package com.syraren.ims.capture.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CameraRectView extends RelativeLayout {
    private Paint mPaint;
    private final Path mPath = new Path();
    private Rect mRect = null;
    private final List<PointF> mPoints = new ArrayList<>();
    /**
     * Guards mRect, mPoints and mPath.
     */
    private final Object mRectLock = new Object();

    public CameraRectView(Context context) {
        super(context);
        init(context);
    }

    public CameraRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context ctx) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(5f);
        mPaint.setColor(0xFF00FF00);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setTextSize(16);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // Clears the flag that lets a layout skip its own drawing.
        setWillNotDraw(false);
    }

    public void addPoint(PointF p) {
        // Null is ignored; no redraw is requested, so the point shows up on the next draw.
        if (p != null) {
            synchronized (mRectLock) {
                mPoints.add(p);
            }
        }
    }

    private void updateRectPath() {
        synchronized (mRectLock) {
            if (mRect != null) {
                mPath.reset();
                mPath.moveTo(mRect.left, mRect.top);
                mPath.lineTo(mRect.right, mRect.top);
                mPath.lineTo(mRect.right, mRect.bottom);
                mPath.lineTo(mRect.left, mRect.bottom);
                mPath.close();
            } else {
                mPath.reset();
            }
        }
    }

    public void setRect(Rect bounds) {
        synchronized (mRectLock) {
            // Copied so later changes to the caller's Rect don't move the overlay; a new rect also
            // drops the old points.
            if (bounds != null) mRect = new Rect(bounds);
            else mRect = null;
            mPoints.clear();
            updateRectPath();
        }
        // postInvalidate can be called off the UI thread.
        postInvalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the overlay lands on top of them.
        super.dispatchDraw(canvas);
        if (isInEditMode()) {
            final int width = canvas.getWidth();
            final int height = canvas.getHeight();

            // In the layout editor, draws a centred rect of half the size, e.g. a 400x200 canvas
            // gives (100,50,300,150), with one point at its centre, drawn at (200,100).
            mRect = new Rect(width / 4, height / 4, (3 * width) / 4, (3 * height) / 4);
            mPoints.clear();
            mPoints.add(new PointF(mRect.width() * 0.5f, mRect.height() * 0.5f));
        }

        // setRect may rebuild the path from another thread, so it is reset, rebuilt and drawn
        // under the same lock.
        synchronized (mRectLock) {
            mPath.reset();
            if (mRect != null) {
                mPath.moveTo(mRect.left, mRect.top);
                mPath.lineTo(mRect.right, mRect.top);
                mPath.lineTo(mRect.right, mRect.bottom);
                mPath.lineTo(mRect.left, mRect.bottom);
                mPath.lineTo(mRect.left, mRect.top);
                mPath.close();

                // At runtime points use the stroke width of 5; in the editor they are circles of
                // radius 2.5.
                if (!isInEditMode()) {
                    for (PointF point : mPoints) {
                        canvas.drawPoint(point.x + mRect.left, point.y + mRect.top, mPaint);
                    }
                } else {
                    for (PointF point : mPoints) {
                        canvas.drawCircle(point.x + mRect.left, point.y + mRect.top, mPaint.getStrokeWidth() / 2.0f, mPaint);
                    }
                }
            }
            // With no rect the reset path is empty, so this draws nothing.
            canvas.drawPath(mPath, mPaint);
        }
    }
}
