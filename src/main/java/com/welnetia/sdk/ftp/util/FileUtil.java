/*
 * Static helpers for creating a folder, moving files by rename, and refreshing a file's
 * last-modified time.
 */
package com.welnetia.sdk.ftp.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;

public class FileUtil {
	public static boolean createDirectory(String path, String dirName, boolean deletePreviousDirIfExists) {
		File newdir = new File(path+"/"+dirName);
		// Returns true for an existing directory; otherwise it returns mkdir's result, which needs
		// the parent to exist.
		if(newdir.exists() && newdir.isDirectory()) return true;
		return new File(path+"/"+dirName).mkdir();
	}
	
	public static boolean moveFilesToTemp(String dir, Context context) {
		try {
			File folder = new File(dir);
			String sourcePath = folder.getAbsolutePath();
			String tempPath = sourcePath + "/temp/";
			for (File f : folder.listFiles()) {
				if (!f.isDirectory()) {
					// Each failed rename shows a toast, but the method still returns true; false
					// comes only from an exception.
					if ( !f.renameTo( new File(tempPath+f.getName()))) {
						Toast.makeText(context, "Failed to move -" + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
						Log.i("TAG", "Failed to move");
					}
				}
			}
			return true;
		} catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean moveFile(File fileToMove, File newFile) {
		return fileToMove.renameTo(newFile);
	}
	
	public static void changeLastModifiedDate (File file ) {
		if ( !file.setLastModified((new Date()).getTime() )) {
			// fallback: touch the file by growing and restoring its length
			try {
				// Errors in this fallback are only printed.
				RandomAccessFile raf=new RandomAccessFile(file,"rw");
				try {
					long nLen=raf.length();
					raf.setLength(nLen+1);
					raf.setLength(nLen);
				} finally {
					raf.close();
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}
}
