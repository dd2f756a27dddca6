/*
 * Lists the .log files in the storage folder as checkable rows and lets the user share or delete
 * the checked files, or one file through a context menu. The list adapter rebuilds its rows from
 * the folder on creation, on every resume and after deletions, keeping checked states by file
 * name. When a checkbox changes, the adapter calls back here so the select button label can
 * follow. Deleting goes through ConfirmationDialogFragment: the pending items ride in the dialog's
 * arguments under a fixed tag, and onPositiveButton reads them back from the fragment found by
 * that tag before removing the files.
 */
package com.allaza.AGEphone.Activity.UserInterface.LogManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.allaza.AGEphone.Activity.BaseActivityClasses;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.FileUtils;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both callback interfaces: the adapter forwards checkbox changes, and the confirmation
 * dialog forwards its button presses.
 */
public class LogManager extends BaseActivityClasses.BaseFragmentActivity implements LogManagerItemView.OnLogManagerItemSelectionChangedListener, ConfirmationDialogFragment.ConfirmationDialogListener
{
    private static final String LOG_TAG = "LogManager";

    /**
     * Context menu item ids; the cancel entry is added without an id, so it gets Menu.NONE (0) and
     * falls to the default branch in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_SHARE_ITEM = 1;
    private static final int CONTEXT_MENU_DELETE_ITEM = 2;

    private LogManagerListAdapter listAdapter = null;

    private Button selectButton = null;

    private ListView list = null;

    /**
     * The tag lets showDeleteConfirmationDialog avoid opening a second dialog and lets
     * onPositiveButton find the open one again.
     */
    private static final String FRAGMENT_TAG_CONFIRMATION_DIALOG = "confirmation_dialog";
    /**
     * Key under which the items awaiting deletion are stored in the dialog's arguments, so they
     * stay with the fragment rather than in a field of this activity.
     */
    private static final String DIALOG_ARGS_KEY_ITEMS = "items";

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onCreate() Instance: %s", hashCode());
        super.onCreate(savedInstanceState);

        // Set display orientation according to user setting for now.
        UserInterface.checkAndUpdateDisplayOrientationAccordingToUserSetting(this);

        setContentView(R.layout.log_manager);

        list = (ListView) findViewById(R.id.logManagerList);
        // Registering the list makes a long press open the context menu, with an
        // AdapterContextMenuInfo carrying the row position.
        registerForContextMenu(list);

        listAdapter = new LogManagerListAdapter();
        // initialize stores this activity as the selection listener and reads the folder at once,
        // so the adapter already holds rows when it is attached.
        listAdapter.initialize(this);
        list.setAdapter(listAdapter);

        LinearLayout emptyList = (LinearLayout) findViewById(R.id.logManagerEmptyList);
        // The empty layout is shown instead of the list whenever the adapter count is 0.
        list.setEmptyView(emptyList);

        selectButton = (Button) findViewById(R.id.logManagerSelectButton);
        selectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LogManager.this.onSelectButtonClicked();
            }
        });

        Button shareButton = (Button) findViewById(R.id.logManagerShareButton);
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LogManager.this.onShareButtonClicked();
            }
        });

        Button deleteButton = (Button) findViewById(R.id.logManagerDeleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LogManager.this.onDeleteButtonClicked();
            }
        });

        Button closeButton = (Button) findViewById(R.id.logManagerCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LogManager.this.onCloseButtonClicked();
            }
        });
    }

    @Override
    protected void onStop()
    {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onStop() Instance: %s", hashCode());
        super.onStop();
    }

    @Override
    protected void onStart()
    {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onStart() Instance: %s", hashCode());
        super.onStart();
    }

    @Override
    protected void onPause()
    {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onPause() Instance: %s", hashCode());
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onResume() Instance: %s", hashCode());
        super.onResume();

        // Rereads the folder on each resume, so files added or removed while the screen was hidden
        // show up; rows whose file name still exists keep their checked state.
        listAdapter.refresh();
    }

    @Override
    protected void onDestroy()
    {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onDestroy() Instance: %s", hashCode());
        super.onDestroy();
    }

    private void onSelectButtonClicked()
    {
        // Toggles the selection: with 3 rows and 2 checked, 3 != 2 gives selectAll(true); with all
        // 3 checked, selectAll(false). Rebinding the rows changes their checkboxes, and those
        // changes update the button label through onLogManagerItemSelectionChanged.
        listAdapter.selectAll(!listAdapter.allItemsAreSelected());
    }

    private void onShareButtonClicked()
    {
        List<LogManagerItemData> items = listAdapter.getSelectedItems();
        shareItems(items);
    }

    private void onDeleteButtonClicked()
    {
        ArrayList<LogManagerItemData> items = listAdapter.getSelectedItems();

        // An empty selection is handled inside showDeleteConfirmationDialog, which returns without
        // showing a dialog.
        showDeleteConfirmationDialog(items);
    }

    private void shareItems(final List<LogManagerItemData> items)
    {
        ManagedLog.i(LOG_TAG, "shareItems() Sharing %d items...", items.size());

        ArrayList<Uri> uris = new ArrayList<Uri>();

        try
        {
            // Collect the Uris of all existing selected files.
            for(LogManagerItemData itemData : items)
            {
                // File paths are rebuilt from the storage folder plus the item name, so an item
                // only points to a file that still sits in that folder.
                String selectedItemPath = FileUtils.appendToPath(FileUtils.getStorageFilePath(), itemData.getName());
                // A file removed since the last refresh is skipped with a warning, and the rest
                // are still shared.
                if(FileUtils.doesFileExist(selectedItemPath) == false)
                {
                    ManagedLog.w(LOG_TAG, "shareItems() File \"%s\" does not exist.", selectedItemPath);
                    continue;
                }

                ManagedLog.w(LOG_TAG, "shareItems() Adding file \"%s\"...", selectedItemPath);

                // Get Uri of file path.
                Uri selectedItemUri = FileUtils.getUriForFile(selectedItemPath);

                // Add the Uri to the list.
                uris.add(selectedItemUri);
            }

            // If none of the files exist, no share intent is started.
            if(uris.isEmpty())
            {
                ManagedLog.i(LOG_TAG, "shareItems() No files.");
            }
            else
            {
                ManagedLog.i(LOG_TAG, "shareItems() Creating share intent...");

                // Construct share link text.
                String title = StringFormatter.getString(R.string.share_log_subject);
                String dialogTitle = StringFormatter.getString(R.string.share_log_title);
                String body = StringFormatter.getString(R.string.share_log_message);

                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                // All Uris go into one ACTION_SEND_MULTIPLE intent as a parcelable list under
                // EXTRA_STREAM, next to the subject and body text.
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                // Send the link to the user using a subsequent chooser
                Intent selectorIntent = Intent.createChooser(emailIntent, dialogTitle);

                // Use a constant request code for now...
                ManagedLog.i(LOG_TAG, "shareItems() Starting activity for result...");
                this.startActivityForResult(selectorIntent, 0);
            }
        }
        catch(Exception e)
        {
            // Any exception while building Uris or starting the chooser ends the share; it is only
            // logged, and no Uris are sent.
            ManagedLog.e(LOG_TAG, "shareItems() Could not share items: " + e.getMessage());
        }
    }

    /**
     * Shows up a confirmation dialog asking whether the given items should really be deleted.
     * @param items The items that should be deleted.
     */
    private void showDeleteConfirmationDialog(final ArrayList<LogManagerItemData> items)
    {
        ManagedLog.i(LOG_TAG, "showDeleteConfirmationDialog() Deleting %d items.", items.size());

        // Nothing to delete, so no dialog is shown.
        if(items.size() == 0)
        {
            return;
        }

        FragmentManager fragmentManger = getSupportFragmentManager();
        Fragment dialogFragment = fragmentManger.findFragmentByTag(FRAGMENT_TAG_CONFIRMATION_DIALOG);
        // If a confirmation dialog is already open under the tag, this request is ignored, and
        // that dialog keeps the items it was created with.
        if(dialogFragment == null)
        {
            Bundle arguments = new Bundle();

            arguments.putInt(ConfirmationDialogFragment.KEY_TITLE_STRING_ID, R.string.confirmation_dialog_heading);
            arguments.putInt(ConfirmationDialogFragment.KEY_MESSAGE_STRING_ID, R.string.confirm_delete_logs);
            // Works because LogManagerItemData is Parcelable; the list is read back in
            // onPositiveButton.
            arguments.putParcelableArrayList(DIALOG_ARGS_KEY_ITEMS, items);

            ConfirmationDialogFragment confirmationDialog = new ConfirmationDialogFragment();
            confirmationDialog.setArguments(arguments);
            confirmationDialog.show(getSupportFragmentManager(), FRAGMENT_TAG_CONFIRMATION_DIALOG);
        }
    }

    private void deleteItems(final List<LogManagerItemData> items)
    {
        ManagedLog.i(LOG_TAG, "deleteItems() Deleting %d items.", items.size());

        if(items.size() == 0)
        {
            return;
        }

        // Each file is deleted by folder plus name, and the result of deleteFile is not checked.
        for (LogManagerItemData itemData : items)
        {
            String selectedItemPath = FileUtils.appendToPath(FileUtils.getStorageFilePath(), itemData.getName());
            ManagedLog.i(LOG_TAG, "deleteItems() Deleting file \"%s\"...", selectedItemPath);
            FileUtils.deleteFile(selectedItemPath);
        }

        // The refresh drops the rows of deleted files and keeps the checked state of the remaining
        // rows by name.
        listAdapter.refresh();
    }

    private void onCloseButtonClicked()
    {
        this.finish();
    }

    /**
     * Called through the adapter whenever a row's checkbox changes. The label offers "unselect
     * all" only while every row is checked, which matches the toggle in onSelectButtonClicked.
     */
    public void onLogManagerItemSelectionChanged()
    {
        if(listAdapter.allItemsAreSelected())
        {
            selectButton.setText(StringFormatter.getText(R.string.unselect_all_logs));
        }
        else
        {
            selectButton.setText(StringFormatter.getText(R.string.select_all_logs));
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        ManagedLog.v(LOG_TAG, "onCreateContextMenu()");
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(Menu.NONE, CONTEXT_MENU_SHARE_ITEM, Menu.NONE, StringFormatter.getString(R.string.share_single_log));
        menu.add(Menu.NONE, CONTEXT_MENU_DELETE_ITEM, Menu.NONE, StringFormatter.getString(R.string.delete_single_log));
        // The cancel entry has no action of its own; choosing it just closes the menu.
        menu.add(R.string.cancel);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // True for the share and delete entries; any other id, including the cancel entry's 0,
        // returns false.
        boolean handledEvent = true;
        ManagedLog.v(LOG_TAG, "onContextItemSelected() itemId = " + item.getItemId());
        switch(item.getItemId())
        {
            case CONTEXT_MENU_SHARE_ITEM:
            case CONTEXT_MENU_DELETE_ITEM:
            {
                // The position refers to the adapter's current rows, so the item is looked up
                // before any refresh can change them.
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                LogManagerItemData itemData = (LogManagerItemData) listAdapter.getItem(menuInfo.position);

                // The single row is wrapped in a list so it uses the same share and delete paths
                // as the button actions, whether or not it is checked.
                ArrayList<LogManagerItemData> listItemData = new ArrayList<LogManagerItemData>(1);
                listItemData.add(itemData);
                switch(item.getItemId())
                {
                    case CONTEXT_MENU_SHARE_ITEM:
                        shareItems(listItemData);
                        break;

                    case CONTEXT_MENU_DELETE_ITEM:
                        showDeleteConfirmationDialog(listItemData);
                        break;
                }
            }
            break;
            default:
                handledEvent = false;
                break;
        }

        return handledEvent;
    }

    @Override
    public void onContextMenuClosed(Menu menu)
    {
        ManagedLog.v(LOG_TAG, "onContextMenuClosed()");
    }

    /**
     * Pressing the OK button.
     */
    public void onPositiveButton()
    {
        Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CONFIRMATION_DIALOG);
        // Without the dialog fragment the pending items are lost, so nothing is deleted.
        if(dialogFragment == null)
        {
            ManagedLog.w(LOG_TAG, "onPositiveButton() Confirmation dialog is null.");
        }
        else
        {
            Bundle arguments = dialogFragment.getArguments();
            // The same list that showDeleteConfirmationDialog stored under DIALOG_ARGS_KEY_ITEMS,
            // read back from the dialog's arguments.
            ArrayList<LogManagerItemData> items = arguments.getParcelableArrayList(DIALOG_ARGS_KEY_ITEMS);

            ManagedLog.i(LOG_TAG, "onPositiveButton() Deleting %d items.", items.size());
            deleteItems(items);
        }
    }

    /**
     * Pressing the cancel button.
     */
    public void onNegativeButton()
    {
        // Currently we do nothing on cancel.
    }
}
