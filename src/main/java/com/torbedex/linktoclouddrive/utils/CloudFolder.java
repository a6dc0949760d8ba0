/*
 * A serializable folder holding a name, a path and a path id, with an optional parent link that
 * forms a chain up toward the root.
 */
package com.torbedex.linktoclouddrive.utils;

import java.io.Serializable;

public class CloudFolder implements Serializable {
	
	public String folderName;
	
	public String folderPath;
	
	public String folderPathID;
	
	/**
	 * Null when built with the three-argument constructor; serializing a folder also serializes
	 * every ancestor it links to.
	 */
	public CloudFolder parentFolder;
	
	public CloudFolder(){}
	
	public CloudFolder(String folderName, String folderPath, String folderPathID){
		this.folderName = folderName;
		this.folderPath = folderPath;
		this.folderPathID = folderPathID;
	}
	
	public CloudFolder(String folderName, String folderPath, String folderPathID, CloudFolder parentFolder){
		this.folderName = folderName;
		this.folderPath = folderPath;
		this.folderPathID = folderPathID;
		this.parentFolder = parentFolder;
	}
	
}
