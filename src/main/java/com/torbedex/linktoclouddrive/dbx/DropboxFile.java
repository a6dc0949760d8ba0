/*
 * Holds a Dropbox entry's link, name, path, size and modified time. The two-argument constructor
 * leaves url empty and size and modified at zero, and toString returns only the name.
 */
package com.torbedex.linktoclouddrive.dbx;

public class DropboxFile
{
	public String url = "";
	public String name = ""; // "blueprints.txt"	
	public String dmsPath = ""; // "/older blueprints"
	public long size = 0;
	public long modified = 0;

	public DropboxFile(String _name, String _dmsPath)
	{
		name = _name;
		dmsPath = _dmsPath;
	}
	
	public DropboxFile(String _url, String _name, String _dmsPath, long _size, long _modified)
	{
		url = _url;
		name = _name;
		dmsPath = _dmsPath;	
		size = _size;
		modified = _modified;
	}

	public String toString() 
	{	     
		return name;
	}
}
