package com.allaza.AGEphone.Activity.UserInterface.Contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.ActivityResultManager;
import com.allaza.AGEphone.Activity.CallManager;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactAccessor;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactDataProvider;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactInfo;
import com.allaza.AGEphone.Activity.Fragments.FragmentContacts;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.SipStatus.CallData;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomFrameLayout;
import com.allaza.AGEphone.Activity.UserInterface.Helper;
import com.allaza.AGEphone.Activity.UserInterface.MultiLine.LineView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contact tile with picture, name and an overlay frame whose colour follows the state of a call to
 * one of the contact's numbers. A click either acts on that call, dials, opens the context menu or
 * picks a contact.
 */
public class FriendButton extends CustomFrameLayout implements CallManager.CallStateListener, ActivityResultManager.ActivityResultHandler, View.OnClickListener, View.OnLongClickListener
{
    /** Logging tag */
    private static final String LOG_TAG = "FriendButton"; //$NON-NLS-1$

    // Variables
    private TextView text;
    private ImageButton button;
    private ImageView picture, overlay;

    /** Index of the contact */
    private int contactIndex;
    /** Request code for contact picker */
    private int activityResultCode;
    /** Contact data provider */
    private ContactDataProvider contactDataProvider = new ContactInfo();
    /** Phone number count */
    private int contactPhoneNumberCount = 0;
    /** Indicates whether a call for the contact is active */
    private boolean doesMatchingCallExist = false;
    /** Call Id of a call that matches the contact data */
    private int matchingCallIdIfExists = -1;
    /** Active context menu or null */
    private ContextMenu activeContextMenu = null;
    /** Context menu for the friend button */
    private FriendButtonContextMenu friendButtonContextMenu;
    /** Parent fragment for contacts view */
    private FragmentContacts.ContactsViewInterface contactsView;
    /**
     * Context menu identifier passed to the friend button context menu
     */
    private int contextMenuIdentifier;
    /** Call Manager, used for event registering */
    private GlobalClassAccess.CallManagerInterface callManager;

    /** Default add contact picture */
    private static WeakReference<Bitmap> addContactPicture = new WeakReference<Bitmap>(null);

    private static WeakReference<Bitmap> emptyContactPicture = new WeakReference<Bitmap>(null);

    /* Map of call states and matching background drawables */
    private static Map<CallDataProvider.CallState, SoftReference<Drawable>> backgroundDrawablesByCallState =
            new HashMap<CallDataProvider.CallState, SoftReference<Drawable>>();

    /**
     * Required constructor
     * @param context
     * @param attrs
     * @param defStyle
     */
    public FriendButton(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Required constructor
     * @param context
     * @param attrs
     */
    public FriendButton(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Required constructor
     * @param context
     */
    public FriendButton(final Context context)
    {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Refresh the button contents after layout
        this.handleContentProviderChanged(this.contactDataProvider);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        this.button = (ImageButton) UserInterface.findSubViewWithAssertion(this, R.id.Button);
        this.picture = (ImageView) UserInterface.findSubViewWithAssertion(this, R.id.Picture);
        this.text = (TextView) UserInterface.findSubViewWithAssertion(this, R.id.Text);
        this.overlay = (ImageView) UserInterface.findSubViewWithAssertion(this, R.id.Overlay);

        // Set click listener for the button
        this.button.setOnClickListener(this);
        // Set long click listener for the button
        this.button.setOnLongClickListener(this);
    }

    /**
     * Initializes the button (after inflate)
     * @param contactIndex contact index
     * @param contactDataProvider contact information
     */
    public void initialize(final Context context, final int contactIndex, final ContactDataProvider contactDataProvider)
    {
        this.contactIndex = contactIndex;
        this.contactDataProvider = contactDataProvider;
        this.contactPhoneNumberCount = contactDataProvider.getPhoneNumbers().size();
        this.text.setText(contactDataProvider.getDisplayName());

        if (AddressBookActivity.isOwnAddressBook())
        {
            // Request codes are the contact index plus a fixed offset, so each button gets its own
            // code. Index 2 gives 113 here and 12 below. The code is registered on attach, so
            // initialize must run before the view is attached, and it must not change while
            // attached or unregistering uses a different code.
            this.activityResultCode = this.contactIndex + 111;
        }
        else
        {
            this.activityResultCode = contactIndex + ActivityResultManager.ACTIVITYRESULT_REQUESTCODE_CONTACTPICKER_FOR_FRIENDBUTTON_START;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        this.contactsView = UserInterface.getContactsView();

        // Only reported; attaching continues with the invalid view.
        if (!this.contactsView.isValid())
        {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "onAttachedToWindow() ContactsView is not accessible"); //$NON-NLS-1$
        }

        // Retrieve Call Manager
        this.callManager = GlobalClassAccess.getCallManager();
        // Register for call state changes
        this.callManager.addCallStateListener(this);
        // Register for incoming contact picker activity results
        ActivityResultManager.registerActivityResultHandler(this.activityResultCode , this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Undoes everything registered in onAttachedToWindow, so a detached button receives no
        // call or activity-result events.
        UserInterface.unregisterFromContextMenu(this);
        ActivityResultManager.unregisterActivityResultHandler(this.activityResultCode, this);

        // Reset overlay
        this.overlay.setVisibility(View.INVISIBLE);
        this.doesMatchingCallExist = false;
        this.matchingCallIdIfExists = -1;
        // Close context
        if (this.activeContextMenu != null)
        {
            this.activeContextMenu.close();
            this.activeContextMenu = null;
        }
        // Reference no longer required
        this.contactsView = null;
        // Reset contact data
        this.contactDataProvider = new ContactInfo();

        this.callManager.removeCallStateListener(this);
        this.callManager = null;
    }

    /**
     * The decoded picture is shared by all buttons through a weak reference. It is decoded again
     * once no view holds it any more.
     */
    private Bitmap getAddContactPicture()
    {
        Bitmap bitmap = addContactPicture.get();
        if (bitmap == null)
        {
            // The corner factor 0.005 matches the contact pictures below, so all pictures share
            // one shape.
            bitmap = Helper.getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.contacts_friend_picture_add), 0.005f);
            addContactPicture = new WeakReference<Bitmap>(bitmap);
        }

        return bitmap;
    }

    private Bitmap getEmptyContactPicture()
    {
        Bitmap bitmap = emptyContactPicture.get();

        if (bitmap == null)
        {
            bitmap = Helper.getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.contacts_friend_picture_empty), 0.005f);
            emptyContactPicture = new WeakReference<Bitmap>(bitmap);
        }

        return bitmap;
    }

    /**
     * Returns the contact index
     * @return contact index
     */
    public int getContactIndex()
    {
        return this.contactIndex;
    }

    /**
     * The content provider data has changed
     * @param contactDataProvider the new content provider data
     */
    public void handleContentProviderChanged(final ContactDataProvider contactDataProvider)
    {
        this.contactDataProvider = contactDataProvider;
        final List<String> phoneNumbers = contactDataProvider.getPhoneNumbers();
        this.contactPhoneNumberCount = phoneNumbers.size();

        // Release the previous picture
        Helper.cleanupImageViewDrawable(this.picture);

        // Set new picture
        Bitmap contactPicture = contactDataProvider.getContactPicture();

        // Check for valid contact
        if (contactDataProvider.isValid())
        {
            // If contact is valid, set contact picture (if available)
            if (contactPicture != null)
            {
                contactPicture = Helper.getRoundedCornerBitmap(contactPicture, 0.005f);
            }
            else
            {
                contactPicture = getEmptyContactPicture();
            }
        }
        else
        {
            // If no contact has been set, set the add contact picture
            contactPicture = getAddContactPicture();
        }
        // Set the specific picture
        this.picture.setImageBitmap(contactPicture);

        // Update text
        this.text.setText(contactDataProvider.getDisplayName());
        // Update call status of the contact
        updateForCallStatus();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleCallStateUpdate(final int callId, final CallDataProvider callData, final CallManager.CallStateChangeType reason)
    {
        // Check if contact data matches
        if (this.doesContactMatchCallData(this.contactDataProvider, callData))
        {
            // The menu is closed only if the changed call belongs to this contact, but the dialog
            // below is hidden on any call change.
            if (this.activeContextMenu != null)
            {
                this.activeContextMenu.close();
                this.activeContextMenu = null;
            }
        }
        if (this.friendButtonContextMenu != null) {
            this.friendButtonContextMenu.hideDialogIfShowing();
        }
        updateForCallStatus();
    }

    /**
     * Shows the overlay for the first non-idle call that matches the contact and stores its call
     * id. Later matching calls are ignored. The id stays -1 when there is none.
     */
    private void updateForCallStatus()
    {
        final CallStatus callStatus = GlobalClassAccess.getMainActivity().getActivitySipStatus().getCallStatus();
        final CallData[] callDataComplete = callStatus.getData();
        for (final CallData callData : callDataComplete)
        {
            // Check if it is a valid call
            if (callData.getCallState() != CallDataProvider.CallState.IDLE)
            {
                // Check if call matches contact info
                if (this.doesContactMatchCallData(this.contactDataProvider, callData))
                {
                    // If it is a contact that was connected to an answering machine consider it to be IDLE
                    CallDataProvider.CallState overlayCallState = callData.getCallState();
                    // The overlay stays visible, but it takes the idle colour.
                    if (callData.wasConnectedToAnsweringMachine())
                    {
                        overlayCallState = CallDataProvider.CallState.IDLE;
                    }

                    // Mark overlay for existing call
                    this.doesMatchingCallExist = true;
                    this.matchingCallIdIfExists = callData.getCallId();

                    // Show overlay
                    this.overlay.setVisibility(View.VISIBLE);
                    // Set color corresponding to call status
                    updateOverlayBackgroundDrawable(overlayCallState);

                    // Matching call found
                    return;
                }
            }
        }

        // Mark overlay for nonexistent call
        this.doesMatchingCallExist = false;
        this.matchingCallIdIfExists = -1;

        // We found no call for this contact => hide it
        this.overlay.setVisibility(View.INVISIBLE);
        // A null state yields no drawable, which clears the overlay background.
        updateOverlayBackgroundDrawable(null);
    }

    @SuppressLint("NewApi")
    private void updateOverlayBackgroundDrawable(final CallDataProvider.CallState callState)
    {
        Drawable backgroundDrawable = getOverlayBackgroundDrawable(callState);

        // setBackground exists only from API 16; older devices need the deprecated setter.
        if (DeviceInfo.supportsApiLevel(Build.VERSION_CODES.JELLY_BEAN))
        {
            this.overlay.setBackground(backgroundDrawable);
        }
        else
        {
            @SuppressWarnings("deprecation")
            final Drawable deprecatedBackgroundDrawable = backgroundDrawable;
            this.overlay.setBackgroundDrawable(deprecatedBackgroundDrawable);
        }
    }

    /**
     * Returns if the given call data matches the given contact data
     * @param contactDataProvider contact data to match
     * @param callData call data to match
     * @return true, if it matches, false otherwise
     */
    public boolean doesContactMatchCallData(final ContactDataProvider contactDataProvider, final CallDataProvider callData)
    {
        // A null contact never matches. callData must not be null. Numbers are compared by exact
        // string equality with the filtered remote user id, so formatting must already agree.
        boolean doesMatch = false;

        if (contactDataProvider != null)
        {
            // Compare contact data with call data
            final String remoteUserIdentifier = callData.getRemoteUserInfo().getFilteredRemoteUserIdForLookup();

            // Provider may contain several phone numbers and the phone number that matches is wanted
            for (String phoneNumber : contactDataProvider.getPhoneNumbers())
            {
                if (remoteUserIdentifier.equals(phoneNumber))
                {
                    doesMatch = true;

                    // Matching number found => break
                    break;
                }
            }
        }

        return doesMatch;
    }

    private Drawable getOverlayBackgroundDrawable(final CallDataProvider.CallState callState)
    {
        return getBackgroundDrawable(overlay, callState);
    }

    /**
     * Returns the background drawable for a given call state
     * @param view view which is supposed to use the new background drawable
     * @param callState call state
     * @return background drawable
     */
    public static Drawable getBackgroundDrawable(final View view, final CallDataProvider.CallState callState)
    {
        Drawable backgroundDrawable = null;

        // One drawable per call state is cached for all buttons in a soft reference. It is sized
        // from whichever view first asked for that state, and it is rebuilt only after the
        // reference is cleared.
        if (callState != null)
        {
            // Retrieve cached drawable
            SoftReference<Drawable> backgroundDrawableReference = backgroundDrawablesByCallState.get(callState);
            if (backgroundDrawableReference != null)
            {
                backgroundDrawable = backgroundDrawableReference.get();
            }
            // Check if drawable was not cached
            if (backgroundDrawable == null)
            {
                // The corner radius is 2.5% and the border 0.5% of the display height. Only
                // DIALING and RINGING ask for blinking.
                backgroundDrawable = getBackgroundBitmap(view,
                                                         LineView.getCallStateColor(callState),
                                                         0.025f,
                                                         0.005f,
                                                         (callState == CallDataProvider.CallState.DIALING) || (callState == CallDataProvider.CallState.RINGING));

                // Store in cache
                backgroundDrawableReference = new SoftReference<>(backgroundDrawable);
                backgroundDrawablesByCallState.put(callState, backgroundDrawableReference);
            }
        }

        return backgroundDrawable;
    }

    private static Drawable getBackgroundBitmap(final View view, final int color, final float cornerRadiusFactor, final float borderThicknessFactor, final boolean isBlinking)
    {
        // For a display height of 1280: ceil(1280 * 0.025) = 32 px radius, a border of max(1, 6.4)
        // = 6.4 px, and an inner radius of 32 * 0.75 = 24 px.
        final int cornerRadius = (int) Math.ceil(UserInterface.getDisplayHeight() * cornerRadiusFactor);
        return getBackgroundBitmap(view, color, cornerRadius, borderThicknessFactor, isBlinking);
    }

    private static Drawable getBackgroundBitmap(final View view, final int color, final int cornerRadius, final float borderThicknessFactor, final boolean isBlinking)
    {
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();

        // Bitmap.createBitmap throws for a zero width or height, hence the minimum of 1. The
        // rectangle below still uses the real size, so a bitmap from an unlaid view stays blank.
        if (viewWidth <= 0)
        {
            ManagedLog.w(LOG_TAG, "getBackgroundBitmap() View width was 0!"); //$NON-NLS-1$

            viewWidth = 1;
        }
        if (viewHeight <= 0)
        {
            ManagedLog.w(LOG_TAG, "getBackgroundBitmap() View height was 0!"); //$NON-NLS-1$

            viewHeight = 1;
        }

        final Bitmap output = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint alphaPaint = new Paint();
        final Paint colorPaint = new Paint();

        alphaPaint.setAntiAlias(true);
        alphaPaint.setAlpha(0);
        alphaPaint.setColor(Color.argb(0, 0, 0, 0));
        // SRC replaces the pixels beneath instead of blending with them. The transparent paint
        // therefore cuts the inside out of the filled rectangle, and only the border is left.
        alphaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        colorPaint.setAntiAlias(true);
        colorPaint.setColor(color);

        final Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        final RectF rectF = new RectF(rect);

        canvas.drawARGB(0, 0, 0, 0);

        // At least 1 px, so a border is visible even on small displays.
        final float borderThickness = Math.max(1.0f, UserInterface.getDisplayHeight() * borderThicknessFactor);

        // Retrieve inner surrounding rectangle
        final RectF rectF2 = new RectF(rectF.left + borderThickness, rectF.top + borderThickness, rectF.right - borderThickness, rectF.bottom - borderThickness);

        // Draw rounded filled rectangle, that is used for the border
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, colorPaint);
        // Draw rounded empty rectangle, that is used to make the middle of the border transparent
        // The inner rectangle uses a reduced corner radius
        final float reducedCornerRadiusFactor = 0.75f;
        // A smaller inner radius keeps the border from thinning at the corners.
        canvas.drawRoundRect(rectF2, cornerRadius * reducedCornerRadiusFactor, cornerRadius * reducedCornerRadiusFactor, alphaPaint);

        Drawable drawable = null;
        final Resources res = view.getContext().getResources();

        // Blinking is currently disabled
        final boolean blinkingEnabled = false;

        // Check if no blinking is required
        if (!(blinkingEnabled && isBlinking))
        {
            // Store output in bitmap object
            drawable = new BitmapDrawable(res, output);
        }
        // Blinking required
        else
        {
            // Alternates the frame and transparency every 100 ms, endlessly. The view is set as
            // callback so that each frame redraws it.
            final AnimationDrawable animationDrawable = new AnimationDrawable();
            drawable = animationDrawable;

            animationDrawable.addFrame(new BitmapDrawable(res, output), 100);
            animationDrawable.addFrame(new ColorDrawable(android.R.color.transparent), 100);
            animationDrawable.setOneShot(false);
            animationDrawable.setCallback(view);
            animationDrawable.start();
        }

        return drawable;
    }

    /**
     * Opens the context menu for a specific call
     */
    private void openContextMenu()
    {
        ManagedLog.d( LOG_TAG, "openContextMenu");
        // The menu is inflated once per button and reused. Its layout comes from the current
        // profile, or the default when no profile is available. The inflated root must be a
        // FriendButtonContextMenu.
        if (this.friendButtonContextMenu == null) {
            ManagedLog.d( LOG_TAG, "this.friendButtonContextMenu is null");

            int friendButtonContextMenuLayoutId;

            try {
                friendButtonContextMenuLayoutId = SettingsProfileRepository.getCurrentProfile().getFriendButtonContextMenuLayoutId();
            } catch (ObjectNotAccessibleException e) {
                ManagedLog.v(LOG_TAG, "openContextMenu() current profile is not exists. use default context menu");
                final int defaultFriendButtonContextMenuLayoutId = R.layout.dialog_friend_button_context_menu;
                friendButtonContextMenuLayoutId = defaultFriendButtonContextMenuLayoutId;
            }

            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final FriendButtonContextMenu dialog = (FriendButtonContextMenu) inflater.inflate(friendButtonContextMenuLayoutId, null);

            this.friendButtonContextMenu = dialog;
        }

        // Refilled on every opening, because the menu mode, call id and contact data may have
        // changed since it was last shown.
        this.friendButtonContextMenu.prepareDialog(
                        this,
                        this.contactDataProvider,
                        this.contextMenuIdentifier,
                        this.matchingCallIdIfExists,
                        this.contactIndex,
                        this.contactPhoneNumberCount
                        );
        this.friendButtonContextMenu.showDialogIfNotShowing();
    }

    /**
     * Opens the contact picker dialog
     */
    protected void openContactPicker()
    {
        // The app's own address book gets the request code as an extra as well. Otherwise the
        // system contact picker is used.
        if (AddressBookActivity.isOwnAddressBook())
        {
            final Context context = this.getContext();

            final Intent intent = new Intent(context, AddressBookActivity.class);
            intent.putExtra("request_code", this.activityResultCode);

            ActivityResultManager.startSafeActivityForResult(intent, this.activityResultCode);
        }
        else
        {
            // Start contact picker activity
            ContactAccessor.startContactPickerActivity(this.activityResultCode);
        }
    }

    /**
     * Handles the activity result, that was started when a contact should be
     * attached, by 'openContactPicker'
     * @param requestCode - as transferred from the ActivityResult event
     * @param resultCode - as transferred from the ActivityResult event
     * @param intent - as transferred from the ActivityResult event
     */
    @Override
    public void handleActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        // Cancelled results and results without a contact Uri leave the button unchanged.
        if (resultCode == Activity.RESULT_OK)
        {
            // Retrieve contact Uri
            final Uri uri = intent.getData();
            if (uri != null)
            {
                // Query for contact information
                final ContactInfo contactInfo = ContactAccessor.loadContactInfo(uri);
                // Update contact status with new information
                GlobalClassAccess.getMainActivity().getActivityApplicationStatus().getContactStatus().updateContact(this.getContactIndex(), contactInfo);
                // Finally update the infos of the button, to show new contact infos
                this.handleContentProviderChanged(contactInfo);
            }
        }
    }

    @Override
    public void onClick(final View v)
    {
        // Only a valid contact's name is logged; otherwise "-" is logged.
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Friend button was activated (%s)", this.contactDataProvider.isValid() ? this.contactDataProvider.getDisplayName() : "-"); //$NON-NLS-1$ //$NON-NLS-2$

        // Menu identifiers: 2 means a call exists, 1 means choose among numbers, 3 means a long
        // press.
        if (this.doesMatchingCallExist)
        {
            ManagedLog.d(LOG_TAG, "onClick ( FriendButton.this.doesMatchingCallExist )"); //$NON-NLS-1$

            // Open context menu
            this.contextMenuIdentifier = 2;
            this.openContextMenu();
        }
        else
        {
            ManagedLog.d(LOG_TAG, "onClick NOT( FriendButton.this.doesMatchingCallExist )"); //$NON-NLS-1$

            // Check if contact is valid
            if (this.contactDataProvider.isValid())
            {
                ManagedLog.d(LOG_TAG, "onClick ( FriendButton.this.contactDataProvider.isValid() )"); //$NON-NLS-1$

                // Check phone number count
                final List<String> phoneNumbers = this.contactDataProvider.getPhoneNumbers();
                // Exactly one number is dialled directly. Zero or several numbers open the menu.
                if (phoneNumbers.size() == 1)
                {
                    ManagedLog.d(LOG_TAG, "onClick ( phoneNumbers.size() == 1 )"); //$NON-NLS-1$

                    String phoneNumber = phoneNumbers.get(0);

                    // Call the only number
                    this.callManager.call(phoneNumber);
                }
                else
                {
                    // Open context menu
                    this.contextMenuIdentifier = 1;
                    this.openContextMenu();
                }
            }
            else
            {
                this.openContactPicker();
            }
        }
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }

    @Override
    public boolean onLongClick(final View v)
    {
        // Open context menu
        this.contextMenuIdentifier = 3;
        this.openContextMenu();

        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
