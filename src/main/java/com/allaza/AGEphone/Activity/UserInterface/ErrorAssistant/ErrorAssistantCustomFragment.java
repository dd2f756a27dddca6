/*
 * Base for fragments shown over a step fragment through showCustomFragment. Each one stores the
 * tag of its parent fragment in its arguments and looks the parent up by that tag in the
 * activity's fragment manager. dispose and handleErrorUpdated are passed on to that parent, and do
 * nothing if it cannot be found. A setArguments overload must run before the fragment is created,
 * because onCreate reads the tag from the arguments and finishes the activity when no
 * ErrorAssistantFragment carries it.
 */
package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.allaza.AGEphone.Helper.ErrorManager;

public abstract class ErrorAssistantCustomFragment extends ErrorAssistantFragment {
    private static final String LOG_TAG = "ErrorAssistantCustomFragment";
    private static final String ARGUMENTS_IDENTIFIER_PARENT_FRAGMENT_TAG = "parentFragmentTag";

    /**
     * onCreate overwrites this with the tag from the arguments, so a tag given only through the
     * constructor does not last past onCreate.
     */
    public String parentFragmentTag;

    public ErrorAssistantCustomFragment() {
    }

    public ErrorAssistantCustomFragment(String parentFragmentTag) {
        this.parentFragmentTag = parentFragmentTag;
    }

    public void setArguments(String parentFragmentTag) {
        Bundle arguments = new Bundle();
        setArguments(arguments, parentFragmentTag);
    }

    /**
     * Adds the tag to the caller's bundle and keeps the bundle's other entries.
     */
    public void setArguments(Bundle bundle, String parentFragmentTag) {
        bundle.putString(ARGUMENTS_IDENTIFIER_PARENT_FRAGMENT_TAG, parentFragmentTag);

        this.setArguments(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity parentActivity = getActivity();

        // parentFragmentTag must be at hand...
        parentFragmentTag = getArguments().getString(ARGUMENTS_IDENTIFIER_PARENT_FRAGMENT_TAG);
        // A custom fragment cannot work without its parent, so a missing parent finishes the whole
        // activity.
        ErrorAssistantFragment parentFragment = getParentFragmentOrNull();
        if (parentFragment == null) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid fragment setup (%s)", parentFragmentTag);
            parentActivity.finish();
        }
    }

    protected ErrorAssistantFragment getParentFragmentOrNull() {
        FragmentActivity parentActivity = getActivity();
        FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentByTag(parentFragmentTag);
        // Null when no fragment carries the tag or the fragment found is not an
        // ErrorAssistantFragment.
        ErrorAssistantFragment parentFragment = (fragment != null && fragment instanceof ErrorAssistantFragment) ? (ErrorAssistantFragment) fragment : null;
        return parentFragment;
    }

    @Override
    public void dispose(boolean canBeReusedInFuture, boolean canceled) {
        ErrorAssistantFragment parentFragment = getParentFragmentOrNull();
        if (parentFragment != null) {
            // The activity disposes whatever is on top in onStop, so a custom fragment on top
            // passes the dispose on to the step beneath it.
            parentFragment.dispose(canBeReusedInFuture, canceled);
        }
    }

    @Override
    public void handleErrorUpdated(Intent errorUpdateIntent) {
        ErrorAssistantFragment parentFragment = getParentFragmentOrNull();
        if (parentFragment != null) {
            parentFragment.handleErrorUpdated(errorUpdateIntent);
        }
    }

    public String getParentFragmentTag() {
        return parentFragmentTag;
    }
}
