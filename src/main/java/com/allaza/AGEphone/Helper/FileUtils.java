/*
 * Static helpers manage the app's files: they pick a writable base folder, check, list, read and
 * delete files, and trim a folder by total size or by file age. The base folder is external
 * storage when it is mounted and passes a write probe, otherwise the app's internal files folder,
 * with the app name appended in both cases. Trimming uses the two FileFilter classes below. Both
 * accept only recording files (names starting "Recording" or "Message" and ending in .wav or .ogg)
 * or .log files, so the delete passes leave all other files alone. Many methods catch exceptions,
 * log them through ManagedLog and return a default value (false, an empty string, an empty array
 * or list) instead of throwing.
 */
package com.allaza.AGEphone.Helper;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.FileAgeLimit;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.FileSizeLimit;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphoneLibraryBase.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileUtils
{
    /***********************************************************************************************
     * LOG_TAG
     **********************************************************************************************/
    private static final String LOG_TAG = "FileUtils";

    /**
     * A name must end with one of these extensions, and start with "Recording" or "Message", for
     * isRecordingFile to treat it as a recording. The static block below fills the list once and
     * the shown code never changes it afterwards.
     */
    private static final ArrayList<String> recordingFileExtensionsList;

    static
    {
        recordingFileExtensionsList = new ArrayList<String>();
        recordingFileExtensionsList.add(".wav");
        recordingFileExtensionsList.add(".ogg");
    }

    /**
     * appendToPath puts this separator between two non-empty parts, unless the left part already
     * ends with it.
     */
    public static final String PATH_DELIMITER = "/";
    /***********************************************************************************************
     * createFileIfItDoesNotExist
     **********************************************************************************************/
    public static void createFileIfItDoesNotExist(String fullFilename)
    {
        try
        {
            File file = new File(fullFilename);

            if (file.exists())
            {
                ManagedLog.i(LOG_TAG,
                             "createFileIfItDoesNotExist() File \"" +
                             fullFilename + "\" does already exist");
            }
            else
            {
                ManagedLog.i(LOG_TAG,
                             "createFileIfItDoesNotExist() Creating file \"" +
                             fullFilename + "\"");
                // createNewFile returns false instead of throwing if the file appeared since the
                // exists() check, and that result is ignored. An IOException, for example when the
                // parent folder is missing, reaches the catch below and is only logged, so the
                // caller can't tell whether the file now exists.
                file.createNewFile();
            }
        }
        catch (Exception createFileException)
        {
            ManagedLog.e(LOG_TAG,
                          "createFileIfItDoesNotExist() Error creating file \"" +
                          fullFilename + "\": " + createFileException.getMessage());
        }
    }

    /***********************************************************************************************
     * createFolderIfItDoesNotExist
     **********************************************************************************************/
    public static void createFolderIfItDoesNotExist(String fullFilename)
    {
        try
        {
            File folder = new File(fullFilename);

            // An existing directory is left untouched. An existing non-directory path raises an
            // Error. Error is not a subclass of Exception, so the handler below does not catch it
            // and it propagates to the caller.
            if (folder.exists())
            {
                if (folder.isDirectory())
                {
                    // Folder does already exist
                }
                else
                {
                    throw new Error("File already exists");
                }
            }
            else
            {
                ManagedLog.i(LOG_TAG,
                             "createFolderIfItDoesNotExist() Creating folder \"" +
                             fullFilename + "\"");

                // mkdirs also creates any missing parent folders. Its boolean result is not
                // checked, so a failed creation is neither logged nor reported to the caller.
                folder.mkdirs();
            }
        }
        catch (Exception createFolderException)
        {
            ManagedLog.e(LOG_TAG,
                          "createFolderIfItDoesNotExist() Error creating folder \"" +
                          fullFilename + "\": " + createFolderException.getMessage());
        }
    }

    /***********************************************************************************************
     * hasWriteableSdCard
     **********************************************************************************************/
    public static boolean hasWriteableSdCard()
    {
        boolean result = false;

        // Create a "SdCardIsWriteable" Flag which securly returns <false> if all further checks fail

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // A mounted state alone is not enough: this additionally tries to create and write a
            // folder on the storage before reporting true.
            result = isSdCardWriteable();
        }

        return result;
    }

    /***********************************************************************************************
     * isSdCardWriteable
     **********************************************************************************************/
    private static boolean isSdCardWriteable()
    {
        // The probe targets the DCIM folder under the external storage root. isPathWriteable
        // creates that folder if it is missing, so this check can create it as a side effect. If
        // getSdCardPath returned an empty string, the probe path becomes "/DCIM".
        String sdCardPath = getSdCardPath() + "/DCIM";
        return isPathWriteable(sdCardPath);
    }


    /***********************************************************************************************
     * isPathWriteable
     * Test writing by trying to create the directory, if not already existent.
     **********************************************************************************************/
    public static boolean isPathWriteable(String pathName)
    {
        boolean result = false;

        try
        {
            File file = new File(pathName);
            // Short-circuit order matters: mkdirs is only attempted when the path is not already a
            // directory. If a regular file sits at the path, isDirectory is false and mkdirs
            // fails, so the result is false.
            if (!file.isDirectory() && !file.mkdirs())
            {
                result = false;
            }
            else
            {
                // The path is a directory by now, either existing or just created, and the answer
                // is the directory's own write permission.
                result = file.canWrite();
            }
        }
        catch (Exception e)
        {
            result = false;
            ManagedLog.w(
                    LOG_TAG,
                    "isPathWriteable() Could not check " +
                            "if path is writeable, assuming not writeable: " + e.getMessage());
        }

        return result;
    }


    /***********************************************************************************************
     * getApplicationBasePath
     **********************************************************************************************/
    public static String getApplicationBasePath()
    {
        // This empty string is returned unchanged when the settings can't be read, so callers must
        // handle an empty base path.
        String resultFilePath = "";

        try
        {
            // A new settings wrapper is built over the application's settings accessor on every
            // call, so the path reflects the settings as they are at call time.
            CurrentGeneralSettings currentGeneralSettings = new CurrentGeneralSettings(ApplicationBase.getSettingsAccessor());

            resultFilePath = currentGeneralSettings.getWriteableFilePath();

            ManagedLog.d(LOG_TAG, "getApplicationBasePath() result : %s", resultFilePath);

        }
        catch (Exception e)
        {
            ManagedLog.e(LOG_TAG, "getCustomAnsweringMachineAnnounceFileFullPath() Error: " + e.getMessage());
        }

        return resultFilePath;
    }


    /***********************************************************************************************
     * ifOverFileSizeLimitDelete
     **********************************************************************************************/
    public static boolean ifOverFileSizeLimitDelete(String directoryPath, FileSizeLimit limitSize)
    {
        File directory = new File(directoryPath);

        // getDirectorySize counts every file, including those in subfolders and files that are
        // neither recordings nor logs. The delete passes below only remove recordings and logs
        // directly in this folder, so files they cannot remove still count toward the total.
        long currentSize = FileUtils.getDirectorySize(directory);
        long limitSizeValue = limitSize.getFileSizeLimitationInBytes();

        ManagedLog.d(LOG_TAG, "ifOverFileLimitDelete() currentSize: %s", currentSize);
        ManagedLog.d(LOG_TAG, "ifOverFileLimitDelete() limitSize: %s", limitSize);
        ManagedLog.d(LOG_TAG, "ifOverFileLimitDelete() limitSize: %s", limitSizeValue);

        // Returning false means nothing was deleted. UNLIMITED is tested first, so its byte value
        // is never compared. Example: with a 10 MB limit and 8 MB in use, the method returns false
        // at once.
        if (limitSize.equals(FileSizeLimit.UNLIMITED) ||  currentSize <= limitSizeValue)
        {
            ManagedLog.d(LOG_TAG, "ifOverFileLimitDelete() file size limit not reached");

            return false;
        }

        // Log path of memory card
        ManagedLog.d(LOG_TAG, "ifOverFileLimitDelete() getSdCardPath() : %s", FileUtils.getSdCardPath());

        // delete files that individually break the file size limit
        File[] filesToDelete = directory.listFiles(FileUtils.getFileSizeFilter(limitSize));

        // listFiles returns null when the path is not a readable directory. In that case the first
        // pass is skipped and control goes straight to the oldest-first pass.
        if (filesToDelete != null)
        {
            ManagedLog.d(LOG_TAG, "deleting files that individually break the file size limit");

            for (File file : filesToDelete)
            {
                ManagedLog.d(LOG_TAG, "deleting file %s (size: %d)", file.getName(), file.length());

                FileUtils.deleteFile(file.getPath());
            }

            // The total is measured on disk again after the deletions, so a file whose delete
            // failed still counts toward it.
            currentSize = FileUtils.getDirectorySize(directory);

            ManagedLog.d(LOG_TAG, "ifOverFileLimitDelete() currentSize: %s", currentSize);
            ManagedLog.d(LOG_TAG, "ifOverFileLimitDelete() limitSize: %s", limitSizeValue);

            // The oversized files alone were enough to get under the limit, so the oldest-first
            // pass is skipped. The return is still true because files were removed.
            if (currentSize <= limitSizeValue)
            {
                ManagedLog.d(LOG_TAG, "ifOverFileLimitDelete() file size limit not reached anymore");

                return true;
            }
        }

        ManagedLog.d(LOG_TAG, "ifOverFileLimitDelete() deleting oldest files till file size limit is fulfilled");

        // delete oldest files till file size limit is fulfilled
        File[] filesInDir = directory.listFiles(FileUtils.getFileSizeFilter(null));

        // The null limit makes FileSizeFilter accept every recording and log file whatever its
        // size, so every such file is a candidate here.
        List<File> filesInDirList = Arrays.asList(filesInDir);

        // The sort is ascending by last-modified time, so the oldest file comes first. Example:
        // files stamped 100, 300 and 200 are deleted in the order 100, 200, 300.
        Collections.sort(filesInDirList, new Comparator<File>()
        {
            @Override
            public int compare(File leftFile, File rightFile)
            {
                return Long.valueOf(leftFile.lastModified()).compareTo(rightFile.lastModified());
            }
        });

        for (File file : filesInDirList)
        {
            ManagedLog.d(LOG_TAG, "deleting file %s (size: %d)", file.getName(), file.length());
            // Here currentSize is kept by subtraction rather than measured again, and it is
            // reduced before the delete is tried. Example: 12 MB in use with a 10 MB limit, and
            // the oldest files are 1 MB then 3 MB. After the first file the total is 11 MB, still
            // over the limit, so the loop continues. After the second it is 8 MB and the loop
            // stops.
            currentSize -= FileUtils.getFileSize(file);
            FileUtils.deleteFile(file.getPath());

            ManagedLog.d(LOG_TAG, "ifOverFileLimitDelete() delete currentSize: %s", currentSize);

            if (currentSize <= limitSizeValue)
            {
                break;
            }
        }

        // The method returns true whenever the limit was exceeded on entry, even if the loop ran
        // out of candidate files before the total reached the limit.
        return true;
    }


    /***********************************************************************************************
     * ifOverFileAgeLimitDelete
     **********************************************************************************************/
    public static void ifOverFileAgeLimitDelete(String directoryPath, FileAgeLimit limitAge)
    {
        // This early return skips listing the folder. FileAgeFilter would also reject every file
        // for UNLIMITED.
        if (limitAge == FileAgeLimit.UNLIMITED)
        {
            return;
        }

        File directory = new File(directoryPath);

        // delete found files
        File[] filesToDelete = directory.listFiles(FileUtils.getFileAgeFilter(limitAge));

        // listFiles returns null when the path is missing or not a directory. The method then does
        // nothing.
        if (filesToDelete != null)
        {
            for (File file : filesToDelete)
            {
                FileUtils.deleteFile(file.getPath());
            }
        }
    }


    /**
     * A null limit gives a filter that accepts every recording and log file.
     * ifOverFileSizeLimitDelete relies on this for its oldest-first pass.
     */
    public static FileFilter getFileSizeFilter(FileSizeLimit sizeLimit)
    {
        FileFilter fileFilter = new FileSizeFilter(sizeLimit);

        return fileFilter;
    }

    /**
     * Wraps the limit in a FileAgeFilter. Passing UNLIMITED yields a filter that accepts nothing.
     */
    public static FileFilter getFileAgeFilter(FileAgeLimit ageLimit)
    {
        FileFilter fileFilter = new FileAgeFilter(ageLimit);

        return fileFilter;
    }


    /***********************************************************************************************
     * FileAgeFilter()
     **********************************************************************************************/
    public static class FileAgeFilter implements FileFilter
    {
        /**
         * The UNLIMITED default is always overwritten by the constructor argument, and that
         * argument may be null.
         */
        private FileAgeLimit fileAgeLimit = FileAgeLimit.UNLIMITED;

        public FileAgeFilter(FileAgeLimit fileAgeLimit)
        {
            this.fileAgeLimit = fileAgeLimit;
        }

        @Override
        public boolean accept(File pathname)
        {
            boolean isDeletable = false;

            // With no age limit, no file is ever accepted, whatever its name.
            if (fileAgeLimit == FileAgeLimit.UNLIMITED)
            {
                return isDeletable;
            }

            // get only recording and log files
            if (FileUtils.isRecordingFile(pathname.getName()) || FileUtils.isLogFile(pathname.getName()))
            {
                ManagedLog.d(LOG_TAG, "accept() filename : %s", pathname.getName());
                // The formatter is only used for the debug log lines below, not for the decision.
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
                long actualDateInMilliseconds = System.currentTimeMillis();

                long modifiedDateInMilliseconds = pathname.lastModified();

                // The age is the current time minus the last-modified time, in milliseconds. A
                // file stamped in the future gives a negative age and is never accepted.
                long differenceInMS = actualDateInMilliseconds - modifiedDateInMilliseconds;

                // The fractional day count is only logged. Example: 129,600,000 ms is 1.50 days.
                float diffDays = (float) differenceInMS / (1000 * 60 * 60 * 24);

                ManagedLog.d(LOG_TAG, "accept() currentDate : %s", dateFormat.format(new Date(actualDateInMilliseconds)));
                ManagedLog.d(LOG_TAG, "accept() modifiedDate : %s", dateFormat.format(new Date(modifiedDateInMilliseconds)));
                ManagedLog.d(LOG_TAG, "accept() diffDays : %.2f", diffDays);

                // The comparison uses >=, so a file exactly at the limit is accepted. Example:
                // with a limit of 604,800,000 ms, a file last modified exactly that long ago is
                // deletable.
                if (differenceInMS >= fileAgeLimit.getAgeLimitationInMS())
                {
                    isDeletable = true;
                }
            }

            return isDeletable;
        }
    }

    /***********************************************************************************************
     * FileSizeFilter()
     **********************************************************************************************/
    public static class FileSizeFilter implements FileFilter
    {
        /**
         * A null limit means "no size threshold": every recording or log file is accepted.
         */
        private FileSizeLimit fileSizeLimit;

        /**
         * The constructor is package-private, so code outside this package obtains instances
         * through getFileSizeFilter.
         */
        FileSizeFilter(FileSizeLimit fileSizeLimit)
        {
            this.fileSizeLimit = fileSizeLimit;
        }

        @Override
        public boolean accept(File pathname)
        {
            boolean isDeletable = false;

            ManagedLog.d(LOG_TAG, "getFileExtensionsFilter() filename : %s", pathname.getName());

            // get only recording and log files
            if (FileUtils.isRecordingFile(pathname.getName()) || FileUtils.isLogFile(pathname.getName()))
            {

                // With no limit, any recording or log file qualifies. Otherwise the file must be
                // strictly larger than the limit. Example: with a 5,000,000-byte limit, a file of
                // exactly 5,000,000 bytes is kept and one of 5,000,001 bytes is accepted.
                if (fileSizeLimit == null)
                {
                    isDeletable = true;
                }

                else if (getFileSize(pathname) > fileSizeLimit.getFileSizeLimitationInBytes())
                {
                    isDeletable = true;
                }
            }
            return isDeletable;
        }
    }

    /***********************************************************************************************
     * isRecordingFile
     **********************************************************************************************/
    public static boolean isRecordingFile(String result)
    {
        boolean isRecordingFile = false;

        for (String extension : recordingFileExtensionsList)
        {

            // The match is case-sensitive, and the loop keeps going after a match without clearing
            // the flag. Example: "Recording_7.ogg" and "Message1.wav" match, while "call.wav" and
            // "Message.mp3" do not.
            if ((result.startsWith("Recording") || result.startsWith("Message")) && result.endsWith(extension))
            {
                isRecordingFile = true;
            }
        }
        return isRecordingFile;
    }


    /***********************************************************************************************
     * isLogFile
     **********************************************************************************************/
    public static boolean isLogFile(String result)
    {
        boolean isLogFile = false;

        // Only the suffix is checked, case-sensitively, so "app.log" matches but "app.LOG" does
        // not.
        if (result.endsWith(".log"))
        {
            isLogFile = true;
        }

        return isLogFile;
    }


    /***********************************************************************************************
     * getDirectorySize
     **********************************************************************************************/
    public static  long getDirectorySize(File directory)
    {
        long size = 0;

        // listFiles returns null when the path does not exist, is not a directory or can't be
        // read. The size then stays 0.
        File[] files = directory.listFiles();

        if (files == null) // Either dir does not exist or is not a directory
        {
            size += 0;
        }
        else
        {
            ManagedLog.d(LOG_TAG, "getDirectorySize() files length : %s", files.length);

            for (File file : files)
            {
                if (file.isDirectory())
                {
                    // The recursion adds up nested folders to any depth. A folder entry itself
                    // adds nothing beyond the sizes of its contents.
                    size += getDirectorySize(file);
                }
                else
                {
                    size +=  getFileSize(file);
                }
            }
        }
        return size;
    }

    /***********************************************************************************************
     * getFileSize
     * @return size in bytes
     **********************************************************************************************/
    public static long getFileSize(File file)
    {
        // File.length returns 0 for a file that does not exist, so sums over vanished files are
        // not disturbed.
        return file.length();
    }

    /***********************************************************************************************
     * getSdCardPath
     **********************************************************************************************/
    public static String getSdCardPath()
    {
        // Callers get an empty string if the storage root can't be determined. isSdCardWriteable
        // then probes "/DCIM".
        String result = "";

        try
        {
            File sdcard = Environment.getExternalStorageDirectory();
            result = sdcard.getAbsolutePath();
        }
        catch (Exception e)
        {
            ManagedLog.e(LOG_TAG, "getSdCardPath() Error retrieving SD card path: " + e.getMessage());
        }

        return (result);
    }

    /***********************************************************************************************
     * getStorageFilePath
     **********************************************************************************************/
    public static String getStorageFilePath()
    {
        // Same as the overload below, using the application context held by ApplicationBase.
        return getStorageFilePath(ApplicationBase.getContext());
    }


    /***********************************************************************************************
     * getStorageFilePath
     **********************************************************************************************/
    public static String getStorageFilePath(Context cx)
    {
        String adjustedFilePath = "";

        // hasWriteableSdCard runs its write probe on every call, so resolving the path can create
        // the DCIM folder on external storage.
        if (FileUtils.hasWriteableSdCard())
        {
            adjustedFilePath = FileUtils.getSdCardPath();
        }
        else
        {
            adjustedFilePath = cx.getFilesDir().getAbsolutePath();
        }

        // The app-name folder is only appended to the path here, not created. Example: a root of
        // "/storage/emulated/0" becomes "/storage/emulated/0/" followed by the app name.
        adjustedFilePath = appendToPath(adjustedFilePath, StringFormatter.getString(R.string.app_name));

        return adjustedFilePath;
    }

    /***********************************************************************************************
     * showSdCardInfo
     **********************************************************************************************/
    public static void showSdCardInfo()
    {
    }

    /***********************************************************************************************
     * appendToPath
     **********************************************************************************************/
    public static String appendToPath(String pathLeftSide, String pathRightSide)
    {
        String modifiedPath = pathLeftSide;

        // The separator is only added when both parts are non-empty and the left part lacks a
        // trailing one. Examples: "a" and "b" give "a/b", "a/" and "b" give "a/b", "" and "b" give
        // "b", and "a" and "" give "a". A leading separator on the right part is kept, so "a/" and
        // "/b" give "a//b".
        if (pathLeftSide.length() > 0
            && pathRightSide.length() > 0)
        {
            if (!pathLeftSide.endsWith(PATH_DELIMITER))
            {
                modifiedPath += PATH_DELIMITER;
            }
        }

        modifiedPath += pathRightSide;

        return modifiedPath;
    }

    /***********************************************************************************************
     * doesFileExistInStorage
     **********************************************************************************************/
    public static boolean doesFileExistInStorage(String filename)
    {
        boolean result = false;

        // The name is resolved against the storage folder chosen on this call, so the result can
        // change if external storage becomes writable or unwritable between calls.
        String completeFilename = appendToPath(getStorageFilePath(), filename);
        result = doesFileExist(completeFilename);

        return result;
    }

    /***********************************************************************************************
     * doesFileExist
     **********************************************************************************************/
    public static boolean doesFileExist(String completeFilename)
    {
        boolean result = false;

        try
        {
            // Constructing a File does not touch the disk. Only exists() queries the file system,
            // and a refused check falls into the catch and counts as absent.
            File file = new File(completeFilename);
            result = file.exists();
        }
        catch (Exception e)
        {
            result = false;
            ManagedLog.w(
                    LOG_TAG,
                    "doesFileExist() Could not check" +
                    " if file exists, assuming it does not exist: " + e.getMessage());
        }
        return result;
    }

    /***********************************************************************************************
     * doesRecordingFileExist
     **********************************************************************************************/

    public static boolean doesRecordingFileExist(String completeWavFilename)
    {
        // The result starts true and only becomes false when the exact path given does not exist.
        boolean result = true;

        // Recordings can either be saved as .wav or .ogg files. Therefore we need to look for both.
        if (!doesFileExist(completeWavFilename))
        {
            ManagedLog.d(LOG_TAG, "doesRecordingFileExist() File \"" + completeWavFilename + "\" does not exist.");

            result = false;

            // Only names ending in ".wav" get the .ogg lookup. Any other extension stops the
            // search here.
            if (completeWavFilename.endsWith(".wav") == false)
            {
                ManagedLog.d(LOG_TAG, "doesRecordingFileExist() Not a .wav file, giving up.");
            }
            else
            {
                // String.replace swaps every ".wav" in the full path, not only the suffix.
                // Example: "/x.wav.d/a.wav" becomes "/x.ogg.d/a.ogg".
                String completeOggFilename = completeWavFilename.replace(".wav", ".ogg");

                if (!doesFileExist(completeOggFilename))
                {
                    ManagedLog.d(LOG_TAG, "doesRecordingFileExist() File \"" + completeOggFilename + "\" does not exist.");
                    result = false;
                }
                else
                {
                    ManagedLog.d(LOG_TAG, "doesRecordingFileExist() File \"" + completeOggFilename + "\" does not exist (but found file " + completeOggFilename + ")");
                    result = false;
                }
            }
        }
        else
        {
            ManagedLog.d(LOG_TAG, "doesRecordingFileExist() Found file " + completeWavFilename);
        }
        return result;
    }


    /***********************************************************************************************
     * doesRecordingFileExist
     **********************************************************************************************/

    public static boolean doesRecordingFileExist(
        String completeWavFilename,
        ReturnParameters.BooleanReturnParameter doesAlternativeFileExist,
        ReturnParameters.StringReturnParameter alternativeFilename)
    {
        // Both output holders are required. Either one being null throws before any file is
        // checked, leaving the other untouched.
        if (doesAlternativeFileExist == null)
        {
            throw new NullPointerException();
        }

        if (alternativeFilename == null)
        {
            throw new NullPointerException();
        }

        boolean result = true;
        // The flag is cleared first so that a value left from an earlier call never leaks out.
        // alternativeFilename, by contrast, is only written when an .ogg file is found and
        // otherwise keeps whatever it held.
        doesAlternativeFileExist.setToFalse();

        // Recordings can either be saved as .wav or .ogg files. Therefore we need to look for both.
        if (!doesFileExist(completeWavFilename))
        {
            ManagedLog.d(LOG_TAG, "doesRecordingFileExist() File \"" + completeWavFilename + "\" does not exist.");

            // The return value speaks only about the exact path requested. An .ogg substitute is
            // reported through the output holders instead. Example: "a.wav" is missing and "a.ogg"
            // exists, so the method returns false, sets the flag to true and sets the name to
            // "a.ogg".
            result = false;

            if (completeWavFilename.endsWith(".wav") == false)
            {
                ManagedLog.d(LOG_TAG, "doesRecordingFileExist() Not a .wav file, giving up.");
            }
            else
            {
                String completeOggFilename = completeWavFilename.replace(".wav", ".ogg");

                if (doesFileExist(completeOggFilename) == false)
                {
                    ManagedLog.d(LOG_TAG, "doesRecordingFileExist() File \"" + completeOggFilename + "\" does not exist.");
                }
                else
                {
                    ManagedLog.d(LOG_TAG, "doesRecordingFileExist() Found file " + completeOggFilename + " instead");
                    doesAlternativeFileExist.setToTrue();
                    alternativeFilename.set(completeOggFilename);
                }
            }
        }
        else
        {
            ManagedLog.d(LOG_TAG, "doesRecordingFileExist() Found file " + completeWavFilename);
        }
        return result;
    }

    /***********************************************************************************************
     * getUriForFile
     **********************************************************************************************/
    public static Uri getUriForFile(String completeFilename)
    {
        // An empty Uri is the fallback when the file Uri can't be built, so callers never receive
        // null from this method.
        Uri result = Uri.parse("");

        try
        {
            File file = new File(completeFilename);
            // Uri.fromFile yields a "file" scheme Uri for the path, whether or not the file
            // exists.
            result = Uri.fromFile(file);
        }
        catch (Exception e)
        {
            ManagedLog.w(
                    LOG_TAG,
                    "getUriForFile() Could not retrieve Uri for" +
                            " File " + completeFilename + ": " + e.getMessage());
        }
        return result;
    }

    /***********************************************************************************************
     * deleteFileInStorage
     **********************************************************************************************/
    public static void deleteFileInStorage(String filename)
    {
        // The storage folder is resolved on each call, as in doesFileExistInStorage, and the name
        // is taken as relative to it.
        String completeFilename = appendToPath(getStorageFilePath(), filename);
        deleteFile(completeFilename);
    }

    /***********************************************************************************************
     * deleteFile
     **********************************************************************************************/
    public static void deleteFile(String fullFilename)
    {
        try
        {
            File fileToDelete = new File(fullFilename);

            ManagedLog.d(LOG_TAG, "deleteFile() filename: %s", fileToDelete.getName());

            // File.delete returns false instead of throwing when it fails, for example on a
            // missing file or a non-empty folder. That result is ignored, so failures are silent.
            fileToDelete.delete();
        }
        catch (Exception deleteFileException)
        {
            ManagedLog.w(
                LOG_TAG,
                "deleteFile() Could not delete file:" +
                " " + deleteFileException.getMessage());
        }
    }

    /***********************************************************************************************
     * getAllFilesOfExtensionInFolder
     **********************************************************************************************/
    public static List<FileInfo> getAllFilesOfExtensionInFolder(
        String folderPath,
        String extension)
    {
        ArrayList<FileInfo> result = new ArrayList<FileInfo>();

        try
        {
            // This normalizes a bare extension such as "wav" to ".wav". It also turns "*" into
            // ".*", which the match below treats as "all files".
            if (extension.startsWith(".") == false)
            {
                extension = "." + extension;
            }
            ManagedLog.i(LOG_TAG,
                         "getAllFilesOfExtensionInFolder() Retrieving all files of extension " +
                         "\"" + extension + "\" " +
                         "in folder " +
                         "\"" + folderPath + "\"");

            File parentFolder = new File(folderPath);

            if (!parentFolder.isDirectory())
            {
                ManagedLog.e(LOG_TAG, "getAllFilesOfExtensionInFolder() \"" + folderPath + "\" is not a directory.");
            }
            else
            {
                // Only direct children are listed. Subfolders are not descended into, but a folder
                // whose name matches is reported like a file.
                for (File child : parentFolder.listFiles())
                {
                    // With an extension ending in ".*", every child matches. Example: "*" becomes
                    // ".*", so every entry is returned.
                    if (child.getName().endsWith(extension) || extension.endsWith(".*"))
                    {
                        // Only the bare name and the current length are captured. The folder path
                        // is not stored, so callers must join it back to get a full path.
                        FileInfo file = new FileInfo(child.getName(), child.length());

                        ManagedLog.i(LOG_TAG,
                                     "getAllFilesOfExtensionInFolder() Found file " +
                                     "\"" + file.getName() + "\" " +
                                     "with size " + file.getSizeInByte());

                        result.add(file);
                    }
                }
            }
        }
        catch (Exception getAllFileOfExtensionInFolderException)
        {
            ManagedLog.w(LOG_TAG,
                         "getAllFilesOfExtensionInFolder() Could not retrieve files: " +
                         getAllFileOfExtensionInFolderException.getMessage());
        }

        return result;
    }

    /***********************************************************************************************
     * deleteAllFilesOfExtensionInFolder
     **********************************************************************************************/
    public static void deleteAllFilesOfExtensionInFolder(
        String folderPath,
        String extension,
        String[] excludedFileNames)
    {
        try
        {
            if (extension.startsWith(".") == false)
            {
                extension = "." + extension;
            }

            ManagedLog.i(LOG_TAG,
                         "deleteAllFilesOfExtensionInFolder() Deleting all files of extension " +
                         "\"" + extension + "\" " +
                         "in folder " +
                         "\"" + folderPath + "\"");

            ManagedLog.i(LOG_TAG, "deleteAllFilesOfExtensionInFolder() Excluded files:");

            // The exclusion array must not be null. An enhanced for loop over null throws, the
            // catch below logs it, and nothing is deleted.
            for (String excludedFileName : excludedFileNames)
            {
                ManagedLog.i(LOG_TAG, "deleteAllFilesOfExtensionInFolder() " + excludedFileName);
            }

            File parentFolder = new File(folderPath);

            if (parentFolder.isDirectory() == false)
            {
                ManagedLog.e(LOG_TAG, "deleteAllFilesOfExtensionInFolder() \"" + folderPath + "\" is not a directory.");
            }
            else
            {
                for (File child : parentFolder.listFiles())
                {
                    if (child.getName().endsWith(extension) || extension.endsWith(".*"))
                    {
                        boolean deleteFile = true;

                        for (String excludedFileName : excludedFileNames)
                        {
                            // The exclusion check is a suffix match on the name, so one excluded
                            // name protects every file ending with it. Example: excluding "a.wav"
                            // also keeps "data.wav".
                            if (child.getName().endsWith(excludedFileName) == true)
                            {
                                deleteFile = false;
                                break;
                            }
                        }

                        if (deleteFile == true)
                        {
                            ManagedLog.i(LOG_TAG, "deleteAllFilesOfExtensionInFolder() Deleting file \"" + child.getName() + "\"...");
                            // The result of the delete is not checked, so a file that can't be
                            // removed is logged as being deleted and nothing more.
                            child.delete();
                        }
                        else
                        {
                            ManagedLog.i(LOG_TAG, "deleteAllFilesOfExtensionInFolder() Excluded file \"" + child.getName() + "\" from deletion.");
                        }
                    }
                }
            }
        }
        catch (Exception deleteAllFileOfExtensionInFolderException)
        {
            ManagedLog.w(LOG_TAG, "deleteAllFilesOfExtensionInFolder() Could not delete file: " + deleteAllFileOfExtensionInFolderException.getMessage());
        }
    }

    /***********************************************************************************************
     * readFileIntoBuffer
     **********************************************************************************************/
    public static byte[] readFileIntoBuffer(String completeFilename)
    {
        // The empty array stays as the result on any failure, so callers cannot tell a missing or
        // unreadable file from an empty one.
        byte[] result = new byte[0];
        InputStream fileInputStream = null;

        try
        {
            File file = new File(completeFilename);
            fileInputStream = new FileInputStream(file);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            // The file is copied in 1 KB chunks into a growing in-memory buffer, so the whole file
            // ends up in memory.
            byte[] buffer = new byte[1024];

            int len;
            len = fileInputStream.read(buffer);
            // read returns -1 at end of stream. Any other count, including a short final chunk, is
            // written out in full.
            while (len != -1)
            {
                byteBuffer.write(buffer, 0, len);
                len = fileInputStream.read(buffer);
            }

            // The bytes are only handed over after the whole file has been read. An exception
            // mid-read leaves the empty result in place and discards what was read so far.
            result = byteBuffer.toByteArray();
        }
        catch (Exception readFileIntoBufferException)
        {
            ManagedLog.w(
                LOG_TAG,
                "readFileIntoBuffer() Could not read file into buffer: " + readFileIntoBufferException.getMessage());
        }
        finally
        {
            // Closing runs in finally, so the stream is released whether the read succeeded or
            // failed. A failed close is only logged and does not change the result.
            if (fileInputStream != null)
            {
                try
                {
                    fileInputStream.close();
                }
                catch (IOException CloseFileInputStreamException)
                {
                    ManagedLog.w(LOG_TAG, "readFileIntoBuffer() Could not close file stream: " + CloseFileInputStreamException.getMessage());
                }
            }
        }

        return result;
    }

    /***********************************************************************************************
     * FileInfo
     **********************************************************************************************/
    public static class FileInfo
    {
        /**
         * Fixed at creation, these values record the name and length at the time of listing. They
         * are not refreshed if the file changes later.
         */
        final String name;
        final long sizeInByte;

        public FileInfo(String name, long sizeInByte)
        {
            this.name = name;
            this.sizeInByte = sizeInByte;
        }

        public String getName()
        {
            return name;
        }

        public long getSizeInByte()
        {
            return sizeInByte;
        }
    }
}
