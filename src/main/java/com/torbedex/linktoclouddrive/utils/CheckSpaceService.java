/*
 * Periodically checks the free space of the Dropbox, Google Drive and OneDrive accounts and posts
 * a notification when a check reports NOT_ENOUGH_FREE_SPACE. Starting the service with the extra
 * "FuncType" set to "runCheckSpace" replaces the daemon timer, schedules runCheckSpaceTimerTask
 * from a new thread and records "IsSpaceChecking" as 1. Each timer run rebuilds the three hosts
 * and checks only those whose profile enables space notifications. The hosts share one
 * Notification object, which showNotification builds on first use and afterwards only re-texts and
 * re-posts.
 */
package com.torbedex.linktoclouddrive.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.torbedex.linktoclouddrive.Constant;
import com.torbedex.linktoclouddrive.R;

import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CheckSpaceService extends Service {
	/**
	 * A daemon timer, so its thread does not keep the process alive; onStart replaces it and
	 * onDestroy cancels it.
	 */
	protected Timer runCheckSpaceTimer = new Timer(true);
	
	/**
	 * Set in onCreate, so it must run before onStart, the timer task and showNotification use
	 * this.
	 */
	protected Context mContext;							// 保存Context對象
	protected NotificationManager mNotificationManager;	// 系統通知管理器
	/**
	 * Null until the first low-space alert after a start; later alerts from any host reuse this
	 * object.
	 */
	protected Notification notification;				// 通知對象
	protected String dropboxNotifyId;					// 通知訊息編號：Dropbox帳戶空間不夠
	protected String googleDriveNotifyId;				// 通知訊息編號：GoogleDrive帳戶空間不夠
	protected String oneDriveNotifyId;					// 通知訊息編號：OneDrive帳戶空間不夠
	
    @Override  
    public void onCreate() {   
    	super.onCreate();	
    	mContext = getBaseContext();
    }  

    @Override  
    public IBinder onBind(Intent intent) { 	
    	// Returning null means clients cannot bind; the service works only through start intents.
    	return null;
    }   
    
    @Override  
    public void onStart(Intent intent, int startId) {   
    	// 取得系統通知管理器
    	mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	// Clearing this makes the next showNotification build a new notification instead of
    	// updating the old one.
    	notification = null;
		
		dropboxNotifyId = getNotifyId(1);			// 設定通知訊息編號：Dropbox帳戶空間不夠
		googleDriveNotifyId = getNotifyId(2);		// 設定通知訊息編號：GoogleDrive帳戶空間不夠
		oneDriveNotifyId = getNotifyId(3);			// 設定通知訊息編號：OneDrive帳戶空間不夠
		
    	// onStart can receive a null intent or one without extras; then only the fields above are
    	// reset and nothing is scheduled.
    	if (intent != null && intent.getExtras() != null) {
	    	String funcType = intent.getExtras().getString("FuncType");     
	        if (funcType!= null && funcType.equals("runCheckSpace")) {
	        	// 啟動檢查Dropbox、Google Drive、One Drive剩餘空間執行緒
	        	Runnable runCheckSpaceThread = new Runnable() {
			        public void run() {
			        	// The first check runs after 10 s, then every 10 s. Each qualifying start
			        	// replaces the timer, so only the latest start's task repeats.
			        	runCheckSpaceTimer.schedule(new runCheckSpaceTimerTask(), 10000, 10000);
			        }  
			    };  
			    // A cancelled Timer rejects new tasks, so a fresh one is created after cancelling
			    // the previous schedule.
			    runCheckSpaceTimer.cancel();
			    runCheckSpaceTimer = new Timer(true);
			    new Thread(runCheckSpaceThread).start();

		    	// 紀錄已啟動檢查空間
		    	Utils.setPreferencesInt("IsSpaceChecking", 1, mContext);
	        }
    	} 
        super.onStart(intent, startId);
    }
     
    @Override  
    public void onDestroy() {  
        // Stops further scheduled runs of the check task.
        runCheckSpaceTimer.cancel();
        super.onDestroy();  
    }  
    
    // 設定通知訊息編號
    protected String getNotifyId(int id) {
    	// Adds the host's offset of 1, 2 or 3 to the current time in milliseconds before cutting
    	// it down.
    	long newID = new Date().getTime() + id;
    	String newStrID = newID + ""; 	// 取時間戳記第8位以後的數字作為編號
    	// A 13-digit value such as 1234567890123 keeps its last six digits, "890123", so the ID
    	// stays below 1,000,000 and parses as an int in showNotification.
    	newStrID = newStrID.substring(7);
    	
    	return newStrID;
    }
    
    // 通知訊息
    protected void showNotification(String notifyId, String title, String message) {
    	// The first alert builds the notification and its custom layout; later alerts only change
    	// its two texts.
    	if (notification == null) {
    		// 設定自訂通知訊息
    		RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_message);
			Notification.Builder builder = new Notification.Builder(mContext);
   		
			contentView.setTextViewText(R.id.notification_message_title, title);
    		contentView.setTextViewText(R.id.notification_message_text, message);
    		
    		builder.setAutoCancel(true);
    		builder.setSmallIcon(R.drawable.ic_launcher);
    		builder.setContent(contentView);
    		
    		// 設定通知事件
	        Intent startIntent = new Intent();
	        // Uses an empty intent, request code 0 and no flags.
	        PendingIntent appIntent = PendingIntent.getActivity(mContext, 0, startIntent, 0);
	        builder.setContentIntent(appIntent);
	           
	        // getNotification is the older builder call that returns the built Notification.
	        notification = builder.getNotification();
	        // FLAG_INSISTENT repeats the alert sound until the notification is cancelled or the
	        // notification shade is opened; the builder's auto-cancel flag stays.
	        notification.flags |= Notification.FLAG_INSISTENT;
	        // The string ID from getNotifyId becomes the int ID, so each host's alert posts under
	        // its own ID.
	        mNotificationManager.notify(Integer.parseInt(notifyId), notification);
    	}
    	else {
    		// 設定自訂通知訊息
    		RemoteViews contentView = notification.contentView;
			   		
			contentView.setTextViewText(R.id.notification_message_title, title);
    		contentView.setTextViewText(R.id.notification_message_text, message);
    		  		
	        mNotificationManager.notify(Integer.parseInt(notifyId), notification);
    	}
    }
    
    // 檢查Dropbox、Google Drive、One Drive剩餘空間執行緒
    public class runCheckSpaceTimerTask extends TimerTask {  
        @Override  
        public void run() {
        	Log.i("dana ------------------------------runCheckSpaceTimerTask : " , "run");
        	// Dropbox是否開啟空間不足通知
        	CloudHostDropbox dropboxHost = new CloudHostDropbox();
        	// The profile must be read first, because it sets the isSpaceNotification flag tested
        	// next.
        	dropboxHost.getProfile();
			if (dropboxHost.isSpaceNotification) {
				// The free-space check starts only inside this callback, after the account has
				// been loaded.
				dropboxHost.getAccount(mContext, new CloudHost.CallbackGetAccount() {
					public void onPostExecute(String result) {
						// 檢查Dropbox剩餘空間執行緒
						dropboxHost.runCheckSpace(new CloudHost.CallbackError() {
							public void onPostExecute(CloudError error) {
								Log.i("dana ------------------------------runCheckSpaceTimerTask onPostExecute : " , "dropboxHost");
		            			// A null error or any other error code posts nothing.
		            			if (error != null && error.errorCode == CloudError.NOT_ENOUGH_FREE_SPACE) {
		            				Log.i("dana ------------------------------NOT_ENOUGH_FREE_SPACE : " , "dropboxHost");
		            				String titleStr = (String) getResources().getText(R.string.error_not_enough_free_space);
		            				String dropboxStr = (String) getResources().getText(R.string.global_dropbox);
		            				titleStr = dropboxStr + titleStr;
		            				String messageStr = (String) getResources().getText(R.string.notification_available_space_less);
		            				String mbStr = (String) getResources().getText(R.string.global_mb);
		            				// The message is the localized text followed by the host's
		            				// freeSpace value and the MB suffix.
		            				messageStr = messageStr + dropboxHost.freeSpace + mbStr;
		            				
		            				showNotification(dropboxNotifyId, titleStr, messageStr);
		            			}
							}
		            	});
					}
				});
			}
			
			// Google Drive是否開啟空間不足通知
			CloudHostGoogleDrive googleDriveHost = new CloudHostGoogleDrive();
			googleDriveHost.getProfile();
			if (googleDriveHost.isSpaceNotification) {
				// 取出Google Drive存到config檔的帳號資訊
				SharedPreferences settings = getSharedPreferences("account_picker", MODE_PRIVATE);
				String accountName = settings.getString("account_name", null);
				
				// 連線到Google Drive
				GoogleAccountCredential mCredential;
	        	// Requests the full Drive OAuth2 scope for the stored account.
	        	mCredential = GoogleAccountCredential.usingOAuth2(mContext, Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
	        	mCredential.setSelectedAccountName(accountName);
	        	
	        	// Builds the Drive client with the Android HTTP transport, Gson parsing and the
	        	// root URL from Constant, then hands it to the host before the check.
	        	Drive mService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), mCredential).setRootUrl(Constant.getDriveRootUrl()).build();
	        	googleDriveHost.setAPI(mContext, mService);
	        	
	        	// 檢查Google Drive剩餘空間執行緒
				googleDriveHost.runCheckSpace(new CloudHost.CallbackError() {
					public void onPostExecute(CloudError error) {
						Log.i("dana ------------------------------runCheckSpaceTimerTask onPostExecute : " , "googleDriveHost");
            			if (error != null && error.errorCode == CloudError.NOT_ENOUGH_FREE_SPACE) {
            				Log.i("dana ------------------------------NOT_ENOUGH_FREE_SPACE : " , "googleDriveHost");
            				String titleStr = (String) getResources().getText(R.string.error_not_enough_free_space);
            				String googledriveStr = (String) getResources().getText(R.string.global_googledrive);
            				titleStr = googledriveStr + titleStr;
            				String messageStr = (String) getResources().getText(R.string.notification_available_space_less);
            				String mbStr = (String) getResources().getText(R.string.global_mb);
            				messageStr = messageStr + googleDriveHost.freeSpace + mbStr;
            				
            				showNotification(googleDriveNotifyId, titleStr, messageStr);
            			}
					}
            	});
			}
			
			// One Drive是否開啟空間不足通知
			final CloudHostOneDrive oneDriveHost = new CloudHostOneDrive();
			oneDriveHost.getProfile();
			if (oneDriveHost.isSpaceNotification) {
				// 取出OneDrive存到config檔的帳號資訊
				oneDriveHost.getAccount(null, mContext, new CloudHost.CallbackGetAccount() {
        			public void onPostExecute(String result) {
			        	oneDriveHost.runCheckSpace(new CloudHost.CallbackError() {
			        		public void onPostExecute(CloudError error) {
			        			Log.i("dana ------------------------------runCheckSpaceTimerTask onPostExecute : " , "oneDriveHost");
            					// Posts under oneDriveNotifyId only on NOT_ENOUGH_FREE_SPACE,
            					// using the same title and message layout as the other hosts.
            					if (error != null && error.errorCode == CloudError.NOT_ENOUGH_FREE_SPACE) {
            						Log.i("dana ------------------------------NOT_ENOUGH_FREE_SPACE : " , "oneDriveHost");
            						String titleStr = (String) getResources().getText(R.string.error_not_enough_free_space);
            		        		String onedriveStr = (String) getResources().getText(R.string.global_onedrive);
            		        		titleStr = onedriveStr + titleStr;
            						String messageStr = (String) getResources().getText(R.string.notification_available_space_less);
            						String mbStr = (String) getResources().getText(R.string.global_mb);
            						messageStr = messageStr + oneDriveHost.freeSpace + mbStr;
            						
            						showNotification(oneDriveNotifyId, titleStr, messageStr);
            					}
			        		}
			        	});
        			}
        		});
			}
        }  
    }
}
