package com.syraren.ims.capture.preview;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Contains easy to use display information to simplify unit conversion
 * and keeping relevant data tied toegther. This allows conversions 
 * between pixels and logical units of dp, inches, mm, and pt.
 */
public class DisplayInfo {

    /**
     * Unit codes for the conversions below. pxToUnit and unitToPx have no case for UNIT_PERCENT,
     * so converting to or from it gives NaN; callers handle percent themselves.
     */
    public static final int UNIT_PX = 0;
    public static final int UNIT_DP = 1;
    public static final int UNIT_IN = 2;
    public static final int UNIT_MM = 3;
    public static final int UNIT_PT = 4;
    /**
     * A value of 1.0 means 1.0%, therefore 50.0 means 50.0%
     */
    public static final int UNIT_PERCENT = 5;

    public static final float MM_PER_INCH = 25.4f;

    private int mWidth = 640;
    private int mHeight = 480;
    /**
     * Dots per inch. At 160, one dp equals one pixel.
     */
    private int mDensity = 160;

    public static class UnitValue {
        public float value = 0.f;
        public int unit = UNIT_PX;

        public UnitValue() {
            this.value = 0.f;
            this.unit = UNIT_PX;
        }

        public UnitValue(float pValue) {
            this.value = pValue;
            this.unit = UNIT_PX;
        }        

        public UnitValue(float pValue, int pUnit) {
            this.value = pValue;
            this.unit = pUnit;
        }

        /**
         * A null source leaves the copy at 0 px.
         */
        public UnitValue(UnitValue pFrom) {
            if(pFrom != null) {
                this.value = pFrom.value;
                this.unit = pFrom.unit;
            }
        }

        /**
         * Returns a new value and leaves this one unchanged; toUnit converts in place.
         */
        public UnitValue asUnit(int pDesiredUnit, DisplayInfo pDI) {
            final UnitValue ret;
            if(pDesiredUnit != unit) {
                ret = new UnitValue(pDI.getValInUnit(value, unit, pDesiredUnit), pDesiredUnit);
            }
            else {
                ret = new UnitValue(this);
            }

            return ret;
        }

        public void toUnit(int pDesiredUnit, DisplayInfo pDI) {
            value = pDI.getValInUnit(value, unit, pDesiredUnit);
            unit = pDesiredUnit;
        }
    }

    private static int pxToDp(int pPx, int pDesiredDensity) {
        // Integer division truncates: 100 px at 240 dpi gives 66, not 66.67.
        return (160 * pPx) / pDesiredDensity;
    }

    private static float pxToDp_f(float pPx, float pDesiredDensity) {
        return (160.f * pPx) / pDesiredDensity;
    }    

    /**
     * Converts a pixel value to the given unit based on this display's density.
     * <p>
     * If the unit is an unknown type the value will be NaN.
     * @param pPx value in pixels
     * @param pUnit unit to convert to
     */
    private float pxToUnit(float pPx, int pUnit) {
        final float ret;

        switch(pUnit) {
        case UNIT_PX: {
            ret = pPx;
            break;
        }
            
        case UNIT_DP: {
            // For example, 480 px at 320 dpi is 240 dp, 1.5 in, 38.1 mm or 108 pt.
            ret = 160.f * pPx / ((float) mDensity);
            break;
        }
            
        case UNIT_IN: {
            ret = pPx / ((float) mDensity);
            break;
        }
        
        case UNIT_MM: {
            ret = (MM_PER_INCH * pPx / ((float) mDensity));
            break;
        }
        
        case UNIT_PT: {
            ret = (72.f * pPx / ((float) mDensity));
            break;
        }
        default: {
            ret = Float.NaN;
            break;
        }
        }

        return ret;
    }

    /**
     * Converts a value in the given unit to pixels based on this display's density.
     * <p>
     * If the unit is an unknown type the value will be NaN.
     * @param pVal value in pUnit
     * @param pUnit unit of the value
     */
    private float unitToPx(float pVal, int pUnit) {
        final float ret;

        switch(pUnit) {
        case UNIT_PX: {
            ret = pVal;
            break;
        }
            
        case UNIT_DP: {
            // Inverse of pxToUnit, so 1 in at 160 dpi is 160 px.
            ret = (mDensity * pVal / 160.f);
            break;
        }
            
        case UNIT_IN: {
            ret = pVal * mDensity;
            break;
        }
        
        case UNIT_MM: {
            ret = (mDensity * pVal / MM_PER_INCH);
            break;
        }
        
        case UNIT_PT: {
            ret = (mDensity * pVal / 72.f);
            break;
        }
        
        default: {
            ret = Float.NaN;
            break;
        }
        }

        return ret;
    }

    /**
     * Default constructor. Defaults to VGA
     * 640X480 @ 160 dpi
     */
    public DisplayInfo() {

    }

    public DisplayInfo(int pWidth, int pHeight) {
        mWidth = pWidth;
        mHeight = pHeight;
    }

    public DisplayInfo(int pWidth, int pHeight, int pDensity) {
        mWidth = pWidth;
        mHeight = pHeight;
        mDensity = pDensity;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getDensity() {
        return mDensity;
    }

    public float getAspectRatio() {
        // A zero height gives NaN instead of dividing by zero.
        return (mHeight != 0) ? (float) mWidth / (float) mHeight: Float.NaN;
    }

    public RectF getAsRect(int pUnit) {
        return new RectF(0.f, 0.f, getWidth(pUnit), getHeight(pUnit));
    }
    
    /**
     * Converts the width to the desired unit of measure based on mDensity.
     * @param pUnit unit to convert to
     */
    public float getWidth(int pUnit) {
        return pxToUnit(mWidth, pUnit);
    }
    
    /**
     * Converts the height to the desired unit of measure based on mDensity.
     * @param pUnit unit to convert to
     */
    public float getHeight(int pUnit) {
        return pxToUnit(mHeight, pUnit);
    }
    
    public Rect getAsRect() {
        return new Rect(0, 0, mWidth, mHeight);
    }
    
    public float getValInUnit(float pValue, int pUnitIn, int pUnitOut) {
        // Always goes through pixels. At 160 dpi, 72 pt becomes 160 px, then 25.4 mm.
        return pxToUnit(unitToPx(pValue, pUnitIn), pUnitOut);
    }
    
    public RectF getRectInUnit(RectF pValueRect, int pUnitIn, int pUnitOut) {
        final RectF ret;
        if(pValueRect != null) {
            // A new rectangle is returned even when the units match, so the caller may change the
            // result without touching the argument.
            if(pUnitIn != pUnitOut) {
                ret = new RectF(getValInUnit(pValueRect.left, pUnitIn, pUnitOut), 
                        getValInUnit(pValueRect.top, pUnitIn, pUnitOut), 
                        getValInUnit(pValueRect.right, pUnitIn, pUnitOut),
                        getValInUnit(pValueRect.bottom, pUnitIn, pUnitOut));
            }
            else {
                ret = new RectF(pValueRect);
            }
        }
        else {
            ret = null;
        }

        return ret;
    }
}
