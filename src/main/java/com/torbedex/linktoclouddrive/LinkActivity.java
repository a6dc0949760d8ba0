/*
 * Takes a file link, either from the launching intent or typed by the user, and has Dropbox,
 * Google Drive or OneDrive fetch and store it. A CloudHost is chosen for each action. If the
 * host's fast-save setting is on, the file goes straight to the saved default folder. Otherwise a
 * folder dialog lets the user browse through listFolders and pick a target, optionally saving it
 * as the default. Each upload is kept as a CloudFileUpload record with a status letter; its host
 * callbacks update that record and redraw one summary notification, and tapping that notification
 * reopens this activity and shows the progress dialog. The fields cloudHost, selectFolder,
 * openFolder and the dialog view fields are shared by all these flows, so a dialog must be built
 * before any call that touches its views.
 */
package com.torbedex.linktoclouddrive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.TokenPair;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.torbedex.linktoclouddrive.adapter.FileListAdapter;
import com.torbedex.linktoclouddrive.adapter.FolderListAdapter;
import com.torbedex.linktoclouddrive.dbx.PegaDbx;
import com.torbedex.linktoclouddrive.utils.CheckSpaceService;
import com.torbedex.linktoclouddrive.utils.CloudError;
import com.torbedex.linktoclouddrive.utils.CloudFile;
import com.torbedex.linktoclouddrive.utils.CloudFileUpload;
import com.torbedex.linktoclouddrive.utils.CloudFolder;
import com.torbedex.linktoclouddrive.utils.CloudHost;
import com.torbedex.linktoclouddrive.utils.CloudHostDropbox;
import com.torbedex.linktoclouddrive.utils.CloudHostGoogleDrive;
import com.torbedex.linktoclouddrive.utils.CloudHostOneDrive;
import com.torbedex.linktoclouddrive.utils.CloudProfile;
import com.torbedex.linktoclouddrive.utils.Utils;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one active CloudHost at a time in cloudHost. Every drive button, settings folder picker
 * and retry replaces it, so a callback that reads cloudHost later sees whichever host was set
 * last.
 */
public class LinkActivity extends Activity {
	
	/**
	 * Intent extra set by the notifications' tap intents. onResume reads it and removes it, so the
	 * upload progress dialog opens once per tap.
	 */
	private static final String IS_SHOW_ALERT_FLAG = "IS_SHOW_ALERT_FLAG";
	DropboxAPI.UploadRequest aRequest = null;
	/**
	 * Drive client built from the credential once an account name is known. Because it is static,
	 * every instance of this activity shares it.
	 */
	private static Drive mService;
	private GoogleAccountCredential mCredential;
	/**
	 * Kept by getAccount while the account chooser is open, so onActivityResult can resume the
	 * waiting action. A null value there means folders are listed instead.
	 */
	private GetAccountCallback getAccountCallback;
	/**
	 * Request code matched in onActivityResult for the Google account chooser.
	 */
	private static final int REQUEST_ACCOUNT_PICKER = 1;
	
	private RelativeLayout linkLayout;
	private ImageView dropboxButton;
	private ImageView googleDriveButton;
	private ImageView oneDriveButton;
	private CloudHost cloudHost;
	private CloudFileUpload cloudFileUpload;
	private Context mContext;
	private TextView folderPath;
	private ImageButton backButton;
	private Button switchAccountButton;
	private ProgressBar folderListProgressbar;
	/**
	 * Starting point for browsing when a host has no saved default folder. It is also the back
	 * button's target when the listed folder has no parent.
	 */
	private CloudFolder rootFolder = new CloudFolder("", "/", "/", null);
	/**
	 * Folder from the last successful listing. New folders are created inside it.
	 */
	private CloudFolder openFolder;
	private EditText linkEditText;
	private FolderListAdapter folderListAdapter;
	private ListView folderListView;
	private CheckBox folderListSetFolderCheckbox;
	private TextView folderListSetFolderTextView;
	private Button folderListSetButton;
	/**
	 * Folder the user picked, or the host's default preselected by initFolders. The Set button
	 * reads it, and listFolders uses it to decide whether Set starts enabled.
	 */
	private CloudFolder selectFolder;
	private Dialog folderDialog;
	private Dialog settingDialog; 
	
	private ListView progressFileList;
	private Dialog progressDialog;
	private FileListAdapter progressFileListAdapter;
	
	private Handler handler = new Handler();
	/**
	 * Polls once per second while the progress dialog is up. It reschedules itself only when this
	 * app's task is on top, the dialog is showing and the screen is on, and each run refreshes the
	 * list from CloudFileUpload.getFileList. With the screen off it dismisses the dialog and does
	 * not reschedule. When another app is on top or the dialog is gone, it removes pending posts,
	 * which ends the loop.
	 */
	private Runnable setProgressFileAdapter = new Runnable() {
		@Override
		public void run() {
			
			ActivityManager am = (ActivityManager) LinkActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
			// getRunningTasks(1) returns at most the top task. An empty list skips every branch,
			// so the loop stops without rescheduling.
			List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
			
		    PowerManager pm = (PowerManager)LinkActivity.this.getSystemService(Context.POWER_SERVICE);
		    boolean isScreenOn = pm.isScreenOn();
		    
		    if (task.size() > 0) {
		    	ComponentName topActivity = task.get(0).topActivity;
		    	
		    	if (getPackageName().equals(topActivity.getPackageName()) && progressDialog != null && progressDialog.isShowing()) {
			    	if (!isScreenOn) {
			    		progressDialog.dismiss();
			    	}
			    	else {
				    	List<CloudFileUpload> fileList = CloudFileUpload.getFileList();
						if (fileList != null) {
							progressFileListAdapter.notifyDataSetChanged();
							progressFileListAdapter.refresh(fileList);
	    		            progressDialog.findViewById(R.id.notification_no_uploads_text_view).setVisibility(View.GONE);
						}
						else {
							// A null list means there are no records: the list view is hidden and
							// the empty-state text shown. Polling continues, so rows appear if an
							// upload starts while the dialog is open.
							progressDialog.findViewById(R.id.progress_list_view).setVisibility(View.GONE);
	    		            progressDialog.findViewById(R.id.notification_no_uploads_text_view).setVisibility(View.VISIBLE);
						}
						handler.postDelayed(setProgressFileAdapter, 1000);
			    	}
		    	}
		    	else {
		    		handler.removeCallbacks(setProgressFileAdapter);
		    	}
		    }
		}
	}; 
	
	protected NotificationManager mNotificationManager;
    /**
     * Progress notification reused by showNotification(long, long, String, String). It stays null
     * until the first call builds it; later calls only update its views.
     */
    protected Notification notification;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_link);
		
		mContext = getBaseContext();
		mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Data of the launching intent, such as an opened or shared link. It is null when the
		// activity starts without one, and then the text field is left as it is.
		String url = getIntent().getDataString();
		Log.i("dana ------------------------------url : ", url + "");
		
		setTitle(getString(R.string.pref_tap_go));
		
		linkLayout = (RelativeLayout) findViewById(R.id.link_layout);
		dropboxButton = (ImageView)linkLayout.findViewById(R.id.dropbox_button);
		googleDriveButton = (ImageView)linkLayout.findViewById(R.id.googledrive_button);
		oneDriveButton = (ImageView)linkLayout.findViewById(R.id.onedrive_button);
		linkEditText = (EditText)linkLayout.findViewById(R.id.link_edittext);
		if (url != null) {
			linkEditText.setText(url);
		}
		
		// Runs after setContentView because the overlay views belong to this layout. checkVersion
		// may open the about dialog when the version has changed.
		checkLinkActivityMask();
 		checkVersion();
 		
		initClickEvent();
		forceShowActionBarOverflowMenu();
	
		//Start to check space
		if (Utils.getPreferencesInt("IsSpaceChecking", mContext) == 0) {
			Intent intent = new Intent(mContext, CheckSpaceService.class);
			intent.putExtra("FuncType", "runCheckSpace");	
			mContext.startService(intent);
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.i("lee ----onDestroy : ", "onDestroy");
		// Cancels the running upload through CloudFileUpload, then redraws the summary
		// notification from the stored counts so it reflects that cancel. Finally it clears
		// IsSpaceChecking.
		CloudFileUpload.cancelRunningFile();
		showNotification("733739");
		Utils.setPreferencesInt("IsSpaceChecking", 0, getBaseContext());
		
		super.onDestroy();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
	        case R.id.action_navigation:
	        	// Replays the first-run overlays. Clearing the three mask flags to 0 makes
	        	// checkLinkActivityMask show the drive overlay again at once; the settings and
	        	// folder overlays reappear the next time those dialogs open.
	        	clearMask();
	        	checkLinkActivityMask();
	            break;
	            
	        case R.id.action_advanced_settings:
	            showAdvancedSettingsDialog();
	            break;
	            
	        case R.id.action_upload_progress:
	        	showUploadProgressDialog();
	        	
	            break;
	            
	        case R.id.action_about:
	        	showVersionDialog();
	            break;
		}
		
        return super.onMenuItemSelected(featureId, item);
    }

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("dana ------------------------------onResume : ", "onResume:"+getIntent().getDataString());
		
		
		// Read again here because onNewIntent may have swapped in a newer intent while the
		// activity stayed alive.
		String url = getIntent().getDataString();
		if (url != null) {
			linkEditText.setText(url);
		}
		
		// Rebuilds a Dropbox session on every resume. When an authentication has just succeeded,
		// the token pair is saved through PegaDbx.storeKeys and handed to the current host, if
		// there is one, so it can make calls at once.
		new PegaDbx(mContext);
	    AndroidAuthSession session = PegaDbx.buildSession();
        DropboxAPI<AndroidAuthSession> mApi = new DropboxAPI<AndroidAuthSession>(session);
        session = mApi.getSession();
		  
		// The next part must be inserted in the onResume() method of the
        // activity from which session.startAuthentication() was called, so
        // that Dropbox authentication completes properly.
		if (mApi != null && session.authenticationSuccessful()) {
			try {
				session.finishAuthentication();
				TokenPair tokens = session.getAccessTokenPair();
				new PegaDbx(mContext);
				PegaDbx.storeKeys(tokens.key, tokens.secret);
				
				if (cloudHost != null) {
					cloudHost.setAPI(mApi);
				}
			} catch (IllegalStateException e) {
			}
		}
		if (getIntent().getBooleanExtra(IS_SHOW_ALERT_FLAG, false)) {
			// Removed before the dialog is shown, so a later resume with the same intent, for
			// example after returning from another screen, does not open it again.
			getIntent().removeExtra(IS_SHOW_ALERT_FLAG);
			showUploadProgressDialog();
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
	        case REQUEST_ACCOUNT_PICKER:
	            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
	                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
	                
	                if (accountName != null) {
	                    mCredential.setSelectedAccountName(accountName);
	                    // The chosen account is saved in the account_picker preferences, so later
	                    // getAccount calls skip the chooser.
	                    mService = getDriveService(mCredential);
	                    storeAccountPicker(accountName);
	                    
	                    // cloudHost must already be a Google Drive host at this point; the click
	                    // handler sets it before calling getAccount.
	                    cloudHost.setAPI(mContext, mService);
	                    Log.i("dana ------------------------------accountName1 : ",accountName+"");
	                    // The callback that getAccount kept runs now; without one, folders are listed.
	                    if (getAccountCallback == null) {
	                    	initFolders();
	                    }
	                    else {
	                    	getAccountCallback.onPostExecute();
	                    }
	                    setSwitchAccountButton("2", accountName);
	                }
	            }
	            break;
        }
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Replaces the stored intent so onResume, which runs after this, reads the new link and
		// the notification flag from it.
		setIntent(intent);
	}

	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false. This makes
	 * the action bar show its overflow menu even on devices that have a menu key. Any failure,
	 * such as a missing field, is printed and the default stays in place.
	 */
	private void forceShowActionBarOverflowMenu() {
	    try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if (menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
 
	/**
	 * Loads the host's saved profile, then lists folders. With a saved default, it preselects that
	 * folder and opens its parent, so the default appears as a marked entry; otherwise browsing
	 * starts at rootFolder. cloudHost must be set and the folder dialog built first, because
	 * listFolders updates that dialog's views.
	 */
	public void initFolders() {
		cloudHost.getProfile();
		if (cloudHost.defaultFolder != null) {
			selectFolder = cloudHost.defaultFolder;
			listFolders(cloudHost.defaultFolder.parentFolder);
		}
		else {
			listFolders(rootFolder);
		}
	}
	
	/**
	 * Wires the three host buttons, which follow one pattern. Each validates the link and reads a
	 * fresh copy of that host's profile. With fast save on it uploads straight to the default
	 * folder; otherwise it opens the folder dialog and lets the host's account callback fill it.
	 */
	public void initClickEvent() {
		dropboxButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String fileURL = linkEditText.getText().toString();
				int lastIndex = fileURL.lastIndexOf(".");
				
				if (fileURL == null || fileURL.equals(R.string.link_please_paste_file_url)) {
					Toast.makeText(mContext, mContext.getString(R.string.link_please_paste_file_url), Toast.LENGTH_LONG).show();
				}
				else if (lastIndex <= 0 || fileURL.substring(lastIndex+1).length() < 3) {
					Toast.makeText(mContext, mContext.getString(R.string.link_please_paste_file_url), Toast.LENGTH_LONG).show();
				}
				else {
					// This host object only reads the profile, for isFastSave and defaultFolder.
					// The host stored in cloudHost below is a separate object built with an
					// account callback.
					final CloudHostDropbox dropboxHost = new CloudHostDropbox();
					dropboxHost.getProfile();
					// Fast save skips the folder dialog. The toast and upload run only when the
					// host's account callback fires, and they use the default folder read above.
					if (dropboxHost.isFastSave) {
						cloudHost = new CloudHostDropbox(mContext, new CloudHost.CallbackGetAccount() {
							@Override
							public void onPostExecute(String account) {
								Toast.makeText(mContext, mContext.getString(R.string.toast_uploading) + dropboxHost.defaultFolder.folderPath, Toast.LENGTH_LONG).show();
								uploadHttpFile(dropboxHost.defaultFolder, null);
							}
						});
					}
					else {
						// The dialog is created before the host, so its views exist by the time
						// the account callback calls initFolders and listFolders.
						showFolderListDialog(false, null);
						
						cloudHost = new CloudHostDropbox(mContext, new CloudHost.CallbackGetAccount() {
							@Override
							public void onPostExecute(String account) {
								setSwitchAccountButton("1", account);
								Log.i("dana ------------------------------account : ",account+"");
								initFolders();
							}
						});
						// Stays hidden until the account callback calls setSwitchAccountButton
						// with the signed-in name.
						switchAccountButton.setVisibility(View.GONE);
					}
				}
			}
		});		
		
		googleDriveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String fileURL = linkEditText.getText().toString();
				int lastIndex = fileURL.lastIndexOf(".");
				final CloudHostGoogleDrive googleDriveHost = new CloudHostGoogleDrive();
				googleDriveHost.getProfile();
				
				if (fileURL == null) {
					Toast.makeText(mContext, mContext.getString(R.string.link_please_paste_file_url), Toast.LENGTH_LONG).show();
				}
				else if (lastIndex <= 0 || fileURL.substring(lastIndex+1).length() < 3) {
					Toast.makeText(mContext, mContext.getString(R.string.link_please_paste_file_url), Toast.LENGTH_LONG).show();
				}
				else {
					if (googleDriveHost.isFastSave) {
						cloudHost = new CloudHostGoogleDrive(LinkActivity.this);
						// When the chooser has to be shown, onActivityResult runs the callback
						// once an account is picked.
						getAccount(new GetAccountCallback() {
							@Override
							public void onPostExecute() {
								Toast.makeText(mContext, mContext.getString(R.string.toast_uploading) + googleDriveHost.defaultFolder.folderPath, Toast.LENGTH_LONG).show();
								uploadHttpFile(googleDriveHost.defaultFolder, null);
							}
						});
					}
					else {
						showFolderListDialog(false, null);
						cloudHost = new CloudHostGoogleDrive(LinkActivity.this);
						switchAccountButton.setVisibility(View.GONE);
						// No callback is passed, so once an account is known, getAccount or
						// onActivityResult calls initFolders to fill the dialog.
						getAccount(null);
					}
				}
			}
		});	
		
		oneDriveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String fileURL = linkEditText.getText().toString();
				int lastIndex = fileURL.lastIndexOf(".");
				final CloudHostOneDrive oneDriveHost = new CloudHostOneDrive();
				oneDriveHost.getProfile();
				
				if (fileURL == null) {
					Toast.makeText(mContext, mContext.getString(R.string.link_please_paste_file_url), Toast.LENGTH_LONG).show();
				}
				else if (lastIndex <= 0 || fileURL.substring(lastIndex+1).length() < 3) {
					Toast.makeText(mContext, mContext.getString(R.string.link_please_paste_file_url), Toast.LENGTH_LONG).show();
				}
				else {
					if (oneDriveHost.isFastSave) {
						cloudHost = new CloudHostOneDrive(LinkActivity.this, mContext, new CloudHost.CallbackGetAccount() {
							@Override
							public void onPostExecute(String account) {
								Toast.makeText(mContext, mContext.getString(R.string.toast_uploading) + oneDriveHost.defaultFolder.folderPath, Toast.LENGTH_LONG).show();
								uploadHttpFile(oneDriveHost.defaultFolder, null);
							}
						});
					}
					else {
						showFolderListDialog(false, null);
						
						cloudHost = new CloudHostOneDrive(LinkActivity.this, mContext, new CloudHost.CallbackGetAccount() {
							@Override
							public void onPostExecute(String account) {
								setSwitchAccountButton("3", account);
								Log.i("dana ------------------------------oneDrive account : ",account+"");
								initFolders();
							}
						});
						switchAccountButton.setVisibility(View.GONE);
					}
				}
			}
		});
	}
	
	/**
	 * Builds a new folder-browsing dialog and rebinds the shared view fields to it, so later
	 * listFolders and setSwitchAccountButton calls act on this newest dialog. When isSetting is
	 * false, Set can save the choice as the host's default and then starts the upload. When
	 * isSetting is true, the save-as-default row is hidden, Set is relabeled OK, and the action is
	 * left to the callback.
	 */
	public void showFolderListDialog(final boolean isSetting, final DialogCallback callback) {
		folderDialog = new Dialog(LinkActivity.this);
		folderDialog.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		folderDialog.setContentView(R.layout.dialog_content_folder_list);
		folderDialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title_folder_list);
		
		backButton = (ImageButton)folderDialog.findViewById(R.id.back_button);
		folderPath = (TextView)folderDialog.findViewById(R.id.folder_path_text);
		switchAccountButton = (Button)folderDialog.findViewById(R.id.switch_account_button);
		folderListProgressbar = (ProgressBar)folderDialog.findViewById(R.id.folder_list_progressbar);
		folderListView = (ListView)folderDialog.findViewById(R.id.folder_list_view);
		folderListSetFolderCheckbox = (CheckBox)folderDialog.findViewById(R.id.folder_list_set_folder_checkbox);
		// Set and its checkbox start disabled until listFolders or a radio click finds a
		// selection. The checkbox stays checked, so the pick is saved as the default unless the
		// user unchecks it.
		folderListSetFolderCheckbox.setEnabled(false);
		folderListSetFolderCheckbox.setChecked(true);
		folderListSetFolderTextView = (TextView)folderDialog.findViewById(R.id.folder_list_set_folder_textview);
		folderListSetFolderTextView.setTextColor(getResources().getColor(R.color.gray));
		folderListSetButton = (Button)folderDialog.findViewById(R.id.folder_list_set_button);
		folderListSetButton.setEnabled(false);
		folderListSetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback runs before the upload branch and the dismiss, so settings callers
				// read selectFolder while it still holds the pick.
				if (callback != null) {
					callback.onSetButtonClick();
				}
				if (isSetting == false) {
					if (folderListSetFolderCheckbox.isChecked()) {
						// setProfile writes the whole host profile, including the folder just
						// picked.
						cloudHost.defaultFolder = selectFolder;
						cloudHost.setProfile();
					}
					
					Toast.makeText(mContext, mContext.getString(R.string.toast_uploading) + selectFolder.folderPath, Toast.LENGTH_LONG).show();
					uploadHttpFile(selectFolder, null);
				}
				folderDialog.dismiss();
			}
		});
		
		// The back key closes the dialog as Cancel does.
		folderDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (callback != null) {
					callback.onCancelButtonClick();
				}
			}
		});
		
		Button folderListCancelButton = (Button)folderDialog.findViewById(R.id.folder_list_cancel_button);
		folderListCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onCancelButtonClick();
				}
				folderDialog.dismiss();
			}
		});
		
		Button folderListNewFolderButton = (Button)folderDialog.findViewById(R.id.folder_list_new_folder_button);
		folderListNewFolderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNewFolderDialog();
			}
		});
		
		// Must run after setContentView, because the overlay views belong to this dialog.
		checkFolderMask(); 
		
		
		
		if (isSetting) {
			LinearLayout setFolderLayout = (LinearLayout)folderDialog.findViewById(R.id.folder_list_set_folder_layout);
			setFolderLayout.setVisibility(View.GONE);
			folderListSetButton.setText(R.string.global_ok);
		}
		folderDialog.show();
	}
	
	/**
	 * Records a new upload and starts it. The file name is the last '/' segment of the link,
	 * URL-decoded: '…/My%20Report.pdf' gives 'My Report.pdf'. setFile returns the record id, and
	 * every later progress and result update uses that id.
	 */
	public void uploadHttpFile(CloudFolder folder, CloudFile file) {
		String fileURL = linkEditText.getText().toString();
		String[] fileURLSplit = fileURL.split("/");
		String fileName = URLDecoder.decode(fileURLSplit[fileURLSplit.length - 1]);
		
		Log.i("dana ------------------------------folderPath : ",folder.folderPath+"");
		Log.i("dana ------------------------------folderName : ",folder.folderName+"");
		Log.i("dana ------------------------------fileURL : ",fileURL+"");
		cloudFileUpload = new CloudFileUpload();
		// Host numbers are 1 for Dropbox, 2 for Google Drive and 3 for OneDrive, the same numbers
		// used by setSwitchAccountButton, CloudProfile and CloudFile.hostType. The default of 1
		// stays when cloudHost is none of these.
		int hostType = 1;
		if (cloudHost instanceof CloudHostDropbox) {
			hostType = 1;
		}
		else if (cloudHost instanceof CloudHostGoogleDrive) {
			hostType = 2;
		}
		else if (cloudHost instanceof CloudHostOneDrive) {
			hostType = 3;
		}
		// The host number is joined as text to the account stored for that number; for Google
		// Drive the result is '2' followed by the account name.
		cloudFileUpload.account = hostType + CloudProfile.getAccount(hostType + "");
		// Status letters: R while uploading, S on success, E on failure, and D when the user
		// cancels. showNotification counts records by these letters.
		cloudFileUpload.status = "R";
		cloudFileUpload.defaultFile = new CloudFile(hostType, folder.folderPath, folder.folderPathID, fileURL, fileName, null, 0, 0);
		
		int fileId = cloudFileUpload.setFile();
		uploadHttpFileDetail(fileName, folder, fileURL, fileId);
	}
	
	/**
	 * Starts the host transfer for record fileId. Each callback re-reads the record by id instead
	 * of using the field, because other uploads and the progress dialog also reassign
	 * cloudFileUpload. It then writes the record back and redraws the summary notification. A null
	 * error marks the record S; otherwise it becomes E and the error message is stored on the
	 * file.
	 */
	public void uploadHttpFileDetail(String fileName, CloudFolder folder, String fileURL, final int fileId) {
		cloudHost.uploadHttpFile(fileName, folder, fileURL, fileId, new CloudHost.CallbackUploadHttpFile() {
			@Override
			public void onPostExecute(CloudError error) {
				if (error == null) {
					cloudFileUpload = cloudFileUpload.getFile(fileId);
					cloudFileUpload.status = "S";
					cloudFileUpload.updateFile(cloudFileUpload);
				}
				else {
					cloudFileUpload = cloudFileUpload.getFile(fileId);
					cloudFileUpload.status = "E";
					cloudFileUpload.defaultFile.fileMessage = error.errorMessage;
					cloudFileUpload.updateFile(cloudFileUpload);
				}
				showNotification("733739");
				Log.i("dana ------------------------------onPostExecute error : ",error+"");
			}
			@Override
			public void onProgressUploadFile(long bytes, long total) {
				// Stores absolute byte counts, such as 250 of 1000, for the progress list to read.
				// Every update also redraws the notification.
				cloudFileUpload = cloudFileUpload.getFile(fileId);
				cloudFileUpload.defaultFile.fileTransferedBytes = bytes;
				cloudFileUpload.defaultFile.fileTotalSize = total;
				cloudFileUpload.updateFile(cloudFileUpload);
				showNotification("733739");
				Log.i("lee ------onProgressUploadFile id : ",cloudFileUpload.defaultFile.id+"");
				Log.i("dana ------------------------------onProgressUploadFile bytes : ",bytes+"");
				Log.i("dana ------------------------------onProgressUploadFile total : ",total+"");
			}
		});
	}
	
	/**
	 * Lists the children of folder through the host and shows them in the folder dialog. Set is
	 * enabled before the request only when the selected folder's parent has the same folderPathID
	 * as folder, which means the selection is among the entries about to appear. The path text,
	 * back target and openFolder change only on success; on an error they keep the previous folder
	 * and a message dialog shows the error.
	 */
	public void listFolders(final CloudFolder folder) {
		if (selectFolder != null && selectFolder.parentFolder.folderPathID.equals(folder.folderPathID)) {
			folderListSetFolderCheckbox.setEnabled(true);
			folderListSetFolderCheckbox.setChecked(true);
			folderListSetFolderTextView.setTextColor(getResources().getColor(R.color.white));
			folderListSetButton.setEnabled(true);
		}
		else {
			folderListSetFolderCheckbox.setEnabled(false);
			folderListSetFolderCheckbox.setChecked(true);
			folderListSetFolderTextView.setTextColor(getResources().getColor(R.color.gray));
			folderListSetButton.setEnabled(false);
		}
		
		folderListProgressbar.setVisibility(View.VISIBLE);
		
		cloudHost.listFolders(mContext, folder, new CloudHost.CallbackListFolders() {
			@Override
			public void onPostExecute(List<CloudFolder> cloudFolderList, CloudError error) {
				if (folderListProgressbar != null) {
					folderListProgressbar.setVisibility(View.INVISIBLE);
				}
				
				if (error == null) {
					// A null list with no error leaves the dialog unchanged, apart from the hidden
					// spinner.
					if (cloudFolderList != null) {

						setFolderlistAdapter(cloudFolderList);

						setBackButton(folder.parentFolder);
						folderPath.setText(folder.folderPath);
						openFolder = folder;
					}
				}
				else {
					//If get error, then show popup window
					showMessageDialog((String) getResources().getText(R.string.global_error), error.errorMessage);
					Log.i("dana ------------------------------listFolders error.errorMessage : ",error.errorMessage+"");
				}
			}
		});
	}
	
	/**
	 * Builds a new adapter for each listing and passes it selectFolder so the current pick can be
	 * marked. Choosing a radio button records the pick and enables Set; tapping the row itself
	 * opens that folder by calling listFolders again.
	 */
	public void setFolderlistAdapter(List<CloudFolder> cloudFolderList) {
		folderListAdapter = new FolderListAdapter(this, cloudFolderList, selectFolder, new FolderListAdapter.Callback() {
			@Override
			public void onRadioButtonClick(CloudFolder cloudFolder) {
				folderListSetButton.setEnabled(true);
				folderListSetFolderCheckbox.setEnabled(true);
				folderListSetFolderCheckbox.setChecked(true);
				folderListSetFolderTextView.setTextColor(getResources().getColor(R.color.white));
				
				Log.i("dana ------------------------------onRadioButtonClick cloudFolder.folderPath : ",cloudFolder.folderPath+"");
				selectFolder = cloudFolder;
			}
		});
		
		folderListView.setAdapter(folderListAdapter);
		folderListView.setTextFilterEnabled(true);
		
		folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				Log.i("dana ------------------------------position : ",position+"");
				CloudFolder folder = folderListAdapter.getItem(position);
				Log.i("dana ------------------------------folder.folderPathID : ",folder.folderPathID+"");
				listFolders(folder);
			}
		});
	}
	
	/**
	 * Rebinds the back button after each listing to open the parent of the folder just shown. A
	 * null parent, as at the top level, relists rootFolder.
	 */
	public void setBackButton(final CloudFolder folder) {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (folder == null) {
					listFolders(rootFolder);
				}
				else {
					listFolders(folder);
				}
			}
		});
	}
	
	/**
	 * Shows the signed-in account on the dialog's button and saves it with CloudProfile under the
	 * host number. Both steps run only once a folder dialog has been built; before that, this
	 * method saves nothing. Tapping the button asks whether to drop the account and pick another.
	 */
	public void setSwitchAccountButton(final String hostType, String accountName) {
		if (switchAccountButton != null) {
			switchAccountButton.setText(accountName);
			switchAccountButton.setVisibility(View.VISIBLE);
			switchAccountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSwitchAccountDialog(hostType);
				}
			});
			CloudProfile.setAccount(hostType, accountName);
		}
	}
	
	/**
	 * Builds the Drive client over the platform-compatible HTTP transport with Gson parsing. The
	 * credential authorizes it, and it targets the root URL from Constant.
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {
		 return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(Constant.getDriveRootUrl()).build();
	}
	
    /**
     * Returns the Google account name saved by storeAccountPicker. It is null when none was saved
     * or after clearAccountPicker.
     */
    public String getAccountPicker() {
		SharedPreferences settingsData = getSharedPreferences("account_picker", MODE_PRIVATE);
		String accountPicker = settingsData.getString("account_name", null);
		
		return accountPicker;
	}
    
	public void storeAccountPicker(String accountName) {
		SharedPreferences settings = getSharedPreferences("account_picker", MODE_PRIVATE);
		SharedPreferences.Editor edit =settings.edit();
		edit.putString("account_name", accountName); 
		edit.commit();		
	}
	
	public void clearAccountPicker() {
		SharedPreferences settings = getSharedPreferences("account_picker", MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		// clear removes every key in the account_picker file, which holds only account_name in
		// this class.
		edit.clear();
		edit.commit();
	}
	
    /**
     * Builds a new credential with the full Drive scope on each call. With a stored account the
     * host is set up at once; otherwise the chooser is started and onActivityResult goes on with
     * the callback once an account is picked.
     */
    public void getAccount(GetAccountCallback callback) {
    	mCredential = GoogleAccountCredential.usingOAuth2(
        		LinkActivity.this, Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
        
        String accountName = getAccountPicker();
        if (accountName != null) {
        	Log.i("dana ------------------------------accountName3 : ",accountName+"");
            mCredential.setSelectedAccountName(accountName);
            mService = getDriveService(mCredential);             
            // The host receives this activity and the Drive client before the callback or
            // initFolders runs.
            cloudHost.mActivity = this;
            cloudHost.setAPI(mContext, mService);
            
            if (callback == null) {
            	initFolders();
            }
            else {
            	callback.onPostExecute();
            }
            setSwitchAccountButton("2", accountName);
        }
        else {
        	getAccountCallback = callback;
        	startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        }
    }
    
	/**
	 * Plain message dialog. Its single button, labeled with the cancel string, only closes it.
	 */
	private void showMessageDialog(String title, String message) {
		new AlertDialog.Builder(this)
			.setTitle(title)  
	        .setMessage(message)
	        .setPositiveButton(R.string.global_cancel,   
	                new DialogInterface.OnClickListener() {  
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    }
	        })
	        .setCancelable(true)
	        .show();
	}
	
    /**
     * Asks for a folder name and creates the folder inside openFolder, the folder last listed. On
     * success the same folder is relisted so the new entry appears; on failure a message dialog
     * shows the host's error.
     */
    private void showNewFolderDialog() {
    	final EditText editText = new EditText(this);
    	editText.setHint(R.string.dialog_message_input_folder_name);
    	final AlertDialog alertDialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.global_new_folder)
    			.setView(editText)
    			.setPositiveButton(R.string.global_add, new DialogInterface.OnClickListener() {
			    	@Override
					public void onClick(DialogInterface dialog, int whichButton) {
			    		cloudHost.newFolder(editText.getText().toString(), openFolder, new CloudHost.CallbackError() {
			    			@Override
							public void onPostExecute(CloudError error) {
			    				if (error != null) {
			    					showMessageDialog((String)getResources().getText(R.string.dialog_title_new_folder_fail), error.errorMessage);
			    				}
			    				else {
			    					Toast.makeText(mContext, mContext.getString(R.string.toast_new_folder_success), Toast.LENGTH_LONG).show();
			    					listFolders(openFolder);
			    				}
			    			}
			    		});
					}
		    	})
		    	.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					
					}
		    	})
		    	.setCancelable(true)
		    	.show();
    	
    	// Keeps Add disabled while the field is empty.
    	editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
	
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				if (editText.getText().length() > 0) {
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
				else {
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		});
    	// AlertDialog.getButton returns the button only after show(), so the initial disabling
    	// happens here, after the builder has shown the dialog.
    	alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}
	
	/**
	 * On OK, removes the saved profile for the host number, forgets the current account and starts
	 * sign-in again. Dropbox and OneDrive clear the account through the host and relist folders
	 * from the account callback. Google Drive clears the saved picker name, so getAccount opens
	 * the chooser.
	 */
	private void showSwitchAccountDialog(final String hostType) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_switch_account);
		builder.setMessage(R.string.dialog_message_switch_account);
		builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				CloudProfile.removeProfile(hostType);
				if (cloudHost instanceof CloudHostDropbox) {
					cloudHost.clearAccount();
					
					cloudHost.getAccount(getBaseContext(), new CloudHost.CallbackGetAccount() {
						@Override
						public void onPostExecute(String account) {
							initFolders();
							setSwitchAccountButton("1", account);
						}
					});
					switchAccountButton.setVisibility(View.GONE);
				}
				else if (cloudHost instanceof CloudHostGoogleDrive) {
					clearAccountPicker();
					switchAccountButton.setVisibility(View.GONE);
					getAccount(null);
				}
				else if (cloudHost instanceof CloudHostOneDrive) {
					cloudHost.clearAccount();
					
					cloudHost.getAccount(LinkActivity.this, getBaseContext(), new CloudHost.CallbackGetAccount() {
						@Override
						public void onPostExecute(String account) {
							initFolders();
							setSwitchAccountButton("3", account);
						}
					});
					switchAccountButton.setVisibility(View.GONE);
				}
			}
		});
		builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Edits each host's fast-save flag, space-notification flag, free-space number and default
	 * folder. Three fresh host objects hold the edits; nothing is saved until Set writes all three
	 * profiles, and Cancel drops the edits. A host without a default folder starts with its
	 * fast-save and notification controls disabled; picking a folder enables them.
	 */
	private void showAdvancedSettingsDialog() {
		settingDialog = new Dialog(LinkActivity.this);
		settingDialog.setTitle(R.string.menu_advanced_settings);
		settingDialog.setContentView(R.layout.dialog_content_advanced_settings);
		
		final CloudHostDropbox dropboxHost = new CloudHostDropbox();
		dropboxHost.getProfile();
		final CloudHostGoogleDrive googleDriveHost = new CloudHostGoogleDrive();
		googleDriveHost.getProfile();
		final CloudHostOneDrive oneDriveHost = new CloudHostOneDrive();
		oneDriveHost.getProfile();
		
		final TextView settingsDropboxNotificationText = (TextView)settingDialog.findViewById(R.id.advanced_settings_dropbox_notification_textview);
		final TextView settingsDropboxNotificationMbText = (TextView)settingDialog.findViewById(R.id.advanced_settings_dropbox_notification_mb_textview);
		final TextView settingsDropboxFastSaveText = (TextView)settingDialog.findViewById(R.id.advanced_settings_dropbox_fastsave_textview);
		final CheckBox settingsDropboxFastSave = (CheckBox)settingDialog.findViewById(R.id.advanced_settings_dropbox_fastsave_checkbox);
		settingsDropboxFastSave.setChecked(dropboxHost.isFastSave);
		final CheckBox settingsDropboxNotification = (CheckBox)settingDialog.findViewById(R.id.advanced_settings_dropbox_notification_checkbox);
		settingsDropboxNotification.setChecked(dropboxHost.isSpaceNotification);
		final EditText settingsDropboxSpace = (EditText)settingDialog.findViewById(R.id.advanced_settings_dropbox_space_editText);
		settingsDropboxSpace.setText(Integer.toString(dropboxHost.freeSpace));
		final EditText settingsDropboxFolder = (EditText)settingDialog.findViewById(R.id.advanced_settings_dropbox_folder_editText);
		if (dropboxHost.defaultFolder != null) {
			settingsDropboxFolder.setText(dropboxHost.defaultFolder.folderPath);
		}
		else {
			settingsDropboxFastSave.setEnabled(false);
			settingsDropboxFastSaveText.setTextColor(getResources().getColor(R.color.gray));
			
			settingsDropboxNotification.setEnabled(false);
			settingsDropboxSpace.setEnabled(false);
			settingsDropboxNotificationText.setTextColor(getResources().getColor(R.color.gray));
			settingsDropboxNotificationMbText.setTextColor(getResources().getColor(R.color.gray));
		}
		
		settingsDropboxFolder.setCursorVisible(false);
		settingsDropboxFolder.setKeyListener(null);
		// The folder field is read-only and opens the folder picker instead. touchFlag counts
		// touch events and opens the picker on the second one, such as the lift that follows a
		// tap's press. Returning false leaves the events to the field as well. Set or Cancel in
		// the picker resets the count to 0.
		settingsDropboxFolder.setOnTouchListener(new View.OnTouchListener() {
			int touchFlag = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchFlag++;
				if(touchFlag == 2) {
					showFolderListDialog(true, new DialogCallback() {
						@Override
						public void onSetButtonClick() {
							// Changes only the local settings copy. The host profile is written
							// when the settings Set button is pressed.
							dropboxHost.defaultFolder = selectFolder;
							settingsDropboxFolder.setText(selectFolder.folderPath);
							settingsDropboxFastSave.setEnabled(true);
							settingsDropboxFastSaveText.setTextColor(getResources().getColor(R.color.silver_gray));
							
							settingsDropboxNotification.setEnabled(true);
							settingsDropboxSpace.setEnabled(true);
							settingsDropboxNotificationText.setTextColor(getResources().getColor(R.color.silver_gray));
							settingsDropboxNotificationMbText.setTextColor(getResources().getColor(R.color.silver_gray));
							touchFlag = 0;
						}
						@Override
						public void onCancelButtonClick() {
							touchFlag = 0;
						}
					});
					
					// A new Dropbox host replaces cloudHost to fill the picker. Its account
					// callback preselects the default folder being edited, or starts at
					// rootFolder.
					cloudHost = new CloudHostDropbox(mContext, new CloudHost.CallbackGetAccount() {
						@Override
						public void onPostExecute(String account) {
							setSwitchAccountButton("1", account);
							Log.i("dana ------------------------------account : ",account+"");
							if (dropboxHost.defaultFolder != null) {
								selectFolder = dropboxHost.defaultFolder;
								listFolders(dropboxHost.defaultFolder.parentFolder);
							}
							else {
								listFolders(rootFolder);
							}
						}
					});
					switchAccountButton.setVisibility(View.GONE);
				}
				return false;
			}
        });
		
		final TextView settingsGoogleDriveNotificationText = (TextView)settingDialog.findViewById(R.id.advanced_settings_googledrive_notification_textview);
		final TextView settingsGoogleDriveNotificationMbText = (TextView)settingDialog.findViewById(R.id.advanced_settings_googledrive_notification_mb_textview);
		final TextView settingsGoogleDriveFastSaveText = (TextView)settingDialog.findViewById(R.id.advanced_settings_googledrive_fastsave_textview);
		final CheckBox settingsGoogleDriveFastSave = (CheckBox)settingDialog.findViewById(R.id.advanced_settings_googledrive_fastsave_checkbox);
		settingsGoogleDriveFastSave.setChecked(googleDriveHost.isFastSave);
		final CheckBox settingsGoogleDriveNotification = (CheckBox)settingDialog.findViewById(R.id.advanced_settings_googledrive_notification_checkbox);
		settingsGoogleDriveNotification.setChecked(googleDriveHost.isSpaceNotification);
		final EditText settingsGoogleDriveSpace = (EditText)settingDialog.findViewById(R.id.advanced_settings_googledrive_space_editText);
		settingsGoogleDriveSpace.setText(Integer.toString(googleDriveHost.freeSpace));
		final EditText settingsGoogleDriveFolder = (EditText)settingDialog.findViewById(R.id.advanced_settings_googledrive_folder_editText);
		if (googleDriveHost.defaultFolder != null) {
			settingsGoogleDriveFolder.setText(googleDriveHost.defaultFolder.folderPath);
		}
		else {
			settingsGoogleDriveFastSave.setEnabled(false);
			settingsGoogleDriveFastSaveText.setTextColor(getResources().getColor(R.color.gray));
			
			settingsGoogleDriveNotification.setEnabled(false);
			settingsGoogleDriveSpace.setEnabled(false);
			settingsGoogleDriveNotificationText.setTextColor(getResources().getColor(R.color.gray));
			settingsGoogleDriveNotificationMbText.setTextColor(getResources().getColor(R.color.gray));
		}
		
		settingsGoogleDriveFolder.setCursorVisible(false);
		settingsGoogleDriveFolder.setKeyListener(null);
		settingsGoogleDriveFolder.setOnTouchListener(new View.OnTouchListener() {
			int touchFlag = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchFlag++;
				if(touchFlag == 2) {
					showFolderListDialog(true, new DialogCallback() {
						@Override
						public void onSetButtonClick() {
							googleDriveHost.defaultFolder = selectFolder;
							settingsGoogleDriveFolder.setText(selectFolder.folderPath);
							settingsGoogleDriveFastSave.setEnabled(true);
							settingsGoogleDriveFastSaveText.setTextColor(getResources().getColor(R.color.silver_gray));
							
							settingsGoogleDriveNotification.setEnabled(true);
							settingsGoogleDriveSpace.setEnabled(true);
							settingsGoogleDriveNotificationText.setTextColor(getResources().getColor(R.color.silver_gray));
							settingsGoogleDriveNotificationMbText.setTextColor(getResources().getColor(R.color.silver_gray));
							touchFlag = 0;
						}
						@Override
						public void onCancelButtonClick() {
							touchFlag = 0;
						}
					});
					
					// Same flow as the Dropbox field above, except that Google Drive signs in
					// through getAccount, which may open the chooser first.
					cloudHost = new CloudHostGoogleDrive(LinkActivity.this);
					switchAccountButton.setVisibility(View.GONE);
					getAccount(new GetAccountCallback() {
						@Override
						public void onPostExecute() {
							if (googleDriveHost.defaultFolder != null) {
								selectFolder = googleDriveHost.defaultFolder;
								listFolders(googleDriveHost.defaultFolder.parentFolder);
							}
							else {
								listFolders(rootFolder);
							}
						}
					});
				}
				return false;
			}
        });
		
		final TextView settingsOneDriveNotificationText = (TextView)settingDialog.findViewById(R.id.advanced_settings_onedrive_notification_textview);
		final TextView settingsOneDriveNotificationMbText = (TextView)settingDialog.findViewById(R.id.advanced_settings_onedrive_notification_mb_textview);
		final TextView settingsOneDriveFastSaveText = (TextView)settingDialog.findViewById(R.id.advanced_settings_onedrive_fastsave_textview);
		final CheckBox settingsOneDriveFastSave = (CheckBox)settingDialog.findViewById(R.id.advanced_settings_onedrive_fastsave_checkbox);
		settingsOneDriveFastSave.setChecked(oneDriveHost.isFastSave);
		final CheckBox settingsOneDriveNotification = (CheckBox)settingDialog.findViewById(R.id.advanced_settings_onedrive_notification_checkbox);
		settingsOneDriveNotification.setChecked(oneDriveHost.isSpaceNotification);
		final EditText settingsOneDriveSpace = (EditText)settingDialog.findViewById(R.id.advanced_settings_onedrive_space_editText);
		settingsOneDriveSpace.setText(Integer.toString(oneDriveHost.freeSpace));
		final EditText settingsOneDriveFolder = (EditText)settingDialog.findViewById(R.id.advanced_settings_onedrive_folder_editText);
		if (oneDriveHost.defaultFolder != null) {
			settingsOneDriveFolder.setText(oneDriveHost.defaultFolder.folderPath);
		}
		else {
			settingsOneDriveFastSave.setEnabled(false);
			settingsOneDriveFastSaveText.setTextColor(getResources().getColor(R.color.gray));
			
			settingsOneDriveNotification.setEnabled(false);
			settingsOneDriveSpace.setEnabled(false);
			settingsOneDriveNotificationText.setTextColor(getResources().getColor(R.color.gray));
			settingsOneDriveNotificationMbText.setTextColor(getResources().getColor(R.color.gray));
		}
		
		settingsOneDriveFolder.setCursorVisible(false);
		settingsOneDriveFolder.setKeyListener(null);
		settingsOneDriveFolder.setOnTouchListener(new View.OnTouchListener() {
			int touchFlag = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchFlag++;
				if(touchFlag == 2) {
					showFolderListDialog(true, new DialogCallback() {
						@Override
						public void onSetButtonClick() {
							oneDriveHost.defaultFolder = selectFolder;
							settingsOneDriveFolder.setText(selectFolder.folderPath);
							settingsOneDriveFastSave.setEnabled(true);
							settingsOneDriveFastSaveText.setTextColor(getResources().getColor(R.color.silver_gray));
							
							settingsOneDriveNotification.setEnabled(true);
							settingsOneDriveSpace.setEnabled(true);
							settingsOneDriveNotificationText.setTextColor(getResources().getColor(R.color.silver_gray));
							settingsOneDriveNotificationMbText.setTextColor(getResources().getColor(R.color.silver_gray));
							touchFlag = 0;
						}
						@Override
						public void onCancelButtonClick() {
							touchFlag = 0;
						}
					});
					
					// Same flow as the Dropbox field, using a OneDrive host whose account callback
					// fills the picker.
					cloudHost = new CloudHostOneDrive(LinkActivity.this, mContext, new CloudHost.CallbackGetAccount() {
						@Override
						public void onPostExecute(String account) {
							setSwitchAccountButton("3", account);
							Log.i("dana ------------------------------oneDrive account : ",account+"");
							if (oneDriveHost.defaultFolder != null) {
								selectFolder = oneDriveHost.defaultFolder;
								listFolders(oneDriveHost.defaultFolder.parentFolder);
							}
							else {
								listFolders(rootFolder);
							}
						}
					});
					switchAccountButton.setVisibility(View.GONE);
				}
				return false;
			}
        });
		
		final Button settingsSetButton = (Button)settingDialog.findViewById(R.id.advanced_settings_set_button);
		settingsSetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dropboxHost.isFastSave = settingsDropboxFastSave.isChecked();
				dropboxHost.isSpaceNotification = settingsDropboxNotification.isChecked();
				// The watcher below keeps Set disabled while any space field is empty, so parseInt
				// is never given an empty field.
				int spaceValue = Integer.parseInt(settingsDropboxSpace.getText().toString());
				dropboxHost.freeSpace = spaceValue;
				dropboxHost.setProfile();
				
				googleDriveHost.isFastSave = settingsGoogleDriveFastSave.isChecked();
				googleDriveHost.isSpaceNotification = settingsGoogleDriveNotification.isChecked();
				spaceValue = Integer.parseInt(settingsGoogleDriveSpace.getText().toString());
				googleDriveHost.freeSpace = spaceValue;
				googleDriveHost.setProfile();
				
				oneDriveHost.isFastSave = settingsOneDriveFastSave.isChecked();
				oneDriveHost.isSpaceNotification = settingsOneDriveNotification.isChecked();
				spaceValue = Integer.parseInt(settingsOneDriveSpace.getText().toString());
				oneDriveHost.freeSpace = spaceValue;
				oneDriveHost.setProfile();
				
				settingDialog.dismiss();
			}
		});
		
		Button settingsCancelButton = (Button)settingDialog.findViewById(R.id.advanced_settings_cancel_button);
		settingsCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settingDialog.dismiss();
			}
		});
		
		// One watcher on all three space fields enables Set only while each holds a value.
		TextWatcher spaceWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				if (settingsDropboxSpace.getText().length() > 0 && settingsGoogleDriveSpace.getText().length() > 0 && settingsOneDriveSpace.getText().length() > 0) {
					settingsSetButton.setEnabled(true);
				}
				else {
					settingsSetButton.setEnabled(false);
				}
			}
		};
		settingsDropboxSpace.addTextChangedListener(spaceWatcher);
		settingsGoogleDriveSpace.addTextChangedListener(spaceWatcher);
		settingsOneDriveSpace.addTextChangedListener(spaceWatcher);
		
		checkSettingMask();
		
		settingDialog.getWindow().setGravity(Gravity.CENTER);
		settingDialog.show();
	}
	
    /**
     * Drops the first seven digits of the current time in milliseconds. A 13-digit count keeps its
     * last six digits, so the id is at most 999999 and parses as an int for notify.
     */
    protected String getNotifyId() {
    	long l = new Date().getTime();
    	String notifyId = (l+"").substring(7);
		return notifyId;
	}
    
    /**
     * On the first call, builds the progress notification with an empty bar of 1000 steps; the
     * byte counts of that call are not applied. Later calls reuse the stored notification and
     * update its file name, bar and percent. For example, 250 of 1000 bytes gives bar position 250
     * and '25%'.
     */
    protected void showNotification(long totalBytes, long transferedBytes, String notifyId, String fileName) {
    	if (notification == null) {
    		RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_upload_progress);
			Notification.Builder builder = new Notification.Builder(mContext);
			
			contentView.setProgressBar(R.id.notification_upload_progress_progressbar, 1000, 0, false);
			contentView.setTextViewText(R.id.notification_upload_progress_filename, fileName);
			builder.setAutoCancel(true);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setContent(contentView);
			
			Intent startIntent = new Intent();
			// The content intent wraps an empty Intent that names no target.
			PendingIntent appIntent = PendingIntent.getActivity( mContext, 0, startIntent, 0 );
			builder.setContentIntent(appIntent);
			
			notification = builder.getNotification();
			// Assigning FLAG_INSISTENT replaces every flag the builder set, including the
			// auto-cancel flag.
			notification.flags = Notification.FLAG_INSISTENT;
			mNotificationManager.notify(Integer.parseInt(notifyId), notification);
    	}
    	else {
    		final RemoteViews contentView = notification.contentView;
			contentView.setTextViewText(R.id.notification_upload_progress_filename, fileName);
			int p = Math.round((float)transferedBytes / totalBytes * 1000);
			contentView.setProgressBar(R.id.notification_upload_progress_progressbar, 1000, p, false);
			contentView.setTextViewText(R.id.notification_upload_progress_persontage, (int)((float)transferedBytes / totalBytes * 100) + "%");
			mNotificationManager.notify(Integer.parseInt(notifyId), notification);
    	}
    }
    
    /**
     * Per-file success notification. Tapping it brings this activity to the top, single-top, with
     * the flag that opens the progress dialog.
     */
    protected void showCompleteNotification(String notifyId, String fileName) {
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_upload_complete);
		Notification.Builder builder = new Notification.Builder(mContext);
		
		contentView.setTextViewText(R.id.notification_upload_complete_state, mContext.getString(R.string.notification_upload_success));
		contentView.setTextViewText(R.id.notification_upload_complete_filename, fileName);

		Intent intent = new Intent(LinkActivity.this, LinkActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		intent.putExtra(IS_SHOW_ALERT_FLAG, true);
		PendingIntent contentIntent = PendingIntent.getActivity(LinkActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContent(contentView);
		Notification nt = builder.getNotification();
		
		nt.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
		mNotificationManager.notify(Integer.parseInt(notifyId), nt);
	}
    
    /**
     * Same as the per-file success notification but without a file name line.
     */
    protected void showUploadNotification(String notifyId) {
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_upload_complete);
		Notification.Builder builder = new Notification.Builder(mContext);
		
		contentView.setTextViewText(R.id.notification_upload_complete_state, mContext.getString(R.string.notification_upload_success));

		Intent intent = new Intent(LinkActivity.this, LinkActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		intent.putExtra(IS_SHOW_ALERT_FLAG, true);
		PendingIntent contentIntent = PendingIntent.getActivity(LinkActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContent(contentView);
		Notification nt = builder.getNotification();
		
		nt.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
		mNotificationManager.notify(Integer.parseInt(notifyId), nt);
	}
    
    /**
     * Failure notification with the error message appended to the failure text. It has no tap
     * intent.
     */
    protected void showFailNotification(String notifyId, String fileName, String errorMessage) {
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_upload_complete);
		Notification.Builder builder = new Notification.Builder(mContext);
		
		contentView.setTextViewText(R.id.notification_upload_complete_state, mContext.getString(R.string.notification_upload_fail) + ":" + errorMessage);
		contentView.setTextViewText(R.id.notification_upload_complete_filename, fileName);
		
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContent(contentView);
		Notification nt = builder.getNotification();
		
		nt.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
		mNotificationManager.notify(Integer.parseInt(notifyId), nt);
	}
    
    /**
     * Cancel notification whose state text is a fixed literal instead of a string resource. It has
     * no tap intent.
     */
    protected void showCancelNotification(String notifyId, String fileName) {
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_upload_complete);
		Notification.Builder builder = new Notification.Builder(mContext);
		
		contentView.setTextViewText(R.id.notification_upload_complete_state, "已取消上傳");
		contentView.setTextViewText(R.id.notification_upload_complete_filename, fileName);
		
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContent(contentView);
		Notification nt = builder.getNotification();
		
		nt.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
		mNotificationManager.notify(Integer.parseInt(notifyId), nt);
	}
    
    /**
     * Redraws the one summary notification from the counts that CloudFileUpload.getFileCount
     * returns per status letter. Parts appear in the order R, S, D, E, only for letters present,
     * joined by '、'. For example, counts R 1 and S 2 give '<uploading>：1、<success>：2'. The title
     * reads uploading while any R remains, and reusing the same id replaces the previous
     * notification.
     */
    protected void showNotification(String notifyId) {
    	Log.i("lee ------showNotification notifyId: ", notifyId+"");
    	Map<String, Integer> uploadInfo = new HashMap<String, Integer>();

		String message = "";
    	RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_upload_complete);
		Notification.Builder builder = new Notification.Builder(mContext);
    	
		Map<String, String> statusList = CloudFileUpload.getFileCount();
		if (statusList.containsKey("R")) {
			message = mContext.getString(R.string.notification_uploading) + "：" + statusList.get("R");
		}
		if (statusList.containsKey("S")) {
			if (!message.isEmpty()) {
				message += "、";
			}
			message += mContext.getString(R.string.notification_success) + "：" + statusList.get("S");
		}
		if (statusList.containsKey("D")) {
			if (!message.isEmpty()) {
				message += "、";
			}
			message += mContext.getString(R.string.notification_cancelled) + "：" + statusList.get("D");
		}
		if (statusList.containsKey("E")) {
			if (!message.isEmpty()) {
				message += "、";
			}
			message += mContext.getString(R.string.notification_failure) + "：" + statusList.get("E");
		}
		
		contentView.setTextViewText(R.id.notification_upload_complete_state, message);
		contentView.setTextViewText(R.id.notification_upload_complete_filename, statusList.containsKey("R") ? mContext.getString(R.string.notification_title_uploading) : mContext.getString(R.string.notification_title_success));

		Intent intent = new Intent(LinkActivity.this, LinkActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(IS_SHOW_ALERT_FLAG, true);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for these tap intents
		// and refreshes its extras on each call.
		PendingIntent contentIntent = PendingIntent.getActivity(LinkActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContent(contentView);
		Notification nt = builder.getNotification();
		
		nt.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
		mNotificationManager.notify(Integer.parseInt(notifyId), nt);
	}
    
    /**
     * Shows every upload record with row actions and starts the once-per-second refresh. It
     * rebinds the shared backButton field to this dialog's close button; a later folder dialog
     * rebinds it again. With no records the list is hidden and polling is not started.
     */
    private void showUploadProgressDialog() {
		progressDialog = new Dialog(LinkActivity.this);
		progressDialog.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		progressDialog.setContentView(R.layout.dialog_content_file_list);
		progressDialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title_file_list);
		
		backButton = (ImageButton)progressDialog.findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog.dismiss();
			}
		});
		
		List<CloudFileUpload> fileList = CloudFileUpload.getFileList();
		if (fileList != null) {
			progressFileList = (ListView)progressDialog.findViewById(R.id.progress_list_view);
			
			progressFileListAdapter = new FileListAdapter(this, fileList, new FileListAdapter.Callback() {
				@Override
				public void onDeleteButtonClick() {
					Log.i("lee ------removeSuccessFile : ", "removeSuccessFile");
					showDoubleCheckDialog(R.string.dialog_message_clear, new GetDialogCallback() {
						
						@Override
						public void onPostExecute() {
							CloudFileUpload.removeSuccessFile();
							showNotification("733739");
						}
					});
				}
				@Override
				public void onButtonClick(final CloudFileUpload file) {
					Log.i("lee ------onButtonClick : ", file.defaultFile.id + "-" + file.status + ":" + file.defaultFile.fileName);
					// Failed or cancelled rows are retried. A new host for the record's host
					// number signs in, and then the stored record is sent again to the recorded
					// path. For Dropbox only the path is set; Google Drive and OneDrive also
					// restore the folder id.
					if (file.status.equals("E") || file.status.equals("D")) {
						if (file.defaultFile.hostType == 1) {
							cloudHost = new CloudHostDropbox(mContext, new CloudHost.CallbackGetAccount() {
								@Override
								public void onPostExecute(String account) {
									Toast.makeText(mContext, mContext.getString(R.string.toast_uploading) + file.defaultFile.filePath, Toast.LENGTH_LONG).show();
									cloudHost.getProfile();
									// A retry starts from the host's saved default folder, or a
									// new folder object when none is saved, pointed at the
									// recorded path.
									selectFolder = cloudHost.defaultFolder != null ? cloudHost.defaultFolder : new CloudFolder();
									selectFolder.folderPath = file.defaultFile.filePath;
									reuploadHttpFile(selectFolder, file);
								}
							});
						}
						if (file.defaultFile.hostType == 2) {
							cloudHost = new CloudHostGoogleDrive(LinkActivity.this);
							getAccount(new GetAccountCallback() {
								@Override
								public void onPostExecute() {
									Toast.makeText(mContext, mContext.getString(R.string.toast_uploading) + file.defaultFile.filePath, Toast.LENGTH_LONG).show();
									cloudHost.getProfile();
									selectFolder = cloudHost.defaultFolder != null ? cloudHost.defaultFolder : new CloudFolder();
									selectFolder.folderPathID = file.defaultFile.folderPathId;
									selectFolder.folderPath = file.defaultFile.filePath;
									reuploadHttpFile(selectFolder, file);
								}
							});
						}
						if (file.defaultFile.hostType == 3) {
							cloudHost = new CloudHostOneDrive(LinkActivity.this, mContext, new CloudHost.CallbackGetAccount() {
								@Override
								public void onPostExecute(String account) {
									Toast.makeText(mContext, mContext.getString(R.string.toast_uploading) + file.defaultFile.filePath, Toast.LENGTH_LONG).show();
									cloudHost.getProfile();
									selectFolder = cloudHost.defaultFolder != null ? cloudHost.defaultFolder : new CloudFolder();
									selectFolder.folderPathID = file.defaultFile.folderPathId;
									selectFolder.folderPath = file.defaultFile.filePath;
									reuploadHttpFile(selectFolder, file);
								}
							});
						}
					}
					else if (file.status.equals("S")) {
						// After confirmation, a finished row is removed from the records.
						showDoubleCheckDialog(R.string.dialog_message_delete, new GetDialogCallback() {
							@Override
							public void onPostExecute() {
								CloudFileUpload.removeFile(file.defaultFile.id);
							}
						});
					}
					else if (file.status.equals("R")) {
						// After confirmation, a running row is saved with status D and a toast
						// names the file.
						showDoubleCheckDialog(R.string.dialog_message_cancel, new GetDialogCallback() {
							@Override
							public void onPostExecute() {
								file.status = "D";
								cloudFileUpload = new CloudFileUpload();
								cloudFileUpload.updateFile(file);
								Toast.makeText(getApplicationContext(), getString(R.string.toast_cancelled) + file.defaultFile.fileName, Toast.LENGTH_LONG).show();
							}
						});
					}
					
					// Runs as soon as a row is tapped, before any confirmation dialog is answered,
					// because those dialogs do not block.
					showNotification("733739");
				}
			});
			progressFileList.setAdapter(progressFileListAdapter);
			// The first poll comes after one second; the runnable then reschedules itself.
			handler.postDelayed(setProgressFileAdapter, 1000);
			
            progressDialog.findViewById(R.id.notification_no_uploads_text_view).setVisibility(View.GONE);
		}
		else {
			progressDialog.findViewById(R.id.upload_progress).setBackgroundColor(getResources().getColor(R.color.dark_gray));
			progressDialog.findViewById(R.id.progress_list_view).setVisibility(View.GONE);
		}
		
		progressDialog.show();
	}
    
	/**
	 * Resets the record to R with zero bytes sent, saves it, and restarts the transfer under the
	 * same id. The retry therefore updates the existing row instead of adding a new one.
	 */
	public void reuploadHttpFile(final CloudFolder folder, CloudFileUpload file) {
		Log.i("lee ------reuploadHttpFile : ", file.defaultFile.id + "");
		file.defaultFile.fileTransferedBytes = 0;
		file.status = "R";
		cloudFileUpload = new CloudFileUpload();
		cloudFileUpload.updateFile(file);
		uploadHttpFileDetail(file.defaultFile.fileName, folder, file.defaultFile.fileURL, file.defaultFile.id);
	}
	
	
	/**
	 * Confirmation dialog that the back key and outside taps cannot dismiss. Only Yes runs the
	 * callback; No does nothing.
	 */
	public void showDoubleCheckDialog(int messageId, final GetDialogCallback callback) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(messageId)).setPositiveButton(R.string.dialog_button_yes, 
				new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int whichButton) {
						callback.onPostExecute();
					}  
				}).setNegativeButton(R.string.dialog_button_no, 
						new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
						
					}  
				}).setCancelable(false);  
		AlertDialog alert = builder.create();  
		alert.show();
	}
	
 	/**
 	 * Shows the about dialog whenever the stored VersionCode differs from the installed one, then
 	 * stores the current code. The dialog therefore appears once after each change of version
 	 * code.
 	 */
 	public void checkVersion() {
 		int versionCode = Utils.getPreferences("VersionCode", mContext);
 		if (versionCode != Utils.getCurrentVersionCode(mContext)) {
 			showVersionDialog();
 			Utils.setPreferencesInt("VersionCode", Utils.getCurrentVersionCode(mContext), mContext);
 		}
 	}
 	
 	public void showVersionDialog() {
 		String versionName = Utils.getCurrentVersionName(mContext);
 		String appName = getString(R.string.pref_tap_go);
 		
 		// The message view is looked up after show(), once the dialog has created it, so its text
 		// size can be set.
 		TextView view = (TextView)new AlertDialog.Builder(this).setTitle(getString(R.string.menu_version) + " " + appName + " V" + versionName).setMessage(getText(R.string.version_dialog_message)).show().findViewById(android.R.id.message);
 		view.setTextSize(16);
 	}
 	
 	/**
 	 * 0 means an overlay has not been dismissed yet. Each check method shows its overlay while its
 	 * flag is 0, and tapping the overlay stores 1.
 	 */
 	public void clearMask() {
 		Utils.setPreferences("DriveMask", 0, mContext);
 		Utils.setPreferences("SettingMask", 0, mContext);
 		Utils.setPreferences("FolderMask", 0, mContext);
 	}
 	
 	/**
 	 * Rotates the hand image 30 degrees into a new bitmap for the drive overlay. With a rotation
 	 * matrix, createBitmap returns a larger bitmap that fits the rotated image.
 	 */
 	public void initMask() {
		Matrix matrix = new Matrix();
		Bitmap choiceDriveBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.hand)).getBitmap();
		
		matrix.setRotate(30);
		choiceDriveBitmap = Bitmap.createBitmap(choiceDriveBitmap, 0, 0, choiceDriveBitmap.getWidth(), choiceDriveBitmap.getHeight(), matrix, true);
	    
	    ImageView ivMask = (ImageView) findViewById(R.id.iv_drive_mask_hand);
	    ivMask.setImageBitmap(choiceDriveBitmap);
	}
 	
 	/**
 	 * Shows the first-run overlay over the host buttons while DriveMask is 0. Tapping it hides
 	 * both layers and stores 1, so it stays hidden.
 	 */
 	public void checkLinkActivityMask() {
 		if (Utils.getPreferences("DriveMask", mContext) == 0) {
 			initMask();
 			
 			final RelativeLayout tvMask = (RelativeLayout) findViewById(R.id.rl_mask);
 	        final RelativeLayout tvTagMask = (RelativeLayout) findViewById(R.id.rl_drive_mask);
 			
 	        tvMask.setVisibility(View.VISIBLE);
 	        tvTagMask.setVisibility(View.VISIBLE);
	        
	        tvMask.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	                tvMask.setVisibility(View.GONE);
	                tvTagMask.setVisibility(View.GONE);
	                Utils.setPreferences("DriveMask", 1, mContext);
	            }
	        });
 		}
 	}
 	
 	/**
 	 * Same rotated hand for the settings overlay. settingDialog's content must already be set,
 	 * because the image view is looked up in it.
 	 */
 	public void initSettingMask() {
		Matrix matrix = new Matrix();
		Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.hand)).getBitmap();
		
		matrix.setRotate(30);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		
		ImageView ivMask = (ImageView) settingDialog.findViewById(R.id.iv_switch_folder_mask_hand);
	    ivMask.setImageBitmap(bitmap);
 	}
 	
 	/**
 	 * Shows the settings overlay while SettingMask is 0. Tapping it hides both layers and stores
 	 * 1.
 	 */
 	public void checkSettingMask() {
 		if (Utils.getPreferences("SettingMask", mContext) == 0) {
 			initSettingMask();

	        final RelativeLayout tvSwitchMask = (RelativeLayout) settingDialog.findViewById(R.id.rl_switch_folder_mask);
	        tvSwitchMask.setVisibility(View.VISIBLE);
			
			final RelativeLayout tvMask = (RelativeLayout) settingDialog.findViewById(R.id.rl_setting_mask);
	        tvMask.setVisibility(View.VISIBLE);
	        tvMask.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	                tvSwitchMask.setVisibility(View.GONE);
	                tvMask.setVisibility(View.GONE);
	                Utils.setPreferences("SettingMask", 1, mContext);
	            }
	        });
 		}
 	}
 	
 	/**
 	 * Builds two hand images for the folder dialog: 330 degrees for the back button and 30 for the
 	 * selection. setRotate replaces the matrix rotation each time instead of adding to it.
 	 */
 	public void initFolderMask() {
		Matrix matrix = new Matrix();
        Bitmap backBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.hand)).getBitmap();
        Bitmap selectBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.hand)).getBitmap();
		matrix.setRotate(330);
        backBitmap = Bitmap.createBitmap(backBitmap, 0, 0, backBitmap.getWidth(), backBitmap.getHeight(), matrix, true);
        matrix.setRotate(30);
        selectBitmap = Bitmap.createBitmap(selectBitmap, 0, 0, selectBitmap.getWidth(), selectBitmap.getHeight(), matrix, true);
        
        ImageView ivBackMask = (ImageView) folderDialog.findViewById(R.id.iv_back_mask_hand);
        ivBackMask.setImageBitmap(backBitmap);
        ImageView ivSelectMask = (ImageView) folderDialog.findViewById(R.id.iv_select_mask_hand);
        ivSelectMask.setImageBitmap(selectBitmap);
 	}
 	
 	/**
 	 * Shows both folder-dialog overlay layers while FolderMask is 0. Tapping either layer hides
 	 * both and stores 1.
 	 */
 	public void checkFolderMask() {
 		if (Utils.getPreferences("FolderMask", mContext) == 0) {
 			initFolderMask();
 			
 	        final RelativeLayout tvTitleMask = (RelativeLayout) folderDialog.findViewById(R.id.rl_folder_title_mask);
 	        final RelativeLayout tvMask = (RelativeLayout) folderDialog.findViewById(R.id.rl_folder_mask);

 	        tvTitleMask.setVisibility(View.VISIBLE);
 	        tvTitleMask.setOnClickListener(new View.OnClickListener() {
 	            public void onClick(View arg0) {
 	                tvTitleMask.setVisibility(View.GONE);
 	                tvMask.setVisibility(View.GONE);
 	                Utils.setPreferences("FolderMask", 1, mContext);
 	            }
 	        });
 	        
 	        tvMask.setVisibility(View.VISIBLE);
 	        tvMask.setOnClickListener(new View.OnClickListener() {
 	            public void onClick(View arg0) {
 	            	tvTitleMask.setVisibility(View.GONE);
 	                tvMask.setVisibility(View.GONE);

 	                Utils.setPreferences("FolderMask", 1, mContext);
 	            }
 	        });
 		}
 	}
	
	/**
	 * Resumes a Google Drive action once the account is set up, either directly in getAccount or
	 * after the chooser, in onActivityResult.
	 */
	public interface GetAccountCallback {
		public void onPostExecute();
	}
	
	/**
	 * Runs when the user answers Yes in showDoubleCheckDialog.
	 */
	public interface GetDialogCallback {
		public void onPostExecute();
	}
	
	/**
	 * Lets the settings dialog react to the folder picker: onSetButtonClick after a pick,
	 * onCancelButtonClick on the cancel button or the back key.
	 */
	public interface DialogCallback {
		public void onSetButtonClick();
		public void onCancelButtonClick();
	}
}
