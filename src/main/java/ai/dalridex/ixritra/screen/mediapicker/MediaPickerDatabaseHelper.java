/*
 * Keeps a local copy of photo records in one SQLite table, matched by the file path in the data
 * column, and answers lookups by path for size, orientation and aspect ratio. insert, update,
 * insertOrUpdate and deleteAll each call the single registered OnChangeObserver after writing,
 * while insertAll writes in one transaction and calls no observer. validate deletes rows whose
 * files no longer exist and then notifies. query runs a distinct select on the table.
 */
package ai.dalridex.ixritra.screen.mediapicker;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dranoto.common.db.utils.DBUtils;
import com.dranoto.mddb.database.ColumnType;
import com.dranoto.mddb.database.PrimaryKey;
import com.dranoto.mddb.provider.ColumnTypeEnum;

import java.io.File;
import java.util.List;

public class MediaPickerDatabaseHelper extends SQLiteOpenHelper
{
	private static final String TAG = MediaPickerDatabaseHelper.class.getCanonicalName();
	public static final String TABLE_MEDIA = "media";
	/**
	 * Only one observer is kept: setOnChangeObserver overwrites it, and when it is null, writes
	 * notify nobody.
	 */
	private OnChangeObserver onChangeObserver;

	public interface OnChangeObserver
	{
		void onChange();
	}

	public MediaPickerDatabaseHelper(Context context)
	{
		// Database file name and schema version; raising the version triggers onUpgrade, which
		// discards all stored rows.
		super(context, "media.picker", null, 4);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// DBUtils generates the CREATE statement from the annotated MediaColumns constants;
		// onCreate runs only for a new database, so a column added there reaches existing installs
		// only after a version bump.
		String query = DBUtils.getCreateQuery(MediaColumns.class, TABLE_MEDIA);
		db.execSQL(query);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version change drops the table and recreates it empty instead of migrating rows.
		db.execSQL("DROP TABLE " + TABLE_MEDIA);
		onCreate(db);
	}

	public void insert(Media media)
	{
		getWritableDatabase().insert(TABLE_MEDIA, null, media.getContentValues());
		if(onChangeObserver != null)
		{
			onChangeObserver.onChange();
		}
	}

	public void update(Media media)
	{
		// Rows are matched on the data path, so every row with that path is overwritten with the
		// full content values of media.
		getWritableDatabase().update(TABLE_MEDIA, media.getContentValues(), MediaColumns.DATA + " = ?", new String[] {media.getData()});
		if(onChangeObserver != null)
		{
			onChangeObserver.onChange();
		}
	}

	public void deleteAll()
	{
		getWritableDatabase().delete(TABLE_MEDIA, null, null);
		if(onChangeObserver != null)
		{
			onChangeObserver.onChange();
		}
	}

	/**
	 * With one transaction for the whole list, either all rows commit or, if an exception escapes,
	 * none do; an insert that reports failure by returning -1 does not roll back the others.
	 */
	public void insertAll(List<Media> mediaList)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try
		{
			for (Media media : mediaList)
			{
				long id = db.insert(TABLE_MEDIA, null, media.getContentValues());
				Log.i(TAG, "insert: id = " + id);
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Inserts when no row has this path; otherwise it updates only if needToUpdate, reading the
	 * first matching row, says so. The cursor must be moved to that row before needToUpdate is
	 * called, and an unchanged row triggers no notification.
	 */
	public void insertOrUpdate(Media media)
	{
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		Cursor cursor = sqLiteDatabase.query(TABLE_MEDIA, null, MediaColumns.DATA + " = ?", new String[]{media.getData()}, null, null, null);
		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			Log.d(TAG, "insertOrUpdate: " + media.needToUpdate(cursor));
			if(media.needToUpdate(cursor))
			{
				update(media);
			}
		}
		else
		{
			insert(media);
		}
		if (cursor != null)
		{
			cursor.close();
		}
	}

	public interface MediaColumns
	{
		@PrimaryKey
		@ColumnType(ColumnTypeEnum.INTEGER)
		String _ID = "_id";

		@ColumnType(ColumnTypeEnum.TEXT)
		String BUCKET = "bucket"; // folder name

		@ColumnType(ColumnTypeEnum.TEXT)
		String DATA = "data"; // path to photo

		@ColumnType(ColumnTypeEnum.INTEGER)
		String DATE_TAKEN = "date_taken";

		@ColumnType(ColumnTypeEnum.TEXT)
		String DATE_TAKEN_YEAR = "date_taken_year";

		@ColumnType(ColumnTypeEnum.TEXT)
		String DATE_TAKEN_MONTH = "date_taken_month";

		@ColumnType(ColumnTypeEnum.TEXT)
		String DATE_TAKEN_DAY = "date_taken_day";

		@ColumnType(ColumnTypeEnum.INTEGER)
		public static final String WIDTH = "width";

		@ColumnType(ColumnTypeEnum.INTEGER)
		public static final String HEIGHT = "height";

		@ColumnType(ColumnTypeEnum.INTEGER)
		public static final String IS_LANDSCAPE = "is_landscape";

		@ColumnType(ColumnTypeEnum.INTEGER)
		public static final String ORIENTATION = "orientation";
	}

	public Cursor query(String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder)
	{
		// The leading true makes this a SELECT DISTINCT, and the trailing null means no row limit.
		return getReadableDatabase().query(true, TABLE_MEDIA, projection, selection, selectionArgs, groupBy, having, sortOrder, null);
	}

	public MediaPickerDatabaseHelper setOnChangeObserver(OnChangeObserver onChangeObserver)
	{
		this.onChangeObserver = onChangeObserver;
		return this;
	}

	/**
	 * Scans every row and gathers the paths of missing files into a quoted SQL IN list, then
	 * deletes them in one statement. It then checks the folder of the last missing path and
	 * notifies the observer only if something was missing.
	 */
	public void validate()
	{
		StringBuilder stringBuilder = new StringBuilder();

		Cursor cursor = getReadableDatabase().query(true, TABLE_MEDIA, null, null, null, null, null, null, null);
		boolean hasUpdate = false;
		String missingPath = null;
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					String filePath = cursor.getString(cursor.getColumnIndex(MediaColumns.DATA));
					if(filePath != null)
					{
						File file = new File(filePath);
						if(!file.exists())
						{
							stringBuilder.append(",'");

							// Single quotes are doubled so each path stays a valid SQL string
							// literal; for example, a'b.jpg becomes 'a''b.jpg'.
							stringBuilder.append(filePath.replaceAll("'", "''"));

							stringBuilder.append("'");
							hasUpdate = true;
							// Overwritten on each hit, so only the folder of the last missing file
							// found is examined below.
							missingPath = filePath;
						}
					}
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		Log.d(TAG, "validate: " + stringBuilder.toString() + " " + hasUpdate);
		if(hasUpdate)
		{
			// Every entry starts with a comma, so dropping the first comma turns ,'x','y' into
			// 'x','y'.
			String pathList = stringBuilder.toString().replaceFirst(",", "");
			int deletedItem = getWritableDatabase().delete(TABLE_MEDIA, MediaColumns.DATA + " IN (" + pathList + ")", null);
			Log.d(TAG, "validate: " + deletedItem);


			// remove folder
			try {

				File fileFoder=new File(new File(missingPath).getParent());
				Log.i(TAG, "validate: fileFoder path: " + fileFoder.getAbsolutePath());
				Log.i(TAG, "validate: fileFoder.getName: " + fileFoder.getName() + ", fileFoder.listFiles(): " + fileFoder.listFiles());
				// A null listFiles result means the folder is gone or unreadable; in that case, or
				// when it has no entries, its name is removed from the folder list held by the
				// mediapickerV3 SyncMediaStore class.
				if(fileFoder.listFiles() == null || ( fileFoder.listFiles() != null && fileFoder.listFiles().length == 0)){
					Log.i(TAG, "validate: remove folder: " + fileFoder.getName());
					ai.dalridex.ixritra.screen.mediapickerV3.SyncMediaStore.getFolderList().remove(fileFoder.getName());

				}
			}
			catch (Throwable e) {
				// Any failure here, such as a path with no parent folder, is printed and ignored,
				// so the observer below is still notified.
				e.printStackTrace();
			}
			if(onChangeObserver != null)
			{
				onChangeObserver.onChange();
			}
		}
	}

	public boolean isLandScape(String filePath)
	{
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		Cursor cursor = sqLiteDatabase.query(TABLE_MEDIA, null, MediaColumns.DATA + " = ?", new String[]{filePath}, null, null, null);
		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			boolean isLandscape = cursor.getInt(cursor.getColumnIndex(MediaColumns.IS_LANDSCAPE)) == 1;
			cursor.close();
			return isLandscape;
		}
		if (cursor != null)
		{
			cursor.close();
		}
		return false;
	}

	/**
	 * Uses the stored width and height. With divideByLonger, a 1920 by 1080 image gives 1080/1920
	 * = 0.5625; otherwise it gives 1920/1080 ≈ 1.78. An unknown path falls back to 16/9.
	 */
	public float getRatio(String filePath, boolean divideByLonger)
	{
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		Cursor cursor = sqLiteDatabase.query(TABLE_MEDIA, null, MediaColumns.DATA + " = ?", new String[]{filePath}, null, null, null);
		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			int width = cursor.getInt(cursor.getColumnIndex(MediaColumns.WIDTH));
			int height = cursor.getInt(cursor.getColumnIndex(MediaColumns.HEIGHT));
			cursor.close();
			Log.i(TAG, "getRatio: filePath: " +  filePath + ", divideByLonger: " + divideByLonger + ", width: " + width + ", height: " + height);
			if (divideByLonger)
				return Math.min(width, height) * 1.0f / (Math.max(width, height) * 1.0f);
			else
				return Math.max(width, height) * 1.0f / (Math.min(width, height) * 1.0f);
		}
		if (cursor != null)
		{
			cursor.close();
		}
		Log.i(TAG, "getRatio: return 16:9");
		return 16.0f / 9.0f;
	}

	/**
	 * Returns {width, height, orientation} from the first row with this path, or {0, 0, 0} when no
	 * row matches.
	 */
	public int[] getSizeAndOrientation(String filePath)
	{
		int[] array =new int[] {0, 0, 0};
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		Cursor cursor = sqLiteDatabase.query(TABLE_MEDIA, null, MediaColumns.DATA + " = ?", new String[]{filePath}, null, null, null);
		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			int width = cursor.getInt(cursor.getColumnIndex(MediaColumns.WIDTH));
			int height = cursor.getInt(cursor.getColumnIndex(MediaColumns.HEIGHT));
			int orientation = cursor.getInt(cursor.getColumnIndex(MediaColumns.ORIENTATION));
			array[0] = width;
			array[1] = height;
			array[2] = orientation;
		}
		if (cursor != null)
		{
			cursor.close();
		}
		return array;
	}
}
