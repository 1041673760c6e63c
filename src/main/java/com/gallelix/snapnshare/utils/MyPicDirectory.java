/*
 * File-system helpers for the app's picture folder on external storage. They create the folder and
 * seed it with the getting-started slide images from the assets, empty it, and classify the
 * external storage state into the STORAGE_* codes. TakeSnapshotForNonCollaborationActivity uses
 * those codes directly as dialog ids, so they must stay distinct. Slide copying reads assets
 * through MyConfig.APP_CONTEXT, which must be set first.
 */
package com.gallelix.snapnshare.utils;

import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class MyPicDirectory 
{
	public static final int STORAGE_NOT_WRITABLE = 42;
	public static final int STORAGE_UNAVAILABLE = 44;
	public static final int STORAGE_AVAILABLE = 40;
	public static final int STORAGE_NOT_MOUNTED = 43;
	
	/**
	 * Uses mkdir, so the parent directory must already exist. The slides are copied only when the
	 * directory is present and Getting_Started_Slide1.png is absent.
	 */
	public static boolean createPicDir() 
	{
		// Stays true when the folder already exists; it becomes false only if mkdir fails, which
		// also skips the slide copy.
		boolean retval = true;
		File pictureDir = new File(MyConfig.PIC_DIR_PATH);
		if (!(pictureDir.exists() && pictureDir.isDirectory())) {
			retval = pictureDir.mkdir();
		}
		
		if(retval)
		{
			File file = new File(MyConfig.PIC_DIR_PATH + "Getting_Started_Slide1.png");
			if(!file.exists())
			{
				//Copy getting started slide from assest to file path...
				copyGettingStartedSlides();
			}
		}
		
		return retval;		
	}
	
	public static void deletePicDir()
	{
		try 
		{
			File pictureDir = new File(MyConfig.PIC_DIR_PATH);
	        // Only the folder's direct entries are deleted and the folder itself remains; any
	        // exception, such as one from a null listing, is swallowed.
	        if (pictureDir.isDirectory()) 
	        {
	            String[] children = pictureDir.list();
	            for (int i = 0; i < children.length; i++) 
	            {
	                new File(pictureDir, children[i]).delete();
	            }
	        }
		}
		catch(Exception ex)
		{
			// do nothing
		}
	}
	
	/**
	 * Cases: an unmounted or read-only card gives STORAGE_NOT_MOUNTED. A mounted card with write
	 * true is probed and gives STORAGE_AVAILABLE or STORAGE_NOT_WRITABLE. A mounted card with
	 * write false keeps STORAGE_UNAVAILABLE.
	 */
	public static int getStorageAvailability(boolean write) 
	{
		String state = Environment.getExternalStorageState();
		Log.d(MyConfig.APP_TAG, "storage state is " + state);
		boolean mounted = state.equals(Environment.MEDIA_MOUNTED);
		boolean mountedReadOnly = state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		int retval = STORAGE_UNAVAILABLE;

		if (!mounted) 
		{
			retval = STORAGE_NOT_MOUNTED;
		} 
		else 
		{
			if (mounted) 
			{
				if (write) 
				{
					boolean canwrite = checkFsWritable();
					Log.d(MyConfig.APP_TAG, "storage writable is " + canwrite);
					retval = canwrite ? STORAGE_AVAILABLE : STORAGE_NOT_WRITABLE;
				}
			} 
			else if (!write) 
			{
				retval = mountedReadOnly ? STORAGE_AVAILABLE : STORAGE_UNAVAILABLE;
			}
		}

		return retval;
	}

	/**
	 * Proves write access by creating and deleting an empty file in the storage root. The
	 * millisecond timestamp in the hidden name keeps it from colliding with a real file, and a
	 * leftover with the same name is removed first.
	 */
	private static boolean checkFsWritable() 
	{
		String directoryName = Environment.getExternalStorageDirectory().
				toString();
		
		File directory = new File(directoryName);
		
		if (!directory.isDirectory()) 
		{
			if (!directory.mkdirs()) 
			{
				return false;
			}
		}
		String filename = ".probe_" + new Date().getTime();
		File wt = new File(directoryName, filename);
		
		boolean retval = false;
		try 
		{
			if (wt.exists()) 
			{
				wt.delete();
			}
			if (!wt.createNewFile()) 
			{
				return false;
			}
			wt.delete();
			retval = true;
		} 
		catch (IOException e) 
		{
			// do nothing
		}
		return retval;
	}

	private static void copyGettingStartedSlides() 
	{
		AssetManager assetManager = MyConfig.APP_CONTEXT.getAssets();

		String[] files = null;
		try 
		{
			files = assetManager.list("");
		} 
		catch (IOException e) 
		{
			Log.e("tag", e.getMessage());
		}

		// Copies every root asset whose name contains Getting_Started_Slide; a failure on one file
		// is logged and the loop moves on to the next.
		for (String filename : files) 
		{
			if(filename.indexOf("Getting_Started_Slide") != -1)
			{
			    InputStream in = null;
			    OutputStream out = null;
			    try {
			      in = assetManager.open(filename);
			      out = new FileOutputStream(MyConfig.PIC_DIR_PATH + filename);
			      copyFile(in, out);
			      in.close();
			      out.flush();
			      out.close();
			    }
			    catch(Exception e)
			    {
			        Log.e("SnapnShare", e.getMessage());
			    }       
			    finally
			    {
			        // Closes both on the error path too; closing one again does nothing.
			        try { if (in != null) in.close(); } catch (IOException e) { }
			        try { if (out != null) out.close(); } catch (IOException e) { }
			    }
			}
		}
	}

	/**
	 * Streams in 1024-byte chunks until read returns -1, writing only the bytes read each time;
	 * both streams stay open for the caller to close.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException 
	{
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1)
		{
		  out.write(buffer, 0, read);
		}
	}
}
