package com.allaza.AGEphone.Activity.UserInterface.TopAnimator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.allaza.AGEphone.Activity.Data.Contacts.PredictiveInfo;
import com.allaza.AGEphone.Activity.Fragments.FragmentDial;
import com.allaza.AGEphone.Activity.Fragments.TabFragmentManager;
import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomImageView;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTextView;
import com.allaza.AGEphone.Activity.UserInterface.Dial.DialView;
import com.allaza.AGEphone.Activity.UserInterface.Helper;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Service.LegacyCallHandler;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class represents an TopAnimatorSubView for displaying a predictive dial view in the {@link TopAnimatorView}.
 */
public class PredictiveDialView extends TopAnimatorSubView implements DialView.DialViewListener, View.OnClickListener, AdapterView.OnItemClickListener
{
    // ==================================================================
    // Constants
    // ==================================================================

    /**
     * Log-tag for log-outputs of this class.
     */
    private static final String LOG_TAG = "PredictiveView";

    // ==================================================================
    // Fields
    // ==================================================================

    // -------------------------------------------------------------------------------------
    // Sub views
    // -------------------------------------------------------------------------------------

    /**
     * Represents the icon of the avatar in the predictive view.
     */
    private CustomImageView predictionContactIcon;

    /**
     * Represents the name of the contact in the predictive view.
     */
    private CustomTextView predictionContactName;

    /**
     * Represents the number of the contact in the predictive view.
     */
    private CustomTextView predictionContactNumber;

    /**
     * Represents the count of predicted entries in the predictive view.
     */
    private CustomTextView predictionContactCount;

    // -------------------------------------------------------------------------------------
    // State variables
    // -------------------------------------------------------------------------------------

    /**
     * Reference to the top animator this view belongs to.
     */
    private TopAnimatorView topAnimator;

    /**
     * Reference to the dial view.
     */
    private FragmentDial.DialViewInterface dialView;

    /**
     * Reference to the async task to update the predictive on user input.
     */
    private AsyncTask<Void, Void, PredictiveInfo[]> updatePredictiveTask;

    /**
     * Contains a reference to the prediction information objects of the current dial number.
     */
    private PredictiveInfo[] predictionInfos = null;

    /**
     * Indicates whether {@link #initialize(Context, TopAnimatorView)} has been called and dispose has not been called
     * yet.
     */
    private boolean isInitialized = false;

    /**
     * Contains a reference to the AlertDialog for showing more prediction entries.
     */
    private AlertDialog predictiveListDialog;

    /**
     * Information manager for prediction information.
     */
    private static class PredictiveInfoManager
    {
        // ==================================================================
        // Fields
        // ==================================================================

        /**
         * Indicates if we should try to load predictive info from device, or keep empty list in all cases.
         * To improve performance on devices with heavy contact list, we dont try to load predicts
         * from contacts each time user press a number. Instead we keep loading info from contacts unless we found no
         * info but user still presses numbers..
         */
        private static boolean isValid = true;

        // ==================================================================
        // Constructors
        // ==================================================================

        /**
         * Prevent instantiation of this object
         */
        private PredictiveInfoManager(String inNumber)
        {
        }

        // ==================================================================
        // Methods
        // ==================================================================

        /**
         * Returns an array of prediction information objects for the given number.
         *
         * @param inNumber the dialed number.
         *
         * @return an array of prediction information objects
         */
        public static PredictiveInfo[] loadPredictiveContactInfoList(String inNumber,
                DialView.DialViewListener.ButtonType inButtonType)
        {
            // Each load starts by clearing the PredictiveInfo cache, so nothing cached survives
            // from the previous prefix.
            PredictiveInfo.clearCache();

            ManagedLog.d(LOG_TAG, "loadPredictiveContactInfoList()");

            // Skips the contact query when the previous load found nothing, a digit was just added
            // and the number is longer than three characters. Adding a digit only narrows the
            // prefix: if "0901" matched no contact, "09012" cannot either. DELETE always reloads,
            // because a shorter prefix may match again. Numbers of exactly three characters are
            // always queried.
            if (isValid == false && inButtonType == DialView.DialViewListener.ButtonType.INPUT && inNumber.length() > 3) {
                ManagedLog.i(LOG_TAG, "loadPredictiveContactInfoList() do not load prediction info");
                return new PredictiveInfo[0];
            }

            // Get number and name from contacts
            Map<String, String> numberWithNameFromContact = getNumberWithContactName(inNumber);
            // No contact starts with this prefix, so the call-log and contact-id queries are
            // skipped. A null cursor or a failed query also ends up here, because both yield an
            // empty map.
            if (numberWithNameFromContact.size() == 0) {
                ManagedLog.i(LOG_TAG, "loadPredictiveContactInfoList() numberWithNameFromContact is empty");
                // isValid is static, so this flag carries over to the next task and to every
                // PredictiveDialView.
                isValid = false; // most likely user does not have any contact started with given number

                return new PredictiveInfo[0];
            }

            // Get number and count from call log
            Map<String, Integer> numberWithCallLog = getPredictiveNumberWithCount(inNumber);

            // Get contact id and name from contacts
            Map<String, Long> contactIdWithName = getNameWithContactId();

            // merge the above result
            List<PredictiveInfo> predictiveContactInfoList = new LinkedList<PredictiveInfo>();
            String name;
            Long contactId;
            Integer count;
            // One PredictiveInfo per distinct number from the contacts query. Names and ids are
            // added from the other two maps.
            for (Map.Entry<String, String> entry : numberWithNameFromContact.entrySet()) {

                // if num is null, don't make a predictive contact info
                String num = entry.getKey();
                // HashMap accepts a null key, so a contact row without a number would reach here
                // as null.
                if (num == null) {
                    ManagedLog.d(LOG_TAG, "loadPredictiveContactInfoList() num is null");
                    continue;
                }

                name = entry.getValue();
                if (name == null) {
                    ManagedLog.d(LOG_TAG, "loadPredictiveContactInfoList() name is null");
                    // A missing display name becomes "", and "" is then used as the key for the
                    // contact id lookup.
                    name = "";
                }

                // The id is found by display name, not by contact row. -1 marks a name with no
                // entry in the contacts table.
                contactId = contactIdWithName.get(name);
                if (contactId == null) {
                    ManagedLog.d(LOG_TAG, "loadPredictiveContactInfoList() contactId is null");
                    contactId = -1L;
                }

                // set zero if count(value) is null
                count = numberWithCallLog.get(num.replace("-", ""));
                if (count == null) {
                    ManagedLog.d(LOG_TAG, "loadPredictiveContactInfoList() count is null");
                    count = 0;
                }

                PredictiveInfo predictiveContactInfo = new PredictiveInfo(contactId, name, num, count);
                predictiveContactInfoList.add(predictiveContactInfo);
            }

            PredictiveInfo[] predictionInfos = predictiveContactInfoList
                    .toArray(new PredictiveInfo[predictiveContactInfoList.size()]);

            // sort predictionInfos
            Arrays.sort(predictionInfos, new Comparator<PredictiveInfo>()
            {
                @Override
                public int compare(PredictiveInfo obj1, PredictiveInfo obj2)
                {
                    // Descending by outgoing call count, so the most-called number comes first and
                    // is shown in the view. Counts here are never negative, so the subtraction
                    // cannot overflow. Equal counts keep the order of the HashMap iteration.
                    return obj2.getCount() - obj1.getCount();
                }
            });

            // Any non-empty result sets the flag back to true, so the short-circuit above applies
            // only after an empty load.
            isValid = predictionInfos.length > 0; // store info about data and reset internal status

            return predictionInfos;
        }

        /**
         * This method return the map which includes number and name ( e.g. Key:090-xxxx-xxxx, Value:AGEphone1 )
         *
         * @param inNumber a dialed number
         *
         * @return the map which includes number and name ( e.g. Key:090-xxxx-xxxx, Value:AGEphone1 )
         */
        private static Map<String, String> getNumberWithContactName(String inNumber)
        {
            ManagedLog.d(LOG_TAG, "getContactsCursor(String)");

            Map<String, String> map = new HashMap<String, String>();
            Cursor cursor = null;
            try {
                // Get a number and name using dialed number from contacts
                ContentResolver resolver = ApplicationBase.getContext().getContentResolver();
                // Hyphens are stripped from the stored number before the prefix match, so
                // "090-1234-5678" matches the input "0901". The typed number is passed as a bound
                // argument with a trailing '%'.
                cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
                        ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME },
                        "replace(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",'-','') like ?",
                        new String[] { inNumber + '%' }, null);

                if (cursor == null) {
                    ManagedLog.w(LOG_TAG, "getContactsCursor() cursor count is null");
                    return map;
                }

                // Returns whatever was collected before an exception. The exception is only
                // logged.
                ManagedLog.d(LOG_TAG, "getContactsCursor() cursor count: %s", cursor.getCount());
                while (cursor.moveToNext()) {
                    String num = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    // Keyed by number. When two rows hold the same number, the name read last
                    // wins.
                    map.put(num, name);
                }
            } catch (Exception e) {
                ManagedLog.w(LOG_TAG, e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return map;
        }

        /**
         * This method return the map which includes number and count ( e.g. Key:090-xxxx-xxxx, Value:10 )
         *
         * @param inNumber name a dialed number
         *
         * @return the map which includes number and count ( e.g. Key:090-xxxx-xxxx, Value:10 )
         */
        private static Map<String, Integer> getPredictiveNumberWithCount(String inNumber)
        {
            ManagedLog.d(LOG_TAG, "getPredictiveNumberWithCount()");

            Map<String, Integer> map = new HashMap<String, Integer>();
            Cursor callLogsCursor = null;
            try {
                // Get a number and count of outgoing calls from call log
                ContentResolver resolver = ApplicationBase.getContext().getContentResolver();
                String selection = CallLog.Calls.TYPE + " = ?";
                // Only outgoing calls are counted. Received and missed calls do not raise a
                // number's rank.
                callLogsCursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER },
                        selection, new String[] { String.valueOf(CallLog.Calls.OUTGOING_TYPE) }, null);

                if (callLogsCursor == null) {
                    ManagedLog.w(LOG_TAG, "getPredictiveNumberWithCount() cursor count is null");
                    return map;
                }

                ManagedLog.d(LOG_TAG, "getPredictiveNumberWithCount() cursor count: %s", callLogsCursor.getCount());
                while (callLogsCursor.moveToNext()) {
                    // example format is '090-XXXX-XXXX'
                    String num = (callLogsCursor.getString(callLogsCursor.getColumnIndex(CallLog.Calls.NUMBER))).replace(
                            "-", "");
                    // For example, three outgoing calls to "09012345678" leave the value 3.
                    if (!map.containsKey(num)) {
                        map.put(num, 1);
                    } else {
                        int count = map.get(num) + 1;
                        map.put(num, count);
                    }
                }
            } catch (Exception e) {
                ManagedLog.w(LOG_TAG, e.getMessage());
            } finally {
                if (callLogsCursor != null) {
                    callLogsCursor.close();
                }
            }

            return map;
        }

        /**
         * This method return the map which includes name and id ( e.g. Key:AGEphone1, Value:10 )
         *
         * @return the map which includes name and id ( e.g. Key:AGEphone1, Value:10 )
         */
        public static Map<String, Long> getNameWithContactId()
        {
            ManagedLog.d(LOG_TAG, "getContactIdWithName()");

            Map<String, Long> map = new HashMap<String, Long>();
            Cursor cursor = null;
            try {
                // Get id and name of all contacts
                ContentResolver resolver = ApplicationBase.getContext().getContentResolver();
                // All contacts are read on every load; this is not limited to the matched prefix.
                cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);

                if (cursor == null) {
                    ManagedLog.w(LOG_TAG, "getContactIdWithName() cursor count is null");
                    return map;
                }

                ManagedLog.d(LOG_TAG, "getContactIdWithName() cursor count: %s", cursor.getCount());
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // Keyed by display name. When several contacts share a name, the id read last
                    // wins.
                    map.put(name, id);
                }
            } catch (Exception e) {
                ManagedLog.w(LOG_TAG, e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return map;
        }

    }

    // ==================================================================
    // Constructors
    // ==================================================================

    /**
     * Constructor which is used to inflate the layout of this class, using the given context and attributes.
     * <p/>
     * This constructor is only used internally by the Android framework.
     *
     * @param context the context in which this view is being used
     * @param attrs   the attributes to be used for layout inflation
     */
    public PredictiveDialView(Context context, AttributeSet attrs)
    {
        super(context, attrs, TopAnimatorView.SubViewType.PREDICTION, TopAnimatorView.PRIORITY_PREDICTION_DEFAULT);
    }

    // ==================================================================
    // Overridden methods
    // ==================================================================

    /**
     * Method which should be called when this view is being assigned to a {@link TopAnimatorView}.
     * <p/>
     * The given {@link TopAnimatorView} needs to be stored at this point, in order to forward priority change requests to it later.
     *
     * @param context     the context in which this view is being used
     * @param topAnimator the top animator this view was assigned to
     */
    public void initialize(Context context, TopAnimatorView topAnimator)
    {
        // Kept so that show and hide can change this view's priority; both report an error once
        // dispose has cleared it.
        this.topAnimator = topAnimator;

        // Register events
        TabFragmentManager tabFragmentManager = UserInterface.getTabFragmentManager();
        FragmentDial fragmentDial = tabFragmentManager.getFragmentDial();
        // Without a dial fragment no listener is registered, and this view never receives input.
        if (fragmentDial != null) {
            dialView = fragmentDial.getDialView();
            dialView.addDialViewListener(this);
        }

        isInitialized = true;
    }

    /**
     * Method which is called before this Object is being dismissed.
     */
    public void dispose()
    {
        // Cleared first, so a task that still finishes after disposal skips applying its result in
        // onPostExecute.
        this.isInitialized = false;

        if (predictionContactIcon != null) {
            predictionContactIcon.setImageDrawable(null);
        }
        if (updatePredictiveTask != null) {
            // cancel(true) interrupts the background load. AsyncTask then calls onCancelled
            // instead of onPostExecute.
            updatePredictiveTask.cancel(true);
            updatePredictiveTask = null;
        }

        if (dialView != null) {
            dialView.removeDialViewListener(this);
        }
        dialView = null;

        topAnimator = null;
    }

    /**
     * This method is called after this layout has been inflated.
     */
    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        predictionContactIcon = (CustomImageView) UserInterface.findSubViewWithAssertion(this, R.id.PredictiveContactIcon);
        predictionContactName = (CustomTextView) UserInterface.findSubViewWithAssertion(this, R.id.PredictiveContactName);
        predictionContactNumber = (CustomTextView) UserInterface.findSubViewWithAssertion(this,
                R.id.PredictiveContactNumber);
        predictionContactCount = (CustomTextView) UserInterface.findSubViewWithAssertion(this,
                R.id.PredictiveContactCount);
        setOnClickListener(this);
        View predictionContactMoreGroup = UserInterface.findSubViewWithAssertion(this, R.id.PredictiveViewInMore);
        predictionContactMoreGroup.setOnClickListener(this);
    }

    /**
     * Method which is called when a new view is being closed.
     */
    @Override
    public void onViewClose()
    {
        ManagedLog.d(LOG_TAG, "onViewClose()");
        super.onViewClose();
    }

    // ==================================================================
    // Predictive methods
    // ==================================================================

    /**
     * Show predictive.
     */
    private void showPredictive()
    {
        GlobalClassAccess.CallManagerInterface callManager = GlobalClassAccess.getCallManager();
        // && binds tighter than ||. The view shows when a call can be made, or when the account is
        // not ready and no legacy call is active. The second case matches the device-dialer path
        // in callFromPredictive.
        if (callManager.canMakeCall()
                || GlobalClassAccess.getAccountManager().isReady() == false && LegacyCallHandler.isLegacyCallActive() == false) {
            // Raise the priority of this view so it gets displayed
            if (topAnimator != null) {
                topAnimator.changeSubViewPriority(this, TopAnimatorView.PRIORITY_PREDICTION_BOOSTED);
            } else {
                // Reached when a result arrives after dispose. It is reported, not thrown.
                ErrorManager.handleKnownError(ErrorManager.KnownIssueType.PREDICTIVE_DIALING_VIEW_ASYNC_CALLBACK_WHEN_DISPOSED,
                        ErrorManager.ErrorEventType.BUG, LOG_TAG, "Trying to access unavailable top animator");

            }
        }
    }

    /**
     * Hide predictive.
     */
    private void hidePredictive()
    {
        if (topAnimator != null) {
            topAnimator.changeSubViewPriority(this, TopAnimatorView.PRIORITY_DISABLED);
        } else {
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.PREDICTIVE_DIALING_VIEW_ASYNC_CALLBACK_WHEN_DISPOSED,
                    ErrorManager.ErrorEventType.BUG, LOG_TAG, "Trying to access unavailable top animator");

        }
    }

    /**
     * Update the predictive view in a background task.
     * <p/>
     * A currently running update task is cancelled before a new one is started. If the number is shorter than three
     * digits, the predictive view is hidden.
     *
     * @param inNumber the number which should be used for update the predictive info
     */
    private void updatePredictiveView(final String inNumber, final DialView.DialViewListener.ButtonType inButtonType)
    {
        // Fewer than three characters hides the view; for example, "09" hides it and "090" starts
        // a load.
        if (inNumber.length() >= 3) {
            if (null != updatePredictiveTask) {
                // Only the newest input may update the view, so any earlier load is cancelled
                // first.
                updatePredictiveTask.cancel(true);
            }
            // start a task for gathering data
            updatePredictiveTask = new AsyncTask<Void, Void, PredictiveInfo[]>()
            {
                @Override
                protected void onCancelled()
                {
                    super.onCancelled();
                }

                @Override
                protected PredictiveInfo[] doInBackground(Void... params)
                {
                    return PredictiveInfoManager.loadPredictiveContactInfoList(inNumber, inButtonType);
                }

                @Override
                protected void onPostExecute(PredictiveInfo[] inResult)
                {
                    if (!isInitialized) {
                        ManagedLog.i(LOG_TAG,
                                "Skipping application of result of gathering predictive data as not initialized anymore");
                        // probably the view has been disposed during the loading of the data ...
                    } else {
                        // The previous infos are kept until the new result is on screen, then
                        // recycled at the end.
                        PredictiveInfo[] oldPredictiveInfos = PredictiveDialView.this.predictionInfos != null ? PredictiveDialView.this.predictionInfos
                                : new PredictiveInfo[0];
                        PredictiveDialView.this.predictionInfos = inResult;
                        if (inResult.length > 0) {
                            predictionContactCount.setText(String.valueOf(inResult.length));

                            Bitmap photo = inResult[0].getPhoto();
                            if (photo == null) {
                                photo = UserInterface.getDefaultContactBitmap();
                            }
                            // The old drawable is cleaned up before the new bitmap is set on the
                            // same image view.
                            Helper.cleanupImageViewDrawable(predictionContactIcon);
                            predictionContactIcon.setImageBitmap(photo);
                            predictionContactName.setText(inResult[0].getName());
                            predictionContactNumber.setText(inResult[0].getNumber());

                            // Update more information if there are more predicted numbers
                            LinearLayout predictionViewInMore = (LinearLayout) PredictiveDialView.this
                                    .findViewById(R.id.PredictiveViewInMore);
                            // INVISIBLE rather than GONE, so the layout keeps its space when there
                            // is only one prediction.
                            if (inResult.length > 1) {
                                predictionViewInMore.setVisibility(VISIBLE);
                            } else {
                                predictionViewInMore.setVisibility(INVISIBLE);
                            }

                            showPredictive();
                        } else {
                            Helper.cleanupImageViewDrawable(predictionContactIcon);
                            hidePredictive();
                        }

                        for (PredictiveInfo oldPredictiveInfo : oldPredictiveInfos) {
                            oldPredictiveInfo.recycle();
                        }
                    }

                    // Only clears the field if no newer task has replaced this one. Otherwise the
                    // newer task could not be cancelled later.
                    if (updatePredictiveTask == this) {
                        updatePredictiveTask = null;
                    }
                }
            };
            updatePredictiveTask.execute((Void[]) null);
        } else {
            if (null != updatePredictiveTask) {
                updatePredictiveTask.cancel(true);
            }
            // The field is not cleared here. A cancelled task never reaches onPostExecute, so it
            // never clears itself.
            hidePredictive();
        }
    }

    /**
     * Call the predictive phone number.
     *
     * @param inNumber the phone number for which a call should be created
     */
    private void callFromPredictive(final String inNumber)
    {
        GlobalClassAccess.CallManagerInterface callManager = GlobalClassAccess.getCallManager();
        // A SIP call when possible. Otherwise the device dialer is used, but only when the account
        // is not ready, no legacy call is active, and either no real call is active or the overall
        // call state is not idle.
        if (callManager.canMakeCall()) {
            callManager.call(inNumber);
        } else if (!GlobalClassAccess.getAccountManager().isReady() && !LegacyCallHandler.isLegacyCallActive()
                && (!GlobalClassAccess.getServiceConnector().getRealCallIsActive()
                || GlobalClassAccess.getCallManager().getOverallCallState() != CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE)) {
            // The typed digits are cleared before handing the number to the device dialer.
            dialView.deleteDialNumber();
            if (callManager.isValid()) {
                callManager.makeCallWithDeviceDialer(inNumber);
            } else {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG,
                        "Call manager is not found to make a call with");
            }
        }
    }

    // ==================================================================
    // Interface methods
    // ==================================================================

    // ------------------------------------------------------------------
    // DialViewListener interface methods
    // ------------------------------------------------------------------
    @Override
    public void onBack(String inNumber)
    {
        updatePredictiveView(inNumber, DialView.DialViewListener.ButtonType.DELETE);
    }

    @Override
    public void onInput(String inNumber)
    {
        updatePredictiveView(inNumber, DialView.DialViewListener.ButtonType.INPUT);
    }

    // ------------------------------------------------------------------
    // OnClickListener interface methods
    // ------------------------------------------------------------------

    /**
     * This method is called when the predictive dial view or a data inflated view is clicked.
     *
     * @param inView The view which has been clicked
     */
    @Override
    @SuppressLint("NewApi")
    public void onClick(View inView)
    {
        int viewId = inView.getId();
        // Check which view was clicked
        if (viewId == R.id.PredictiveDialView) {
            // Tapping before any prediction has loaded, or after an empty result, does nothing.
            if (predictionInfos == null || predictionInfos.length == 0) {
                return;
            }

            // Call the first predicted number
            String number = predictionInfos[0].getNumber();
            callFromPredictive(number);

        } else if (viewId == R.id.PredictiveViewInMore) {
            // Local copy, so the dialog list keeps this array even if a later load replaces
            // predictionInfos.
            final PredictiveInfo[] predictionInfo = predictionInfos;

            // Stops a second dialog from opening while one is already shown.
            if (predictiveListDialog != null && predictiveListDialog.isShowing()) {
                return;
            }

            if (predictionInfo == null) {
                ManagedLog.w(LOG_TAG, "PredictiveViewInMore No predictionInfos!");
                return;
            }

            // Create a builder used for constructing the dialog
            ManagedLog.d(LOG_TAG, "PredictiveInfMoreListener predictionInfo[] length : %d", predictionInfo.length);

            Context context = GlobalClassAccess.getMainActivity().getActivity();
            AlertDialog.Builder builder;
            // The themed AlertDialog.Builder constructor needs API level 11.
            if (DeviceInfo.supportsApiLevel(11)) {
                builder = new AlertDialog.Builder(context, R.style.Theme_AGEphone_Dialog);
            } else {
                builder = new AlertDialog.Builder(context);
            }

            int dialogHeight;
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // the height of dialog is ((display height) - (tabs height) - (top animator height)) in portrait
                int topAnimatorHeight = UserInterface.getTopAnimator().getHeight();
                int tabsHeight = UserInterface.getCustomTabHost().getTabWidget().getHeight();
                // For example, a display height of 1280, tabs of 100 and a top animator of 180
                // give a dialog height of 1000. In landscape the full display height is used.
                dialogHeight = UserInterface.getDisplayHeight() - tabsHeight - topAnimatorHeight;
            } else {
                dialogHeight = UserInterface.getDisplayHeight();
            }

            // Create a ListView for the prediction list
            ListView listView = new ListView(context);
            listView.setScrollingCacheEnabled(false);
            final PredictiveListAdapter predictionMoreListItems = new PredictiveListAdapter(context,
                    R.layout.dialog_predictive_list_item, predictionInfo);
            listView.setAdapter(predictionMoreListItems);
            listView.setOnItemClickListener(this);

            // Create a title view for the close button and icon
            View view = inflate(context, R.layout.dialog_predictive_list_title, null);
            CustomImageView predictionListDialogCloseButton = (CustomImageView) view
                    .findViewById(R.id.PredictiveListDialogClose);
            // The close button uses this same listener and is handled by the
            // PredictiveListDialogClose branch below.
            predictionListDialogCloseButton.setOnClickListener(this);

            // Set layout to the builder
            builder.setCustomTitle(view);
            builder.setView(listView);

            // Create dialog and show it
            predictiveListDialog = builder.create();
            // This listener is called when a dialog is dismissed.
            predictiveListDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    ManagedLog.d(LOG_TAG, "onDismiss() predictionMoreListItems release");
                    // Releases the bitmaps of every list row the adapter has bound, whichever way
                    // the dialog is closed.
                    predictionMoreListItems.releasePhotoIcon();
                }
            });
            predictiveListDialog.show();

            // Change the layout to fill the window
            listView.setLayoutParams(new FrameLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, dialogHeight
                    - view.getHeight()));

            WindowManager.LayoutParams dialogAttribute = predictiveListDialog.getWindow().getAttributes();
            // x = 0 and MATCH_PARENT width stretch the dialog across the screen.
            dialogAttribute.x = 0;
            dialogAttribute.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialogAttribute.height = dialogHeight;
            SipTypes.PerformanceMode performanceMode = (new CurrentGeneralSettings(ApplicationBase.getSettingsAccessor()))
                    .getPerformanceMode();
            // The slide-up animation is used only in high-performance mode; other modes keep the
            // default.
            if (performanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
                dialogAttribute.windowAnimations = R.style.DialogSlideUpAnimation;
            }
            predictiveListDialog.getWindow().setAttributes(dialogAttribute);
        } else if (viewId == R.id.PredictiveListDialogClose) {
            if (predictiveListDialog == null) {
                ManagedLog.w(LOG_TAG, "PredictiveListDialogClose No dialog!");
                return;
            }
            predictiveListDialog.dismiss();
        }

    }

    // ------------------------------------------------------------------
    // OnItemClickListener interface methods
    // ------------------------------------------------------------------

    /**
     * Callback method to be invoked when an item in this AdapterView has been clicked.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Get data from selected item
        PredictiveInfo predictionInfo = (PredictiveInfo) parent.getItemAtPosition(position);
        callFromPredictive(predictionInfo.getNumber());
        // Dismissing triggers the dismiss listener, which releases the row bitmaps.
        this.predictiveListDialog.dismiss();
    }
}
