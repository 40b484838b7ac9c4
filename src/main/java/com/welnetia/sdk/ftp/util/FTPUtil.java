/*
 * Wraps an Apache Commons Net FTPClient whose constructor connects, logs in, and sets binary,
 * passive transfers. It throws if connecting or login fails. Callers then upload or check
 * directories and finish with disconnect.
 */
package com.welnetia.sdk.ftp.util;

import com.welnetia.sdk.DishManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPUtil {
	
	private FTPClient ftp = null;
	
	public FTPUtil(String ftpServer, String ftpUsername, String ftpPassword) throws Exception {
		String[] parts = ftpServer.split(":");
		
		ftp = new FTPClient();
		
		// command trace with login credentials masked
		ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
		// For "host:2121" the client connects to host on port 2121. A port that fails to parse, or
		// is 0, falls back to connecting with the whole string.
		if ( parts != null && parts.length > 1) {
			int port = 0;
			try {
				port = Integer.parseInt(parts[1]);
			} catch (Exception e) { }
			if ( port != 0)
				ftp.connect(parts[0], port);
			else
				ftp.connect(ftpServer);
		} else {
			ftp.connect(ftpServer);
		}
		
		// A non-positive reply after connecting closes the socket before throwing.
		if ( !FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			ftp.disconnect();
			throw new Exception("Exception in connecting to FTP Server");
		}
		
		if ( !ftp.login(ftpUsername, ftpPassword)) {
			ftp.disconnect();
			throw new Exception("Authentication Failed");
		}
		
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		ftp.enterLocalPassiveMode();
	}
	
	public void uploadFile ( String srcFilePath, String desFileName, String desDirectory ) throws Exception {
		FileInputStream srcFileStream = new FileInputStream (new File(srcFilePath));  
		boolean status;
		try {
			// The target path joins desDirectory and desFileName directly, so a non-empty
			// directory needs a trailing separator.
			status = ftp.storeFile(desDirectory + desFileName, srcFileStream);
		} finally {
			srcFileStream.close();
		}
		// The stream is closed before the status check, so a failed store still releases the file.
		if ( !status ) {
			throw new Exception("Failed to upload - " + desFileName);
		}
	}
	
	public boolean checkDirectoryExists ( String dirPath ){
		try{
			ftp.changeWorkingDirectory (dirPath);
			int returnCode = ftp.getReplyCode();
			// 550: directory not available, try to create it
			if ( returnCode == 550) {
				DishManager.eventInfo("UploadFTPTask", "FTP folder not exist, make directory: " + dirPath);
				// After creating the directory a second change is tried, and any reply other than
				// 550 counts as success. Either way the working directory is left at dirPath when
				// the change succeeds.
				ftp.makeDirectory(dirPath);
				ftp.changeWorkingDirectory (dirPath);
				int returnCodeAfterSleep = ftp.getReplyCode();
				return returnCodeAfterSleep != 550;

			} else {
				return true;
			}
		} catch ( Exception e ) {
			DishManager.eventInfo("UploadFTPTask", "checkDirectoryExists encountered " + e.getClass().toString() +  ":" + e.getMessage());
			return false;
		}	
	}
	
	public void disconnect() {
		// Logout and disconnect run only on a live connection, and IO errors are ignored.
		if ( ftp.isConnected()) {
			try {
				ftp.logout();
				ftp.disconnect();
			} catch (IOException e) { }
		}
	}
}
