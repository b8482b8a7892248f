/*
 * Provides helpers for saving image data: checking that external storage is mounted, building a
 * time-stamped .jpg path in a directory on external storage, and writing a byte array to a path or
 * to a stream the caller supplies. The static methods keep no state between calls. The path method
 * creates its directory, and the save methods report failure as false instead of throwing.
 */
package com.galdador.android.usecuappsp.utilities;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtility 
{
	private static String TAG = "FileUtility";
	String path = "/data/data/<package name>";
	 
	/**
	 * Only the MEDIA_MOUNTED state counts, so a read-only mount or removed storage returns false.
	 */
	public static boolean checkSDCard()
	{
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) 
		{
			return true;		
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Writes the bytes as given, without checking that they form a JPEG, and FileOutputStream
	 * truncates any existing file first.
	 */
	public static boolean saveByteArrayAsJPEG(String path,byte[] buffer) 	    
	{
	    boolean bsavefile = true;
	    
	    LOG.appendLog("*******  save buffer as JPEG file start  *******");
	    	    
	    LOG.d(TAG,"save to path: "+path);
	    File file = new File(path);
		// A failed createNewFile is only printed; FileOutputStream below then tries to create the
		// file itself and reports failure through FileNotFoundException.
		if (!file.exists()) {
			try {
				file.createNewFile();
				LOG.d("TAG","  create New File " );
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		OutputStream os = null;
		try 
		{
			os = new BufferedOutputStream(new FileOutputStream(file));
			try {
				os.write(buffer);
				os.flush();
			} catch (IOException e) {
				LOG.appendLog("*******  Fail 1  ******* : "+e.toString() );
				bsavefile = false;
				e.printStackTrace();
			} 
		} catch (FileNotFoundException e) {
			LOG.appendLog("*******  Fail 2  ******* : "+e.toString() );
			bsavefile = false;
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					LOG.appendLog("*******  Fail 3  ******* : "+e.toString() );
					bsavefile = false;
					e.printStackTrace();
				}
			}
		}	
	    
		LOG.d(TAG,"save to file ?: " + bsavefile);
	    return bsavefile;
	}
	
	public static String getJPEGfilepathonSDCard()
	{
		long dateTaken = System.currentTimeMillis();
		Date date = new Date(dateTaken);
		// 'IMG' is quoted literal text and the pattern has one-second resolution, so two calls
		// within the same second return the same path and the later save overwrites the earlier
		// file; the default locale and time zone apply.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		String title = dateFormat.format(date);
		
		File savetoDir = new File(Environment.getExternalStorageDirectory(),"APP_Security/");
		if(!savetoDir.isDirectory())
		{
			// The mkdirs result is only logged and the path is returned either way, so a later
			// save can still fail if the directory was not created.
			if(!savetoDir.mkdirs())
			{
				LOG.d(TAG, " directory already exists !");
			}
		}		
		String path = savetoDir.getPath() + "/" + title + ".jpg";
		return path;
	}
	
	/**
	 * Writes the first nRead bytes and then closes the stream supplied by the caller, also when the
	 * write fails. Returns false if writing or closing fails. An nRead beyond buffer.length throws
	 * IndexOutOfBoundsException.
	 */
	public static boolean saveStreamFileOnUserData(FileOutputStream os,byte[] buffer,int nRead)
	{
		boolean bsavefile = true;
		try {
			// Because close sits in finally, an exception from close replaces one from write, and
			// either way the result is false.
			try {
				os.write(buffer, 0, nRead);		
			} finally {
				os.close();
			}
		} catch (IOException e) {
			bsavefile = false;
			e.printStackTrace();
		} 
		return bsavefile;
	}
}
