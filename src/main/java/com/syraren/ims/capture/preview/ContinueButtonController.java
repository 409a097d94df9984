package com.syraren.ims.capture.preview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syraren.ims.IMSR;

/**
 * Controls buttons with image and text that have different views for both that
 * function together to be one button. This allows both views to behave as one button.
 * <p>
 * To make UI design easier the image would have an alpha based on the state 
 * of the same color string to remove the need to have different image files for
 * each of the possible states. When dealing with strings the color manipulation
 * is problematic on the inside of the asset.
 *
 */
public class ContinueButtonController {

    /**
     * Resource names, not ids. setToResources resolves them at run time as "drawable" and "string"
     * entries, so renaming an asset means editing these strings.
     */
    public static final String CONTINUE_TEXT_NAME = "gmi_continue_text";
    public static final String CONTINUE_IMG_NAME = "continue_icon";
    public static final String RESTART_TEXT_NAME = "gmi_restart_text";
    public static final String RESTART_IMG_NAME = "gmi_reset_icon";

    /**
     * Fallback alphas for the image when the text gives no color list. They are also the defaults
     * passed to the lookups in the constructor.
     */
    public float mImageEnabledAlpha = 1.f;
    public float mImageDisabledAlpha = 0.5f;

    /**
     * Null only when there is no text view or it has no color list; State.getOptionalFloat then
     * falls back to the image alphas above.
     */
    public Float mPressedAlpha = null;
    public Float mUnPressedAlpha = null;
    public Float mDisabledAlpha = null;

    /**
     * Read once in the constructor. They tell shouldSetTextAlpha whether the text colors already
     * change for a state, so the view alpha is not applied on top.
     */
    private boolean mTCSLHasEntryForPressed = false;
    private boolean mTCSLHasEntryForEnabled = false;
    private boolean mTCSLHasEntryForNotEnabled = false;

    TextView mText;
    ImageView mImage;

    /**
     * Determines the alpha for a color state list based on the state. This
     * makes it so that the black image and color can be set to specific alphas
     * to allow the button to function based on state. 
     * 
     * @param csl the color state list to look the state up in
     * @param state the state to look up
     * @param defaultVal alpha used when the list has no color for the state
     */
    private static float getAlphaForState(ColorStateList csl, int state, float defaultVal) {
        // The default is black with the given alpha, so a missing state gives the default back.
        // For 0.5 the cast gives 127, so the result is 127 / 255, about 0.498, not exactly 0.5.
        final int aDef = Color.argb((int) (255*defaultVal), 0, 0, 0);
        return (Color.alpha(csl.getColorForState(new int[] {state}, aDef)) / 255.f);
    }

    /**
     * Returns true if the color state list has an entry for the specified
     * state.
     * <p>
     * The lookup is done with two different dummy default colors. If both
     * lookups return the default that was passed in, the state isn't in the CSL.
     * 
     * @param csl the color state list to look the state up in
     * @param state the state to look up
     */
    private static boolean hasEntryForState(ColorStateList csl, int state) {
        // Make two dummy values that should be different on the 
        // 1st 3 bytes as an almost guaranteed different value.
        final int defA = Color.argb(0, 1, 2, 3);
        // If the list really holds defA for this state, the second lookup returns that same color,
        // which is not defB, so the entry is still found. The state is absent only when both
        // defaults come back.
        final int defB = Color.argb(1, 2, 3, 0);

        final int[] stateList = new int[] {state};
        final int retA = csl.getColorForState(stateList, defA);
        return retA == defA ? (csl.getColorForState(stateList, defB) != defB) : true;
    }

    /**
     * 
     * @param image can be null
     * @param text can be null
     */
    public ContinueButtonController(ImageView image, TextView text) {

        // Either view may be null; every method checks before touching it.
        mImage = image;
        mText = text;

        if(mImage != null) {
            // The listener always returns false, so the view still handles the touch itself,
            // including its pressed state and click listener.
            mImage.setOnTouchListener(mImageListener);
        }
        if(mText != null) {
            ColorStateList cls = mText.getTextColors();

            if(cls != null) {
                // Seems that the only way to set and get the alphas is to keep track of
                // it manually. We use the colors int getColorForState() to make it so
                // that looked up states that actually have values behave normal, so
                // the only values that get used are the correct ones, and for 
                // convenience we don't have to keep track of it ourselves if it is set.
                mPressedAlpha = getAlphaForState(cls, android.R.attr.state_pressed, mImageDisabledAlpha);
                mUnPressedAlpha = getAlphaForState(cls, android.R.attr.state_enabled, mImageEnabledAlpha);
                // Without an entry for this state the disabled alpha takes the pressed alpha just
                // read, not the image default.
                mDisabledAlpha = getAlphaForState(cls, -android.R.attr.state_checkable, mPressedAlpha);

                // Computed from the same list and never refreshed, so text colors changed after
                // construction are not seen.
                mTCSLHasEntryForPressed = hasEntryForState(cls, android.R.attr.state_pressed);
                mTCSLHasEntryForEnabled = hasEntryForState(cls, android.R.attr.state_enabled);
                mTCSLHasEntryForNotEnabled = hasEntryForState(cls, -android.R.attr.state_checkable);
            }

            mText.setOnTouchListener(mImageListener);
        }
    }

    /**
     * Pressing either view dims both, because the alpha comes from the combined press state.
     */
    View.OnTouchListener mImageListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if((event != null) && (v != null)) {
                final boolean viewIsText;

                if(v.equals(mText)) {
                    viewIsText = true;
                }
                else if (v.equals(mImage)) {
                    viewIsText = false;
                }
                else {
                    return false;
                }

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mState.isBeingPressed(viewIsText, true);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mState.isBeingPressed(viewIsText, false);
                    break;
                }

                // Only down and up change press state; moves and other actions leave the alpha as
                // it is.
                default: {
                    return false;
                }
                }

                setAlphaForCurrentState();
            }

            return false;
        }
    };

    /**
     * Press state is kept per view, so lifting a finger from one view doesn't clear a press still
     * held on the other.
     */
    private class State {

        private boolean mEnabled = true;
        private boolean mIsRestart = true;
        private boolean mTextIsBeingPressed = false;
        private boolean mImagePressed = false;


        public void isRestart(boolean pIsRestart) {
            mIsRestart = pIsRestart;
        }

        public boolean isRestart(){
            return mIsRestart;
        }

        public boolean isPressed() {
            return mTextIsBeingPressed | mImagePressed;
        }

        public void isEnabled(boolean pEnabled) {
            mEnabled = pEnabled;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        public void isImageBeingPressed(boolean pPressed) {
            mImagePressed = pPressed;
        }

        public boolean isImageBeingPressed() {
            return mImagePressed;
        }

        public void isTextBeingPressed(boolean pPressed) {
            mTextIsBeingPressed = pPressed;
        }

        public boolean isTextBeingPressed() {
            return mTextIsBeingPressed;
        }

        public void isBeingPressed(boolean pViewIsTextView, boolean pIsTouched) {
            if(pViewIsTextView) {
                isTextBeingPressed(pIsTouched);
            }
            else {
                isImageBeingPressed(pIsTouched);
            }
        }

        private float getOptionalFloat(Float pOptFloat, float pDefault) {
            return pOptFloat != null ? pOptFloat : pDefault;
        }

        /**
         * While the text itself is pressed, or the button is disabled, alpha goes on the text only
         * if its color list has no entry for that state, so the text isn't dimmed twice. When only
         * the image is pressed the text is dimmed to match. With nothing pressed the text stays
         * opaque.
         */
        public boolean shouldSetTextAlpha() {
            final boolean ret;

            if(isEnabled()) {
                if(isTextBeingPressed()) {
                    ret = !mTCSLHasEntryForPressed;
                }
                else {
                    if(isImageBeingPressed()) {
                        ret = true;
                    }
                    else {
                        ret = false;
                    }
                }
            }
            else {
                ret = !mTCSLHasEntryForNotEnabled;
            }

            return ret;
        }

        /**
         * Gets the alpha for the image representing the state.
         */
        public float getAlphaForState() {
            final float ret;
            // With the defaults and no color list this gives 1.0 when idle and 0.5 when pressed or
            // disabled.
            if(isEnabled()) {
                ret = isPressed() ? 
                        getOptionalFloat(mPressedAlpha, mImageDisabledAlpha) :
                            getOptionalFloat(mUnPressedAlpha, mImageEnabledAlpha);
            }
            else {
                ret = getOptionalFloat(mDisabledAlpha, mImageDisabledAlpha);
            }

            return ret;
        }

    }

    private State mState = new State();

    /**
     * Sets the alpha for for the current state. With the default alphas:
     *       STATE      TEXT        IMAGE
     *   enabled        100%        100%
     *   pressed        50%         50%
     *   disabled       50%         50%
     * <p>
     * If the built in states changes then the these values should be used for the image.
     */
    public void setAlphaForCurrentState() {

        final View text = mText;
        final View image = mImage;
        final float alpha = mState.getAlphaForState();

        if(image != null) {
            image.setAlpha(alpha);
        }

        if(text != null) {
            if(mState.shouldSetTextAlpha()) {
                text.setAlpha(alpha);
            }
            else {
                // The text color state list handles this state itself, so the
                // view stays fully opaque.
                text.setAlpha(1.f);
            }
        }
    }

    public void setEnabled(boolean pEnabled) {
        // The state is stored before the views are updated so the alpha set below reflects the new
        // value.
        mState.isEnabled(pEnabled);
        if(mImage != null) {
            mImage.setEnabled(pEnabled);
        }
        if(mText != null) {
            mText.setEnabled(pEnabled);
        }
        setAlphaForCurrentState();
    }



    public void setVisibility(int pTextVisibility, int pImageVisibility) {
        if(mText != null) {
            mText.setVisibility(pTextVisibility);
        }
        if(mImage != null) {
            mImage.setVisibility(pImageVisibility);
        }
    }

    public void setVisibility(int pVisibilityBoth) {
        setVisibility(pVisibilityBoth, pVisibilityBoth);
    }

    private void setToResources(Context pContext, String pImageRes, String pTextRes) {
        // With a null context neither the image nor the text changes.
        if(pContext != null) {
            if(mImage != null) {
                mImage.setImageResource(IMSR.getRID(pContext, "drawable", pImageRes));
            }
            if(mText != null) {
                mText.setText(IMSR.getRID(pContext, "string", pTextRes));
            }
        }
    }

    public void setToContinue(Context pContext) {
        mState.isRestart(false);
        setToResources(pContext, CONTINUE_IMG_NAME, CONTINUE_TEXT_NAME);
    }

    public void setToRestart(Context pContext) {
        mState.isRestart(true);
        setToResources(pContext, RESTART_IMG_NAME, RESTART_TEXT_NAME);
    }

    public void setOnClickListener(View.OnClickListener pListener) {
        if(mImage != null) {
            mImage.setOnClickListener(pListener);
        }
        if(mText != null) {
            mText.setOnClickListener(pListener);
        }
    }

    /**
     * Checks to see if the clickedView matches the corresponding internal text
     * or image buttons.
     * @param clickedView the view that was clicked, can be null
     */
    public boolean isClickedView(View clickedView) {
        // Matches only the exact views given to the constructor.
        return clickedView != null && (clickedView.equals(mImage) || clickedView.equals(mText));
    }
}
