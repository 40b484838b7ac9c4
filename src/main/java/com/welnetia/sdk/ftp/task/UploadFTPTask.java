/*
 * Uploads files over FTP and returns null on success or an error message, never throwing. sync
 * stages each file of a local folder in its temp subfolder and uploads everything in temp. It
 * moves each uploaded file to the backup subfolder, then deletes backups older than seven days.
 * syncFile uploads one file and deletes the local copy afterwards.
 */
package com.welnetia.sdk.ftp.task;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.ftp.util.FTPUtil;
import com.welnetia.sdk.ftp.util.FileUtil;
import com.welnetia.sdk.helper.FileHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class UploadFTPTask {
	public static final String TAG = "UploadFTPTask";
	

	static final int KEEP_FILE_DAYS = 7;
	static final boolean MOVE_BACKUP_FOLDER = true;
	
	public static String sync(String ftpServer, String ftpUsername, String ftpPassword,
			String localFolderPath, String ftpRemoteFolder) {
		try {
			File localFolder = new File(localFolderPath);
			if ( !localFolder.exists() || !localFolder.isDirectory()) {
				return "Local directory not present: " + localFolderPath;
			}
			
			String tempFolderPath = localFolderPath + "/temp/";
			String backupFolderPath = localFolderPath + "/backup/";
			File tempFolder = new File(tempFolderPath);
			if ( !FileHelper.createFolder(tempFolder)) {
				return "Failed to create temp folder: " + tempFolderPath;
			}
			File backupFolder = new File(backupFolderPath);
			if ( !FileHelper.createFolder(backupFolder)) {
				return "Failed to create temp folder: " + backupFolderPath;
			}
			
			// Only plain files move, so the temp and backup subfolders stay in place.
			for ( File f: localFolder.listFiles()) {
				if ( f.isFile() && f.exists() ) {
					File temp = new File(tempFolderPath + f.getName());
					FileUtil.moveFile(f, temp);
				}
			}
			
			FTPUtil ftpUtil = new FTPUtil(ftpServer, ftpUsername, ftpPassword );
			int count = 0;
			try {
				if ( !ftpUtil.checkDirectoryExists(ftpRemoteFolder)) {
					return "Remote directory not present: " + ftpRemoteFolder;
				}
			
				// Lists all of temp, so files left by an earlier failed run are sent too. An
				// upload that throws stops the loop and leaves the remaining files in temp.
				for ( File f: new File(tempFolderPath).listFiles()) {
					if ( f.isFile() && f.exists() ) {
						// The empty directory makes the upload go into the working directory that
						// checkDirectoryExists just changed to.
						ftpUtil.uploadFile(f.getAbsolutePath(), f.getName(), "");
						File backupFile = new File(backupFolderPath + f.getName());
						FileUtil.moveFile(f, backupFile);
						if ( MOVE_BACKUP_FOLDER) {
							// Stamping the backup with the current time makes the seven-day
							// cleanup count from the upload, not from the file's own date.
							FileUtil.changeLastModifiedDate(backupFile);
						}	
						count++;
					}
				}
			} finally {
				ftpUtil.disconnect();
			}
			
			DishManager.eventInfo(TAG, "No of files have been backup: " + count);
			
			deleteFile(new File(backupFolderPath));
			
			return null;
		}
		catch (Exception e) {
			return "Encountered " + e.getClass().toString() +  ": " + e.getMessage();
		}
	}
	
	public static String syncFile (String ftpServer, String ftpUsername, String ftpPassword,
			File file, String ftpRemoteFolder) {
		try {
			FTPUtil ftpUtil = new FTPUtil(ftpServer, ftpUsername, ftpPassword);
			try {
				if ( !ftpUtil.checkDirectoryExists(ftpRemoteFolder)) {
					return "Remote directory not present: " + ftpRemoteFolder;
				}
			
				ftpUtil.uploadFile(file.getAbsolutePath(), file.getName(), "");
			} finally {
				ftpUtil.disconnect();
			}
			
			// Reached only after a successful upload, since a failed upload throws first.
			file.delete();
			
			return null;
		}
		catch (Exception e) {
			return "Encountered " + e.getClass().toString() +  ": " + e.getMessage();
		}
	}
	
	public static int deleteFile(File backupFolder) {
		int count = 0;
		if (backupFolder!=null && backupFolder.isDirectory()) {
			for (File f: backupFolder.listFiles()) {
				if (f.isFile() && f.exists()) {
					// The cutoff is now minus seven days. For a run at noon on day 10, a file last
					// modified at 11:00 on day 3 is deleted and one modified at 13:00 is kept.
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.DAY_OF_YEAR, -KEEP_FILE_DAYS);
					Date fileDate = new Date(f.lastModified());
					if ( fileDate.before(cal.getTime())) {
						f.delete();
						count++;
					}
				}
			}
		}
		
		if ( count > 0 ) {
			DishManager.eventInfo(TAG, "No of files have been cleaned up: " + count);
		}
		
		return count;
	}
	
}
