/*
 * Shows CloudFolder names as rows with a radio button and keeps one selection across the list by
 * folder path ID. The selection starts from the folder given to the constructor and is read lazily
 * on the first getView. Clicks then move it by unchecking the last remembered radio button and
 * reporting the new folder through Callback.
 */
package com.torbedex.linktoclouddrive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torbedex.linktoclouddrive.R;
import com.torbedex.linktoclouddrive.utils.CloudFolder;

import java.util.List;

/** 
 * 文件夹列表自定义适配器实现
 * 
 */ 
public class FolderListAdapter extends BaseAdapter { 
	 
	private LayoutInflater layoutInflater; 
	private Callback callback;
	private List<CloudFolder> folderList;
	/**
	 * Only the path ID is read from it, to seed selectFolderPathID.
	 */
	private CloudFolder selectFolder;
	/**
	 * The radio button last checked, kept so that a click can uncheck it.
	 */
	private RadioButton selectRadioButton;
	private String selectFolderPathID;
	 
	public FolderListAdapter(Context c, List<CloudFolder> folderList, CloudFolder selectFolder, Callback callback) {
		layoutInflater= LayoutInflater.from(c);
		this.folderList = folderList;
		this.selectFolder = selectFolder;
		this.callback = callback;
	}
 
	@Override
	public int getCount() {
		return folderList.size();
	} 
	
	@Override
	public CloudFolder getItem(int position) {
		return folderList.get(position);
	} 
	
	@Override
	public long getItemId(int position) {
		return position;
	} 
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		ViewTag viewTag; 
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.adapter_folder_list, null); 
			viewTag = new ViewTag(
				(TextView) convertView.findViewById(R.id.folder_name_textview), 
				(RadioButton) convertView.findViewById(R.id.folder_radiobutton)); 
			convertView.setTag(viewTag); 
		} else { 
			viewTag = (ViewTag) convertView.getTag(); 
		} 
 
		CloudFolder cloudFolder = folderList.get(position);
		String folderName = cloudFolder.folderName;
		viewTag.folderName.setText(folderName);
		
		// The initial selection is copied from selectFolder only while no path ID is set. After
		// that, binds and clicks own it.
		if (selectFolderPathID == null && selectFolder != null) {
			selectFolderPathID = selectFolder.folderPathID;
		}
		// Every bind sets the checked state from the path ID, so a recycled radio button does not
		// keep another folder's check.
		boolean isSelected = cloudFolder.folderPathID.equals(selectFolderPathID);
		if(isSelected) {
			viewTag.radioButton.setChecked(true);
			selectRadioButton = viewTag.radioButton;
			selectFolderPathID = cloudFolder.folderPathID;
        } else {
        	viewTag.radioButton.setChecked(false);
        }
		
		// The position is stored as the tag so the listener looks up the folder of the row it is
		// bound to now.
		viewTag.radioButton.setTag(position);
		viewTag.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	CloudFolder cloudFolder = folderList.get((Integer) v.getTag());
        		// Deselect previous one
                if (selectRadioButton != null) {
                	selectRadioButton.setChecked(false);
                }
                // v is the clicked radio button, and findViewById on a view returns that view
                // itself when the id matches.
                selectRadioButton = (RadioButton) v.findViewById(R.id.folder_radiobutton);
                selectFolderPathID = cloudFolder.folderPathID;
                // A null callback is allowed, in which case the selection changes silently.
                if (callback != null) {
                	callback.onRadioButtonClick(cloudFolder);
                }
            }
        });
		
		return convertView; 
	} 
	
	class ViewTag { 
		TextView folderName;
		RadioButton radioButton; 
		 
		public ViewTag(TextView folderName, RadioButton radioButton) { 
			this.folderName = folderName;
			this.radioButton = radioButton; 
		} 
	} 
	
	/** 
	 * data click callback function
	 * 
	 */ 
	public interface Callback { 
		public void onRadioButtonClick(CloudFolder cloudFolder); 
	} 
}
