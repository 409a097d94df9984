/*
 * Draws a full-view overlay that darkens everything except a rectangle where a face template image
 * is shown, sized so the face part of the template has a chosen height. init loads the template
 * and a cropped copy whose height marks the face, and updateBounds scales the template from the
 * ratio of the two heights and centers it in the view. A DisplayInfo built from the display, the
 * view size or the canvas supplies size and density for unit conversion. mDispLock guards the
 * display info, template size, current drawable and desired height, which size changes, setSrc and
 * setDesiredHeight each update before recomputing bounds.
 */
package com.syraren.ims.capture.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.syraren.ims.R;

public class FaceOutlineView extends View {

    private Matrix mMatrix;

    private Paint mImageClearPaint = new Paint();

    private Rect mBounds;

    private ImInfo mCroppedInfo;

    private Drawable mCurDrawable;

    private boolean mBlockBackground = true;
    /**
     * ARGB color with alpha 0xcc (204 of 255), painted over the whole view so the surroundings
     * show darkened.
     */
    private int mSurroundingColor = 0xcc000000;

    private Paint mBlockingPaint = new Paint();

    private DisplayInfo mDispInfo;
    private ImInfo mNormInfo;

    private final Object mDispLock = new Object();

    /** Desired height of the face. */
    private float mDesHeight = 55.947136f;
    /**
     * With UNIT_PERCENT, mDesHeight is a percentage of the view height, so the default face height
     * is about 56% of it; calcOutlineHeight handles this unit itself, because DisplayInfo
     * conversions return NaN for it.
     */
    private int mDesDim = DisplayInfo.UNIT_PERCENT;

    private String mLogStr;


    /**
     * Looks the resource up by name at runtime and returns 0 when no resource of that name and
     * type exists.
     */
    private int getResId(String pResName, String pResType) {
        return getResources().getIdentifier(pResName, pResType, getContext().getPackageName());
    }

    private Drawable getDrawable(String pResName) {
        int id = getResId(pResName, "drawable");

        // A zero id would only fail later inside getDrawable, so it is reported here with the
        // resource name.
        if(id == 0) {
            throw new IllegalArgumentException(String.format("resource id '0' found for drawable '%s'", pResName));
        }
        return getResources().getDrawable(getResId(pResName, "drawable"));
    }



    public FaceOutlineView(Context context) {
        super(context);
        init();
    }

    public FaceOutlineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w,h,oldw,oldh);
        // Density comes from the display metrics while the size is the view's own, so unit
        // conversions follow the device density and percentages follow the view.
        synchronized(mDispLock) {
            final DisplayMetrics dm = getResources().getDisplayMetrics();
            mDispInfo = new DisplayInfo(w, h, dm.densityDpi);
        }
        updateBounds();
    }

    public void setBlocking(boolean pDoBlock) {
        mBlockBackground = pDoBlock;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // When no display info exists yet, the canvas supplies it; updateBounds runs right after
        // and sets the drawable bounds again from the desired height.
        if(mDispInfo == null) {
            initDispInfo(canvas);
            updateBounds();
        }

        // The layout editor always shows the template filling the view height in pixels.
        if(isInEditMode()) {
            mDesDim = DisplayInfo.UNIT_PX;
            mDesHeight = mDispInfo.getHeight();
            setSrc(R.drawable.face_template_base);
        }

        // WHITEOUT
        final boolean doBlock = mBlockBackground;
        // Layers are painted in order: optional white fill, the darkening color, then the template
        // rectangle cleared with the CLEAR paint so the darkening is removed there, optionally
        // filled white again, and finally the template on top.
        if(doBlock) {
            canvas.drawColor(0xFFFFFFFF);
        }

        // Grey Out
        canvas.drawColor(mSurroundingColor);


        if(mCurDrawable != null) {
            // CLEAR OUT RECT FOR TRANSPARENT REGION
            canvas.drawRect(mCurDrawable.copyBounds(), mImageClearPaint);

            // WHITE OUT RECT FOR BLOCKED REGION

            if(doBlock) {
                // WHITEOUT
                canvas.drawRect(mCurDrawable.copyBounds(), mBlockingPaint);
            }
            mCurDrawable.draw(canvas);
        }
    }

    /**
     * Gets run only in OnDraw so that if the view isn't initialized by that point
     * it is okay to init it here.
     * @param pCanvas canvas whose size and density are used
     */
    private void initDispInfo(Canvas pCanvas) {
        mDispInfo = new DisplayInfo(pCanvas.getWidth(), pCanvas.getHeight(), pCanvas.getDensity());

        if(mCurDrawable != null) {
            final RectF scaleRect = mDispInfo.getAsRect(DisplayInfo.UNIT_PX);
            mMatrix.reset();

            Rect tempBounds = new Rect();

            // A view smaller than the template in either dimension gets the template scaled down
            // to fit, keeping its aspect ratio and centered; mapRect writes the scaled rectangle
            // back into scaleRect. Otherwise the template keeps its intrinsic size, centered.
            if((scaleRect.width() < mNormInfo.width) || (scaleRect.height() < mNormInfo.height)) {
                mMatrix.setRectToRect(mNormInfo.getAsRect(), scaleRect, Matrix.ScaleToFit.CENTER);
                mMatrix.mapRect(scaleRect, mNormInfo.getAsRect());
                tempBounds = new Rect((int) scaleRect.left, (int) scaleRect.top, (int) scaleRect.right, (int) scaleRect.bottom);
            }
            else {
                RectF boundsF = new RectF(scaleRect.centerX() - mNormInfo.width / 2.f, scaleRect.centerY() - mNormInfo.height / 2.f,
                        scaleRect.centerX() + mNormInfo.width / 2.f, scaleRect.centerY() + mNormInfo.height / 2.f);
                boundsF.round(tempBounds);
            }
            mCurDrawable.setBounds(tempBounds);
        }
    }

    /**
     * Drawable with a fixed intrinsic size that fills a translucent red rectangle, an opaque inner
     * rectangle and a text line with its bounds, used in place of the template images when
     * isInEditMode is true.
     */
    private static class EditModeDrawable extends Drawable {

        private Paint mPaint = null;
        private Paint mInnerPaint = null;

        private Path mPath = null;
        private Path mInnerPath = null;

        private final int mWidth;
        private final int mHeight;
        private int mInW;
        private int mInH;

        public EditModeDrawable(int pWidth, int pHeight, int pInW, int pInH) {
            mWidth = pWidth;
            mHeight = pHeight;
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setDither(true);
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(5.f);
            mPaint.setColor(0xFFFF0000);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAlpha(204);
            mPaint.setTextSize(16.f);

            mInnerPaint = new Paint(mPaint);
            mInnerPaint.setAlpha(255);
            mInnerPaint.setStyle(Paint.Style.FILL);

            mPath = new Path();
            mInnerPath = new Path();

            mInW = pInW;
            mInH = pInH;
        }

        @Override
        public int getIntrinsicHeight() {
            return mHeight;
        }

        @Override
        public int getIntrinsicWidth() {
            return mWidth;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        @Override
        public void draw(Canvas canvas) {

            final Rect bounds = copyBounds();

            if(bounds != null) {
                canvas.drawPath(mPath, mPaint);
                canvas.drawPath(mInnerPath, mInnerPaint);

                Paint nPaint = new Paint(mPaint);
                nPaint.setColor(0xFFFFFFFF);

                canvas.drawText(String.format("HELLO %s %dx%d", bounds.toString(), bounds.width(), bounds.height()), 20.f, bounds.centerY() + 20, nPaint);
            }
        }

        @Override
        public void setAlpha(int pAlpha) {}

        @Override
        public void setColorFilter(ColorFilter cf) {}

        @Override
        public void setBounds(Rect pBounds) {
            super.setBounds(pBounds);

            if(pBounds != null) {
                // With the stroke width of 5 this insets the outer rectangle by 2 px per side;
                // both paints use FILL, so the width affects only this inset.
                int strokeOffset = (int) (mPaint.getStrokeWidth() / 2.f);
                Rect outerBounds = new Rect(pBounds);
                outerBounds.inset(strokeOffset, strokeOffset);

                mPath.reset();
                mPath.moveTo(outerBounds.left, outerBounds.top);
                mPath.lineTo(outerBounds.right, outerBounds.top);
                mPath.lineTo(outerBounds.right, outerBounds.bottom);
                mPath.lineTo(outerBounds.left, outerBounds.bottom);
                mPath.close();

                // The inner rectangle keeps the ratio of inner to intrinsic size, e.g. 861/1242 ≈
                // 0.69 wide and 1236/2208 ≈ 0.56 high, centered in the bounds; with inner sizes of
                // 0 it has no area.
                float wR = (float) mInW / (float) mWidth;
                float hR = (float) mInH / (float) mHeight;

                Rect innerBounds = copyBounds();

                innerBounds = rectWithCenter(innerBounds.centerX(), innerBounds.centerY(), (int) (innerBounds.width() * wR), (int) (innerBounds.height() * hR));

                mInnerPath.reset();
                mInnerPath.moveTo(innerBounds.left, innerBounds.top);
                mInnerPath.lineTo(innerBounds.right, innerBounds.top);
                mInnerPath.lineTo(innerBounds.right, innerBounds.bottom);
                mInnerPath.lineTo(innerBounds.left, innerBounds.bottom);
                mInnerPath.close();
            }
        }
    }

    private void init() {

        mMatrix = new Matrix();


        // The cropped image only supplies its size: its height stands for the face height inside
        // the full template, and its aspect ratio shapes getFaceOutlineBounds.
        Drawable cropedImage;
        // In edit mode stand-in drawables of fixed size are used.
        if(isInEditMode()) {
            // Load the Cropped Image to see the bounds
            cropedImage = new FaceOutlineView.EditModeDrawable(861, 1236, 0 , 0);
            // These sizes match the first instance, so in the editor the face part covers about
            // 56% of the template height.
            mCurDrawable = new EditModeDrawable(1242, 2208, 861, 1236);
        }
        else {
            // Load the Cropped Image to see the bounds
            cropedImage = getDrawable("face_template_base_cropped");

            // Default to the normal base
            mCurDrawable = getDrawable("face_template_base");
        }

        mImageClearPaint.setStyle(Paint.Style.FILL);
        // CLEAR sets the pixels in the rectangle to transparent, wiping the colors already drawn
        // there.
        mImageClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mBlockingPaint.setColor(0xFFFFFFFF);

        mCroppedInfo = new ImInfo(cropedImage.getIntrinsicWidth(), cropedImage.getIntrinsicHeight());
        mNormInfo = new ImInfo(mCurDrawable.getIntrinsicWidth(), mCurDrawable.getIntrinsicHeight());

        synchronized(mDispLock) {
            // Display metrics give an initial size before layout; onSizeChanged replaces them with
            // the real view size.
            if(mDispInfo == null) {
                final DisplayMetrics dm = getResources().getDisplayMetrics();
                mDispInfo = new DisplayInfo(dm.widthPixels, dm.heightPixels, dm.densityDpi);
                mLogStr = String.format("%dX%d %d dpi", mDispInfo.getWidth(), mDispInfo.getHeight(), mDispInfo.getDensity());
            }
        }

        setSrc(mCurDrawable);

        updateBounds();
    }

    private static Rect rectWithCenter(int pCenterX, int pCenterY, int pWidth, int pHeight) {
        int left = pCenterX - pWidth / 2;
        int top = pCenterY - pHeight / 2;
        return new Rect(left, top, left + pWidth, top + pHeight);
    }

    public void setSrc(int pDrawableId) {
        // Ids of zero or below are ignored, so the current template stays.
        if(pDrawableId > 0) {
            Drawable src = getResources().getDrawable(pDrawableId);
            setSrc(src);
        }
    }

    /**
     * Changing the template changes the size used for scaling, so the bounds are recomputed;
     * postInvalidate lets this run from any thread.
     */
    public void setSrc(Drawable pSrcDrawable) {
        if(pSrcDrawable != null) {
            synchronized(mDispLock) {
                mNormInfo = new ImInfo(pSrcDrawable.getIntrinsicWidth(), pSrcDrawable.getIntrinsicHeight());
                mCurDrawable = pSrcDrawable;
            }
            updateBounds();
            postInvalidate();
        }
    }

    private float calcOutlineHeight() {
        final Rect dBounds = mDispInfo.getAsRect();

        final float ret;
        if(mDesDim == DisplayInfo.UNIT_PERCENT) {
            // E.g. for a 480 px high view and the default 55.947136%, the face height is about
            // 268.5 px.
            ret = dBounds.height() * mDesHeight / 100.f;
        }
        else {
            ret = mDispInfo.getValInUnit(mDesHeight, mDesDim, DisplayInfo.UNIT_PX);
        }

        return ret;
    }

    /**
     * Scales the template so the face part reaches the desired height: the template is taller than
     * the face by the ratio of full to cropped height. With the editor sizes, 2208/1236 ≈ 1.79, so
     * a 268.5 px face gives a template about 479.7 px high and 1242 × 479.7 / 2208 ≈ 269.9 px
     * wide, truncated to ints and centered in the view.
     */
    private void updateBounds() {
        synchronized(mDispLock) {
            final Rect dBounds = mDispInfo.getAsRect();

            final float pxDesHeight = calcOutlineHeight();

            final float lR = mNormInfo.height / mCroppedInfo.height;
            final float newLH = lR * pxDesHeight;

            final float newLW = mNormInfo.width * newLH / mNormInfo.height;

            mLogStr = String.format("%d %f %f %f", mDispInfo.getDensity(), pxDesHeight,
                    mDispInfo.getValInUnit(pxDesHeight, DisplayInfo.UNIT_PX, mDesDim), mDesHeight);

            mBounds = rectWithCenter(dBounds.centerX(), dBounds.centerY(), (int) newLW, (int) newLH);
            mCurDrawable.setBounds(mBounds);
        }
    }

    /**
     * Returns a copy, so callers cannot move the template by changing the rectangle.
     */
    public Rect getImageBounds() {
        return new Rect(mBounds);
    }


    public Point getCenter() {
        final Rect bounds = mDispInfo.getAsRect();
        return new Point(bounds.centerX(), bounds.centerY());
    }

    public Rect getViewBounds() {
        return mDispInfo.getAsRect();
    }

    /**
     * Computed from the desired height and the cropped image's aspect ratio, centered in the view,
     * without reading the template's bounds.
     */
    public Rect getFaceOutlineBounds() {
        final Point center = getCenter();
        final float h = calcOutlineHeight();
        final float w = mCroppedInfo.aspect * h;
        return rectWithCenter(center.x, center.y, (int) w, (int) h);
    }

    /**
     * The new height takes effect in the bounds at once, but the view is not invalidated here.
     */
    public void setDesiredHeight(float pHeight, int pUnit) {
        synchronized(mDispLock) {
            mDesHeight = pHeight;
            mDesDim = pUnit;
        }
        updateBounds();
    }

    /**
     * Holds a template's intrinsic size as floats so ratios use float division; a height of 0
     * makes aspect infinite or NaN.
     */
    private class ImInfo {
        public final float width;
        public final float height;
        public final float aspect;


        public ImInfo(float pWidth, float pHeight) {
            width = pWidth;
            height = pHeight;
            aspect = pWidth / pHeight;
        }

        public RectF getAsRect() {
            return getAsRect(0.f, 0.f, false);
        }

        /**
         * With pAsCenter the point is the rectangle's center, otherwise its top-left corner.
         */
        public RectF getAsRect(float pX, float pY, boolean pAsCenter) {
            return pAsCenter ? new RectF(pX - width / 2.f, pY - height / 2.f, width / 2.f + pX, height / 2.f + pY) :
                new RectF(pX, pY, width + pX, height + pY);
        }
    }
}
