/*
 * Implements one dial pad key whose role comes from its layout ID: the static tables map the ID to
 * a key type and the type to the character it enters. Construction reads the texture attribute and
 * sets the image, a pressed or default background and vertical padding. It also installs a touch
 * listener that acts on touch down. Each press notifies the owning DialView, plays the key sound
 * through it and appends the character to its dial number. While a call is dialing or talking and
 * not on hold, the press also sends the character as DTMF. initialize(DialView) must be called
 * before the first press, because the press path reads that reference.
 */
package com.allaza.AGEphone.Activity.UserInterface.Dial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Button implementation for a dial button
 */
public class DialButton extends ImageButton
{
    /** Constant to identify this class in logs */
    private final static String LOG_TAG = "DialButton";

    /**
     * Enumeration of capabilities of one button
     */
    public enum DialPadButtonType
    {
        /** Number 1 Button */
        BUTTON_NUMBER_1,
        /** Number 2 Button */
        BUTTON_NUMBER_2,
        /** Number 3 Button */
        BUTTON_NUMBER_3,
        /** Number 4 Button */
        BUTTON_NUMBER_4,
        /** Number 5 Button */
        BUTTON_NUMBER_5,
        /** Number 6 Button */
        BUTTON_NUMBER_6,
        /** Number 7 Button */
        BUTTON_NUMBER_7,
        /** Number 8 Button */
        BUTTON_NUMBER_8,
        /** Number 9 Button */
        BUTTON_NUMBER_9,
        /** Number 0 Button */
        BUTTON_NUMBER_0,
        /** Asterisk Button */
        BUTTON_ASTERISK,
        /** # (hashmark) Button */
        BUTTON_HASHMARK,
    };

    /**
     * Mapping for map layout button IDs to button types
     */
    private static SparseArray<DialPadButtonType> buttonIdToTypeMapping = new SparseArray<DialPadButtonType>();

    /**
     * Mapping for button types to text (digit characters to enter actually)
     */
    private static Map<DialPadButtonType, String> buttonTypeToDigitTextMapping;

    /**
     * Both tables are filled once when the class loads. Every type reachable from an ID also has a
     * character here, so the lookup in handleDigitButtonPressed finds a digit for each key.
     */
    static
    {
        buttonIdToTypeMapping.put(R.id.DialButton1, DialPadButtonType.BUTTON_NUMBER_1);
        buttonIdToTypeMapping.put(R.id.DialButton2, DialPadButtonType.BUTTON_NUMBER_2);
        buttonIdToTypeMapping.put(R.id.DialButton3, DialPadButtonType.BUTTON_NUMBER_3);
        buttonIdToTypeMapping.put(R.id.DialButton4, DialPadButtonType.BUTTON_NUMBER_4);
        buttonIdToTypeMapping.put(R.id.DialButton5, DialPadButtonType.BUTTON_NUMBER_5);
        buttonIdToTypeMapping.put(R.id.DialButton6, DialPadButtonType.BUTTON_NUMBER_6);
        buttonIdToTypeMapping.put(R.id.DialButton7, DialPadButtonType.BUTTON_NUMBER_7);
        buttonIdToTypeMapping.put(R.id.DialButton8, DialPadButtonType.BUTTON_NUMBER_8);
        buttonIdToTypeMapping.put(R.id.DialButton9, DialPadButtonType.BUTTON_NUMBER_9);
        buttonIdToTypeMapping.put(R.id.DialButton0, DialPadButtonType.BUTTON_NUMBER_0);
        buttonIdToTypeMapping.put(R.id.DialButtonAsterisk, DialPadButtonType.BUTTON_ASTERISK);
        buttonIdToTypeMapping.put(R.id.DialButtonHashmark, DialPadButtonType.BUTTON_HASHMARK);

        buttonTypeToDigitTextMapping = new HashMap<DialPadButtonType, String>();
        buttonTypeToDigitTextMapping.put(DialPadButtonType.BUTTON_NUMBER_1, "1");
        buttonTypeToDigitTextMapping.put(DialPadButtonType.BUTTON_NUMBER_2, "2");
        buttonTypeToDigitTextMapping.put(DialPadButtonType.BUTTON_NUMBER_3, "3");
        buttonTypeToDigitTextMapping.put(DialPadButtonType.BUTTON_NUMBER_4, "4");
        buttonTypeToDigitTextMapping.put(DialPadButtonType.BUTTON_NUMBER_5, "5");
        buttonTypeToDigitTextMapping.put(DialPadButtonType.BUTTON_NUMBER_6, "6");
        buttonTypeToDigitTextMapping.put(DialPadButtonType.BUTTON_NUMBER_7, "7");
        buttonTypeToDigitTextMapping.put(DialPadButtonType.BUTTON_NUMBER_8, "8");
        buttonTypeToDigitTextMapping.put(DialPadButtonType.BUTTON_NUMBER_9, "9");
        buttonTypeToDigitTextMapping.put(DialPadButtonType.BUTTON_NUMBER_0, "0");
        buttonTypeToDigitTextMapping.put(DialPadButtonType.BUTTON_ASTERISK, "*");
        buttonTypeToDigitTextMapping.put(DialPadButtonType.BUTTON_HASHMARK, "#");
    }

    /** View which holds this button instance */
    private WeakReference<DialView> dialView;

    /** The button type of this button instance */
    private DialPadButtonType buttonType;

    /**
     * Constructor with attribute set
     *
     * @param context The context
     * @param attrs The attribute set (this is a XML attribute set)
     */
    public DialButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context, attrs);
    }

    /**
     * Constructor with attribute set and def style
     *
     * @param context The context
     * @param attrs The attribute set (this is a XML attribute set)
     * @param defStyle The default style
     */
    public DialButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Initialize dial button
     */
    @SuppressLint("NewApi")
    private void initialize(Context context, AttributeSet attrs)
    {
        //
        // Initialize internal structures
        //

        buttonType = buttonIdToTypeMapping.get(getId());
        // The layout must have set the ID before this runs. A view whose ID is not one of the
        // twelve dial button IDs, including one with no ID, is rejected with a RuntimeException.
        if(buttonType == null)
        {
            throw new RuntimeException();
        }

        // All current key types share the one setup branch below; the default branch only reports
        // a bug.
        switch(buttonType)
        {
            case BUTTON_NUMBER_1:
            case BUTTON_NUMBER_2:
            case BUTTON_NUMBER_3:
            case BUTTON_NUMBER_4:
            case BUTTON_NUMBER_5:
            case BUTTON_NUMBER_6:
            case BUTTON_NUMBER_7:
            case BUTTON_NUMBER_8:
            case BUTTON_NUMBER_9:
            case BUTTON_NUMBER_0:
            case BUTTON_ASTERISK:
            case BUTTON_HASHMARK:
                // enable button functionality

                //
                // Initialize callbacks for dial button
                //

                OnClickListener onClickListener = new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Dial button activated (%s)", buttonType.toString());

                        // The owning view is held weakly; if the reference has been cleared, the
                        // press notification is skipped here.
                        DialView dialView = DialButton.this.dialView.get();
                        if(dialView != null)
                        {
                            dialView.onDialButtonPress();
                        }

                        handleDigitButtonPressed();

                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }
                };
                // The click logic is never registered with setOnClickListener. It runs only from
                // the touch listener below, so the key reacts as soon as the finger goes down
                // rather than on release.
                final OnClickListener usedOnClickListener = onClickListener;

                // Trigger the click already on touch down
                OnTouchListener onTouchListener = new OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            usedOnClickListener.onClick(v);
                        }

                        // Returning false leaves the event unconsumed, so the normal ImageButton
                        // touch handling still runs and can show the pressed background.
                        return false;
                    }

                };


                setOnTouchListener(onTouchListener);

               // Reads the texture attribute declared for DialButton. The TypedArray is recycled
               // right after the single value is taken.
               TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DialButton);
                int drawableTextureId= typedArray.getResourceId(R.styleable.DialButton_texture, -1);
                typedArray.recycle();

                // Check for errors on drawable texture ID
                if(drawableTextureId == -1)
                {
                    // A missing texture attribute yields the -1 default and stops construction, so
                    // every dial button must name a drawable in its layout.
                    throw new RuntimeException(
                            String.format(
                                    "Could not load provided drawable \"%d\" at attribute \"texture\" for DialButton component",
                                    drawableTextureId
                            )
                    );
                }

                // Apply attribute values
                super.setImageResource(drawableTextureId);

                // CENTER_INSIDE shrinks the texture uniformly to fit inside the padded area when
                // it is too large, and only centers it when it already fits.
                super.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                Drawable defaultBackground = context.getResources().getDrawable(R.drawable.action_button_default_background);
                Drawable pressedBackground = context.getResources().getDrawable(R.drawable.action_button_default_background_pressed);

                // StateListDrawable uses the first entry whose states match, so the pressed
                // entries come before ENABLED. EMPTY_STATE_SET matches any state and is the last
                // fallback, used for example when the button is disabled.
                StateListDrawable backgroundDrawable = new StateListDrawable();
                backgroundDrawable.addState(ImageButton.PRESSED_SELECTED_STATE_SET, pressedBackground);
                backgroundDrawable.addState(ImageButton.PRESSED_ENABLED_STATE_SET, pressedBackground);
                backgroundDrawable.addState(ImageButton.ENABLED_STATE_SET, defaultBackground);
                backgroundDrawable.addState(ImageButton.EMPTY_STATE_SET, defaultBackground);

                // Use setBackground from API level 16 on, setBackgroundDrawable before
                if (DeviceInfo.supportsApiLevel(16))
                {
                    super.setBackground(backgroundDrawable);
                }
                else
                {
                    super.setBackgroundDrawable(backgroundDrawable);
                }

                float paddingFactor = 0.025f;

                // Vertical padding is 2.5 percent of the display height, truncated to an int, with
                // no horizontal padding. For example, a 1920 px tall display gives (int)(1920 *
                // 0.025) = 48 px above and below the image.
                int padding = (int)(UserInterface.getDisplayHeight() * paddingFactor);

                super.setPadding(0, padding, 0, padding);

                break;

            default:
        ErrorManager.handleError(
                ErrorManager.ErrorEventType.BUG,
                LOG_TAG,
                "Invalid button type in use"
        );
                break;
        }
    }

    /**
     * Initialize references required between dial button and its parent UI construct
     *
     * @param dialView The view, which contains this button
     */
    public void initialize(DialView dialView)
    {
        // Must be called before the button is pressed, because the click path and
        // playDtmfButtonSound read this reference. Holding it weakly means the button does not
        // keep its parent view alive.
        this.dialView = new WeakReference<DialView>(dialView);
    }

    /**
     * This function is called, when a digit button was pressed
     */
    private void handleDigitButtonPressed()
    {
        //
        // Play audible click sound
        //

        playDtmfButtonSound();

        //
        // Append digit to dial text and dial digit
        //

        String dtmfDigit = buttonTypeToDigitTextMapping.get(buttonType);
        // The digit is always appended to the dial number, whether or not it is also sent as DTMF
        // below.
        dialView.get().appendToDialNumber(dtmfDigit);

        GlobalClassAccess.CallManagerInterface callManager = GlobalClassAccess.getCallManager();
        GlobalClassAccess.ConversationManagerInterface conversationManager = GlobalClassAccess.getConversationManager();

        // DTMF is sent only while the overall call state is dialing or talking and an active
        // conversation exists. Otherwise the press only edits the number.
        if(
                ( callManager.getOverallCallState() == CallStatus.OverallCallState.OVERALL_CALL_STATE_DIALING
                        || callManager.getOverallCallState() == CallStatus.OverallCallState.OVERALL_CALL_STATE_TALKING
                ) &&
                        conversationManager.getActiveConversation() != null
                )
        {
                    // Only the conversation's first call data is checked. Invalid call data is
                    // reported by printing a stack trace and nothing is sent, and a call on hold
                    // gets no DTMF.
                    if(!conversationManager.getActiveConversation().getCallData(0).isValid())
                    {
                        Error e = new Error("NullPointer exception caught (no call data). This should not happen!");
                        e.printStackTrace();
                    }
                    else if(!conversationManager.getActiveConversation().getCallData(0).isHold() )
                    {
                        callManager.sendDTMF(dtmfDigit);
                    }
        }
    }

    /**
     * This function is responsible to play the sound for a dtmf button
     */
    private void playDtmfButtonSound()
    {
        // The sound is played by the owning DialView, so this depends on initialize(DialView)
        // having set the reference.
        DialView dialView = this.dialView.get();
        dialView.playDtmfSound();
    }
}
