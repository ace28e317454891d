/*
 * Looks up one user row by id in the database DBOpenHelper opens, returning its columns as a
 * name-to-string map.
 */
package com.example.tjgym.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class UserDao implements UserService {
	private DBOpenHelper helper;

	public UserDao(Context context) {
		helper = new DBOpenHelper(context);
	}

	@Override
	public Map<String, Object> vewUser(String[] selectionArgs) {
		Map<String, Object> map = new HashMap<String, Object>();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from user where id = ?",
				selectionArgs);
		// Only the first matching row is read; with no match the map comes back empty, and a hit
		// gives keys id and UserID.
		if (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				map.put(cursor.getColumnName(i), cursor.getString(i));
			}
		}
		// Cursor and database are closed on each call, so every lookup opens its own connection.
		cursor.close();
		db.close();
		return map;
	}
}
