/*
 * Holds a final error code and message pair; DROPBOX_ERRORS is one code value.
 */
package com.torbedex.linktoclouddrive.dbx;

public final class DropboxError
{
	public static final int DROPBOX_ERRORS = 1;

	public final int errorCode;
	public final String errorMessage;

	public DropboxError(int errorCode, String msg)
	{
		this.errorCode = errorCode;
		this.errorMessage = msg;
	}
}
