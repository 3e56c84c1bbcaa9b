/*
 * Keeps one settings row of an SQLite table in sync with a set of cached fields: the account id,
 * name and encoded password, the auto-start and silent flags, the version, three pairs of
 * last-time and stop-alert values, and the last alert acknowledgement time. onCreate builds the
 * table and seeds that row, and onUpgrade drops it and calls onCreate again. The load methods read
 * the row into the fields, and the getters return those fields. The update methods write single
 * columns straight to the row, so a getter shows a written value only after a later load, except
 * for silent mode, which updateSilentMode also caches.
 */
package com.garvonix.sobarentainstantmanager;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Caches the single settings row of GarvonixInstantTable in fields. Setters change only these
 * fields; only the update and reset methods write to the database. Every UPDATE here has no WHERE
 * clause, so it relies on the table holding exactly the one row seeded in onCreate.
 */
public class InstantDatabaseHelper extends SQLiteOpenHelper {
	private String tableName = "GarvonixInstantTable";
	private int cunId, autoStart, silentMode, lastOfferStopAlert,
			lastRequestStopAlert, lastRequestCooperationStopAlert,
			lastAlertedAck;
	private String cun = null, encPassword = null, installationTime = null,
			version = null, lastOfferTime = null, lastRequestTime = null,
			lastRequestCooperationTime = null;

	public InstantDatabaseHelper(Context context) {
		// Version 1 is the schema version; raising it makes the framework call onUpgrade, which
		// throws away the stored settings.
		super(context, "GarvonixInstantDB.db", null, 1);
	}

	void setLastOfferStopAlert(int value) {
		lastOfferStopAlert = value;
	}

	void setLastOfferTime(String value) {
		lastOfferTime = value;
	}

	void setLastRequestCooperationStopAlert(int value) {
		lastRequestCooperationStopAlert = value;
	}

	void setLastRequestCooperationTime(String value) {
		lastRequestCooperationTime = value;
	}

	void setLastRequestStopAlert(int value) {
		lastRequestStopAlert = value;
	}

	void setLastRequestTime(String value) {
		lastRequestTime = value;
	}

	void setSilentMode(int value) {
		silentMode = value;
	}

	void setVersion(String value) {
		version = value;
	}

	/**
	 * Writes the column only; getAutoStart keeps returning the old cached value until
	 * loadAutoStart or loadRow runs.
	 */
	void updateAutoStart(int m) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String query = "UPDATE " + tableName + " SET AutoStart=" + m + ";";
			db.execSQL(query);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The values are bound through placeholders, so quotes in the name or password reach the row
	 * as data. The cached fields are left unchanged.
	 */
	void updateCunAccount(int id, String cun, String pwd) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String query = "UPDATE " + tableName
					+ " SET CUNID=?, CUN=?, EncPassword=?;";
			db.execSQL(query, new Object[] { id, cun, pwd });
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * strftime('%s','now') yields the current Unix time in seconds as text, and the integer column
	 * stores it as a number that getLastAlertedAck can read after a load.
	 */
	void updateLastAlertedAck() {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String query = "UPDATE " + tableName
					+ " SET LastAlertedACK=(SELECT strftime('%s','now'));";
			db.execSQL(query);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This is the only update that also refreshes its cached field. That happens only after
	 * execSQL succeeds, because a thrown SQLException skips setSilentMode.
	 */
	void updateSilentMode(int m) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String query = "UPDATE " + tableName + " SET SilentMode=" + m + ";";
			db.execSQL(query);
			setSilentMode(m);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	void updateVersion(String v) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String query = "UPDATE " + tableName + " SET Version=?;";
			db.execSQL(query, new Object[] { v });
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// Reads every column of the single settings row into the fields.
	void loadRow() {
		try {
			String query = "SELECT * FROM " + tableName + " LIMIT 1;";
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(query, null);

			// With LIMIT 1 the do/while body runs once. If the table were empty, the first getInt
			// would throw, and the catch below would leave every field as it was.
			cursor.moveToFirst();
			if (cursor != null) {
				do {
					// getColumnIndex returns -1 for a column that is not in the result, so each
					// name here must match the CREATE TABLE statement in onCreate.
					setCunId(cursor.getInt(cursor.getColumnIndex("CUNID")));
					setCun(cursor.getString(cursor.getColumnIndex("CUN")));
					setEncPassword(cursor.getString(cursor
							.getColumnIndex("EncPassword")));
					setAutoStart(cursor.getInt(cursor
							.getColumnIndex("AutoStart")));
					setSilentMode(cursor.getInt(cursor
							.getColumnIndex("SilentMode")));
					setInstallationTime(cursor.getString(cursor
							.getColumnIndex("InstallationTime")));
					setVersion(cursor.getString(cursor.getColumnIndex("Version")));
					setLastOfferTime(cursor.getString(cursor
							.getColumnIndex("LastOfferTime")));
					setLastOfferStopAlert(cursor.getInt(cursor
							.getColumnIndex("LastOfferStopAlert")));
					setLastRequestTime(cursor.getString(cursor
							.getColumnIndex("LastRequestTime")));
					setLastRequestStopAlert(cursor.getInt(cursor
							.getColumnIndex("LastRequestStopAlert")));
					setLastRequestCooperationTime(cursor.getString(cursor
							.getColumnIndex("LastRequestCooperationTime")));
					setLastRequestCooperationStopAlert(cursor.getInt(cursor
							.getColumnIndex("LastRequestCooperationStopAlert")));
					setLastAlertedAck(cursor.getInt(cursor.getColumnIndex("LastAlertedACK")));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	int getAutoStart() {
		return autoStart;
	}

	String getCun() {
		return cun;
	}

	int getCunId() {
		return cunId;
	}

	String getEncPassword() {
		return encPassword;
	}

	/**
	 * Does the same as loadRow but skips the three time/stop-alert pairs, so their cached fields
	 * keep whatever an earlier loadRow or setter left.
	 */
	void loadCoreFields() {
		try {
			String query = "SELECT CUNID, CUN, EncPassword, AutoStart, SilentMode, InstallationTime, Version, LastAlertedACK FROM " + tableName + " LIMIT 1;";
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(query, null);

			cursor.moveToFirst();
			if (cursor != null) {
				do {
					setCunId(cursor.getInt(cursor.getColumnIndex("CUNID")));
					setCun(cursor.getString(cursor.getColumnIndex("CUN")));
					setEncPassword(cursor.getString(cursor
							.getColumnIndex("EncPassword")));
					setAutoStart(cursor.getInt(cursor
							.getColumnIndex("AutoStart")));
					setSilentMode(cursor.getInt(cursor
							.getColumnIndex("SilentMode")));
					setInstallationTime(cursor.getString(cursor
							.getColumnIndex("InstallationTime")));
					setVersion(cursor.getString(cursor.getColumnIndex("Version")));
					setLastAlertedAck(cursor.getInt(cursor.getColumnIndex("LastAlertedACK")));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	String getInstallationTime() {
		return installationTime;
	}

	int getLastAlertedAck() {
		return lastAlertedAck;
	}

	int getLastOfferStopAlert() {
		return lastOfferStopAlert;
	}

	String getLastOfferTime() {
		return lastOfferTime;
	}

	int getLastRequestCooperationStopAlert() {
		return lastRequestCooperationStopAlert;
	}

	String getLastRequestCooperationTime() {
		return lastRequestCooperationTime;
	}

	int getLastRequestStopAlert() {
		return lastRequestStopAlert;
	}

	String getLastRequestTime() {
		return lastRequestTime;
	}

	/**
	 * Returns the cached field rather than the cursor value. If the query fails, the result is the
	 * previous cache, which is 0 if nothing has been loaded yet.
	 */
	int loadAutoStart() {
		try {
			String query = "SELECT AutoStart FROM " + tableName + " LIMIT 1;";
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			if (cursor != null) {
				do {
					setAutoStart(cursor.getInt(cursor
							.getColumnIndex("AutoStart")));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getAutoStart();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			String query = "CREATE TABLE IF NOT EXISTS "
					+ tableName
					+ " (CUNID integer NOT NULL PRIMARY KEY, CUN text NOT NULL, EncPassword text NOT NULL, AutoStart integer NOT NULL, SilentMode integer NOT NULL, LastOfferTime text NOT NULL DEFAULT CURRENT_TIMESTAMP, LastOfferStopAlert integer NOT NULL, LastRequestTime text NOT NULL DEFAULT CURRENT_TIMESTAMP, LastRequestStopAlert integer NOT NULL, LastRequestCooperationTime text NOT NULL DEFAULT CURRENT_TIMESTAMP, LastRequestCooperationStopAlert integer NOT NULL, InstallationTime text NOT NULL DEFAULT CURRENT_TIMESTAMP, Version text NOT NULL, LastAlertedACK integer NOT NULL);";
			db.execSQL(query);
			// Seed the single settings row if the table is empty.
			query = "INSERT INTO "
					+ tableName
					+ " (CUNID, CUN, EncPassword, AutoStart, SilentMode, LastOfferStopAlert, LastRequestStopAlert, LastRequestCooperationStopAlert, Version, LastAlertedACK) SELECT 0, '', '', 1, 0, 1, 1, 1, '1.4', (SELECT strftime('%s','now')) WHERE NOT EXISTS(SELECT * FROM GarvonixInstantTable);";
			db.execSQL(query);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Dropping and recreating the table resets every column, including the account, to the
			// seed values in onCreate.
			String query = "DROP TABLE IF EXISTS " + tableName + ";";
			db.execSQL(query);
			onCreate(db);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes only cunId and returns it. On failure the result is the last cached id.
	 */
	int loadCunId() {
		try {
			String query = "SELECT CUNID FROM " + tableName + " LIMIT 1;";
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			if (cursor != null) {
				do {
					setCunId(cursor.getInt(cursor.getColumnIndex("CUNID")));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getCunId();
	}

	/**
	 * Like loadAutoStart, but for SilentMode. The value written by updateSilentMode is returned
	 * either from the database or from the cache.
	 */
	int loadSilentMode() {
		try {
			String query = "SELECT SilentMode FROM " + tableName + " LIMIT 1;";
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			if (cursor != null) {
				do {
					setSilentMode(cursor.getInt(cursor
							.getColumnIndex("SilentMode")));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getSilentMode();
	}

	int getSilentMode() {
		return silentMode;
	}

	String getVersion() {
		return version;
	}

	/**
	 * Puts the account columns back to the seed values (id 0, empty name and password) and leaves
	 * the other settings alone. The cached account fields still hold the old values until a load
	 * runs.
	 */
	void resetAccount() {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String query = "UPDATE " + tableName
					+ " SET CUNID=0, CUN='', EncPassword='';";
			db.execSQL(query);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	void setAutoStart(int value) {
		autoStart = value;
	}

	void setCun(String value) {
		cun = value;
	}

	void setCunId(int value) {
		cunId = value;
	}

	void setEncPassword(String value) {
		encPassword = value;
	}

	void setInstallationTime(String value) {
		installationTime = value;
	}

	void setLastAlertedAck(int value) {
		lastAlertedAck = value;
	}
}
