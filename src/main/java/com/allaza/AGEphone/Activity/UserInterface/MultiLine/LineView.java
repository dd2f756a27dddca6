/*
 * Static helpers for the rows of a multi-line call screen: they choose what a tap on a line does
 * from the call state, draw that line's rounded, state-coloured background, and route a finished
 * touch to the line or its context-menu button. conductDefaultLineAction reads the global call and
 * conversation managers and then asks the conversation manager to activate, hold, unhold or pick
 * up a conversation. getBackgroundDrawable looks in a static soft-reference cache keyed by
 * CallState, with one map for the active conversation and one for the others. On a miss it goes
 * through getNewBackgroundDrawable to the two getLineViewBackgroundBitmap overloads, which render
 * a bitmap the size of the view, so the view must already be laid out.
 */
package com.allaza.AGEphone.Activity.UserInterface.MultiLine;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider.CallState;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus.OverallCallState;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class LineView
{
    private static final String LOG_TAG = "LineView";

    public static final int COLOR_DISCONNECTED = Color.LTGRAY;
    public static final int COLOR_RINGING = Color.BLUE;
    public static final int COLOR_TALKING = Color.GREEN;
    public static final int COLOR_DIALING = Color.CYAN;
    public static final int COLOR_HOLD = Color.YELLOW;

    public static final int LEVEL_ICON_CALL_STATE_RINGING = 0;
    public static final int LEVEL_ICON_CALL_STATE_ESTABLISHED = 1;
    public static final int LEVEL_ICON_CALL_STATE_HOLD = 2;
    public static final int LEVEL_ICON_CALL_STATE_DISCONNECTED = 3;
    
    
    /**
     * Soft references let the garbage collector free these bitmaps under memory pressure;
     * getBackgroundDrawable rebuilds them on demand. The active-conversation map is separate
     * because those bitmaps carry a red border.
     */
    private static Map<CallState, SoftReference<BitmapDrawable>> backgroundDrawablesByCallState = new HashMap<CallState, SoftReference<BitmapDrawable>>();
    private static Map<CallState, SoftReference<BitmapDrawable>> backgroundDrawablesByActiveCallState = new HashMap<CallState, SoftReference<BitmapDrawable>>();
    /**
     * Callers must pass one of the five states put here; any other key returns null, and unboxing
     * it in getCallStateColor throws NullPointerException.
     */
    private static Map<CallState, Integer> backgroundColorByCallState = new HashMap<CallState, Integer>();
    
    static
    {
        backgroundColorByCallState.put(CallState.IDLE, COLOR_DISCONNECTED);
        backgroundColorByCallState.put(CallState.DIALING, COLOR_DIALING);
        backgroundColorByCallState.put(CallState.RINGING, COLOR_RINGING);
        backgroundColorByCallState.put(CallState.TALKING, COLOR_TALKING);
        backgroundColorByCallState.put(CallState.HOLD, COLOR_HOLD);
    }
    
    /**
     * While the overall state is dialing or ringing, only the active conversation may be acted on.
     * The one exception is a ringing conversation that is the only ringing or dialing one while
     * nothing is talking off hold; everything else is refused with a warning before any state
     * change.
     */
    public static void conductDefaultLineAction(final ConversationData conversationData)
    {
        final CallStatus.OverallCallState overallCallState = GlobalClassAccess.getCallManager().getOverallCallState();
        if(overallCallState == OverallCallState.OVERALL_CALL_STATE_DIALING || overallCallState == OverallCallState.OVERALL_CALL_STATE_RINGING)
        {
            if(GlobalClassAccess.getConversationManager().getActiveConversation() != conversationData)
            {
                boolean allowOperation = false;
                
                if(conversationData.isRinging() == true)
                {
                    int countRingingOrDialing = 0;
                    boolean foundTalkingConversation = false;
                    for(int i = 0; i < GlobalClassAccess.getConversationManager().getConversationCount(); ++i)
                    {
                        final ConversationData currentConversationData = GlobalClassAccess.getConversationManager().getConversationDataByIndex(i);
                        
                        if(currentConversationData.isRinging() == true || currentConversationData.isDialing() == true)
                        {
                            ++countRingingOrDialing;
                        }
                        else if(currentConversationData.isTalking() == true && currentConversationData.isHold() == false)
                        {
                            foundTalkingConversation = true;
                        }
                    }
                    
                    // Example: A is talking but on hold and B rings, so count is 1 and no unheld
                    // talker is found, and B is allowed. If A were talking off hold,
                    // foundTalkingConversation would be true and the tap on B is refused.
                    allowOperation = (foundTalkingConversation == false && countRingingOrDialing == 1);
                }
                
                if(allowOperation == false)
                {
                    ManagedLog.w(LOG_TAG, "Cannot adjust a background conversation while overall call state is RINGING or DIALING");
                    return;
                }
            }
        }

        final GlobalClassAccess.ConversationManagerInterface conversationManager = GlobalClassAccess.getConversationManager();
        // Only the first call of the conversation (index 0) decides the action, even if the
        // conversation holds more calls.
        final CallDataProvider callData = conversationData.getCallDataProvider(0);
        
        final CallState callState = callData.getCallState(); 
        
        // IDLE and any other state have no case, so tapping such a line does nothing.
        switch(callState)
        {
            case DIALING:
                ManagedLog.i(LOG_TAG, "conductDefaultLineAction() for DIALING line -> setActivateConversation()");
                
                conversationManager.setActivateConversation(conversationData.getConversationId(), false);
                break;
                
            case TALKING:
                ManagedLog.i(LOG_TAG, "conductDefaultLineAction() for TALKING line -> holdConversation()");
                
                // A talking line is made active with the false flag first and then put on hold, so
                // the tap toggles it into HOLD.
                conversationManager.setActivateConversation(conversationData.getConversationId(), false);
                conversationManager.holdConversation(conversationData.getConversationId());
                break;
                
            case RINGING:
                ManagedLog.i(LOG_TAG, "conductDefaultLineAction() for RINGING line -> pickupConversation()");
                
                // Pickup is requested before activation; here activation uses the true flag,
                // unlike the dialing and talking cases.
                conversationManager.pickupConversation(conversationData.getConversationId(), false);
                conversationManager.setActivateConversation(conversationData.getConversationId(), true);
                break;
                
            case HOLD:
                // Only a hold set on this side is released; a hold set by the remote party is just
                // made the active conversation, with no unhold request.
                if(callData.isLocalHold())
                {
                    ManagedLog.i(LOG_TAG, "conductDefaultLineAction() for LOCAL_HOLD line -> unholdConversation()");

                    conversationManager.setActivateConversation(conversationData.getConversationId(), true);
                    conversationManager.unholdConversation(conversationData.getConversationId());
                }
                else
                {
                    ManagedLog.i(LOG_TAG, "conductDefaultLineAction() for REMOTE_HOLD line -> setActivateConversation()");
                    
                    conversationManager.setActivateConversation(conversationData.getConversationId(), true);
                }
                break;
        }
    }

    public static int getCallStateColor(final CallState callState)
    {
        return backgroundColorByCallState.get(callState);
    }
    
    public static BitmapDrawable getBackgroundDrawable(final View lineView, final CallState callState, final boolean isActiveConversation)
    {
        // The flag picks the cache, so the same state can have two bitmaps, one with a red border
        // and one without.
        final Map<CallState, SoftReference<BitmapDrawable>> backgroundDrawablesByState = isActiveConversation ? backgroundDrawablesByActiveCallState : backgroundDrawablesByCallState;
        final SoftReference<BitmapDrawable> softDrawableReference = backgroundDrawablesByState.get(callState);
        BitmapDrawable drawable = softDrawableReference != null ? softDrawableReference.get() : null;
        
        // A null here means the state was never cached or its soft reference was cleared.
        if(drawable == null)
        {
            drawable = LineView.getNewBackgroundDrawable(lineView, callState, isActiveConversation);
            // A null result is not cached, so the next call retries once the view has a size.
            if(drawable != null)
            {
                backgroundDrawablesByState.put(callState, new SoftReference<BitmapDrawable>(drawable));
            }
        }
        
        return drawable;
    }
    
    public static BitmapDrawable getNewBackgroundDrawable(final View lineView, final CallState callState, final boolean isActiveConversation)
    {
        // Corner radius is 2.5% of display height, rounded up: a 1280 px display gives ceil(32.0)
        // = 32 px. The active flag becomes the red-border switch.
        final BitmapDrawable newBackgroundDrawable = LineView.getLineViewBackgroundBitmap(lineView, backgroundColorByCallState.get(callState), 0.025F, isActiveConversation);
        return newBackgroundDrawable;
    }
    
    private static BitmapDrawable getLineViewBackgroundBitmap(final View lineView, final int backgroundColor, final float roundedBorderFactor, final boolean redBorder)
    {
        int roundedBorder = (int)FloatMath.ceil((float)UserInterface.getDisplayHeight() * roundedBorderFactor);
        
        return LineView.getLineViewBackgroundBitmap(lineView, backgroundColor, roundedBorder, redBorder);
    }

    private static BitmapDrawable getLineViewBackgroundBitmap(final View lineView, final int backgroundColor, final int roundedBorder, final boolean redBorder)
    {
        BitmapDrawable resultDrawable = null;
        final int viewWidth = lineView.getWidth();
        final int viewHeight = lineView.getHeight();
        
        // Before layout the view reports 0 width or height, and Bitmap.createBitmap rejects zero
        // sizes, so the method returns null instead.
        if(viewWidth != 0 && viewHeight != 0)
        {
            Bitmap output = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            
            Paint backgroundPaint = new Paint();
            Paint borderPaint = new Paint();
            Paint shadedPaint = new Paint();
            
            shadedPaint.setAntiAlias(true);
            // SRC_ATOP keeps the shade overlay only where the rounded rectangle is already opaque,
            // so the transparent corners stay clear.
            shadedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setColor(backgroundColor);
            
            borderPaint.setColor(Color.RED);
                        
            Rect rect = new Rect(0, 0, lineView.getWidth(), lineView.getHeight());
            RectF rectF = new RectF(rect);
            
            // Filling with alpha 0 leaves the area outside the rounded rectangle see-through.
            canvas.drawARGB(0, 0, 0, 0);
            
            if(redBorder == true)
            {
                // Border thickness is 0.5% of display height, at least 1 px: a 1280 px display
                // gives 6.4 px.
                float borderSize = Math.max(1.0f, (float)UserInterface.getDisplayHeight() * 0.005F );
                
                RectF borderRectF = new RectF(rectF.left + borderSize, rectF.top + borderSize, rectF.right - borderSize, rectF.bottom - borderSize);
                
                canvas.drawRoundRect(rectF, roundedBorder, roundedBorder, borderPaint);
                // The inset fill covers the red rectangle except a border-thick ring. Its radius
                // is three quarters of the outer one (32 becomes 24), so the ring also shows at
                // the corners.
                canvas.drawRoundRect(borderRectF, roundedBorder * 0.75F, roundedBorder * 0.75F, backgroundPaint);
            }
            else
            {
                canvas.drawRoundRect(rectF, roundedBorder, roundedBorder, backgroundPaint);
            }
            
            Resources resources = lineView.getContext().getResources();
            
            // The overlay is decoded on every render and stretched over the whole view rectangle,
            // whatever its own size.
            Bitmap greyBitmap = BitmapFactory.decodeResource(resources, R.drawable.button_shade_overlay);
            Rect greyRect = new Rect(0, 0, greyBitmap.getWidth(), greyBitmap.getHeight());
            
            canvas.drawBitmap(greyBitmap, greyRect, rectF, shadedPaint);
            
            resultDrawable = new BitmapDrawable(resources, output);
        }
        
        return resultDrawable;
    }

    /**
     * A lift inside the rightmost quarter of the line goes to the context-menu button, and any
     * other lift clicks the line. Example: on a 400 px wide line, a lift at x=320 gives 0.8 and
     * opens the menu, while x=280 gives 0.7 and clicks the line. When the button is hidden, the
     * whole width clicks the line.
     */
    public static boolean handleLineTouchEvent(MotionEvent event, View lineView, View contextMenuButton)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Intentionally empty
                break;
            case MotionEvent.ACTION_MOVE:
                // Intentionally empty
                break;
            case MotionEvent.ACTION_UP:
                // A hidden button must not get clicks, so the position test only runs while it is
                // visible.
                if(contextMenuButton.getVisibility() != View.VISIBLE)
                {
                    lineView.performClick();
                    return true;
                }

                float touchAreaRelativeToViewWidth = event.getX() / (float)lineView.getWidth();
                if(touchAreaRelativeToViewWidth > 0.75F)
                {
                    contextMenuButton.performClick();
                    return true;
                }
                
                lineView.performClick();
                return true;
            default:
                // Other actions, such as a cancel, return false and trigger no click.
                return false;
        }

        // DOWN and MOVE end here and return true, so the gesture counts as handled up to its UP
        // event.
        return true;
    }

}
