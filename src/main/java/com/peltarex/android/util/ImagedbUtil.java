/*
 * Keeps remembered accounts and passwords in a local SQLite table. Callers construct it with a
 * Context, call open() before any query or write, and call close() afterwards; DatabaseHelper
 * creates the table the first time the database is opened. Each row holds an autoincrement id, the
 * account, its password and an account type. The query methods return cursors already moved to the
 * first row, and update() rewrites one row's password by its id.
 */
package com.peltarex.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 记住的帐号与密码（登录、电费查询、停电公告界面共用）
 */
public class ImagedbUtil {
	private static final String DB_NAME = "imagedb";
	private static final String TABLE = "accounts";
	private static final int DB_VERSION = 1;

	/** 主键 */
	private static final String KEY = "_id";
	/** 帐号 */
	private static final String ACCOUNTS = "accounts";
	/** 密码 */
	private static final String PASSWORD = "password";
	/** 帐号类型：1-->用户编号，0-->登录账号 */
	private static final String TYPE = "type";

	private DatabaseHelper helper;
	private SQLiteDatabase db;

	public ImagedbUtil(Context context) {
		helper = new DatabaseHelper(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public String getKEY() {
		return KEY;
	}

	public String getACCOUNTS() {
		return ACCOUNTS;
	}

	public String getPASSWORD() {
		return PASSWORD;
	}

	public String getTYPE() {
		return TYPE;
	}

	/** 所有记住的帐号，游标已在第一行 */
	public Cursor getCursor(String key, String accounts, String password, String type) {
		Cursor cursor = db.query(TABLE, new String[] { key, accounts, password, type }, null, null, null, null, null);
		// On an empty table moveToFirst returns false and that result is ignored here, so callers
		// must check getCount before reading.
		cursor.moveToFirst();
		return cursor;
	}

	/** 指定帐号的记录，游标已在第一行 */
	public Cursor getCursorArgs(String[] columns, String[] args) {
		// The account is bound as a ? argument, so args must hold exactly one value, the account
		// to match.
		Cursor cursor = db.query(TABLE, columns, ACCOUNTS + "=?", args, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}

	public void update(int key, String password) {
		ContentValues values = new ContentValues();
		values.put(PASSWORD, password);
		// The id is passed as a string argument; an id with no row updates nothing.
		db.update(TABLE, values, KEY + "=?", new String[] { String.valueOf(key) });
	}

	public void create(String account, String password, String type) {
		ContentValues values = new ContentValues();
		values.put(ACCOUNTS, account);
		values.put(PASSWORD, password);
		values.put(TYPE, type);
		db.insert(TABLE, null, values);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE + " (" + KEY + " integer primary key autoincrement, "
					+ ACCOUNTS + " text not null, " + PASSWORD + " text, " + TYPE + " text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
