/*
 * Caches bus stations in one SQLite table, station_info, whose four TEXT columns hold a station's
 * name, id, latitude and longitude.
 */
package net.solrivo.businfo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Station cache: XMLParser writes station_info in mode 0 and BusMainActivity reads it.
 */
public class SqliteHelper extends SQLiteOpenHelper {

	public SqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE station_info (station_name TEXT, station_id TEXT, station_lat TEXT, station_lng TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any rise in version drops the table with every cached row. onCreate then rebuilds it
		// empty, in the same four-column shape.
		db.execSQL("DROP TABLE IF EXISTS station_info");
		onCreate(db);
	}
}
