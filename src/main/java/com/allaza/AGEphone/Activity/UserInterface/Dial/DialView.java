/*
 * Dial pad screen that keeps the number being dialed as a string in dialedNumber and mirrors it
 * into dialTextView. Keypad buttons, the delete button and outside callers edit that string at the
 * cursor or selection, and every change is pushed to the DialViewListeners as the full current
 * text. The view also plays keypad and hangup sound effects, drives the hold and unhold buttons
 * with their progress layers, and shows a conversation overlay when there is more than one
 * conversation. initialize must run once, after the layout is inflated and before the view is
 * attached or gets listeners, because it looks up every subview and creates the listener set that
 * the other methods use.
 */
package com.allaza.AGEphone.Activity.UserInterface.Dial;

import android.content.Context;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.ConversationManager;
import com.allaza.AGEphone.Activity.Fragments.BaseFragment;
import com.allaza.AGEphone.Activity.Fragments.FragmentDial;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.UserInterface.ContextMenuHandler;
import com.allaza.AGEphone.Activity.UserInterface.Helper;
import com.allaza.AGEphone.Activity.UserInterface.TabHostBaseView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.BackgroundProgressLayer;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.SocketViewInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Service.ServiceAudioManager;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DialView extends FrameLayout implements FragmentDial.DialViewInterface, SocketViewInterface,
							   Helper.UpdateTextSizeResultHandler, ConversationManager.ConversationStateListener,
							   AGEphone.LibraryRestartListener,
							   BackgroundProgressLayer.OnBackgroundProgressLayerHideListener,
							   BaseFragment.FragmentContentViewInterface, ContextMenuHandler,
							   ConversationManager.ConversationFilterChangedCallback {
  private static final String LOG_TAG = "DialView";

  /**
   * Working copy of the dialed number; the text view's TextWatcher and updateDialNumber keep it
   * equal to the displayed text.
   */
  private String dialedNumber = "";
  public DialTextView dialTextView;
  private TextView statusText2;
  /**
   * Created in initialize, so addDialViewListener before initialize would throw a
   * NullPointerException; as a HashSet it ignores duplicate listeners and notifies them in no
   * fixed order.
   */
  public Set<DialViewListener> dialViewListeners;

  private ImageButton dialTextDeleteButton;

  private DialButton dialPadButtonNumber1;
  private DialButton dialPadButtonNumber2;
  private DialButton dialPadButtonNumber3;
  private DialButton dialPadButtonNumber4;
  private DialButton dialPadButtonNumber5;
  private DialButton dialPadButtonNumber6;
  private DialButton dialPadButtonNumber7;
  private DialButton dialPadButtonNumber8;
  private DialButton dialPadButtonNumber9;
  private DialButton dialPadButtonNumber0;
  private DialButton dialPadButtonAsterisk;
  private DialButton dialPadButtonHashmark;
  private ActionButton dialPadButtonHold;
  private ActionButton dialPadButtonUnhold;
  private BackgroundProgressLayer dialPadButtonHoldProgressLayer;
  private BackgroundProgressLayer dialPadButtonUnholdProgressLayer;

  private ConversationView conversationView;
  private ImageButton buttonShowConversationView;

  private SoundPool soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
  private int dtmfSoundId = -1;
  private int hangupSoundId = -1;
  /**
   * Left and right channel volume passed to SoundPool.play for every effect this view plays; the
   * per-call argument only changes the playback rate.
   */
  public static final float DTMF_VOLUME = 0.1f;

  public DialView(Context context) {
    super(context);
  }

  public DialView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public void initialize(final Context context) {
    this.dialedNumber = "";

    this.dialTextView = (DialTextView) UserInterface.findSubViewWithAssertion(this, R.id.DialTextView);
    // Make sure that there is no padding
    this.dialTextView.setPadding(0, 0, 0, 0);
    // Keeps dialedNumber in step when the user types or pastes directly into the field, shows the
    // delete button only while text is present, and forwards the new text to every listener.
    this.dialTextView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, final int before, int count) {
        DialView.this.dialedNumber = s.toString();
        if(DialView.this.dialedNumber.length() == 0) {
          DialView.this.dialTextDeleteButton.setVisibility(View.INVISIBLE);
        }
        else {
          if(DialView.this.dialTextDeleteButton.getVisibility() == View.INVISIBLE) {
            DialView.this.dialTextDeleteButton.setVisibility(View.VISIBLE);
          }
        }

        for(DialViewListener listener : DialView.this.dialViewListeners) {
          listener.onBack(DialView.this.dialTextView.getText().toString());
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    // Before layout the view width is 0, so an empty field measures 0, is not wider than 0, and
    // stays centered.
    updateTextSizeInTextView();

    this.statusText2 = (TextView) UserInterface.findSubViewWithAssertion(this, R.id.StatusText2);
    this.dialTextDeleteButton = (ImageButton) UserInterface.findSubViewWithAssertion(this, R.id.DialTextDeleteButton);

    this.dialPadButtonNumber1 = (DialButton) UserInterface.findSubViewWithAssertion(this, R.id.DialButton1);
    this.dialPadButtonNumber2 = (DialButton) UserInterface.findSubViewWithAssertion(this, R.id.DialButton2);
    this.dialPadButtonNumber3 = (DialButton) UserInterface.findSubViewWithAssertion(this, R.id.DialButton3);
    this.dialPadButtonNumber4 = (DialButton) UserInterface.findSubViewWithAssertion(this, R.id.DialButton4);
    this.dialPadButtonNumber5 = (DialButton) UserInterface.findSubViewWithAssertion(this, R.id.DialButton5);
    this.dialPadButtonNumber6 = (DialButton) UserInterface.findSubViewWithAssertion(this, R.id.DialButton6);
    this.dialPadButtonNumber7 = (DialButton) UserInterface.findSubViewWithAssertion(this, R.id.DialButton7);
    this.dialPadButtonNumber8 = (DialButton) UserInterface.findSubViewWithAssertion(this, R.id.DialButton8);
    this.dialPadButtonNumber9 = (DialButton) UserInterface.findSubViewWithAssertion(this, R.id.DialButton9);
    this.dialPadButtonNumber0 = (DialButton) UserInterface.findSubViewWithAssertion(this, R.id.DialButton0);
    this.dialPadButtonAsterisk = (DialButton) UserInterface.findSubViewWithAssertion(this, R.id.DialButtonAsterisk);
    this.dialPadButtonHashmark = (DialButton) UserInterface.findSubViewWithAssertion(this, R.id.DialButtonHashmark);

    ViewGroup dialPadGroupHold = (ViewGroup) UserInterface.findSubViewWithAssertion(this, R.id.ActionButtonHoldGroup);
    this.dialPadButtonHold = (ActionButton) UserInterface.findSubViewWithAssertion(dialPadGroupHold, R.id.ActionButtonHold);
    this.dialPadButtonHoldProgressLayer = (BackgroundProgressLayer) UserInterface.findSubViewWithAssertion(dialPadGroupHold, R.id.ProgressLayer);
    this.dialPadButtonHoldProgressLayer.setOnBackgroundProgressLayerHideListener(this);
    ViewGroup dialPadGroupUnhold = (ViewGroup) UserInterface.findSubViewWithAssertion(this, R.id.ActionButtonUnholdGroup);
    this.dialPadButtonUnhold = (ActionButton) UserInterface.findSubViewWithAssertion(dialPadGroupUnhold, R.id.ActionButtonUnhold);
    this.dialPadButtonUnholdProgressLayer = (BackgroundProgressLayer) UserInterface.findSubViewWithAssertion(dialPadGroupUnhold, R.id.ProgressLayer);
    this.dialPadButtonUnholdProgressLayer.setOnBackgroundProgressLayerHideListener(this);

    this.conversationView = (ConversationView) UserInterface.findSubViewWithAssertion(this, R.id.ConversationView);
    this.buttonShowConversationView = (ImageButton) UserInterface.findSubViewWithAssertion(this, R.id.ConversationViewShowButton);
    // When the overlay is turned off by the profile, the conversation view is removed from layout
    // and its show button stays hidden; the listeners in onAttachedToWindow are then never
    // registered.
    if(AGEphoneProfile.useConversationListOverlayOnDialView()) {
      // Set conversation view listeners
      this.buttonShowConversationView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          InteractionMonitoring.interactionEntry(LOG_TAG,
              InteractionMonitoring.InteractionSource.USER, "Show conversation view button activated");
          DialView.this.conversationView.setVisibility(VISIBLE);
          InteractionMonitoring.interactionExit(LOG_TAG,
              InteractionMonitoring.InteractionSource.USER);
        }
      });

      // Show the button only if there are several conversations during a call
      this.buttonShowConversationView.setVisibility(GlobalClassAccess.getConversationManager()
                                                                .getUnfilteredConversationCount() > 1
                                                        && GlobalClassAccess.getCallManager()
                                                                      .getOverallCallState() == CallStatus.OverallCallState.OVERALL_CALL_STATE_TALKING ? VISIBLE : INVISIBLE);
    }
    else {
      this.conversationView.setVisibility(GONE);
      this.buttonShowConversationView.setVisibility(INVISIBLE);
    }

    // Each keypad button gets this view as its host; pressing a button feeds its digit back here.
    this.dialPadButtonNumber1.initialize(this);
    this.dialPadButtonNumber2.initialize(this);
    this.dialPadButtonNumber3.initialize(this);
    this.dialPadButtonNumber4.initialize(this);
    this.dialPadButtonNumber5.initialize(this);
    this.dialPadButtonNumber6.initialize(this);
    this.dialPadButtonNumber7.initialize(this);
    this.dialPadButtonNumber8.initialize(this);
    this.dialPadButtonNumber9.initialize(this);
    this.dialPadButtonNumber0.initialize(this);
    this.dialPadButtonAsterisk.initialize(this);
    this.dialPadButtonHashmark.initialize(this);
    // Deletion happens on ACTION_DOWN, so each press removes one character immediately rather than
    // on release; returning false lets the button still receive the rest of the gesture for its
    // pressed state.
    this.dialTextDeleteButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
          deleteLastCharacterFromDialNumber();
          // Rate 0.85 plays the DTMF sample slightly lower than a digit press, which uses rate 1.
          playKeySoundEffectConditionally(dtmfSoundId, 0.85f);
        }
        return false;
      }
    });

    this.dialViewListeners = new HashSet<DialViewListener>();
    // SoundPool.load is asynchronous and returns the sound id at once; play may produce nothing
    // until loading finishes. Both ids stay -1 until this point.
    this.soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    this.dtmfSoundId = this.soundPool.load(context, R.raw.dtmf, 1);
    this.hangupSoundId = this.soundPool.load(context, R.raw.hangup, 1);
  }

  @Override
  public void onAttachedToWindow() {
    ManagedLog.d(LOG_TAG, "onAttachedToWindow");
    super.onAttachedToWindow();

    if(AGEphoneProfile.useConversationListOverlayOnDialView()) {
      GlobalClassAccess.getConversationManager().addConversationStateListener(this);
      GlobalClassAccess.getConversationManager().addGeneralConversationFilterChangedCallback(this);
      GlobalClassAccess.getMainActivity().addLibraryRestartListener(this);
      updateConversationViewVisibility();
    }

    // Both progress layers start hidden each time the view is attached, whatever state they had
    // before it was detached.
    this.dialPadButtonHoldProgressLayer.setVisibility(View.GONE, true);
    this.dialPadButtonUnholdProgressLayer.setVisibility(View.GONE, true);
  }

  /**
   * The show button and the overlay always get the same visibility, derived only from the
   * conversation count.
   */
  private void updateConversationViewVisibility() {
    final int newVisibility = getConversationViewVisibility();
    this.buttonShowConversationView.setVisibility(newVisibility);
    this.conversationView.setVisibility(newVisibility);
  }

  @Override
  public void onDetachedFromWindow() {
    ManagedLog.d(LOG_TAG, "onDetachedFromWindow");
    super.onDetachedFromWindow();

    if(AGEphoneProfile.useConversationListOverlayOnDialView()) {
      GlobalClassAccess.getConversationManager().removeConversationStateListener(this);
      GlobalClassAccess.getConversationManager().removeConversationFilterChangedCallback(this);
      GlobalClassAccess.getMainActivity().removeLibraryRestartListener(this);
    }

    this.dialTextView.checkForIncompleteCleanup();
  }

  /**
   * Returns VISIBLE when the conversation manager reports two or more unfiltered conversations and
   * INVISIBLE otherwise, so the space stays reserved in the layout.
   */
  private int getConversationViewVisibility() {
    return GlobalClassAccess.getConversationManager().getUnfilteredConversationCount() > 1 ? VISIBLE : INVISIBLE;
  }

  /**
   * Replaces the current selection, or inserts at the cursor when the selection is empty, and
   * places the cursor after the inserted text. For example, with "12345", selection 1 to 3 and
   * input "9", the result is "1" + "9" + "45" = "1945" with the cursor at 2. The start index is
   * taken as is, so the selection start must not exceed its end.
   */
  public void appendToDialNumber(String stringToAppend) {
    int startPos = this.dialTextView.getSelectionStart();
    int endPos = this.dialTextView.getSelectionEnd();
    String prefix = this.dialedNumber.substring(0, startPos);
    String suffix = this.dialedNumber.substring(endPos, this.dialedNumber.length());

    this.dialedNumber = prefix + stringToAppend + suffix;
    updateDialNumber();
    this.dialTextView.setSelection(stringToAppend.length() + startPos);
  }

  /**
   * Backspace behaviour: deletes the selected range, or the single character before the cursor
   * when nothing is selected. With "12345" and the cursor at 3, startPos becomes 2 and the result
   * is "1245" with the cursor at 2. With a selection from 1 to 4, the result is "15" with the
   * cursor at 1.
   */
  private void deleteLastCharacterFromDialNumber() {
    int startPos, endPos;
    String text = this.dialedNumber;
    String prefix, suffix;

    if(this.dialedNumber.length() <= 0) {
      ManagedLog.i(LOG_TAG, "deleteLastCharacterFromDialaNumber() dialedNumber length is 0");
    }
    else {
      // Min and max are used because a selection made by dragging backwards reports a start
      // greater than its end.
      startPos = Math.min(dialTextView.getSelectionStart(), dialTextView.getSelectionEnd());
      endPos = Math.max(dialTextView.getSelectionStart(), dialTextView.getSelectionEnd());
      ManagedLog.i(LOG_TAG, "deleteLastCharacterFromDialaNumber() text:" + text + ", startPos:" + startPos + ", endPos:" + endPos);
      if(startPos == endPos) {
        // With the cursor at the very start and no selection there is nothing before it to delete,
        // so the text is left unchanged.
        if(startPos <= 0) {
          ManagedLog.i(LOG_TAG, "deleteLastCharacterFromDialaNumber() The cursor is TOP");
          return;
        }
        startPos--;
      }

      prefix = text.substring(0, startPos);
      suffix = text.substring(endPos, text.length());
      this.dialedNumber = prefix + suffix;
      updateDialNumber();
      this.dialTextView.setSelection(startPos);
    }
  }

  /**
   * Clears the number through updateDialNumber, so the delete button hides and listeners receive
   * an empty string.
   */
  public void deleteDialNumber() {
    this.dialedNumber = "";
    updateDialNumber();
  }

  /**
   * Central refresh after any programmatic change: display text, delete button visibility, text
   * sizing, then listener notification. setText also fires the TextWatcher from initialize, which
   * reassigns dialedNumber from the same text and notifies the listeners itself.
   */
  private void updateDialNumber() {
    this.dialTextView.setText(this.dialedNumber);
    if(this.dialedNumber.length() == 0) {
      this.dialTextDeleteButton.setVisibility(View.INVISIBLE);
    }
    else {
      if(this.dialTextDeleteButton.getVisibility() == View.INVISIBLE) {
        this.dialTextDeleteButton.setVisibility(View.VISIBLE);
      }
    }

    updateTextSizeInTextView();
    for(DialViewListener listener : this.dialViewListeners) {
      listener.onBack(this.dialTextView.getText().toString());
    }
  }

  /**
   * Replaces the whole number and moves the cursor to the end, so later keypad input is appended.
   */
  public void setDialNumber(String dialedNumber) {
    this.dialedNumber = dialedNumber;
    updateDialNumber();

    int cursorPosition = this.dialTextView.getText().length();
    this.dialTextView.setSelection(cursorPosition);
  }

  public String getDialNumber() {
    return this.dialedNumber;
  }

  public void addDialViewListener(DialViewListener listener) {
    this.dialViewListeners.add(listener);
  }

  public void removeDialViewListener(DialViewListener listener) {
    this.dialViewListeners.remove(listener);
  }

  public void setStatusText(String statusText) {
    this.statusText2.setText(statusText);
  }

  /**
   * Measures the unscaled text width with the view's paint. When the text is wider than the view
   * it is right-aligned so the most recent digits stay visible; otherwise it is centered.
   * resizeText then computes the final size.
   */
  private void updateTextSizeInTextView() {
    Paint p = this.dialTextView.getPaint();
    float exactTextWidth = p.measureText(this.dialTextView.getText().toString());

    if(exactTextWidth > this.dialTextView.getWidth()) {
      // We have to align right
      this.dialTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }
    else {
      this.dialTextView.setGravity(Gravity.CENTER);
    }

    this.dialTextView.resizeText();
  }

  @Override
  public void registerViewHierarchy() {
    // Currently nothing to do here.
  }

  public void onGetFocus() {
  }

  public void onLoseFocus() {
  }

  /**
   * The inflater is not needed; the common menu items are added directly to the menu.
   */
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    onCreateOptionsMenu(menu);
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    // Add common items
    TabHostBaseView.addCommonItemsToOptionsMenu(menu);
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    return false; // not handled here
  }

  public void onOptionsMenuClosed(Menu menu) {
  }

  public boolean handleSettingsHeaderDoneButtonPressed() {
    return false; // not handled here
  }

  /**
   * Index 0 is the only accepted sub view; any other index throws.
   */
  public void openSubView(int index) throws IndexOutOfBoundsException {
    switch(index) {
      case 0:
        // Nothing to do at the moment
        break;
      default:
        throw new IndexOutOfBoundsException();
    }
  }

  /**
   * Result callback of the text size calculation. When an ellipsis is still needed, truncating at
   * START drops the oldest digits and keeps the end of the number on screen next to the right
   * edge.
   */
  public void handleTextSizeResult(float newTextSize, boolean wasEllipsisRequired) {
    this.dialTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);

    if(wasEllipsisRequired) {
      // We have to align right
      this.dialTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
      this.dialTextView.setEllipsize(TextUtils.TruncateAt.START);
    }
    else {
      this.dialTextView.setGravity(Gravity.CENTER);
      this.dialTextView.setEllipsize(null);
    }
  }

  @Override
  public void setHoldButtonEnabledState(boolean isEnabled) {
    ManagedLog.d(LOG_TAG, "[HOLD] setHoldButtonEnabledState(" + (isEnabled ? "true" : "false") + ")");

    this.dialPadButtonHold.setEnabled(isEnabled);
    this.dialPadButtonUnhold.setEnabled(isEnabled);

    if(isEnabled) {
      this.dialPadButtonHoldProgressLayer.hide();
      this.dialPadButtonUnholdProgressLayer.hide();
    }
    else {
      this.dialPadButtonHoldProgressLayer.show(30);
      this.dialPadButtonUnholdProgressLayer.show(30);
    }
  }

  /**
   * Only CREATED and DELETED can change the conversation count, so only they refresh the overlay.
   * The other known types leave it as is, and any further enum value is reported as an error.
   */
  @Override
  public void handleConversationStateUpdate(final int conversationId,
                                            final ConversationData conversationData,
                                            final ConversationManager.ConversationStateChangeType changeType) {
    switch(changeType) {
      case CREATED:
      case DELETED:
        updateConversationViewVisibility();
        break;
      case GOT_ACTIVE_CONVERSATION:
      case MEMBER_ADDED:
      case MEMBER_REMOVED:
        break;
      default:
        ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG,
                                 "unhandled conversation event encountered");
        break;
    }
  }

  @Override
  public void onBackgroundProgressLayerHide() {
    this.dialPadButtonHold.setEnabled(true);
  }

  @Override
  public void onLibraryRestartCleanupOldState() {
    GlobalClassAccess.getConversationManager().removeConversationStateListener(this);
  }

  @Override
  public boolean onLibraryRestarted() {
    GlobalClassAccess.getConversationManager().addConversationStateListener(this);
    return false;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    return false;
  }

  @Override
  public void onContextMenuClosed(Menu menu) {
  }

  /**
   * Called when a keypad button is pressed; turns off edit mode on the text field.
   */
  public void onDialButtonPress() {
    this.dialTextView.setEnableEditMode(false);
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public void handleMockFunctionData(List<Pair<String, Object[]>> mockData) {
    for(Pair<String, Object[]> functionData : mockData) {
      String functionName = functionData.first;
      Object[] functionParameters = functionData.second;
      ManagedLog.v(LOG_TAG, "handling postponed function (%s)", functionName);
      if("setStatusText".equals(functionName)) {
        setStatusText((String) functionParameters[0]);
      }
      else if("deleteDialNumber".equals(functionName)) {
        deleteDialNumber();
      }
      else if("setDialNumber".equals(functionName)) {
        setDialNumber((String) functionParameters[0]);
      }
      else if("setHoldButtonEnabledState".equals(functionName)) {
        setHoldButtonEnabledState((Boolean) functionParameters[0]);
      }
      else if("addDialedNumberTextChangeListener".equals(functionName)) {
        addDialedNumberTextChangeListener((TextWatcher) functionParameters[0]);
      }
      else if("removeDialedNumberTextChangeListener".equals(functionName)) {
        removeDialedNumberTextChangeListener((TextWatcher) functionParameters[0]);
      }
      else {
        ManagedLog.i(LOG_TAG, "unhandled mock function (%s)", functionName);
      }
    }
  }

  @Override
  public void addDialedNumberTextChangeListener(TextWatcher listener) {
    this.dialTextView.addTextChangedListener(listener);
  }

  @Override
  public void removeDialedNumberTextChangeListener(TextWatcher listener) {
    this.dialTextView.removeTextChangedListener(listener);
  }

  @Override
  public DialView getRealDialView() {
    return this;
  }

  /**
   * Full rate for a normal key press.
   */
  public void playDtmfSound() {
    playKeySoundEffectConditionally(this.dtmfSoundId, 1);
  }

  /**
   * Half rate plays the same DTMF sample lower and slower, so a press on a disabled key sounds
   * different.
   */
  public void playDisabledSound() {
    playKeySoundEffectConditionally(this.dtmfSoundId, 0.5f);
  }

  public void playHangupSound() {
    playKeySoundEffectConditionally(this.hangupSoundId, 1);
  }

  /**
   * Plays only when keypad sounds are enabled in the profile and the device is not in silent mode.
   * On devices flagged to avoid sound effects during calls, it also requires the overall call
   * state to be idle. If that state cannot be read, thereAreCalls stays false and the sound still
   * plays. The rate argument goes to SoundPool.play, which accepts 0.5 to 2.0.
   */
  private void playKeySoundEffectConditionally(int soundId, float rate) {
    if(AGEphoneProfile.enableKeypadSounds()) {
      if(!ServiceAudioManager.isSilentMode()) {
        if(ApplicationBase.getDeviceInfo().getShouldNotPlaySoundEffectsDuringCalls()) {
          ManagedLog.i(LOG_TAG, "playKeySoundEffectConditionally() On this device, no sound effects should be played while in a call.");
          boolean thereAreCalls = false;
          try {
            thereAreCalls = GlobalClassAccess.getCallManager()
                                             .getOverallCallState() != CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE;
          }
          catch(Exception e) {
            ManagedLog.w(LOG_TAG, "playKeySoundEffectConditionally() Could not retrieve overall call state: " + e.getMessage());
          }
          if(thereAreCalls) {
            ManagedLog.i(LOG_TAG, "playKeySoundEffectConditionally() Will not play key sound effect because there are ongoing calls.");
            return;
          }
          else {
            ManagedLog.i(LOG_TAG, "playKeySoundEffectConditionally() Will play key sound effect because there are no calls.");
          }
        }
        if(this.soundPool == null) {
          ManagedLog.e(LOG_TAG, "playKeySoundEffectConditionally() No sound pool.");
        }
        else {
          ManagedLog.v(LOG_TAG, "playKeySoundEffectConditionally() Playing key sound effect...");
          this.soundPool.play(soundId, DTMF_VOLUME, DTMF_VOLUME, 1, 0, rate);
        }
      }
      else {
        ManagedLog.i(LOG_TAG, "playKeySoundEffectConditionally() Will not play key sound effect because we are in silent mode.");
      }
    }
    else {
      ManagedLog.i(LOG_TAG, "playKeySoundEffectConditionally() Will not play key sound effect because keypad sounds are disabled.");
    }
  }

  @Override
  public void onConversationGotFiltered(ConversationData conversation,
                                        ConversationManager.FilterType filterType) {
    ManagedLog.i(LOG_TAG, "conversation got filtered(%s, %s), updating conversation view visibility",
                 conversation.getConversationName(), String.valueOf(filterType));
    updateConversationViewVisibility();
  }

  /**
   * Receivers of dial text changes; onBack is called with the complete current text after each
   * change, not just the last edit.
   */
  public interface DialViewListener {
    public enum ButtonType {
      INPUT,
      DELETE,
    }

    public void onInput(String input);

    public void onBack(String text);
  }
}
