package com.syraren.ims.capture.preview;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.syraren.ims.R;
import com.syraren.ims.capture.CaptureAlgorithm;
import com.syraren.ims.capture.CaptureListener;
import com.syraren.ims.capture.CaptureSample;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.entity.ContentType;

/**
 * PIN capture screen. Verify sends the first full PIN. Enroll asks for the PIN twice and sends it
 * only when both entries match.
 */
public class PinPreview extends CapturePreview implements TextWatcher
{
    private static final String PARAM_IS_VERIFY  = "isVerify";
    private static final int    DEFAULT_DIGITS   = 6;

    private PreviewStateManager mState           = new PreviewStateManager();

    // To track the state of whether or not this is an enrollment, and if we are
    // on the 2nd portion of that enrollment.
    private boolean             mIsEnroll        = false;
    private boolean             mOnSecondPin;
    private String              mPin;

    // Controls.
    private ImageView           mExitButton;
    private TextView            mTopInstructions;
    private TextView            mErrorTextView;
    private PinTextView         mEditText;

    private ContinueButtonController mContController;
    private int                 mDigits          = DEFAULT_DIGITS;
    private boolean             mHasStartedBefore = false;

    @Nullable
    public View onCreateView( final LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState )
    {
        // State is reset on each view creation, so a recreated view starts from a clean
        // PreviewStateManager.
        mState.clear();
        View ret = inflater.inflate( R.layout.pin_preview, container, false );
        mTopInstructions = findTypedView( ret, R.id.instructions_textview );

        mErrorTextView = findTypedView( ret, R.id.error_textview );
        mContController = new ContinueButtonController( findTypedView( ret, R.id.continue_restart_button ),
                findTypedView( ret, R.id.cont_restart_text ) );

        mEditText = findTypedView( ret, R.id.pin_input_view );
        mExitButton = findTypedView( ret, R.id.exit_button );

        mErrorTextView.setVisibility( View.INVISIBLE );
        
        mExitButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                cancel();
            }
        } );

        // By default, we want the 'Continue' state that contains a
        // restart button. For click listener, it's just to reset the text.
        mContController.setEnabled( false );
        mContController.setToRestart( getActivity() );

        mEditText.setNumberOfDigits( mDigits );

        mState.isViewCreated( true );
        return ret;
    }

    /**
     * Performs common actions when finishing.
     */
    private void cancel()
    {
        // The guard keeps the cancel callback from firing more than once.
        if ( !mState.isFinishing() )
        {
            mState.isFinishing( true );
            // The listener is taken before cleanup, which nulls the view fields.
            CaptureListener cl = getCaptureListener();

            cleanup();
            if ( cl != null )
            {
                cl.onCaptureCancelled( null );
            }
        }
    }

    /**
     * Clean up anything that should be cleaned up/removed. This also sets nearly everything to <code>null</code>
     */
    private void cleanup()
    {
        if ( mEditText != null )
        {
            mEditText.removeTextChangedListener( this );
        }
        mEditText = null;
        mContController = null;
        mTopInstructions = null;
        mErrorTextView = null;
        mExitButton = null;
    }

    @MainThread
    private void setRestartEnabledState()
    {
        // Restart is enabled while any digit is typed, or during the second enroll entry, so the
        // user can start over.
        if ( mEditText != null )
            mContController.setEnabled( ( mEditText.getText().length() != 0 ) ||
                    ( mIsEnroll && mOnSecondPin ) );
    }

    @Override
    public void startPreview()
    {
        // mHasStartedBefore is never reset, so the preview starts only once per instance, even
        // after stopPreview.
        if ( !mState.isFinishing() && mState.isViewCreated() && !mState.isPreviewActive() && !mHasStartedBefore )
        {
            mState.isPreviewActive( true );
            mHasStartedBefore = true;
            mEditText.addTextChangedListener( this );
            mEditText.setFocusableInTouchMode( true );
            mEditText.setFocusable( true );
            mContController.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    restart();
                }
            } );

            // After 200 ms a synthetic tap at (0,0) focuses the field, which should raise the soft
            // keyboard.
            mEditText.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    // An exit tapped before this runs has already cleaned up the field.
                    if ( mEditText == null )
                        return;
                    mEditText.dispatchTouchEvent( MotionEvent.obtain( SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_DOWN, 0, 0, 0 ) );
                    mEditText.dispatchTouchEvent( MotionEvent.obtain( SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_UP, 0, 0, 0 ) );
                }
            }, 200 );

            setRestartEnabledState();

            setTopInstructions();
        }
    }

    private void restart()
    {
        // Clearing the text fires afterTextChanged again with an empty value.
        mEditText.setText( new char[] {}, 0, 0 );
        if ( mIsEnroll )
        {
            mOnSecondPin = false;
            mErrorTextView.setVisibility( View.INVISIBLE );
            setTopInstructions();
        }
    }

    private void setTopInstructions()
    {
        if ( mIsEnroll )
        {
            if ( !mOnSecondPin )
            {
                mTopInstructions.setText( R.string.gmi_please_create_pin );
            }
            else
            {
                mTopInstructions.setText( R.string.gmi_reenter_pin );
            }
        }
        else
        {
            mTopInstructions.setText( R.string.gmi_enter_pin );
        }
    }

    @Override
    public void stopPreview()
    {
        // Nothing to do.
    }

    @Override
    public void onFinished()
    {
        super.onFinished();
        cleanup();
    }

    @Override
    public void setParameters( JsonObject parameters )
    {
        // Defaults are restored first, so a missing or non-boolean isVerify means verify, not
        // enroll.
        mDigits = PinPreview.DEFAULT_DIGITS;
        mIsEnroll = false;
        if ( parameters != null )
        {
            JsonElement verifyObject = __getFromParameters( PinPreview.PARAM_IS_VERIFY, parameters,
                    new JsonPrimitive( true ) );
            if ( verifyObject != null)
            {
                // Verify is a 'verify' state, not an enroll state.
                if ( ( verifyObject.isJsonPrimitive() ))
                {
                    // isVerify true means verify; enroll is the inverse.
                    mIsEnroll = !verifyObject.getAsBoolean();
                }
            }
        }
    }

    /**
     * Hides the keyboard from being shown.
     * 
     * @param context
     *            - the context that owns the view
     * @param view
     *            - the view attached to the window that <code>context</code> owns
     */
    public static void hideKeyboardFrom( Context context, View view )
    {
        // Get a reference to the context's InputMethodManager.
        InputMethodManager imm = ( InputMethodManager ) context.getSystemService( Context.INPUT_METHOD_SERVICE );
        // Inform the InputMethodManager to hide the keyboard.
        imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
    }

    /**
     * Sends the given PIN to the {@link CaptureListener} that has been attached.
     */
    private void sendPin( String pin )
    {
        hideKeyboardFrom( getActivity(), mEditText );

        // We have a full pin.
        CaptureListener cl = getCaptureListener();
        if ( cl != null )
        {
            // Exactly one sample is sent: the PIN as UTF-8 plain text.
            ArrayList<CaptureSample> samples = new ArrayList<CaptureSample>( /* size= */1 );

            CaptureSample sample = new CaptureSample();
            sample.mBioType = CaptureAlgorithm.get( "pin" ).getBioType();
            sample.mContentType = ContentType.TEXT_PLAIN.getMimeType();
            sample.mContent = pin.getBytes( Charset.forName( "UTF-8" ) );
            samples.add( sample );

            cl.onCaptureComplete( samples );
        }
    }

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after )
    {
    }

    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count )
    {
    }

    @Override
    public void afterTextChanged( Editable s )
    {
        if ( s == null )
        {
            return;
        }
        else if ( containsIllegalCharacters( s ) )
        {
            // Any non-digit wipes the whole entry. The edit fires this watcher again with empty
            // text.
            s.clear();
        }
        else if ( s.length() > mDigits )
        {
            // Trimming to mDigits fires the watcher again, which then takes the equal-length
            // branch and submits.
            s.delete( mDigits, s.length() );
        }
        else if ( s.length() == mDigits )
        {
            pinEntered( s.toString() );
        }
        else
        {
            textChanged();
        }

        setRestartEnabledState();
    }

    /**
     * This is the main logic for handling PIN entry on this page. It handles scenarios where the user is enrolling or
     * verifying a PIN. When the user has entered the desired number of digits and is enrolling, the instructions
     * prompt them to re-enter the PIN. If the PINs are the same then the capture completes, if not the user must
     * retry. When they are verifying, it automatically completes.
     */
    private void pinEntered( String entered )
    {
        if ( mIsEnroll )
        {
            if ( mOnSecondPin )
            {
                // A mismatch only shows the error. The user must edit or restart, and the stored
                // first PIN stays.
                if ( !entered.equals( mPin ) )
                {
                    // They don't match.
                    mErrorTextView.setVisibility( View.VISIBLE );
                }
                else
                {
                    // Success.
                    sendPin( entered );
                }
            }
            else
            {
                // Need to prompt user to re-enter.
                mOnSecondPin = true;
                mPin = entered;
                setTopInstructions();
                // Clearing here re-enters afterTextChanged. mOnSecondPin is already set, so the
                // empty text only hides the error.
                mEditText.setText( new char[] {}, 0, 0 );
            }
        }
        else
        {
            // Not enroll, just send.
            sendPin( entered );
        }
    }

    private void textChanged()
    {
        if ( mIsEnroll )
        {
            if ( mOnSecondPin )
            {
                mErrorTextView.setVisibility( View.INVISIBLE );
            }
        }
    }

    private boolean containsIllegalCharacters( Editable s )
    {
        // An empty string matches, so empty input is legal.
        return ( s != null ) && !s.toString().matches( "^[0-9]*$" );
    }

    /**
     * Unlike cancel(), this runs no cleanup, and it sets finishing even if it was already set.
     */
    private void cancel( Throwable t )
    {
        stopPreview();
        mState.isFinishing( true );
        CaptureListener cl = getCaptureListener();
        if ( cl != null )
        {
            cl.onCaptureCancelled( t );
        }
    }

    /**
     * Handles the back button by cancelling the capture.
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Handle the back button.
        boolean ret = true;
        switch ( keyCode )
        {
            case KeyEvent.KEYCODE_BACK:
                if ( !mState.isFinishing() )
                {
                    cancel( null );
                }
                break;
            default:
                ret = super.onKeyDown( keyCode, event );
                break;
        }

        return ret;
    }
}
