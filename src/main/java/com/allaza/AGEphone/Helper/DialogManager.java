/*
 * Builds and shows Android AlertDialog message boxes, including one that lists settings validation
 * failures. The many showMessageBox overloads fill in default values and all end in the private
 * buildMessageBox. That method picks an Activity, sets the title, icon, message, buttons and
 * listeners on a Builder, and creates the dialog. It then wraps message text or a custom layout in
 * views, sizes them and wires the callbacks. The showing paths call show() only on a non-null
 * result, and null means no usable activity was found. The static instance only reports
 * initialization state to InitializationManager; no dialog method reads it.
 */
package com.allaza.AGEphone.Helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build.VERSION_CODES;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;
import com.allaza.AGEphone.Settings.Database.Entries.UniqueKey;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition;
import com.allaza.AGEphone.Settings.Exceptions.SettingBaseException;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Settings.Validity.SettingsValidator;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedException;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedExceptionCollection;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * Registered with InitializationManager as the dialog manager. It has no initialization
 * dependencies, but the error manager is listed as a working dependency, and the dialog code
 * reports problems through ErrorManager.handleError.
 */
public class DialogManager implements InitializationManager.InitializationElement
{
    private static final String LOG_TAG = "DialogManager";

    /**
     * Non-null between initialize() and dispose(); isInitialized() reports exactly this.
     */
    private static DialogManager instance = null;

    public static void initialize()
    {
        // Each call creates a new instance and replaces whatever was stored before, then reports
        // it as initialized.
        instance = new DialogManager();
        InitializationManager.elementHasBeenInitialized(instance);
    }

    public static void dispose()
    {
        if (instance != null)
        {
            // Disposal is reported before the field is cleared, so InitializationManager receives
            // the same object that was registered. With no instance this does nothing, so repeated
            // calls have no effect.
            InitializationManager.elementHasBeenDisposed(instance);
            instance = null;
        }
    }

    @Override
    public InitializationManager.InitializationElementType getInitializationElementType()
    {
        return InitializationManager.InitializationElementType.DIALOG_MANAGER;
    }

    @Override
    public InitializationManager.InitializationElementType[] getInitializationDependencies()
    {
        // An empty array: this element can be initialized without waiting for any other element.
        InitializationManager.InitializationElementType[] requiredElements = {};
        return requiredElements;
    }

    @Override
    public InitializationManager.InitializationElementType[] getWorkingDependencies()
    {
        // ERROR_MANAGER is needed only while dialogs are being built, not for initialization
        // itself.
        InitializationManager.InitializationElementType[] requiredElements = { InitializationManager.InitializationElementType.ERROR_MANAGER };
        return requiredElements;
    }

    @Override
    public boolean isInitialized()
    {
        return DialogManager.instance != null;
    }

    @Override
    public void rollbackInitialization()
    {
        // Rolling back is the same as disposing, and it does nothing if initialize() never stored
        // an instance.
        dispose();
    }

    /**
     * Mutable set of options for showMessageBox(MessageBoxData) and
     * buildMessageBox(MessageBoxData). For each text, a non-null string wins over its resource id,
     * and a resource id of 0 means unset.
     */
    public static class MessageBoxData
    {
        public String title = null;
        /**
         * Read only when title is null. If both are unset, a warning is raised and an empty title
         * is used.
         */
        public int titleResourceId = 0;

        public int iconResourceId = 0;
        /**
         * A value above 0 scales a bitmap icon to this height in pixels and keeps its aspect
         * ratio; 0 or less keeps the icon's own size.
         */
        public int iconHeight = 0;

        /**
         * 0 means the Builder is created without an explicit theme.
         */
        public int themeResourceId = 0;

        /**
         * A ready-made view takes precedence over layoutResourceId; the inflated callback fires
         * only when the resource id was actually inflated.
         */
        public View layout = null;
        public int layoutResourceId = 0;
        /**
         * Passed to AlertDialog.setView as left, top, right and bottom spacing around the content
         * view.
         */
        public Rect layoutPadding = null;

        public String message = null;
        /**
         * Priority for the body text: messages, then messagesResourceIds, then message, then
         * messageResourceId.
         */
        public String[] messages = null;
        /**
         * Wraps the content view in a ScrollView. Without a custom layout, a plain message is then
         * shown in a TextView instead of the Builder's own message area.
         */
        public boolean useScrollView;
        /**
         * Bottom padding in pixels for every message view except the last. It is used only when
         * two or more messages are laid out as separate views.
         */
        public Integer paddingBetweenMessages;
        public int messageResourceId = 0;
        /**
         * An entry of 0 turns into an empty string rather than a resource lookup.
         */
        public int[] messagesResourceIds = null;

        public boolean isCancelable = true;

        public String positiveButtonText = null;
        public int positiveButtonTextResourceId = 0;
        public OnClickListener positiveButtonOnClickListener = null;

        public String neutralButtonText = null;
        public int neutralButtonTextResourceId = 0;
        public OnClickListener neutralButtonOnClickListener = null;

        public String negativeButtonText = null;
        public int negativeButtonTextResourceId = 0;
        public OnClickListener negativeButtonOnClickListener = null;

        /**
         * When no button text is given at all, an OK positive button is added unless this is
         * false.
         */
        public boolean showDefaultButtonIfNoButtonsWereSpecified = true;

        /**
         * Fractions of the activity's visible display frame, used as minimum width and height.
         * Values of 0 or below, including the default -1, disable them, and they apply only when a
         * content view exists.
         */
        public float dialogMinimWidthFactorFromDisplayWidth = -1.0f;
        public float dialogMinimHeightFactorFromDisplayHeight = -1.0f;

        public OnCancelListener onCancelListener = null;
        public OnDismissListener onDismissListener = null;

        /**
         * Held weakly, so a stored MessageBoxData does not keep the activity from being collected.
         * A cleared reference falls back to the main activity.
         */
        public WeakReference<Activity> parentActivity = null;

        public MessageBoxDialogLayoutInflatedCallback messageBoxDialogLayoutInflatedCallback = null;
        public MessageBoxAboutToGetShownCallback messageBoxAboutToGetShownCallback = null;

        /**
         * Recursively unwraps ContextWrapper base contexts until an Activity is found. A context
         * that is neither, such as a plain application context, leaves parentActivity unchanged.
         */
        public void setParentActivityByContext(Context context)
        {
            if (context instanceof Activity)
            {
                parentActivity = new WeakReference<>((Activity) context);
            }
            else if (context instanceof ContextWrapper)
            {
                // unwrap the context until the underlying activity is found
                setParentActivityByContext(((ContextWrapper) context).getBaseContext());
            }
        }
    }

    /**
     * Receives the created but not yet shown dialog and its content view. When useScrollView is
     * set, that view is the wrapping ScrollView, not the inflated root.
     */
    public interface MessageBoxDialogLayoutInflatedCallback
    {
        void onDialogLayoutInflated(AlertDialog dialog, View dialogLayout);
    }

    /**
     * Called from an OnShowListener where the API level allows it; otherwise it is called on the
     * first global layout of the content view.
     */
    public interface MessageBoxAboutToGetShownCallback
    {
        void onMessageBoxAboutToGetShown(AlertDialog dialog);
    }

    /**
     * Sentinels: a theme id of 0 selects the plain Builder constructor, and an icon height of 0 or
     * less disables icon scaling.
     */
    private static final int INVALID_THEME_RESOURCE_ID = 0;
    private static final int INVALID_ICON_HEIGHT = 0;

    // returns null if dialog can't be shown
    public static Dialog showSettingsValidityFailedDialog(ValidityCheckFailedExceptionCollection failedExceptionCollection)
    {
        Dialog dlg = null;

        // Uses the main activity's display context. When it is null, an error is reported and null
        // is returned without building anything.
        Context context = GlobalClassAccess.getMainActivity().getDisplayContext();

        if (context == null)
        {
            ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "No activity display context available!");
        }
        else
        {
            dlg = showSettingsValidityFailedDialog(context, failedExceptionCollection);
        }

        return  dlg;
    }

    // returns null if dialog can't be shown
    public static Dialog showSettingsValidityFailedDialog(final Context context, ValidityCheckFailedExceptionCollection failedExceptionCollection)
    {
        Dialog dlg = null;

        // The context given here is only checked for null; the dialog itself is built through
        // showMessageBox(title, message), which resolves the main activity.
        ManagedLog.d(LOG_TAG, "showSettingsValidityFailedDialog()");

        if (context == null)
        {
            ManagedLog.w(LOG_TAG, "Could not show message because main activity instance is not running (showSettingsValidityFailedDialog)");
        }
        else
        {
            String title = StringFormatter.getString(R.string.user_input_error);

            String messages;

            try
            {
                // Any exception while building the text, including the missing settings accessor
                // case, is logged and turns into a null result with no dialog.
                messages = buildSettingsValidityFailedMessages(failedExceptionCollection);
            }
            catch (Exception excptn)
            {
                ManagedLog.w(LOG_TAG, "Could not show message because failed build messages");
                return dlg;
            }

            dlg = showMessageBox(title, messages);
        }

        return dlg;
    }

    /**
     * Builds one line per failed validity check in collection order, removes exact duplicates and
     * joins them into a single newline-terminated string. The setting name comes from its element
     * definition, looked up through the settings accessor and validator.
     */
    private static String buildSettingsValidityFailedMessages(ValidityCheckFailedExceptionCollection failedExceptionCollection) throws SettingBaseException
    {
        StringBuilder dialogErrorMessage = new StringBuilder();

        List<String> dialogErrorMessages = new LinkedList<>();

        for (ValidityCheckFailedException failedException : failedExceptionCollection)
        {
            UniqueKey pathThatFailed = failedException.getPathThatFailed();
            IndexedPath indexedPath = pathThatFailed.getKey();

            // Fetched on every iteration. When it is null, the exception thrown here aborts the
            // whole text and the caller returns null.
            SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

            if (settingsAccessor == null)
            {
                ManagedLog.w(LOG_TAG, "Could not show message because settings accessor is null");
                throw new NotInitializedException("Could not show message because settings accessor is null");
            }

            // The indexed path of the failing entry is turned into its basic path so the element
            // definition, which carries the display name, can be found.
            BasicPath basicPath = settingsAccessor.getBasicPath(indexedPath.toString());

            SettingsValidator settingsValidator = settingsAccessor.getSettingsValidator();

            SettingsElementDefinition settingsElementDefinition = settingsValidator.getSettingElementDefinition(basicPath);

            String settingName = settingsElementDefinition.getSettingName();
            String valueThatFailed = failedException.getValueThatFailed();
            String userErrorDescription = failedException.getUserErrorDescription();

            // Example: name "Port", value "abc", description "must be numeric" gives "Port: abc \n
            // must be numeric", with the description on an indented second line.
            String singleErrorMessage = String.format("%s: %s \n  %s", settingName, valueThatFailed, userErrorDescription);

            boolean messageAlreadyExists = false;

            // Linear search over the lines already collected; only an identical name, value and
            // description counts as a duplicate, and the first occurrence keeps its position.
            for (String messageToCheck : dialogErrorMessages)
            {
                if (messageToCheck.equals(singleErrorMessage) == true)
                {
                    messageAlreadyExists = true;
                    break;
                }
            }

            if (messageAlreadyExists == false)
            {
                dialogErrorMessages.add(singleErrorMessage);
            }
        }

        // Every line gets a trailing "\n", so the result ends with a newline; an empty collection
        // yields "".
        for (String errorMessage : dialogErrorMessages)
        {
            dialogErrorMessage.append(errorMessage + "\n");
        }

        return dialogErrorMessage.toString();
    }

    public static Dialog showMessageBox(int titleResourceId, int messageResourceId)
    {
        // Both resource ids are resolved through the main activity before delegating, so this
        // overload needs that activity to be available.
        Context context = GlobalClassAccess.getMainActivity().getActivity();

        return showMessageBox(context.getString(titleResourceId), context.getString(messageResourceId));
    }

    public static Dialog showMessageBox(String title, String message)
    {
        // With no button texts, buildMessageBox adds the default OK button.
        return showMessageBox(title, message, null, null, null, null, null, null);
    }

    public static Dialog showMessageBox(String title, String message, OnDismissListener onDismissListener)
    {
        // The static type of the final null-valued slot, OnDismissListener here, picks which
        // nine-argument overload is called.
        return showMessageBox(title, message, null, null, null, null, null, null, onDismissListener);
    }

    public static Dialog showMessageBox(String title, String message, String positiveButtonText)
    {
        return showMessageBox(title, message, positiveButtonText, null);
    }

    public static Dialog showMessageBox(String title, String message, String positiveButtonText, OnClickListener okButtonOnClickListener)
    {
        // Positive button only; neutral and negative stay unset.
        return showMessageBox(title, message, null, null, positiveButtonText, okButtonOnClickListener, null, null);
    }

    public static Dialog showMessageBox(String title, String message, String positiveButtonText, OnClickListener positiveButtonOnClickListener,
            String negativeButtonText, OnClickListener negativeButtonOnClickListener)
    {
        // Positive and negative buttons, with the neutral slot left null.
        return showMessageBox(title, message, positiveButtonText, positiveButtonOnClickListener, null, null, negativeButtonText, negativeButtonOnClickListener);
    }

    public static Dialog showMessageBox(String title, String message, String positiveButtonText, OnClickListener positiveButtonOnClickListener,
            String negativeButtonText, OnClickListener negativeButtonOnClickListener, Activity parentActivity)
    {
        return showMessageBox(title, message, positiveButtonText, positiveButtonOnClickListener, null, null, negativeButtonText, negativeButtonOnClickListener, parentActivity);
    }

    public static Dialog showMessageBox(String title, String message, String positiveButtonText, OnClickListener positiveButtonOnClickListener,
            String negativeButtonText, OnClickListener negativeButtonOnClickListener, OnCancelListener onCancelListener)
    {
        return showMessageBox(title, message, positiveButtonText, positiveButtonOnClickListener, null, null, negativeButtonText, negativeButtonOnClickListener, onCancelListener);
    }

    public static Dialog showMessageBox(String title, String message, String positiveButtonText, OnClickListener positiveButtonOnClickListener,
            String negativeButtonText, OnClickListener negativeButtonOnClickListener, OnDismissListener onDismissListener)
    {
        return showMessageBox(title, message, positiveButtonText, positiveButtonOnClickListener, null, null, negativeButtonText, negativeButtonOnClickListener, onDismissListener);
    }

    public static Dialog showMessageBox(String title, String message, String positiveButtonText, OnClickListener positiveButtonOnClickListener,
            String neutralButtonText, OnClickListener neutralButtonOnClickListener, String negativeButtonText, OnClickListener negativeButtonOnClickListener)
    {
        // All other options get defaults: no icon, default theme, no layout, message on the
        // Builder, cancelable, default button allowed and no size factors.
        AlertDialog dlg = (AlertDialog) buildMessageBox(title, 0, INVALID_ICON_HEIGHT, INVALID_THEME_RESOURCE_ID, null, 0, null, false, message, null,
                null, true, positiveButtonText, positiveButtonOnClickListener, neutralButtonText, neutralButtonOnClickListener, negativeButtonText, negativeButtonOnClickListener,
                true, -1.0f, -1.0f, null, null, null, null, null);

        // buildMessageBox returns null when no running activity is available, so show() is skipped
        // and null is returned.
        if (dlg != null)
        {
            dlg.show();
        }

        return dlg;
    }

    public static Dialog showMessageBox(String title, String message, String positiveButtonText, OnClickListener positiveButtonOnClickListener,
            String neutralButtonText, OnClickListener neutralButtonOnClickListener, String negativeButtonText, OnClickListener negativeButtonOnClickListener, Activity parentActivity)
    {
        // Same defaults as the eight-argument overload, but the dialog is attached to
        // parentActivity when it is non-null.
        AlertDialog dlg = (AlertDialog) buildMessageBox(title, 0, INVALID_ICON_HEIGHT, INVALID_THEME_RESOURCE_ID, null, 0, null, false, message,
                null, null, true, positiveButtonText, positiveButtonOnClickListener, neutralButtonText, neutralButtonOnClickListener, negativeButtonText, negativeButtonOnClickListener,
                true, -1.0f, -1.0f, null, null, null, null, parentActivity);

        if (dlg != null)
        {
            dlg.show();
        }

        return dlg;
    }


    public static Dialog showMessageBox(String title, String message, String positiveButtonText, OnClickListener positiveButtonOnClickListener,
                                        String neutralButtonText, OnClickListener neutralButtonOnClickListener, String negativeButtonText, OnClickListener negativeButtonOnClickListener,
                                        OnCancelListener onCancelListener)
    {
        // Same defaults, with onCancelListener installed on the Builder.
        AlertDialog dlg = (AlertDialog) buildMessageBox(title, 0, INVALID_ICON_HEIGHT, INVALID_THEME_RESOURCE_ID, null, 0, null, false, message, null,
                null, true, positiveButtonText, positiveButtonOnClickListener, neutralButtonText, neutralButtonOnClickListener, negativeButtonText, negativeButtonOnClickListener,
                true, -1.0f, -1.0f, onCancelListener, null, null, null, null);

        if (dlg != null)
        {
            dlg.show();
        }

        return dlg;
    }

    public static Dialog showMessageBox(String title, String message, String positiveButtonText, OnClickListener positiveButtonOnClickListener,
            String neutralButtonText, OnClickListener neutralButtonOnClickListener, String negativeButtonText, OnClickListener negativeButtonOnClickListener,
            OnDismissListener onDismissListener)
    {
        // Same defaults, with onDismissListener set on the created dialog.
        AlertDialog dlg = (AlertDialog) buildMessageBox(title, 0, INVALID_ICON_HEIGHT, INVALID_THEME_RESOURCE_ID, null, 0, null, false, message, null,
                null, true, positiveButtonText, positiveButtonOnClickListener, neutralButtonText, neutralButtonOnClickListener, negativeButtonText, negativeButtonOnClickListener,
                true, -1.0f, -1.0f, null, onDismissListener, null, null, null);

        if (dlg != null)
        {
            dlg.show();
        }

        return dlg;
    }

    public static Dialog showMessageBox(String title, Integer layoutResourceId, String neutralButtonText, OnClickListener neutralButtonOnClickListener,
            MessageBoxDialogLayoutInflatedCallback messageBoxDialogLayoutInflatedCallback)
    {
        // Layout-based variant: there is no message, and the layout is inflated from
        // layoutResourceId. The Integer is unboxed to int, so it must not be null.
        AlertDialog dlg = (AlertDialog) buildMessageBox(title, 0, INVALID_ICON_HEIGHT, INVALID_THEME_RESOURCE_ID, null, layoutResourceId, null, false, null, null,
                null, true, null, null, neutralButtonText, neutralButtonOnClickListener, null, null,
                true, -1.0f, -1.0f, null, null, messageBoxDialogLayoutInflatedCallback, null, null);

        if (dlg != null)
        {
            dlg.show();
        }

        return dlg;
    }

    public static Dialog showMessageBox(String title, Integer layoutResourceId, String positiveButtonText, OnClickListener positiveButtonOnClickListener,
            String negativeButtonText, OnClickListener negativeButtonOnClickListener, MessageBoxDialogLayoutInflatedCallback messageBoxDialogLayoutInflatedCallback)
    {
        // Layout-based variant with positive and negative buttons; the callback runs after
        // inflation and before show().
        AlertDialog dlg = (AlertDialog) buildMessageBox(title, 0, INVALID_ICON_HEIGHT, INVALID_THEME_RESOURCE_ID, null, layoutResourceId, null, false, null, null,
                null, true, positiveButtonText, positiveButtonOnClickListener, null, null, negativeButtonText, negativeButtonOnClickListener,
                true, -1.0f, -1.0f, null, null, messageBoxDialogLayoutInflatedCallback, null, null);

        if (dlg != null)
        {
            dlg.show();
        }

        return dlg;
    }

    public static Dialog showMessageBox(String title, Integer layoutResourceId, String positiveButtonText, OnClickListener positiveButtonOnClickListener,
            String neutralButtonText, OnClickListener neutralButtonOnClickListener, String negativeButtonText, OnClickListener negativeButtonOnClickListener,
            MessageBoxDialogLayoutInflatedCallback messageBoxDialogLayoutInflatedCallback)
    {
        // Layout-based variant with all three buttons.
        AlertDialog dlg = (AlertDialog) buildMessageBox(title, 0, INVALID_ICON_HEIGHT, INVALID_THEME_RESOURCE_ID, null, layoutResourceId, null, false, null, null,
                null, true, positiveButtonText, positiveButtonOnClickListener, neutralButtonText, neutralButtonOnClickListener, negativeButtonText, negativeButtonOnClickListener,
                true, -1.0f, -1.0f, null, null, messageBoxDialogLayoutInflatedCallback, null, null);

        if (dlg != null)
        {
            dlg.show();
        }

        return dlg;
    }

    public static Dialog showMessageBox(MessageBoxData messageBoxData)
    {
        // Builds from the option fields and shows the dialog only if one could be built.
        AlertDialog dlg = (AlertDialog) buildMessageBox(messageBoxData);

        if (dlg != null)
        {
            dlg.show();
        }

        return dlg;
    }

    /**
     * Resolves MessageBoxData strings and resource ids into plain values and builds the dialog
     * without showing it, so a caller can adjust it before calling show().
     */
    public static Dialog buildMessageBox(MessageBoxData messageBoxData)
    {
        String title = "";

        if (messageBoxData.title != null)
        {
            title = messageBoxData.title;
        }
        else if (messageBoxData.titleResourceId != 0)
        {
            title = StringFormatter.getString(messageBoxData.titleResourceId);
        }
        else
        {
            ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "No title provided for dialog!");
        }

        String message = null;
        String[] messages = null;

        // The first populated source wins; for example, when both messages and message are set,
        // message is ignored.
        if (messageBoxData.messages != null)
        {
            messages = messageBoxData.messages;
        }
        else if (messageBoxData.messagesResourceIds != null)
        {
            messages = new String[messageBoxData.messagesResourceIds.length];
            for (int i = 0; i < messageBoxData.messagesResourceIds.length; i++)
            {
                // A 0 id becomes an empty entry, which still produces its own TextView and
                // padding.
                if (messageBoxData.messagesResourceIds[i] == 0)
                {
                    messages[i] = "";
                }
                else
                {
                    messages[i] = StringFormatter.getString(messageBoxData.messagesResourceIds[i]);
                }
            }
        }
        else if (messageBoxData.message != null)
        {
            message = messageBoxData.message;
        }
        else if (messageBoxData.messageResourceId != 0)
        {
            message = StringFormatter.getString(messageBoxData.messageResourceId);
        }
        else if (messageBoxData.layout != null || messageBoxData.layoutResourceId != 0)
        {
            // no error because message can be part of layout
        }
        else
        {
            ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "No message or layout provided for dialog!");
            // The empty message keeps the dialog from being built with no body source at all.
            message = "";
        }

        String positiveButtonText = null;

        // Each button text follows the same rule: the string first, then a non-zero resource id,
        // otherwise null, which leaves that button out.
        if (messageBoxData.positiveButtonText != null)
        {
            positiveButtonText = messageBoxData.positiveButtonText;
        }
        else if (messageBoxData.positiveButtonTextResourceId != 0)
        {
            positiveButtonText = StringFormatter.getString(messageBoxData.positiveButtonTextResourceId);
        }

        String neutralButtonText = null;

        if (messageBoxData.neutralButtonText != null)
        {
            neutralButtonText = messageBoxData.neutralButtonText;
        }
        else if (messageBoxData.neutralButtonTextResourceId != 0)
        {
            neutralButtonText = StringFormatter.getString(messageBoxData.neutralButtonTextResourceId);
        }

        String negativeButtonText = null;

        if (messageBoxData.negativeButtonText != null)
        {
            negativeButtonText = messageBoxData.negativeButtonText;
        }
        else if (messageBoxData.negativeButtonTextResourceId != 0)
        {
            negativeButtonText = StringFormatter.getString(messageBoxData.negativeButtonTextResourceId);
        }

        // A WeakReference that has been cleared yields null here, and buildMessageBox then falls
        // back to the main activity.
        return buildMessageBox(title, messageBoxData.iconResourceId, messageBoxData.iconHeight, messageBoxData.themeResourceId, messageBoxData.layout, messageBoxData.layoutResourceId, messageBoxData.layoutPadding,
                messageBoxData.useScrollView, message, messages, messageBoxData.paddingBetweenMessages, messageBoxData.isCancelable,
                positiveButtonText, messageBoxData.positiveButtonOnClickListener, neutralButtonText, messageBoxData.neutralButtonOnClickListener,
                negativeButtonText, messageBoxData.negativeButtonOnClickListener, messageBoxData.showDefaultButtonIfNoButtonsWereSpecified,
                messageBoxData.dialogMinimWidthFactorFromDisplayWidth, messageBoxData.dialogMinimHeightFactorFromDisplayHeight, messageBoxData.onCancelListener,
                messageBoxData.onDismissListener, messageBoxData.messageBoxDialogLayoutInflatedCallback, messageBoxData.messageBoxAboutToGetShownCallback,
                messageBoxData.parentActivity != null ? messageBoxData.parentActivity.get() : null);
    }

    /**
     * NewApi lint is suppressed; the newer-API calls below are guarded at runtime by
     * DeviceInfo.supportsApiLevel checks.
     */
    @SuppressLint("NewApi")
	private static Dialog buildMessageBox(String title, int iconResourceId,
                                      int iconHeight, int themeResourceId, View layout, int layoutResourceId, Rect layoutPadding,
                                      boolean useScrollView, String message, String[] messages, Integer paddingBetweenMessages, boolean isCancelable,
                                      String positiveButtonText, OnClickListener positiveButtonOnClickListener,
                                      String neutralButtonText, OnClickListener neutralButtonOnClickListener,
                                      String negativeButtonText, OnClickListener negativeButtonOnClickListener,
                                      boolean showDefaultButtonIfNoButtonsWereSpecified,
                                      final float dialogMinimWidthFactorFromDisplayWidth, final float dialogMinimHeightFactorFromDisplayHeight,
                                      OnCancelListener onCancelListener, OnDismissListener onDismissListener,
                                      MessageBoxDialogLayoutInflatedCallback messageBoxDialogLayoutInflatedCallback,
                                      MessageBoxAboutToGetShownCallback messageBoxAboutToGetShownCallback,
                                      Activity parentActivity)
    {
        AlertDialog dlg;

        // An explicit parent activity takes precedence over the main activity.
        Activity activity = parentActivity != null ? parentActivity : GlobalClassAccess.getMainActivity().getActivity();

        // A dialog cannot be attached to a missing or finishing activity, so null is returned and
        // no caller calls show().
        if ((activity == null) || activity.isFinishing())
        {
            ManagedLog.i("", "Could not show message box because main activity instance is not running or finishing (%s)", title);
            dlg = null;
        }
        else
        {
            Builder alertBuilder;

            // The Builder constructor with a theme argument needs Honeycomb; below that level the
            // theme is silently ignored.
            if ((themeResourceId != INVALID_THEME_RESOURCE_ID) && DeviceInfo.supportsApiLevel(VERSION_CODES.HONEYCOMB))
            {
                alertBuilder = new Builder(activity, themeResourceId);
            }
            else
            {
                alertBuilder = new Builder(activity);
            }

            if (iconResourceId != 0)
            {
                if (iconHeight <= INVALID_ICON_HEIGHT)
                {
                    alertBuilder.setIcon(iconResourceId);
                }
                else
                {
                    Drawable drawable = activity.getResources().getDrawable(iconResourceId);
                    if (drawable instanceof BitmapDrawable)
                    {
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        // The width keeps the aspect ratio: a 64x32 bitmap with iconHeight 48
                        // becomes 96x48, because 64 * (48 / 32) = 96.
                        drawable = new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ((float) iconHeight / bitmap.getHeight())), iconHeight, true));
                        alertBuilder.setIcon(drawable);
                    }
                    else
                    {
                        // Drawables that are not bitmaps cannot be rescaled here, so they are used
                        // at their own size after a warning.
                        ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "Cannot resize drawable for alert dialog");
                        alertBuilder.setIcon(drawable);
                    }
                }
            }

            alertBuilder.setTitle(title);

            // The Builder message is skipped when the scroll-view path will show the text in its
            // own TextView. For example, useScrollView true with no layout and no layout id leaves
            // the Builder without a message.
            if ((message != null) && !(useScrollView && (layout == null) && (layoutResourceId == 0)))
            {
                alertBuilder.setMessage(message);
            }

            alertBuilder.setCancelable(isCancelable);

            boolean atLeastOneButtonWasSet = false;

            if (positiveButtonText != null)
            {
                // A no-op listener is used when none is given; AlertDialog dismisses itself after
                // any button click either way.
                alertBuilder.setPositiveButton(positiveButtonText, positiveButtonOnClickListener == null ? new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // nothing to do here
                    }
                } : positiveButtonOnClickListener);
                atLeastOneButtonWasSet = true;
            }

            if (neutralButtonText != null)
            {
                alertBuilder.setNeutralButton(neutralButtonText, neutralButtonOnClickListener == null ? new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // nothing to do here
                    }
                } : neutralButtonOnClickListener);
                atLeastOneButtonWasSet = true;
            }

            if (negativeButtonText != null)
            {
                alertBuilder.setNegativeButton(negativeButtonText, negativeButtonOnClickListener == null ? new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // nothing to do here
                    }
                } : negativeButtonOnClickListener);
                atLeastOneButtonWasSet = true;
            }

            // Applies only when all three button texts were null.
            if (!atLeastOneButtonWasSet && showDefaultButtonIfNoButtonsWereSpecified)
            {
                alertBuilder.setPositiveButton(StringFormatter.getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // nothing to do here
                    }
                });
            }

            // The cancel listener goes on the Builder; the dismiss listener is set later on the
            // created dialog.
            if (onCancelListener != null)
            {
                alertBuilder.setOnCancelListener(onCancelListener);
            }

            // The dialog is created before the content view is attached, because setView with
            // spacing is called on the AlertDialog itself.
            dlg = alertBuilder.create();

            // Custom views are built only when no layout was supplied and either a scroll view is
            // wanted or a messages array exists. A single message without scrolling stays in the
            // Builder.
            if ((layout == null) && (layoutResourceId == 0) && (useScrollView || ((messages != null) && (messages.length > 0))))
            {
                if (message != null && messages == null)
                {
                    // A lone message is treated as a one-element list, so scrolling works the same
                    // way for both inputs.
                    messages = new String[] { message };
                }

                // If useScrollView is set but there is no text at all, or the array is empty, no
                // view is created and the dialog has no content view.
                if ((messages != null) && (messages.length > 0))
                {
                    if (messages.length == 1)
                    {
                        TextView messageTextView = new TextView(activity, null, android.R.style.Theme_Dialog);
                        messageTextView.setText(messages[0]);
                        layout = messageTextView;
                    }
                    else
                    {
                        // Two or more messages are stacked vertically, one TextView each.
                        LinearLayout linearLayout = new LinearLayout(activity);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);

                        for (int i = 0; i < messages.length; i++)
                        {
                            String msg = messages[i];

                            TextView messageTextView = new TextView(activity, null, android.R.style.Theme_Dialog);
                            messageTextView.setText(msg);

                            // Example: three messages with padding 10 give the first two views a
                            // 10-pixel bottom padding and the last none.
                            if ((paddingBetweenMessages != null) && (i != messages.length - 1))
                            {
                                // padding for left, top, right, bottom
                                messageTextView.setPadding(0, 0, 0, paddingBetweenMessages);
                            }

                            linearLayout.addView(messageTextView);
                        }

                        layout = linearLayout;
                    }
                }
            }

            boolean layoutResourceWasInflated = false;

            // Inflated only when no view exists yet, and without a parent, so it is attached only
            // through setView below.
            if ((layout == null) && (layoutResourceId != 0))
            {
                LayoutInflater layoutInflater = activity.getLayoutInflater();
                layout = layoutInflater.inflate(layoutResourceId, null);
                layoutResourceWasInflated = true;
            }

            if (layout != null)
            {
                // The wrap applies to supplied, inflated and generated views alike.
                if (useScrollView)
                {
                    // put into scroll view if user wants it
                    ScrollView scrollView = new ScrollView(activity);
                    scrollView.addView(layout);
                    layout = scrollView;
                }

                if (layoutPadding != null)
                {
                    // padding for left, top, right, bottom
                    dlg.setView(layout, layoutPadding.left, layoutPadding.top, layoutPadding.right, layoutPadding.bottom);
                }
                else
                {
                    dlg.setView(layout);
                }
            }

            // The minimum sizes are set on the content view, which is the ScrollView if one was
            // added, and are based on the activity window's visible frame. Example: a
            // 1080-pixel-wide frame with factor 0.8 gives a minimum width of 864 pixels, with the
            // fraction truncated by the int cast.
            if ((layout != null) && ((dialogMinimWidthFactorFromDisplayWidth > 0.0f) || (dialogMinimHeightFactorFromDisplayHeight > 0.0f)))
            {
                Rect displayRectangle = new Rect();
                Window window = activity.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

                int displayWidth = displayRectangle.width();
                int displayHeight = displayRectangle.height();

                if (dialogMinimWidthFactorFromDisplayWidth > 0.0f)
                {
                    layout.setMinimumWidth((int) (displayWidth * dialogMinimWidthFactorFromDisplayWidth));
                }

                if (dialogMinimHeightFactorFromDisplayHeight > 0.0f)
                {
                    layout.setMinimumHeight((int) (displayHeight * dialogMinimHeightFactorFromDisplayHeight));
                }
            }

            // Fires only for views inflated from layoutResourceId, never for a supplied layout or
            // generated message views, and always before show().
            if (layoutResourceWasInflated && (messageBoxDialogLayoutInflatedCallback != null))
            {
                messageBoxDialogLayoutInflatedCallback.onDialogLayoutInflated(dlg, layout);
            }

            if (onDismissListener != null)
            {
                dlg.setOnDismissListener(onDismissListener);
            }

            if (messageBoxAboutToGetShownCallback != null)
            {
                // Dialog.setOnShowListener needs API level 8.
                if (DeviceInfo.supportsApiLevel(VERSION_CODES.FROYO))
                {
                    dlg.setOnShowListener(new OnShowListener()
                    {
                        @Override
                        public void onShow(DialogInterface dialog)
                        {
                            // Runs after the dialog window has been shown.
                            messageBoxAboutToGetShownCallback.onMessageBoxAboutToGetShown((AlertDialog)dialog);
                        }
                    });
                }
                else
                {
                    // as an alternative mechanism listen to layout manager to get notified when dialog size has been calculated

                    final View dialogLayout = layout;

                    final AlertDialog dialog = dlg;

                    // The first global layout pass of the content view stands in for the show
                    // event.
                    layout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            // The listener removes itself on the first pass, so the callback fires
                            // only once even though layouts repeat.
                            dialogLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            // raise callback
                            messageBoxAboutToGetShownCallback.onMessageBoxAboutToGetShown(dialog);
                        }
                    });
                }
            }
        }

        // Null only when no usable activity was found; otherwise the dialog is created but not yet
        // shown.
        return dlg;
    }
}
