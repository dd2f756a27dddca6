package com.allaza.AGEphone.LogReader;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.FileUtils;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Helper.VersionInformation;
import com.allaza.AGEphoneLibraryBase.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogReaderService extends Service
{
	/**
	 * Tag used for logging
	 */
	private static final String LOG_TAG = "LogReaderService";
	/**
	 * Start command for the service
	 */
	public static final String ACTION_START_READER = "start";
	/**
	 * Stop command for the service
	 */
	public static final String ACTION_STOP_READER = "stop";
	/**
	 * File-extension of Log-files
	 */
	public static final String LOG_FILE_EXTENSION = ".log";
	/**
	 * Handler command ID
	 */
	private static final int MESSAGE_PREPARE = 1;
	/**
	 * Handler command ID
	 */
	private static final int MESSAGE_READ = 2;
	/**
	 * Handler command ID
	 */
	private static final int MESSAGE_RELEASE = 3;
	/**
	 * Handler command ID
	 */
	private static final int MESSAGE_STOP = 4;
	/**
	 * Keeps track if process is running
	 */
	private volatile boolean isRunning = false;
	/**
	 * The process that creates the log
	 */
	private Process process = null;
	/**
	 * The BufferedReader used to read the data from Process.getInputStream()
	 */
	private BufferedReader reader = null;
	/**
	 * The log file the read lines are written to
	 */
	private File file = null;
	/**
	 * Allows to print strings into the log-file
	 */
	private PrintStream printStream = null;

	/**
	 * Used to handle commands in worker thread
	 */
	private Handler workerHandler;
	/**
	 * Used for the looper of workerHandler
	 */
	private Looper workerLooper;

	/**
	 * Used to handle commands in controlling thread
	 */
	private Handler controllerHandler;
	/**
	 * Used for the looper of controllerHandler
	 */
	private Looper controllerLooper;

	@Override
	public void onCreate()
	{
		// Start/stop work runs on the controller thread, and prepare/read/release run on the
		// worker thread. A long blocking read() therefore never delays the handling of a stop
		// intent.
		ManagedLog.v(LOG_TAG, "[LIFECYCLE] onCreate() in");
		// create and start the worker thread
		HandlerThread workerThread = new HandlerThread("WORKER");
		workerThread.start();

		workerLooper = workerThread.getLooper();
		workerHandler = new WorkerHandler(workerLooper);

		// create and start the controlling thread
		HandlerThread controllerThread = new HandlerThread("CONTROLLER");
		controllerThread.start();

		controllerLooper = controllerThread.getLooper();
		// A plain Handler is enough here. Only Runnables are posted to it, and handleIntent runs
		// on this thread, so start and stop requests are handled one at a time in arrival order.
		controllerHandler = new Handler(controllerLooper);

		ManagedLog.v(LOG_TAG, "[LIFECYCLE] onCreate() exit");
	}

	@Override
	public void onDestroy()
	{
		ManagedLog.v(LOG_TAG, "[LIFECYCLE] onDestroy() in");

		// This runs on the main thread. stopLogReader only flips the flag and queues
		// MESSAGE_RELEASE, so process and files are released later on the worker thread.
		if(isRunning)
			stopLogReader();

		// The worker looper quits after any queued RELEASE has run; the controller quits directly.
		workerHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				workerLooper.quit();
			}
		});
		controllerLooper.quit();

		ManagedLog.v(LOG_TAG, "[LIFECYCLE] onDestroy() exit");
	}

	/**
	 * Not used, required for Service class
	 * @param intent
	 * @return always null
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		ManagedLog.v(LOG_TAG, "[LIFECYCLE] onBind() in");
		ManagedLog.v(LOG_TAG, "[LIFECYCLE] onBind() exit");
		return null;
	}

	/**
	 * Default Android Service Code
	 * @param intent
	 * @param startId
	 */
	@Override
	public void onStart(final Intent intent, int startId)
	{
		ManagedLog.v(LOG_TAG, "[LIFECYCLE] onStart() in");

		if(intent != null)
			ManagedLog.i(LOG_TAG, "onStart() Received action:" + intent.getAction());
		else
			ManagedLog.w(LOG_TAG, "onStart() Received intent is null");

		// Intent handling is deferred to the controller thread so onStart returns quickly. This
		// thread also has a Looper, which Toast.makeText requires.
		controllerHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				handleIntent(intent);
			}
		});

		ManagedLog.v(LOG_TAG, "[LIFECYCLE] onStart() exit");
	}

	/**
	 * Generic Android startCommand handler; required for Service class.
	 * Handles the intent and returns START_STICKY.
	 * @param intent Intent to handle.
	 * @param flags Start-Flags.
	 * @param startId .
	 * @return START_STICKY
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		ManagedLog.v(LOG_TAG, "[LIFECYCLE] onStartCommand() in");

		onStart(intent, startId);

		ManagedLog.v(LOG_TAG, "[LIFECYCLE] onStartCommand() exit");
		// START_STICKY lets the system restart the service with a null intent. handleIntent then
		// sees no action and stops the service, because isRunning is false in a fresh instance.
		return START_STICKY;
	}

	/**
	 * Processes the data in the intent intent
	 * @param intent
	 */
	private void handleIntent(final Intent intent)
	{
		ManagedLog.v(LOG_TAG, "[LIFECYCLE] handleIntent() in");

		// A null intent or a missing action matches neither command. It only triggers the
		// isRunning check below.
		String action = "";
		if(intent != null)
			action = intent.getAction();

		// Constant-first equals keeps a null action from throwing.
		if(ACTION_START_READER.equals(action))
		{
			startLogReader();
		}
		else if(ACTION_STOP_READER.equals(action))
		{
			stopLogReader();
		}


		ManagedLog.v(LOG_TAG, "handleIntent() isRunning:" + isRunning);

		// if not running after handling the intent --> quit
		if(!isRunning)
		{
			stopSelf();
		}

		ManagedLog.v(LOG_TAG, "[LIFECYCLE] handleIntent() exit");
	}

	/**
	 * starts the actual log-reader.
	 * If already running, the call is ignored.
	 */
	private void startLogReader()
	{
		ManagedLog.v(LOG_TAG, "[%s] startLogReader() in", Thread.currentThread().getName());

		if(isRunning)
		{
			ManagedLog.w(LOG_TAG, "startLogReader() Already running");
			ManagedLog.v(LOG_TAG, "[%s] startLogReader() exit", Thread.currentThread().getName());
			return;
		}

		ManagedLog.i(LOG_TAG, "startLogReader() Starting process...");

		// Set before queuing READ, because read() loops only while this flag is true.
		isRunning = true;

		// PREPARE and READ go to the same looper, so READ always runs after prepare() has
		// finished.
		workerHandler.sendEmptyMessage(MESSAGE_PREPARE);

		workerHandler.sendEmptyMessage(MESSAGE_READ);

		ManagedLog.i(LOG_TAG, "startLogReader() Done.");

		final int logReaderToastDuration = Toast.LENGTH_LONG;
		String logReaderHint = StringFormatter.getString(R.string.logging_was_started);
		Toast.makeText(ApplicationBase.getContext(), logReaderHint, logReaderToastDuration).show();

		ManagedLog.v(LOG_TAG, "[%s] startLogReader() exit", Thread.currentThread().getName());
	}

	/**
	 * stops the actual log-reader.
	 * If not started the call is ignored
	 */
	private void stopLogReader()
	{
		ManagedLog.v(LOG_TAG, "[%s] stopLogReader() in", Thread.currentThread().getName());

		if(!isRunning)
		{
			ManagedLog.w(LOG_TAG, "stopLogReader() Not running");
			ManagedLog.v(LOG_TAG, "[%s] stopLogReader() exit", Thread.currentThread().getName());
			return;
		}

		ManagedLog.i(LOG_TAG, "stopLogReader() Raising exit flag...");
		// read() checks this flag only after each line arrives. The loop ends with the next logcat
		// line, not immediately.
		isRunning = false;

		// This drops a READ that is still queued behind PREPARE, so reading never starts after a
		// stop. A read() already in progress is left to notice the flag.
		workerHandler.removeMessages(MESSAGE_READ);

		// RELEASE queues behind any running read(), so the streams are closed only after the read
		// loop has returned.
		workerHandler.sendEmptyMessage(MESSAGE_RELEASE);

		ManagedLog.i(LOG_TAG, "stopLogReader() Done.");

		final int logReaderToastDuration = Toast.LENGTH_LONG;
		String disableHint = StringFormatter.getString(R.string.logging_was_stopped);
		Toast.makeText(ApplicationBase.getContext(), disableHint, logReaderToastDuration).show();

		ManagedLog.v(LOG_TAG, "[%s] stopLogReader() exit", Thread.currentThread().getName());
	}

	/**
	 * Creates process and io
	 */
	private void prepare()
	{
		ManagedLog.v(LOG_TAG, "[%s] prepare() in", Thread.currentThread().getName());

		// generate filename
		String dateTimeFormat = StringFormatter.getString(R.string.date_time_format_string_for_file);
		// Locale.US keeps the digits and names in the file name independent of the device
		// language.
		SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat, Locale.US);
		String timeStamp = sdf.format(new Date());
		String fullLogName = timeStamp + LOG_FILE_EXTENSION;

		ManagedLog.i(LOG_TAG, "prepare() Starting LogReader. fullLogName = \"%s\" ...", fullLogName);

		// generate full path
		ManagedLog.i(LOG_TAG, "prepare() Generating full path...");
		String path = FileUtils.getStorageFilePath();
		ManagedLog.i(LOG_TAG, "prepare() Creating folder %s if it does not exist...", path);
		FileUtils.createFolderIfItDoesNotExist(path);
		String fullPath = FileUtils.appendToPath(path, fullLogName);
		ManagedLog.i(LOG_TAG, "prepare() Creating file %s if it does not exist...", fullPath);
		FileUtils.createFileIfItDoesNotExist(fullPath);

		// start the process (adb shell logcat)
		try
		{
			ManagedLog.i(LOG_TAG, "prepare() Clearing Log...");
			// The buffer is cleared first so the file holds only entries logged after the reader
			// started.
			Runtime.getRuntime().exec("logcat -c"); // clear the log buffer
			ManagedLog.i(LOG_TAG, "prepare() Echoing Log...");
			// This process keeps running and streaming lines until release() destroys it.
			process = Runtime.getRuntime().exec("logcat -v threadtime");//Runs till process destroyed
		}
		catch(IOException e)
		{
			// On failure the process stays null and no reader is created. The following READ then
			// fails inside read()'s catch and returns.
			ManagedLog.e(LOG_TAG, "prepare() Could not start log: " + e.getMessage());

			ManagedLog.v(LOG_TAG, "[%s] prepare() exit", Thread.currentThread().getName());
			return;
		}

		// start the reader
		ManagedLog.i(LOG_TAG, "prepare() Creating BufferedReader...");
		reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

		// open the write stream
		try
		{
			ManagedLog.i(LOG_TAG, "prepare() Creating File...");
			file = new File(fullPath);

			ManagedLog.i(LOG_TAG, "prepare() Creating PrintStream...");
			// PrintStream(File) truncates an existing file of the same name.
			printStream = new PrintStream(file);

			// The header is the app name immediately followed by the formatted version line, with
			// no separator between them.
			printStream.append(StringFormatter.getString(R.string.app_name));
			String versionInfo = StringFormatter.getString(
					R.string.version_info_format,
					VersionInformation.getVersionInformation(VersionInformation.VersionNameDisplayType.ALL_VERSIONS),
					android.os.Build.VERSION.RELEASE,
					android.os.Build.DEVICE,
					android.os.Build.MODEL,
					android.os.Build.PRODUCT);
			printStream.append(versionInfo + "\n");
		}
		catch(Exception e)
		{
			ManagedLog.e(LOG_TAG, "prepare() Could not open log file: " + e.getMessage());

			// release the other resources
			release();

			ManagedLog.v(LOG_TAG, "[%s] prepare() exit", Thread.currentThread().getName());
			return;
		}

		ManagedLog.v(LOG_TAG, "[%s] prepare() exit", Thread.currentThread().getName());
	}

	/**
	 * Invalidates LogReader process and IO
	 */
	private void release()
	{
		ManagedLog.v(LOG_TAG, "[%s] release() in", Thread.currentThread().getName());

		// destroy the process
		if(process != null)
		{
			ManagedLog.i(LOG_TAG, "release() Destroying process...");
			// Every field is nulled after it is closed, so release() can run more than once, for
			// example after a failed prepare() and again on stop.
			process.destroy();
			process = null;
		}

		// close the printStream
		if(printStream != null)
		{
			ManagedLog.i(LOG_TAG, "release() Closing printStream...");
			printStream.close();
			printStream = null;
		}

		// close the reader
		if(reader != null)
		{
			try
			{
				ManagedLog.i(LOG_TAG, "release() Closing Reader...");
				reader.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			reader = null;
		}

		if(file != null)
		{
			file = null;
		}

		ManagedLog.v(LOG_TAG, "[%s] release() exit", Thread.currentThread().getName());
	}

	/**
	 * Reads log in loop
	 */
	private void read()
	{
		ManagedLog.v(LOG_TAG, "[%s] read() in", Thread.currentThread().getName());

		String nextLine;
		try
		{
			// readLine() is tested before isRunning, so one line read after a stop is dropped, not
			// written. A null line means logcat ended.
			while((nextLine = reader.readLine()) != null && isRunning)
			{
				printStream.append(nextLine + '\n');
			}
		}
		catch(Exception e)
		{
			ManagedLog.e(LOG_TAG, "read() Error: " + e.getMessage());
		}

		ManagedLog.v(LOG_TAG, "[%s] read() exit", Thread.currentThread().getName());
	}

	/**
	 * Executes (worker)thread
	 */
	private class WorkerHandler extends Handler
	{
		public WorkerHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ManagedLog.v(LOG_TAG, "[%s] handleMessage() in", Thread.currentThread().getName());

			switch(msg.what)
			{
				case MESSAGE_PREPARE:
					prepare();
					break;
				case MESSAGE_READ:
					read();
					break;
				case MESSAGE_RELEASE:
					release();
					break;
				case MESSAGE_STOP:
					stopSelf();
					break;
				default:
					ManagedLog.w(LOG_TAG, "handleMessage() Received unknown message(%d)", msg.what);
					break;
			}

			ManagedLog.v(LOG_TAG, "[%s] handleMessage() exit", Thread.currentThread().getName());
		}
	}
}
