/*
 * Stores registered BLE devices as rows of name, MAC and integer state in a SQLite table. open()
 * must run first: it builds the helper and assigns the static mDB that every other method uses, so
 * all instances share the most recently opened database. Updates, deletes and single lookups match
 * rows by MAC or by state. The read methods return null rather than an empty result when nothing
 * matches.
 */
package org.cocos2dx.cpp.ble;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;
import java.util.ArrayList;

public class DbManager {
	
	public static final String _TABLENAME 	= "user_reg";
	public static final String ID			= "_id";
	public static final String NAME			= "name";
	public static final String MAC			= "mac";
	public static final String STATE		= "state";
	
	/**
	 * The declared type of state contains INT, so SQLite gives that column integer affinity. No
	 * column is unique, so the same MAC can be inserted more than once.
	 */
	public static final String _CREATE		= "create table "
											+ _TABLENAME
											+ "("
											+ ID	 	+ " integer primary key autoincrement, "
											+ NAME 		+ " text not null , "
											+ MAC 		+ " text not null , "
											+ STATE 	+ " interger not null " 
											+ ");";
	
	// DB
	private static final String DATABASE_NAME = "user_reg.db";
	/**
	 * Raising this makes onUpgrade run, which drops the table and every stored device in it.
	 */
	private static final int DATABASE_VERSION = 1;
	public static SQLiteDatabase mDB;
	private DataBaseHelper mDBHelper;
	private Context mCtx;

	public class DataBaseHelper extends SQLiteOpenHelper {

		public DataBaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + _TABLENAME);
			onCreate(db);
		}

	}

	public DbManager(Context context) {
		this.mCtx = context;
	}

	/**
	 * getWritableDatabase creates the file and calls onCreate on first use, or calls onUpgrade
	 * when the stored version is older.
	 */
	public DbManager open() throws SQLException {
		mDBHelper = new DataBaseHelper(mCtx, DATABASE_NAME, null,
				DATABASE_VERSION);
		mDB = mDBHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDB.close();
	}

	/**
	 * SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
	 */
	public long insertColumn(String name, String mac, int state) {
		ContentValues values = new ContentValues();
		values.put(NAME, name);
		values.put(MAC, mac);
		values.put(STATE, state);
		return mDB.insert(_TABLENAME, null, values);
	}

	public int updateColumn(String name, String mac, int state) {
		ContentValues values = new ContentValues();
		values.put(NAME, name);
		values.put(MAC, mac);
		values.put(STATE, state);
		// Matches by MAC, so only that device's row takes the new name and state.
		return mDB.update(_TABLENAME, values, MAC + "=?", new String[] { String.valueOf(mac) });
	}
	
	/**
	 * Changes only the MAC and state of every row with this MAC and keeps the stored name. It
	 * returns the number of rows changed, which is 0 for an unknown MAC.
	 */
	public int updateColumn(String mac, int state) {
		ContentValues values = new ContentValues();
		values.put(MAC, mac);
		values.put(STATE, state);
		return mDB.update(_TABLENAME, values, MAC + "=?", new String[] { String.valueOf(mac) });
	}

	public boolean deleteColumn(String mac) {
		// True when at least one row with this MAC was removed.
		return mDB.delete(_TABLENAME, MAC + "=?", new String[] { String.valueOf(mac) }) > 0;
	}

	/**
	 * Empties the table by dropping it and creating it again.
	 */
	public void dropTable() {
		mDB.execSQL("DROP TABLE IF EXISTS " + _TABLENAME);
		mDB.execSQL(_CREATE);
	}

	public ArrayList<DBData> getDbData() {
		ArrayList<DBData> array = new ArrayList<DBData>();
		final Cursor c = mDB.rawQuery("select * from " + _TABLENAME, null);





		// An empty table yields null, not an empty list, so callers must check for null.
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		while (c.moveToNext()) {
			final DBData r = new DBData();
			r.setId(c.getInt(c.getColumnIndex(ID)));
			r.setName(c.getString(c.getColumnIndex(NAME)));
			r.setAddr(c.getString(c.getColumnIndex(MAC)));
			r.setState(c.getInt(c.getColumnIndex(STATE)));
			array.add(r);
		}
		c.close();
		return array;
	}

	public DBData getDbData(String mac) {
		final Cursor c = mDB.query(_TABLENAME, new String[] { ID, NAME, MAC,
				STATE }, MAC + "=?", new String[] { String.valueOf(mac) }, null, null, null);

		// If several rows share the MAC, only the first row the query returns is read.
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		final DBData r = new DBData();
		c.moveToFirst();
		r.setId(c.getInt(c.getColumnIndex(ID)));
		r.setName(c.getString(c.getColumnIndex(NAME)));
		r.setAddr(c.getString(c.getColumnIndex(MAC)));
		r.setState(c.getInt(c.getColumnIndex(STATE)));

		c.close();
		return r;
	}
	
	public DBData getDbData(int state) {
		final Cursor c = mDB.query(_TABLENAME, new String[] { ID, NAME, MAC,
				STATE }, STATE + "=" + state, null, null, null, null);

		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		final DBData r = new DBData();
		c.moveToFirst();
		r.setId(c.getInt(c.getColumnIndex(ID)));
		r.setName(c.getString(c.getColumnIndex(NAME)));
		r.setAddr(c.getString(c.getColumnIndex(MAC)));
		r.setState(c.getInt(c.getColumnIndex(STATE)));

		c.close();
		return r;
	}

	/**
	 * Holds one row; the fields default to 0 and empty strings, so a fresh instance has no null
	 * fields.
	 */
	public static class DBData {
		private int id = 0;
		private String name = "";
		private String addr = "";
		private int state = 0;

		public DBData() {

		}

		public DBData(int id, String name, String addr, int state) {
			this.id = id;
			this.name = name;
			this.addr = addr;
			this.state = state;
		}

		public int getId() {
			return this.id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAddr() {
			return this.addr;
		}

		public void setAddr(String addr) {
			this.addr = addr;
		}

		public int getState() {
			return this.state;
		}

		public void setState(int state) {
			this.state = state;
		}
	};
}
