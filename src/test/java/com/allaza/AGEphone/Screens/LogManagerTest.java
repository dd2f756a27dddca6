/*
 * Puts two .log files and one .txt file into the storage folder, starts the LogManager activity
 * and checks that only the two .log files are listed. It then ticks the first row's checkbox, taps
 * delete and confirms the dialog. Finally it checks that exactly one log file is gone, both from
 * the list and from the disk.
 */
package com.allaza.AGEphone.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.allaza.AGEphone.Activity.UserInterface.LayoutManager;
import com.allaza.AGEphone.Activity.UserInterface.LogManager.LogManager;
import com.allaza.AGEphone.Helper.FileUtils;
import com.allaza.AGEphoneLibraryBase.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The log manager screen as the manifest declares it: lists the log files and deletes the checked one. */
@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {

    @Test
    public void listsLogFilesAndDeletesTheCheckedOne() throws Exception {
        File folder = new File(FileUtils.getStorageFilePath());
        folder.mkdirs();
        File first = new File(folder, "20260101_100000.log");
        File second = new File(folder, "20260102_100000.log");
        // All three creates must return true, so files already present from an earlier run fail
        // the test here instead of changing the count.
        assertTrue(first.createNewFile() && second.createNewFile() && new File(folder, "notes.txt").createNewFile());

        // the main screen, which opens the log manager, has set up the layout inflater
        LayoutManager.initialize(RuntimeEnvironment.getApplication());
        LogManager logManager = Robolectric.buildActivity(LogManager.class).setup().get();
        ListView list = (ListView) logManager.findViewById(R.id.logManagerList);
        // Robolectric lays out no list rows by itself; populateItems creates the child views so
        // that getChildAt(0) below has a checkbox.
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());

        ((CheckBox) list.getChildAt(0).findViewById(R.id.logManagerItemCheckbox)).setChecked(true);
        logManager.findViewById(R.id.logManagerDeleteButton).performClick();
        // The looper is idled after the click and again after the confirm, because the dialog and
        // the refreshed list only appear once the posted work has run.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getAdapter().getCount());
        // Which file row 0 shows depends on the list order, so these two asserts only require that
        // exactly one of the two files survives.
        assertFalse(first.exists() && second.exists());
        assertTrue(first.exists() || second.exists());
    }
}
