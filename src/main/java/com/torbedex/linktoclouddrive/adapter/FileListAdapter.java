/*
 * Binds a list of CloudFileUpload entries to rows of adapter_file_list and keeps each inflated
 * row's child views in a ViewTag holder stored as the row's tag. For each row, getView shows the
 * path and host icon and scales the byte counts into one unit. It also picks the title, status
 * text, progress bar and action label from the upload's status code. Both buttons report back
 * through the Callback given to the constructor, and refresh swaps in a new list and notifies the
 * attached view.
 */
package com.torbedex.linktoclouddrive.adapter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbedex.linktoclouddrive.R;
import com.torbedex.linktoclouddrive.utils.CloudFileUpload;

import java.util.List;

/** 
 * 文件列表自定义适配器实现
 * 
 */ 
public class FileListAdapter extends BaseAdapter { 
	
	/**
	 * These are 1024-based unit thresholds: KB is 1024, MB is 1,048,576 and GB is 1,073,741,824.
	 * They are floats so that the divisions in getView keep their fractions.
	 */
	private static final float BYTES = 1024.0f;
    private static final float KB = BYTES;
    private static final float MB = KB * KB;
    private static final float GB = MB * KB;
     
	private LayoutInflater layoutInflater; 
	private Callback callback;
	private List<CloudFileUpload> fileList;
	protected NotificationManager mNotificationManager;
	protected Notification notification;
	
	/**
	 * The list is stored as given, so getCount and getView read whatever it holds when they are
	 * called.
	 */
	public FileListAdapter(Context c, List<CloudFileUpload> fileList, Callback callback) {
		layoutInflater= LayoutInflater.from(c);
		this.fileList = fileList;
		this.callback = callback;
	}
 
	@Override
	public int getCount() {
		return fileList.size();
	} 
	
	@Override
	public CloudFileUpload getItem(int position) {
		return fileList.get(position);
	} 
	
	@Override
	public long getItemId(int position) {
		return position;
	} 
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		ViewTag viewTag; 
		// Only a new row is inflated and searched for its child views. A recycled row gets them
		// back from its tag, so the lookups happen once per row view.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.adapter_file_list, null); 
			viewTag = new ViewTag(
				(LinearLayout) convertView.findViewById(R.id.group_layout), 
				(TextView) convertView.findViewById(R.id.upload_progress_title_text_view), 
				(Button) convertView.findViewById(R.id.delete_button), 
				(ImageView) convertView.findViewById(R.id.host_pic), 
				(TextView) convertView.findViewById(R.id.file_name_textview), 
				(ProgressBar) convertView.findViewById(R.id.upload_progress_progressbar), 
				(TextView) convertView.findViewById(R.id.status), 
				(Button) convertView.findViewById(R.id.file_action_button)); 
			convertView.setTag(viewTag); 
		} else { 
			viewTag = (ViewTag) convertView.getTag(); 
		} 
		
		final CloudFileUpload uploadFile = fileList.get(position);
		// Rows flagged ifTop show the group header and other rows hide it with GONE, so it takes
		// no space. While the upload is running ("R"), the header's clear button is INVISIBLE,
		// which keeps its space but hides it.
		if (uploadFile.defaultFile.ifTop) {
			viewTag.groupLayout.setVisibility(View.VISIBLE);
			
			if (uploadFile.status.equals("R")) {
				viewTag.deleteButton.setVisibility(View.INVISIBLE);
			} else {
				viewTag.deleteButton.setText(convertView.getResources().getText(R.string.global_clear));
				viewTag.deleteButton.setVisibility(View.VISIBLE);
			}
		} else {
			viewTag.groupLayout.setVisibility(View.GONE);
		}
	
		String fileName = uploadFile.defaultFile.fileName;
		String filePath = uploadFile.defaultFile.filePath;
		viewTag.fileName.setText(filePath + "/" + fileName);
		// hostType 1, 2 and 3 select the Dropbox, Google Drive and OneDrive icons. For any other
		// value, no background is set here.
		if (uploadFile.defaultFile.hostType == 1) {
			viewTag.hostImage.setBackgroundResource(R.drawable.ic_dropbox_white);
		} else if (uploadFile.defaultFile.hostType == 2) {
			viewTag.hostImage.setBackgroundResource(R.drawable.ic_googledrive_white);
		} else if (uploadFile.defaultFile.hostType == 3) {
			viewTag.hostImage.setBackgroundResource(R.drawable.ic_onedrive_white);
		}

		String buttonName = (String) convertView.getResources().getText(R.string.global_delete);
		float fileTransferedBytes = uploadFile.defaultFile.fileTransferedBytes;
		float fileSize = uploadFile.defaultFile.fileTotalSize;
		// The percent is computed from the raw byte counts before any scaling. For example,
		// 786,432 of 1,572,864 bytes with a bar maximum of 100 gives 0.5 × 100 = 50.
		int percent = Math.round((fileTransferedBytes / fileSize) * viewTag.progressBar.getMax());
		
		// Prepare File Size
        String units = "Bytes";
		// Both counts are scaled by the largest unit the total reaches, times 100 and rounded,
		// keeping two decimals that the display later divides back out. For example, a total of
		// 1,572,864 bytes is at least MB, giving 1.5 × 100 = 150, which shows as 150 / 100 = 1.5
		// MB.
		if (fileSize >= GB) {
			fileTransferedBytes = Math.round((fileTransferedBytes / GB) * 100.0f);
			fileSize = Math.round((fileSize / GB) * 100.0f);
			units = "GB";
		} else if (fileSize >= MB) {
			fileTransferedBytes = Math.round((fileTransferedBytes / MB) * 100.0f);
			fileSize = Math.round((fileSize / MB) * 100.0f);
			units = "MB";
		} else if (fileSize >= KB) {
			fileTransferedBytes = Math.round((fileTransferedBytes / KB) * 100.0f);
			fileSize = Math.round((fileSize / KB) * 100.0f);
			units = "KB";
		} else {
			// Below 1 KB the counts are whole bytes and need no rounding. They are still
			// multiplied by 100 so the same "/ 100" display code works for every unit.
			fileTransferedBytes = fileTransferedBytes * 100.0f;
			fileSize = fileSize * 100.0f;
		}
        
		// Each of the status codes "S", "D", "E" and "R" sets the group title, status text and
		// colour, button label and progress bar. Any other status keeps the default Delete label
		// and leaves those views as the recycled row had them.
		if (uploadFile.status.equals("S")) {
			viewTag.groupTitle.setText(convertView.getResources().getText(R.string.title_save_success));
			viewTag.status.setTextColor(convertView.getResources().getColor(R.color.white));
			viewTag.status.setText(fileSize / 100 + " " + units);
			buttonName = (String) convertView.getResources().getText(R.string.global_delete);
			viewTag.progressBar.setVisibility(View.GONE);
		} else if (uploadFile.status.equals("D")) {
			viewTag.groupTitle.setText(convertView.getResources().getText(R.string.title_save_success));
			viewTag.status.setTextColor(convertView.getResources().getColor(R.color.white));
			// A "D" upload shows the cancelled text and offers Retry.
			viewTag.status.setText(convertView.getResources().getText(R.string.notification_cancelled));
			buttonName = (String) convertView.getResources().getText(R.string.global_retry);
			viewTag.progressBar.setVisibility(View.GONE);
		} else if (uploadFile.status.equals("E")) {
			viewTag.groupTitle.setText(convertView.getResources().getText(R.string.title_save_success));
			buttonName = (String) convertView.getResources().getText(R.string.global_retry);
			viewTag.status.setTextColor(convertView.getResources().getColor(R.color.red));
			// An "E" upload shows, in red, the error title followed by the file's own message.
			viewTag.status.setText(convertView.getResources().getText(R.string.error_title) + uploadFile.defaultFile.fileMessage);
			viewTag.progressBar.setVisibility(View.GONE);
		} else if (uploadFile.status.equals("R")) {
			viewTag.groupTitle.setText(convertView.getResources().getText(R.string.title_save_in_progress));
			buttonName = (String) convertView.getResources().getText(R.string.global_cancel);
			viewTag.status.setTextColor(convertView.getResources().getColor(R.color.white));
			// Using the numbers above, this reads "0.75/1.5 MB — 50%", and the bar is set to the
			// same percent.
			viewTag.status.setText(fileTransferedBytes / 100 + "/" + fileSize / 100 + " " + units + " — " + percent + "%");
			viewTag.progressBar.setVisibility(View.VISIBLE);
			viewTag.progressBar.setProgress(percent);
		}
		viewTag.actionButton.setText(buttonName);
		viewTag.actionButton.setTag(buttonName);
		// A new listener is set on every bind, so a recycled button reports the upload captured
		// for this position, not the row's earlier item.
		viewTag.actionButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					callback.onButtonClick(uploadFile);
				}
			} 
		); 
		
		viewTag.deleteButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// The clear button passes no item, so the callback gets no row information
					// from it.
					callback.onDeleteButtonClick();
				}
			} 
		);
		
		return convertView; 
	} 
	
	/**
	 * Holds the eight child views of one row, looked up once at inflation.
	 */
	class ViewTag { 
		LinearLayout groupLayout;
		TextView groupTitle;
		Button deleteButton;
		ImageView hostImage;
		TextView fileName;
		ProgressBar progressBar;
		TextView status;
		Button actionButton; 

		public ViewTag(LinearLayout groupLayout, TextView groupTitle, Button deleteButton, ImageView hostImage, TextView fileName, ProgressBar progressBar, TextView status, Button actionButton) {
			this.groupLayout = groupLayout;
			this.groupTitle = groupTitle;
			this.deleteButton = deleteButton;
			this.hostImage = hostImage;
			this.fileName = fileName;
			this.progressBar = progressBar;
			this.status = status;
			this.actionButton = actionButton;
		} 
	} 
	
	/**
	 * Replaces the list reference and notifies observers, so the list view asks again for getCount
	 * and getView.
	 */
	public void refresh(List<CloudFileUpload> fileList) {
		this.fileList = fileList;
		notifyDataSetChanged();
	} 
	
	/** 
	 * data click callback function
	 * 
	 */ 
	public interface Callback { 
		/**
		 * Receives the upload whose action button was pressed, whatever that button's label is.
		 */
		public void onButtonClick(CloudFileUpload uploadFile); 
		public void onDeleteButtonClick(); 
	} 
}
