/*
 * Gates logcat output on Defs.OUTPUT_LOG and keeps the socket trace file. Appending and deleting
 * the trace share one lock, so a line is never written partway through a deletion.
 */
package com.galdador.android.usecuappsp.utilities;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Log lines go to android.util.Log while Defs.OUTPUT_LOG is set. The socket trace is a text file
 * in the APP_Security folder on external storage: RemoteControlSocket clears it for each new
 * socket (deleteLog) and writes it line by line (appendLog), from several threads. Writing the
 * trace never throws into the caller.
 */
public class LOG
{
	private static final String TAG = "LOG";
	private static final String TRACE_FILE = "socket_trace.txt";

	public static void d(String tag, String message)
	{
		if (Defs.OUTPUT_LOG)
			Log.d(tag, message);
	}

	public static void e(String tag, String message)
	{
		if (Defs.OUTPUT_LOG)
			Log.e(tag, message);
	}

	public static void i(String tag, String message)
	{
		if (Defs.OUTPUT_LOG)
			Log.i(tag, message);
	}

	/**
	 * Synchronized on the class, like deleteLog, so callers on different threads write whole lines
	 * in turn. It does nothing at all when FileUtility.checkSDCard() is false.
	 */
	public static synchronized void appendLog(String message)
	{
		if (!FileUtility.checkSDCard())
			return;
		File file = getTraceFile();
		file.getParentFile().mkdirs();
		// Opens in append mode and closes after every line, so each message reaches the file at
		// once. A failure goes to Log.e directly, whatever OUTPUT_LOG says.
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write(message + "\n");
		} catch (IOException e) {
			Log.e(TAG, "appendLog failed: " + e);
		}
	}

	public static synchronized void deleteLog()
	{
		File file = getTraceFile();
		// A missing file is not an error; only a failed delete of an existing file is logged.
		if (file.exists() && !file.delete())
			Log.e(TAG, "deleteLog failed: " + file);
	}

	private static File getTraceFile()
	{
		return new File(new File(Environment.getExternalStorageDirectory(), "APP_Security"), TRACE_FILE);
	}
}
