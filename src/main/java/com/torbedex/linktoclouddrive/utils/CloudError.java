package com.torbedex.linktoclouddrive.utils;

/**
 * Immutable error value passed to CloudHost callbacks; codes run from 1 to 11.
 */
public final  class CloudError {
	public static final int FAILED_TO_CONNECT = 1;					// Failed to connect, Please check the internet connection.
	/**
	 * Protected, so this code and NETWORK_IS_NOT_CONNECTED are visible only inside this package
	 * and to subclasses.
	 */
	protected static final int LOGON_FAILURE = 2;					// User name or password is incorrect.
	public static final int PATH_DOES_NOT_EXIST = 3;				// The path does not exist in cloud storage.
	public static final int ACCESS_IS_DENIED = 4;					// Access is denied.
	public static final int TIMEOUT_WAITING_FOR_RESPONSE = 5;		// Timeout waiting for response.
	protected static final int NETWORK_IS_NOT_CONNECTED = 6;		// The network is not connected.
	public static final int ACCESS_IS_DENIED_RETRY = 7;				// Access is denied. Please retry the operation.
	public static final int FOLDER_ALREADY_EXISTS = 8;				// The folder already exists at the destination.
	public static final int GET_WEB_FILE_FAIL = 9;					// Failed to get the cloud web document.
	public static final int NOT_ENOUGH_FREE_SPACE = 10;				// Not enough free space in cloud storage.
	public static final int OTHER_ERRORS = 11;						// Other errors.
	
    /**
     * Protected, yet readable by callers in this package such as CheckSpaceService.
     */
    protected final int errorCode;
	public final String errorMessage;
	
	public CloudError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
