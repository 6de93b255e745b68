/*
 * Keeps wallpaper items and file-cache records in a local SQLite database and serves them as one
 * process-wide instance, which init must create before getInstance can return it. Items are stored
 * in t_downloads (and in t_auto for the separate auto list), while t_apply and t_fav hold only ids
 * pointing at t_downloads rows and are joined back to it when read. Database access runs under one
 * static lock. The shared field id carries the row id from addItem or changeItem to a following
 * addApplyLast or addFavLast, so those calls must come in that order. Failures are logged rather
 * than thrown.
 */
package com.braneno.goodfonandroid.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class DataBaseSqlite {
	private final DBManager sdb;
	private static DataBaseSqlite instance;
	/**
	 * Static, so it guards all access. Java monitors are reentrant, so putToFavs can hold it while
	 * addItem and addFavLast take it again.
	 */
	private static final Object lock = new Object();

	/**
	 * Caches a single SQLiteDatabase handle. Both accessors return that same writable handle, and
	 * after closeFinally the next call opens a new one.
	 */
	private static final class DBManager {
		private final SqlDb sdb;
		private SQLiteDatabase db;

		public DBManager(SqlDb sdb) {
			this.sdb = sdb;
			// Opened in the constructor, so SqlDb's onCreate or onUpgrade runs during init rather
			// than on first use.
			db = sdb.getWritableDatabase();
		}

		public SQLiteDatabase getReadableDatabase() {
			return getWritableDatabase();
		}

		public SQLiteDatabase getWritableDatabase() {
			if (db == null) {
				db = sdb.getWritableDatabase();
			}
			return db;
		}

		/**
		 * Clearing db makes the next getWritableDatabase reopen the database instead of handing
		 * out the closed handle.
		 */
		public void closeFinally() {
			if (db != null) {
				db.close();
				db = null;
			}
		}
	}

	private DataBaseSqlite(Context ctx) {
		sdb = new DBManager(new SqlDb(ctx));
	}

	public static DataBaseSqlite getInstance() {
		if (instance == null)
			throw new RuntimeException("init(Context) must be called first");
		return instance;
	}

	/**
	 * A second call does nothing, because it returns when instance is already set. The application
	 * context is used so the singleton does not keep the caller's context alive.
	 */
	public static void init(Context ctx) {
		if (instance == null) {
			ctx = ctx.getApplicationContext();
			instance = new DataBaseSqlite(ctx);
		}
	}

	/**
	 * Row id in t_downloads from the last addItem or changeItem: the new or existing row's id, -1
	 * after a failure, and 0 before either has run. addApplyLast and addFavLast read it.
	 */
	private long id;

	private static final class SqlDb extends SQLiteOpenHelper {

		public SqlDb(Context context) {
			// Raising the version number makes onUpgrade run on existing installs.
			super(context, "db_goodfon", null, 7);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// url_small is unique; addItem and changeItem depend on this to detect an item that is
			// already stored.
			db.execSQL("create table t_downloads ( id integer primary key autoincrement, sid text, sizes text, url_small text unique, url_big text, url_site text, catalog_name text, url_original text, url_thumb_big text, filename_wall text, filename_original text, catalog integer, site_id integer  );");

			// table_id is unique, so linking the same row twice is dropped by the CONFLICT_IGNORE
			// inserts.
			db.execSQL("create table t_apply ( id integer primary key autoincrement, table_id integer unique);");

			db.execSQL("create table t_fav ( id integer primary key autoincrement, table_id integer unique);");

			db.execSQL("create table t_file_cache (id integer primary key autoincrement, filename text unique, filesize integer );");

			db.execSQL("create table t_auto ( id integer primary key autoincrement, sid text, sizes text, url_small text unique, url_big text, url_site text, catalog_name text, url_original text, url_thumb_big text, filename_wall text, filename_original text, catalog integer, site_id integer  );");

			Utils.log("db created");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops every table and recreates it empty, so all saved items, links and
			// cache records are lost.
			if (newVersion > oldVersion) {
				db.execSQL("DROP TABLE IF EXISTS t_downloads;");
				db.execSQL("DROP TABLE IF EXISTS t_apply;");
				db.execSQL("DROP TABLE IF EXISTS t_fav;");
				db.execSQL("DROP TABLE IF EXISTS t_file_cache;");
				db.execSQL("DROP TABLE IF EXISTS t_auto;");
				onCreate(db);
				Utils.log("db updated.");
			}
		}
	}

	/**
	 * Reads columns by position from the t_file_cache layout (0 id, 1 filename, 2 filesize). The
	 * map is keyed by size, so rows (a.jpg,100) and (b.jpg,100) leave only {100=b.jpg}.
	 */
	private static void readFileCacheRow(Map<Integer, String> result,
			Cursor c) {
		String filename = c.getString(1);
		Integer size = c.getInt(2);
		result.put(size, filename);
	}

	public void addFileCacheRecord(String filename, int filesize) {
		ContentValues cv = new ContentValues();
		cv.put("filename", filename);
		cv.put("filesize", filesize);
		synchronized (lock) {
			final SQLiteDatabase db = sdb.getWritableDatabase();
			try {
				// With CONFLICT_IGNORE, a filename that is already stored keeps its old size and
				// no exception is raised.
				db.insertWithOnConflict("t_file_cache", null, cv,
						SQLiteDatabase.CONFLICT_IGNORE);
			} catch (Exception e) {
				Utils.logEx();
			}
		}
	}

	public void clearAutoItems() {
		synchronized (lock) {
			final SQLiteDatabase db = sdb.getWritableDatabase();
			try {
				db.delete("t_auto", null, null);
			} catch (Exception e) {
				Utils.logEx();
			}
		}
	}

	public void clearFileCacheRecords() {
		synchronized (lock) {
			final SQLiteDatabase db = sdb.getWritableDatabase();
			try {
				db.delete("t_file_cache", null, null);
			} catch (Exception e) {
				Utils.logEx();
			}
		}
	}

	/**
	 * Returns entries sorted by ascending file size, or an empty map if nothing is stored or the
	 * query fails.
	 */
	public TreeMap<Integer, String> getFileCacheRecords() {
		final TreeMap<Integer, String> result = new TreeMap<Integer, String>();
		synchronized (lock) {
			final SQLiteDatabase db = sdb.getReadableDatabase();
			try {
				Cursor c = db.rawQuery("select * from t_file_cache", null);
				if (c.moveToFirst()) {
					readFileCacheRow(result, c);
					while (c.moveToNext())
						readFileCacheRow(result, c);
				}
				c.close();
			} catch (Exception e) {
				Utils.logEx();
			}
		}
		return result;
	}

	/**
	 * Links the row id left in id by the last addItem or changeItem; an id that is already linked
	 * is ignored.
	 */
	public void addApplyLast() {
		ContentValues cv = new ContentValues();
		cv.put("table_id", id);
		synchronized (lock) {
			final SQLiteDatabase db = sdb.getWritableDatabase();
			try {
				db.insertWithOnConflict("t_apply", null, cv,
						SQLiteDatabase.CONFLICT_IGNORE);
			} catch (Exception e) {
				Utils.logEx();
			}
		}
	}

	public void addFavLast() {
		// A negative id means the last addItem or changeItem could not get a row id, so nothing is
		// linked.
		if (id < 0) {
			Utils.log("could not add fav last, last id was " + id);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("table_id", id);
			synchronized (lock) {
				final SQLiteDatabase db = sdb.getWritableDatabase();
				try {
					db.insertWithOnConflict("t_fav", null, cv,
							SQLiteDatabase.CONFLICT_IGNORE);
				} catch (Exception e) {
					Utils.logEx();
				}
			}
		}
	}

	/**
	 * Maps every ItemInfo field to its column, except that catalog comes from the argument and not
	 * from the item.
	 */
	private static ContentValues getCvFromItemInfo(final ItemInfo ii,
			int catalog) {
		ContentValues cv = new ContentValues();
		cv.put("sid", ii.sid);
		cv.put("sizes", ii.sizes);
		cv.put("url_small", ii.url_small);
		cv.put("url_big", ii.url_big);
		cv.put("url_site", ii.url_site);
		cv.put("catalog_name", ii.catalog_name);
		cv.put("url_original", ii.url_original);
		cv.put("url_thumb_big", ii.url_thumb_big);
		cv.put("filename_wall", ii.filename_wall);
		cv.put("filename_original", ii.filename_original);
		cv.put("catalog", catalog);
		cv.put("site_id", ii.site_id);
		return cv;
	}

	/**
	 * Inserts the item, or reuses the row that already has the same url_small, and leaves its row
	 * id in id. With a null item or url_small it only logs and leaves id as it was.
	 */
	public void addItem(ItemInfo ii, int catalog) {
		if (null == ii || null == ii.url_small)
			Utils.log("database sqlite error : addItem wrong argument");
		else
			synchronized (lock) {
				SQLiteDatabase db = sdb.getWritableDatabase();
				try {
					// insertOrThrow returns the new row id and throws SQLException on a
					// unique-constraint clash, which sends control to the lookup below.
					id = db.insertOrThrow("t_downloads", null,
							getCvFromItemInfo(ii, catalog));
					if (-1 == id)
						Utils.log("error inserting ignore");
				} catch (SQLException e) {
					// row with this url_small already exists: reuse its id
					id = -1;
					// If the lookup finds no row, id stays -1.
					Cursor c = db.rawQuery(
							"select * from t_downloads where url_small = ?",
							new String[] { ii.url_small });
					int id_index = c.getColumnIndex("id");
					if (c.moveToFirst())
						id = c.getInt(id_index);
					c.close();
				} catch (Exception e) {
					id = -1;
					Utils.logEx();
				}
			}
	}

	/**
	 * Upsert keyed on url_small: a new item is inserted, while an existing one is found by
	 * url_small and all its columns are overwritten. For example, calling it twice with the same
	 * url_small but a new sizes value leaves one row with the new sizes, and id set to that row's
	 * id.
	 */
	public void changeItem(ItemInfo ii, int catalog) {
		synchronized (lock) {
			SQLiteDatabase db = sdb.getWritableDatabase();
			final ContentValues cvInfo = getCvFromItemInfo(ii, catalog);
			try {
				id = db.insertOrThrow("t_downloads", null, cvInfo);
				if (-1 == id)
					Utils.log("error inserting ignore");

			} catch (SQLException e) {
				id = -1;
				Cursor c = db.rawQuery(
						"select * from t_downloads where url_small = ?",
						new String[] { ii.url_small });
				int id_index = c.getColumnIndex("id");
				if (c.moveToFirst())
					id = c.getInt(id_index);
				c.close();
				// Updates the existing row by the id just looked up. If no row matched, id is -1
				// and no row is updated.
				try {
					db.update("t_downloads", cvInfo, "id=?",
							new String[] { Long.toString(id) });
				} catch (Exception e1) {
					Utils.log("error update db");
				}
				if (-1 == id)
					Utils.log("error update row");
			} catch (Exception e) {
				// Errors other than a constraint clash leave id at -1, so a following addFavLast
				// links nothing.
				id = -1;
				Utils.log("ex in db insertion " + e.getMessage());
			}
		}
	}

	public void deleteFromApply(List<ItemInfo> selectedItems) {
		deleteItems("t_apply", selectedItems);
	}

	public void deleteFromFav(List<ItemInfo> selectedItems) {
		deleteItems("t_fav", selectedItems);
	}

	/**
	 * Removes link rows whose table_id points at a t_downloads row with a matching
	 * filename_original; the t_downloads rows remain. Each item adds a "?," to the IN list and a
	 * trailing '' closes it, so two items give "?,?,''". String.valueOf turns a null
	 * filename_original into the text "null".
	 */
	private void deleteItems(String table, List<ItemInfo> selectedItems) {
		if (selectedItems != null && !selectedItems.isEmpty()) {
			synchronized (lock) {
				StringBuilder sb = new StringBuilder();
				List<String> args = new ArrayList<String>();
				Iterator<ItemInfo> iter = selectedItems.iterator();
				while (iter.hasNext()) {
					args.add(String.valueOf(iter.next().filename_original));
					sb.append("?,");
				}
				sb.append("''");
				String query = "table_id in (select id from t_downloads  where filename_original in ("
						+ sb.toString() + "))";

				SQLiteDatabase db = sdb.getWritableDatabase();
				try {
					db.delete(table, query, args.toArray(new String[0]));
				} catch (Exception e) {
					Utils.logEx();
				}
			}
		}
	}

	/**
	 * Deletes the t_downloads rows themselves, matched by filename_original, with the same
	 * "?,...,''" IN list as deleteItems. Rows in t_apply and t_fav that point at them are left in
	 * place. The query is built before taking the lock because it uses only local data.
	 */
	public void deleteFromSaved(List<ItemInfo> selectedItems) {
		if (selectedItems != null && !selectedItems.isEmpty()) {
			final StringBuilder sb = new StringBuilder();
			final List<String> args = new ArrayList<String>();
			final Iterator<ItemInfo> iter = selectedItems.iterator();
			while (iter.hasNext()) {
				args.add(String.valueOf(iter.next().filename_original));
				sb.append("?,");
			}
			sb.append("''");
			String query = "filename_original in (" + sb.toString() + ")";

			synchronized (lock) {
				SQLiteDatabase db = sdb.getWritableDatabase();
				try {
					db.delete("t_downloads", query,
							args.toArray(new String[0]));
				} catch (Exception e) {
					Utils.logEx();
				}
			}
		}
	}

	/**
	 * Returns applied items, newest t_downloads row first. The inner join drops any t_apply row
	 * whose target row no longer exists.
	 */
	public List<ItemInfo> getFromApply() {
		List<ItemInfo> list = new ArrayList<ItemInfo>();
		String[] selection = new String[] {};

		synchronized (lock) {
			SQLiteDatabase db = sdb.getReadableDatabase();
			try {
				Cursor c = db
						.rawQuery(
								"select * from t_downloads a inner join t_apply b on a.id = b.table_id order by a.id desc;",
								selection);

				if (c.moveToFirst()) {
					list.add(getItemInfoFromDbCursor(c));
					while (c.moveToNext()) {
						list.add(getItemInfoFromDbCursor(c));
					}
				}
				c.close();
			} catch (Exception e) {
				Utils.logEx();
			}
		}
		return list;
	}

	/**
	 * Skips items already in favourites; set.contains relies on ItemInfo's equals and hashCode.
	 * New items are stored with catalog 668 and then linked in t_fav.
	 */
	public void putToFavs(List<ItemInfo> downloadedItems) {
		if (downloadedItems != null && !downloadedItems.isEmpty()) {
			final HashSet<ItemInfo> set = new HashSet<ItemInfo>();
			set.addAll(getFromFav());
			for (ItemInfo item : downloadedItems)
				if (!set.contains(item)) {
					// addItem must run before addFavLast, because addFavLast links the row id that
					// addItem just set. The lock keeps another thread's addItem out between them.
					synchronized (lock) {
						addItem(item, 668);
						addFavLast();
					}
				}
		}
	}

	/**
	 * Same join as getFromApply, but over t_fav, newest row first.
	 */
	public List<ItemInfo> getFromFav() {
		List<ItemInfo> list = new ArrayList<ItemInfo>();
		String[] selection = new String[] {};

		synchronized (lock) {
			SQLiteDatabase db = sdb.getReadableDatabase();
			try {
				Cursor c = db
						.rawQuery(
								"select * from t_downloads a inner join t_fav b on a.id = b.table_id order by a.id desc;",
								selection);

				if (c.moveToFirst()) {
					list.add(getItemInfoFromDbCursor(c));
					while (c.moveToNext()) {
						list.add(getItemInfoFromDbCursor(c));
					}
				}
				c.close();
			} catch (Exception e) {
				Utils.logEx();
			}
		}
		return list;
	}

	/**
	 * The ContentValues are built before taking the lock. All inserts run in one transaction; an
	 * item whose url_small is already in t_auto is skipped. If an exception occurs before
	 * setTransactionSuccessful, endTransaction rolls back every insert from this call.
	 */
	public void addAutoItems(final List<ItemInfo> list) {
		if (list != null && !list.isEmpty()) {
			final ContentValues[] cvList = new ContentValues[list.size()];
			for (int i = 0; i < cvList.length; ++i) {
				cvList[i] = getCvFromItemInfo(list.get(i), 777);
			}
			synchronized (lock) {
				SQLiteDatabase db = sdb.getWritableDatabase();
				try {
					try {
						db.beginTransaction();
						for (final ContentValues cv : cvList) {
							db.insertWithOnConflict("t_auto", null, cv,
									SQLiteDatabase.CONFLICT_IGNORE);
						}
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				} catch (Exception e) {
					Utils.logEx();
				} finally {
					Utils.log("added and closed");
				}
			}
		}
	}

	/**
	 * Returns t_auto rows with catalog 777, the value addAutoItems stores, newest first, or an
	 * empty list on failure.
	 */
	public List<ItemInfo> getFromAutoItems() {
		final List<ItemInfo> list = new ArrayList<ItemInfo>();
		final String[] selection = new String[] { String.valueOf(777) };
		synchronized (lock) {
			final SQLiteDatabase db = sdb.getReadableDatabase();
			try {
				final Cursor c = db.query(true, "t_auto", null,
						"catalog = ? ", selection, null, null,
						"id desc ", null);
				if (c.moveToFirst()) {
					list.add(getItemInfoFromDbCursor(c));
					while (c.moveToNext())
						list.add(getItemInfoFromDbCursor(c));
				}
				c.close();
			} catch (Exception e) {
				Utils.logEx();
			}
		}
		return list;
	}

	/**
	 * Returns only t_downloads rows whose catalog is 666, newest first.
	 */
	public List<ItemInfo> getFromIndex() {
		List<ItemInfo> list = new ArrayList<ItemInfo>();
		String[] selection = { Integer.toString(666) };

		synchronized (lock) {
			SQLiteDatabase db = sdb.getReadableDatabase();
			try {
				Cursor c = db.query(true, "t_downloads", null,
						"catalog = ? ", selection, null, null,
						"id desc ", null);
				if (c.moveToFirst()) {
					list.add(getItemInfoFromDbCursor(c));
					while (c.moveToNext()) {
						list.add(getItemInfoFromDbCursor(c));
					}
				}
				c.close();
			} catch (Exception e) {
				Utils.logEx();
			}
		}
		return list;
	}

	/**
	 * Looks columns up by name, so the same code works for plain t_downloads or t_auto cursors and
	 * for the joined cursors. The catalog column goes into ii.index, and the row id is not copied.
	 */
	private static ItemInfo getItemInfoFromDbCursor(Cursor cursor) {
		ItemInfo ii = new ItemInfo();
		ii.sid = cursor.getString(cursor.getColumnIndex("sid"));
		ii.sizes = cursor.getString(cursor.getColumnIndex("sizes"));
		ii.url_small = cursor.getString(cursor.getColumnIndex("url_small"));
		ii.url_big = cursor.getString(cursor.getColumnIndex("url_big"));
		ii.url_site = cursor.getString(cursor.getColumnIndex("url_site"));
		ii.catalog_name = cursor.getString(cursor
				.getColumnIndex("catalog_name"));
		ii.url_original = cursor
				.getString(cursor.getColumnIndex("url_original"));
		ii.url_thumb_big = cursor.getString(cursor
				.getColumnIndex("url_thumb_big"));
		ii.filename_wall = cursor.getString(cursor
				.getColumnIndex("filename_wall"));
		ii.filename_original = cursor.getString(cursor
				.getColumnIndex("filename_original"));
		ii.site_id = cursor.getInt(cursor.getColumnIndex("site_id"));
		ii.index = cursor.getInt(cursor.getColumnIndex("catalog"));
		return ii;
	}

	/**
	 * Closes under the lock so no query is using the handle at that moment; any later call reopens
	 * the database through DBManager.
	 */
	public void close() {
		synchronized (lock) {
			sdb.closeFinally();
		}
	}
}
