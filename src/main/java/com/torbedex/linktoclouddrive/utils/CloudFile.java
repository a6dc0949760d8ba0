package com.torbedex.linktoclouddrive.utils;

import java.io.Serializable;

/**
 * Serializable, so instances can go where Serializable is required, such as Intent extras.
 */
public class CloudFile implements Serializable {
	public int id;									// The code of item.
	public boolean ifTop = false;					// Check if the top folder.
	
	public int hostType;							// The cloud storage host type.
	public String filePath;							// The file local path.
	public String folderPathId;						// The cloud web hosting folder ID path.
	
	public String fileURL;							// The file absolute path on web.
	public String fileName;							// The file name on web.
	public String fileMessage;						// The file transfer message.
	
	/**
	 * A float holds whole byte counts exactly only up to 16,777,216; larger sizes are rounded.
	 */
	public float fileTransferedBytes;				// The size of transferred bytes of file.
	public float fileTotalSize;						// The size of file.
	
	public CloudFile() {}
	
	/**
	 * Leaves id at 0 and ifTop false; only the listed fields are set.
	 */
	public CloudFile(int hostType, String filePath, String folderPathId, String fileURL, String fileName, String fileMessage, float fileTransferedBytes, float fileTotalSize) {
		this.hostType = hostType;
		this.filePath = filePath;
		this.folderPathId = folderPathId;
		this.fileURL = fileURL;
		this.fileName = fileName;
		this.fileMessage = fileMessage;
		this.fileTransferedBytes = fileTransferedBytes;
		this.fileTotalSize = fileTotalSize;
	}
}
