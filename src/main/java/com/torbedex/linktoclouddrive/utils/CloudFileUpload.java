/*
 * Stores upload records in a local SQLite table, one row per upload holding a status code, an
 * account name and a Java-serialized CloudFile blob, keyed by an integer id. initFileDB creates
 * the directory and table. setFile and addFile take the next id from getFileId, copy it into
 * defaultFile.id and insert the row. updateFile then rewrites the status and blob by that id.
 * getFileList, getFileCount and removeSuccessFile limit rows to the accounts
 * CloudProfile.getAccount returns, using makePlaceholders to build the IN clause. Each database
 * method opens and closes its own handle and prints the exceptions it catches, so callers get
 * default results.
 */
package com.torbedex.linktoclouddrive.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torbedex.linktoclouddrive.Constant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One upload record; its row id is kept inside defaultFile.id, not in a field of its own.
 */
public class CloudFileUpload implements Serializable {
	
	/**
	 * Status code: "R" marks running uploads, cancelRunningFile writes "D", and every value other
	 * than "R" is grouped with finished uploads.
	 */
	public String status; 
	
	public String account;
	
	public CloudFile defaultFile;
	
	protected Context mContext;
	
	public Activity mActivity;
	
    /**
     * Replaced on every getFileList call and set to null when there are no accounts or no matching
     * rows.
     */
    private static List<CloudFileUpload> uploadFileList;
    
    private static String uploadFileDBFile = Constant.uploadFileDBPath + "/uploadFile.db";
	
	/**
	 * The IF NOT EXISTS clause makes repeat calls harmless; it must run before the OPEN_READWRITE
	 * or OPEN_READONLY opens elsewhere, which fail when the file does not exist.
	 */
	public static void initFileDB(){
		
		File DBPath = new File (Constant.uploadFileDBPath);
		if (!DBPath.exists())
			DBPath.mkdirs();
		
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(uploadFileDBFile, null);
		String sql = "CREATE TABLE IF NOT EXISTS " +
				"uploadFile (" +
				" id INTEGER primary key, " +
				"status TEXT, " +
				"defaultFile BLOB not null, " +
				"accountName TEXT" +
				")";

		db.execSQL(sql);
		db.close();
	}
	
	/**
	 * Makes sure the table exists, then inserts this record and returns the id it was given.
	 */
	public int setFile(){
		
		initFileDB();
		
		return addFile(this);
	}

	public static int addFile(CloudFileUpload cloudFile) {
		
		int rowId = 1;
		// This is opened outside the try, so a missing database file throws to the caller; setFile
		// prevents that by calling initFileDB first.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(uploadFileDBFile, null, SQLiteDatabase.OPEN_READWRITE);

		try {

			// The next id is max(id)+1, read on a separate read-only connection; for example,
			// existing ids 1 to 5 give 6.
			rowId = getFileId();
			ContentValues cv = new ContentValues();
			cv.put("id", rowId);
			// This must come before writeObject so the stored blob carries its own row id, which
			// updateFile later uses to find the row.
			cloudFile.defaultFile.id = rowId;
			cv.put("status", cloudFile.status);
			cv.put("accountName", cloudFile.account);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(baos); 			
            out.writeObject(cloudFile.defaultFile);
			byte[] bytes = baos.toByteArray();
			cv.put("defaultFile", bytes);
			out.close(); 
			baos.close();
			
			db.insert("uploadFile", null, cv);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (db != null && db.isOpen())
				db.close();
		}
		
		return rowId;
		
	}
	
	/**
	 * The argument is matched by defaultFile.id, so it must be a record that addFile assigned; the
	 * accountName column is left as it was.
	 */
	public void updateFile(CloudFileUpload cloudFile) {
		
		Log.i("alex ------updateFile : ", cloudFile.defaultFile.id + "-"
				 + cloudFile.status +":" + cloudFile.defaultFile.fileName);
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase(uploadFileDBFile, null, SQLiteDatabase.OPEN_READWRITE);
		
		try {

			ContentValues cv = new ContentValues();
			cv.put("status", cloudFile.status);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(baos); 
			
            out.writeObject(cloudFile.defaultFile);
			byte[] bytes = baos.toByteArray();
			cv.put("defaultFile", bytes);
			out.close(); 
			baos.close();
			
			db.update("uploadFile", cv, "id=?", 
					new String[]{Integer.toString(cloudFile.defaultFile.id)});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (db != null && db.isOpen())
				db.close();
		}
	}
	
	/**
	 * Lists uploads for the accounts from CloudProfile.getAccount(). Running ones come first and
	 * the rest after, each newest first. Returns null when there are no accounts or no rows, and
	 * also stores the result in uploadFileList.
	 */
	public static List<CloudFileUpload> getFileList(){
		
		Cursor myCursor = null;
        SQLiteDatabase db = null;
        CloudFileUpload cloudFileUpload = null;
        ObjectInputStream objectIn = null;
        
        uploadFileList = new ArrayList<CloudFileUpload>();
        List<CloudFileUpload> successFileList = new ArrayList<CloudFileUpload>();
        
        Set<String> set = new HashSet<String>();

		// Read before the try, so an exception from CloudProfile reaches the caller.
		String[] accountList = CloudProfile.getAccount().toArray(new String[0]);
		
		try {
			
			// Creates the file and table on first run so the read-only open below cannot fail on a
			// missing file.
			initFileDB();
			
			if (accountList.length <= 0){
				uploadFileList = null;
				return uploadFileList;
			}
			
			db = SQLiteDatabase.openDatabase(uploadFileDBFile, null, SQLiteDatabase.OPEN_READONLY);
			// Ids only grow, so descending id order lists the newest first; the placeholders bind
			// one account name each.
			myCursor = db.rawQuery("select * from uploadFile where accountName in (" + makePlaceholders(accountList.length) + ") order by id desc"  , accountList);
			
			if (myCursor == null){
				uploadFileList = null;
				return uploadFileList;
			}
			if (myCursor.getCount() <= 0){
				uploadFileList = null;
				return uploadFileList;
			}
			
			while (myCursor.moveToNext()){			
				cloudFileUpload = new CloudFileUpload();
				// With select *, the columns follow the CREATE TABLE order: 0 id, 1 status, 2
				// defaultFile, 3 accountName.
				cloudFileUpload.status = myCursor.getString(1);
				cloudFileUpload.account = myCursor.getString(3);
				
				objectIn = new ObjectInputStream(new ByteArrayInputStream(myCursor.getBlob(2)));
				cloudFileUpload.defaultFile = (CloudFile)objectIn.readObject();
				
				// Running uploads ("R") and all others are grouped; the first entry of each group is marked as top
				String setKey;
				
				if (cloudFileUpload.status.equals("R"))
					setKey = "R";
				else
					setKey = "S";
				
				// Example: rows 9(S), 8(R), 7(R) and 6(S) give running [8 top, 7] and finished [9
				// top, 6], and the list ends up as 8, 7, 9, 6.
				if (set.contains(setKey)) {
					cloudFileUpload.defaultFile.ifTop = false;
						if (setKey.equals("R"))
					uploadFileList.add(cloudFileUpload);
				else
					successFileList.add(cloudFileUpload);
					
					continue;
				} else {
					cloudFileUpload.defaultFile.ifTop = true;
					set.add(setKey);
					if (setKey.equals("R"))
						uploadFileList.add(cloudFileUpload);
					else
						successFileList.add(cloudFileUpload);
				}
			}
			
			
			// Finished uploads go after running ones; if an exception is thrown earlier, only the
			// running rows read so far are returned.
			uploadFileList.addAll(successFileList);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			
			if (objectIn != null)
				try {
					objectIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (myCursor != null && !myCursor.isClosed())
				myCursor.close();
			if (db != null && db.isOpen())
				db.close();
		}
		
		return uploadFileList;
		
	}
	
	/**
	 * Builds a comma-separated list of len "?" marks; for example, 3 gives "?,?,?", which is
	 * exactly len*2-1 characters, the builder's capacity.
	 */
	public static String makePlaceholders(int len) {
	    // getFileCount and removeSuccessFile call this without checking for zero accounts, so this
	    // exception is caught there and they return an empty map or delete nothing.
	    if (len < 1) {
	        // It will lead to an invalid query anyway ..
	        throw new RuntimeException("No placeholders");
	    } else {
	        StringBuilder sb = new StringBuilder(len * 2 - 1);
	        sb.append("?");
	        for (int i = 1; i < len; i++) {
	            sb.append(",?");
	        }
	        return sb.toString();
	    }
	}
	
	/**
	 * Returns the highest stored id plus one, for example 6 when the highest id is 5; it stays at
	 * 1 when the query throws or returns no row.
	 */
	public static int getFileId(){
		
		int rowId = 1;
		Cursor myCursor = null;
        SQLiteDatabase db = null;
		try {
			
			db = SQLiteDatabase.openDatabase(uploadFileDBFile, null, SQLiteDatabase.OPEN_READONLY);
			myCursor = db.rawQuery("select max(id) as id from uploadFile" , null);
			
			if (myCursor != null && myCursor.moveToFirst()){
				rowId = myCursor.getInt(0);
				rowId++;
				Log.i("alex ------rowId : " , rowId+"");
			} 
		
			myCursor.close();		
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (myCursor != null && !myCursor.isClosed())
				myCursor.close();
			if (db != null && db.isOpen())
				db.close();
		}
		
		return rowId;
	}
	
	/**
	 * Returns a new record, not this one; when no row matches, status and defaultFile stay null,
	 * and account is never read.
	 */
	public CloudFileUpload getFile(int fileId){
		
		Cursor myCursor = null;
        SQLiteDatabase db = null;
        CloudFileUpload cloudFile = new CloudFileUpload();
        ObjectInputStream objectIn = null;		
		try {		
		
			db = SQLiteDatabase.openDatabase(uploadFileDBFile, null, SQLiteDatabase.OPEN_READONLY);
			myCursor = db.rawQuery("select * from uploadFile where id = ?", 
					new String[]{Integer.toString(fileId)});	
			
			if (myCursor != null && myCursor.moveToFirst()){				
				objectIn = new ObjectInputStream(new ByteArrayInputStream(myCursor.getBlob(2)));
				cloudFile.status = myCursor.getString(1);
				cloudFile.defaultFile = (CloudFile)objectIn.readObject();			
			}
			
			myCursor.close();			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {			
			if (myCursor != null && !myCursor.isClosed())
				myCursor.close();
			if (db != null && db.isOpen())
				db.close();
		}
		
		return cloudFile;
	}
	
	/**
	 * Maps each status to its row count as strings, for example {"R":"2","S":"5"}, limited to the
	 * current accounts; the map is empty on error or when there are no accounts.
	 */
	public static Map<String, String> getFileCount(){
		
		Map<String, String> map = new HashMap<String, String>();
		Cursor myCursor = null;
        SQLiteDatabase db = null;
        String status;
        String count;
        
        String[] accountList = CloudProfile.getAccount().toArray(new String[0]);
		
		try {
			
			db = SQLiteDatabase.openDatabase(uploadFileDBFile, null, SQLiteDatabase.OPEN_READONLY);
			myCursor = db.rawQuery("select status, count(1) from uploadFile where accountName in (" + makePlaceholders(accountList.length) + ") group by status"  , accountList);
			
			if (myCursor != null && myCursor.getCount() > 0){
				
				while (myCursor.moveToNext()){
					status = myCursor.getString(0);
					count = myCursor.getString(1);
					map.put(status, count);
				}
			} 
		
			myCursor.close();		
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (myCursor != null && !myCursor.isClosed())
				myCursor.close();
			if (db != null && db.isOpen())
				db.close();
		}
		
		return map;
	}
		
	/**
	 * Deletes the row with this id; an id with no row deletes nothing.
	 */
	public static void removeFile(int fileId){
		
    	SQLiteDatabase db = null;
		try {
			Log.i("alex ------removeFile:" , fileId+"");
			db = SQLiteDatabase.openDatabase(uploadFileDBFile, null, SQLiteDatabase.OPEN_READWRITE);
			db.delete("uploadFile", "id=?", new String[]{Integer.toString(fileId)});
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (db != null)
				db.close();
		}
		
	}
	
	/**
	 * Deletes every non-running row for the current accounts, so uploads with status "R" are kept.
	 */
	public static void removeSuccessFile(){
		
    	SQLiteDatabase db = null;
    	
        String[] accountList = CloudProfile.getAccount().toArray(new String[0]);
		try {
			db = SQLiteDatabase.openDatabase(uploadFileDBFile, null, SQLiteDatabase.OPEN_READWRITE);
			db.delete("uploadFile", "status!='R' and accountName in ("+ makePlaceholders(accountList.length) + ")", accountList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (db != null)
				db.close();
		}
		
	}
	
	/**
	 * Sets every running row to "D" for all accounts, since no account filter is applied.
	 */
	public static void cancelRunningFile(){
		
		Log.i("alex ----cancelRunningFile : ", "cancelRunningFile");
		
		// Needed because the open below sits outside the try and fails if the file is missing.
		initFileDB();
		
    	SQLiteDatabase db = SQLiteDatabase.openDatabase(uploadFileDBFile, null, SQLiteDatabase.OPEN_READWRITE);
		
		try {
			
			ContentValues cv = new ContentValues();
			cv.put("status", "D");
			
			db.update("uploadFile", cv, "status='R'", null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (db != null && db.isOpen())
				db.close();
		}
	}

}
