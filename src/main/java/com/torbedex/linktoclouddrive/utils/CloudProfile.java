/*
 * Stores per-host settings in two SQLite files: a profile table keyed by host type (1, 2 or 3,
 * chosen by the host's subclass) that holds a Java-serialized default folder, two flags and a
 * free-space figure, and an account table that maps a host type to an account name. Each method
 * opens its own connection and closes it before returning, so no connection is held between calls.
 * initProfileDB and initAccountDB create the directories and tables. The other methods open the
 * files with openDatabase, which needs the file to exist already. setProfile and setAccountName
 * read first, then either insert or update.
 */
package com.torbedex.linktoclouddrive.utils;

import android.content.ContentValues;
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
import java.util.ArrayList;
import java.util.List;

public class CloudProfile {
	/**
	 * Stored as the hostType key; getProfile(String) compares against the literals "2" and "3", so
	 * these values must stay in step with it.
	 */
	private static final int DROPBOX = 1;
	private static final int GOOGLEDRIVE = 2;
	private static final int ONEDRIVE = 3;

	private static String profileDBFile = Constant.profileDBPath + "/profile.db";
	private static String accountDBFile = Constant.accountDBPath + "/account.db";

	/**
	 * Creates the profile table if it is absent and must run before any other profile method,
	 * since those open the file without creating it. Running it again leaves existing rows
	 * untouched.
	 */
	public static void initProfileDB() {
		File dir = new File(Constant.profileDBPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(profileDBFile, null);
		String sql = "CREATE TABLE IF NOT EXISTS profile ( " + "hostType integer primary key, "
				+ "defaultFolder BLOB not null, " + "isFastSave integer not null, "
				+ "isSpaceNotification integer not null, " + "freeSpace integer not null, "
				+ "accountName TEXT )";
		db.execSQL(sql);
		db.close();
	}

	/**
	 * Inserts a new row; hostType is the primary key, so a second insert for the same host adds no
	 * row. Failures are printed and the argument is returned as given.
	 */
	public static CloudHost addProfile(CloudHost cloudHost) {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(profileDBFile, null, SQLiteDatabase.OPEN_READWRITE);
			// A host that matches none of the three subclasses falls back to key 1.
			int hostType = DROPBOX;
			if (cloudHost instanceof CloudHostDropbox) {
				hostType = DROPBOX;
			} else if (cloudHost instanceof CloudHostGoogleDrive) {
				hostType = GOOGLEDRIVE;
			} else if (cloudHost instanceof CloudHostOneDrive) {
				hostType = ONEDRIVE;
			}

			ContentValues cv = new ContentValues();
			cv.put("hostType", hostType);
			cv.put("isFastSave", cloudHost.isFastSave);
			cv.put("isSpaceNotification", cloudHost.isSpaceNotification);
			cv.put("freeSpace", cloudHost.freeSpace);

			// The folder is stored as Java serialization bytes, so CloudFolder must be
			// Serializable, and the getProfile methods read it back with ObjectInputStream.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bout);
			oos.writeObject(cloudHost.defaultFolder);
			byte[] data = bout.toByteArray();
			cv.put("defaultFolder", data);
			oos.close();
			bout.close();

			db.insert("profile", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return cloudHost;
	}

	public static CloudHost setProfile(CloudHost cloudHost) {
		// These are copied before getProfile below because, when a row exists, that call
		// overwrites these fields on cloudHost with the stored values; the update writes the
		// caller's values kept here.
		CloudFolder defaultFolder = cloudHost.defaultFolder;
		boolean isFastSave = cloudHost.isFastSave;
		boolean isSpaceNotification = cloudHost.isSpaceNotification;
		int freeSpace = cloudHost.freeSpace;

		// A null result means there is no row for this host type, so the row is inserted.
		// Otherwise only the folder, flags and free space are updated, and hostType and
		// accountName keep their stored values.
		CloudHost storedHost = getProfile(cloudHost);
		if (storedHost == null) {
			addProfile(cloudHost);
		} else {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(profileDBFile, null, SQLiteDatabase.OPEN_READWRITE);
			int hostType = DROPBOX;
			if (cloudHost instanceof CloudHostDropbox) {
				hostType = DROPBOX;
			} else if (cloudHost instanceof CloudHostGoogleDrive) {
				hostType = GOOGLEDRIVE;
			} else if (cloudHost instanceof CloudHostOneDrive) {
				hostType = ONEDRIVE;
			}

			try {
				ContentValues cv = new ContentValues();
				cv.put("isFastSave", isFastSave);
				cv.put("isSpaceNotification", isSpaceNotification);
				cv.put("freeSpace", freeSpace);

				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bout);
				oos.writeObject(defaultFolder);
				byte[] data = bout.toByteArray();
				cv.put("defaultFolder", data);
				oos.close();
				bout.close();

				db.update("profile", cv, "hostType=?", new String[] { Integer.toString(hostType) });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					if (db.isOpen()) {
						db.close();
					}
				}
			}
		}
		return cloudHost;
	}

	/**
	 * Takes the key as a string, e.g. "2", and resets a stored profile: the default folder keeps
	 * its object but loses its path, name and path ID, and fast save is turned off. Nothing
	 * happens when there is no row or its folder is null.
	 */
	public static void updateProfile(String hostType) {
		CloudHost storedHost = getProfile(hostType);
		CloudFolder defaultFolder = storedHost == null ? null : storedHost.defaultFolder;
		if (defaultFolder != null) {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(profileDBFile, null, SQLiteDatabase.OPEN_READWRITE);

			try {
				ContentValues cv = new ContentValues();
				cv.put("isFastSave", false);
				defaultFolder.folderPath = null;
				defaultFolder.folderName = null;
				defaultFolder.folderPathID = null;
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bout);
				oos.writeObject(defaultFolder);
				byte[] data = bout.toByteArray();
				cv.put("defaultFolder", data);
				oos.close();
				bout.close();
				db.update("profile", cv, "hostType=?", new String[] { hostType });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					if (db.isOpen()) {
						db.close();
					}
				}
			}
		}
	}

	/**
	 * Builds a new host of the row's type from the key string; only defaultFolder is read, so the
	 * flags and free space keep the new object's defaults. Returns null when no row matches or the
	 * read fails.
	 */
	public static CloudHost getProfile(String hostType) {
		Cursor myCursor = null;
		SQLiteDatabase db = null;
		ObjectInputStream objectIn = null;
		CloudHost cloudHost = null;
		try {
			db = SQLiteDatabase.openDatabase(profileDBFile, null, SQLiteDatabase.OPEN_READONLY);
			String sql = "select * from profile WHERE hostType = ?";
			myCursor = db.rawQuery(sql, new String[] { hostType });

			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					while (myCursor.moveToNext()) {
						// Column 1 is defaultFolder, because select * follows the column order of
						// the CREATE TABLE in initProfileDB.
						objectIn = new ObjectInputStream(new ByteArrayInputStream(myCursor.getBlob(1)));
						CloudFolder defaultFolder = (CloudFolder) objectIn.readObject();
						// Only the default folder is filled, on a host of the row's type.
						cloudHost = "2".equals(hostType) ? new CloudHostGoogleDrive() : "3".equals(hostType) ? new CloudHostOneDrive() : new CloudHostDropbox();
						cloudHost.defaultFolder = defaultFolder;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (objectIn != null) {
				try {
					objectIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (myCursor != null) {
				if (!myCursor.isClosed()) {
					myCursor.close();
				}
			}

			if (db != null) {
				if (db.isOpen()) {
					db.close();
				}
			}
		}
		return cloudHost;

	}

	/**
	 * Fills the given host from its stored row and returns that same object, or null when no row
	 * exists. setProfile relies on this change being made in place.
	 */
	public static CloudHost getProfile(CloudHost cloudHost) {
		Cursor myCursor = null;
		SQLiteDatabase db = null;
		ObjectInputStream objectIn = null;
		try {
			db = SQLiteDatabase.openDatabase(profileDBFile, null, SQLiteDatabase.OPEN_READONLY);
			int hostType = DROPBOX;
			if (cloudHost instanceof CloudHostDropbox) {
				hostType = DROPBOX;
			} else if (cloudHost instanceof CloudHostGoogleDrive) {
				hostType = GOOGLEDRIVE;
			} else if (cloudHost instanceof CloudHostOneDrive) {
				hostType = ONEDRIVE;
			}

			String sql = "select * from profile WHERE hostType = ?";
			myCursor = db.rawQuery(sql, new String[] { Integer.toString(hostType) });

			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					while (myCursor.moveToNext()) {
						objectIn = new ObjectInputStream(new ByteArrayInputStream(myCursor.getBlob(1)));
						CloudFolder defaultFolder = (CloudFolder) objectIn.readObject();
						cloudHost.defaultFolder = defaultFolder;
						// Booleans were written through ContentValues as 1 or 0, so 1 maps back to
						// true; columns 2 to 4 follow the table's declared order.
						cloudHost.isFastSave = myCursor.getInt(2) == 1;
						cloudHost.isSpaceNotification = myCursor.getInt(3) == 1;
						cloudHost.freeSpace = myCursor.getInt(4);
					}
				} else {
					// no stored profile for this host
					cloudHost = null;
				}
			} else {
				cloudHost = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (objectIn != null) {
				try {
					objectIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (myCursor != null) {
				if (!myCursor.isClosed()) {
					myCursor.close();
				}
			}

			if (db != null) {
				if (db.isOpen()) {
					db.close();
				}
			}
		}
		return cloudHost;
	}

	/**
	 * Deletes the row for the key string; if no row matches, the table is unchanged.
	 */
	public static void removeProfile(String hostType) {
		SQLiteDatabase db = null;
		try {
			Log.i("jordan ------removeProfile:", hostType + "");
			db = SQLiteDatabase.openDatabase(profileDBFile, null, SQLiteDatabase.OPEN_READWRITE);
			db.delete("profile", "hostType=?", new String[] { hostType });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Creates the account table if needed and then inserts or updates the name, so callers need no
	 * separate init step.
	 */
	public static void setAccount(String hostType, String accountName) {
		initAccountDB();
		setAccountName(hostType, accountName);
	}

	public static void initAccountDB() {
		File dir = new File(Constant.accountDBPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(accountDBFile, null);
		String sql = "CREATE TABLE IF NOT EXISTS account ( " + "hostType integer primary key, "
				+ "accountName TEXT )";
		db.execSQL(sql);
		db.close();
	}

	/**
	 * When getAccount returns null the name is inserted; otherwise the existing row's name is
	 * replaced.
	 */
	public static void setAccountName(String hostType, String accountName) {
		String account = getAccount(hostType);
		if (account == null) {
			addAccount(hostType, accountName);
		} else {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(accountDBFile, null, SQLiteDatabase.OPEN_READWRITE);
			try {
				ContentValues cv = new ContentValues();
				cv.put("accountName", accountName);
				db.update("account", cv, "hostType=?", new String[] { hostType });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					if (db.isOpen()) {
						db.close();
					}
				}
			}
		}
	}

	/**
	 * Returns the name stored for the key string, or null when no row exists, the stored name is
	 * null or the file can't be opened.
	 */
	public static String getAccount(String hostType) {
		Cursor myCursor = null;
		SQLiteDatabase db = null;
		String account = null;
		try {
			db = SQLiteDatabase.openDatabase(accountDBFile, null, SQLiteDatabase.OPEN_READONLY);
			String sql = "select * from account WHERE hostType = ?";
			myCursor = db.rawQuery(sql, new String[] { hostType });

			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					while (myCursor.moveToNext()) {
						account = myCursor.getString(1);
					}
				}
			}
			myCursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (myCursor != null) {
				if (!myCursor.isClosed()) {
					myCursor.close();
				}
			}

			if (db != null) {
				if (db.isOpen()) {
					db.close();
				}
			}
		}
		return account;
	}

	public static void addAccount(String hostType, String accountName) {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(accountDBFile, null, SQLiteDatabase.OPEN_READWRITE);

			ContentValues cv = new ContentValues();
			// hostType arrives as a string; the column's integer affinity makes SQLite store "2"
			// as the integer 2, so later lookups by "2" match it.
			cv.put("hostType", hostType);
			cv.put("accountName", accountName);

			db.insert("account", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Returns one string per account row, with the host type joined directly to the name, e.g.
	 * host 3 with name "user" gives "3user". In SQLite, || with a null name yields null, so such a
	 * row adds a null entry.
	 */
	public static List<String> getAccount() {
		Cursor myCursor = null;
		SQLiteDatabase db = null;
		List<String> accountList = new ArrayList<String>();
		try {
			db = SQLiteDatabase.openDatabase(accountDBFile, null, SQLiteDatabase.OPEN_READONLY);
			String sql = "SELECT hostType||accountName FROM account";
			myCursor = db.rawQuery(sql, null);

			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					while (myCursor.moveToNext()) {
						accountList.add(myCursor.getString(0));
					}
				}
			}
			myCursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (myCursor != null) {
				if (!myCursor.isClosed()) {
					myCursor.close();
				}
			}

			if (db != null) {
				if (db.isOpen()) {
					db.close();
				}
			}
		}
		return accountList;
	}
}
