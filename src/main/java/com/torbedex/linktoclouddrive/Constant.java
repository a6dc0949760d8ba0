package com.torbedex.linktoclouddrive;

import android.os.Environment;

import com.google.api.services.drive.Drive;

/**
 * Folders of the app's databases, on external storage, and the Google Drive server's address.
 */
public class Constant {
	private static final String appPath = Environment.getExternalStorageDirectory().getPath() + "/LinkToCloudDrive";
	
	public static final String profileDBPath = appPath + "/profile";
	
	public static final String accountDBPath = appPath + "/account";
	
	public static final String uploadFileDBPath = appPath + "/uploadFile";
	
	/**
	 * Root URL of the Drive API; the system property "drive.rootUrl" points it at another server.
	 */
	public static String getDriveRootUrl() {
		return System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL);
	}
}
