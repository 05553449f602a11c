/*
 * Serves as one shared entry point for the media picker. It lazily creates a single database
 * helper and a single image cache. It starts a background copy of camera photos from the
 * MediaStore into that database, and it builds cursors over the database grouped by day, month or
 * year, newest first. The startPicker helpers launch MediaPickerActivity with grouping, selection
 * mode, limits and a scroll target as intent extras, and getPathList reads the chosen paths back
 * from the result. The sync and the cursors share the same helper, so its one observer sees writes
 * from both.
 */
package ai.dalridex.ixritra.screen.mediapicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.dranoto.dsg.mams.image.cache.ImageCache;
import com.dranoto.os.ThreadFactory;

import java.io.File;
import java.text.SimpleDateFormat;

public class MediaPicker
{
	/**
	 * Year, month and day patterns for the keys stored in date_taken_year, date_taken_month and
	 * date_taken_day. The grouped cursors group on those text keys, so changing a pattern changes
	 * how rows group.
	 */
	public final static SimpleDateFormat DB_SIMPLE_DATE_FORMAT_YEAR = new SimpleDateFormat("yyyy");
	public final static SimpleDateFormat DB_SIMPLE_DATE_FORMAT_MONTH = new SimpleDateFormat("yyyy-MM");
	public final static SimpleDateFormat DB_SIMPLE_DATE_FORMAT_DAY = new SimpleDateFormat("yyyy-MM-dd");

	public final static SimpleDateFormat UI_SIMPLE_DATE_FORMAT_MONTH = new SimpleDateFormat("MMM-yyy");
	public final static SimpleDateFormat UI_SIMPLE_DATE_FORMAT_DAY = new SimpleDateFormat("yyyy-MMM-dd");

	private static final String TAG = MediaPicker.class.getCanonicalName();
	/**
	 * Eager singleton; with the private constructor it is the only instance, so dataSource and
	 * imageCache are shared by every caller.
	 */
	public static final MediaPicker INSTANCE = new MediaPicker();
	private MediaPickerDatabaseHelper dataSource;
	private ImageCache imageCache;
	public static final String FOLDER_IMAGE_CACHE = "MediaPickerImageCache";
	public static final int MIN_SELECT_PHOTOS = 36;
	public static final int MAX_SELECT_PHOTOS = 72;
	public static final int MAX_SELECT_RANGE = 400;

	private MediaPicker()
	{
	}

	public MediaPicker syncWithMediaStore(Context context)
	{
		// Posted through ThreadFactory as a Runnable, so SyncMediaStore.run does the work, and
		// this returns before any rows are written.
		ThreadFactory.post("SYNC_MEDIA_STORE_THREAD", new SyncMediaStore(context));

		return this;
	}

	/**
	 * Synchronized so concurrent first calls still create only one helper, built with the first
	 * caller's context.
	 */
	public synchronized MediaPickerDatabaseHelper getDataSource(Context context)
	{
		if (dataSource == null)
		{
			dataSource = new MediaPickerDatabaseHelper(context);
		}
		return dataSource;
	}

	public enum Group
	{
		DAY(4),
		MONTH(4),
		YEAR(4);

		private int numberOfColumns;

		Group(int numberOfColumns)
		{
			this.numberOfColumns = numberOfColumns;
		}

		public int getNumberOfColumns()
		{
			return numberOfColumns;
		}
	}

	public enum
	SelectionMode
	{
		RANGE(RangeSelection.class),
		BY_SINGLE(SelectionBySingle.class);

		private Class<? extends Selection> aClass;

		SelectionMode(Class<? extends Selection> aClass)
		{
			this.aClass = aClass;
		}

		/**
		 * Builds a new, empty selection by reflection on the class's no-argument constructor; if
		 * either reflection exception occurs it prints the stack trace and returns null.
		 */
		public Selection getSelectionInstance()
		{
			try
			{
				return aClass.newInstance();
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Logs every row of a month-grouped cursor; it sets no observer, so the helper keeps whichever
	 * one was set last.
	 */
	public void query(Context context)
	{
		GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> cursor = new GroupedCursorBuilder()
				.setDataSource(getDataSource(context))
				.setUniqueColumn("data")
				.setGroupColumn("date_taken_month")
				.setOrderBy("date_taken DESC")
				.setOtherColumns("date_taken", "date_taken_day", "orientation")
				.build().getCursor();

		for (int i = 0; i < cursor.getCount(); i++)
		{
			printCursor(cursor.moveToPosition(i));
		}
	}

	/**
	 * A null group makes the switch throw NullPointerException; none of the three constants
	 * reaches the closing null return.
	 */
	public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getCursor(Context context, Group group, MediaPickerDatabaseHelper.OnChangeObserver onChangeObserver)
	{
		switch (group)
		{
			case DAY:
			{
				return getDayCursor(context, onChangeObserver);
			}
			case MONTH:
			{
				return getMonthCursor(context, onChangeObserver);
			}
			case YEAR:
			{
				return getYearCursor(context, onChangeObserver);
			}
		}
		return null;
	}

	public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getMonthCursor(Context context, MediaPickerDatabaseHelper.OnChangeObserver onChangeObserver)
	{
		// setOnChangeObserver replaces the helper's single observer, so only the observer from the
		// latest cursor request hears later writes. This cursor groups on the yyyy-MM key, with
		// rows ordered newest first by date_taken.
		return new GroupedCursorBuilder()
				.setDataSource(getDataSource(context)
				.setOnChangeObserver(onChangeObserver))
				.setUniqueColumn("data")
				.setGroupColumn("date_taken_month")
				.setOrderBy("date_taken DESC")
				.setOtherColumns("date_taken", "date_taken_day", "orientation")
				.build().getCursor();
	}

	public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getYearCursor(Context context, MediaPickerDatabaseHelper.OnChangeObserver onChangeObserver)
	{
		// Identical to the month cursor except that it groups on the yyyy key.
		return new GroupedCursorBuilder()
				.setDataSource(getDataSource(context)
				.setOnChangeObserver(onChangeObserver))
				.setUniqueColumn("data")
				.setGroupColumn("date_taken_year")
				.setOrderBy("date_taken DESC")
				.setOtherColumns("date_taken", "date_taken_day", "orientation")
				.build().getCursor();
	}

	public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getDayCursor(Context context, MediaPickerDatabaseHelper.OnChangeObserver onChangeObserver)
	{
		// Groups on the yyyy-MM-dd key and is otherwise identical to the month cursor.
		return new GroupedCursorBuilder()
				.setDataSource(getDataSource(context)
				.setOnChangeObserver(onChangeObserver))
				.setUniqueColumn("data")
				.setGroupColumn("date_taken_day")
				.setOrderBy("date_taken DESC")
				.setOtherColumns("date_taken", "date_taken_day", "orientation")
				.build().getCursor();
	}

	/**
	 * Logs the current row as "name = value, " pairs, reading each column with the getter for its
	 * storage type; a blob appears as the array's default string, not its bytes.
	 */
	private void printCursor(Cursor cursor)
	{
		int colCount = cursor.getColumnCount();

		StringBuilder stringBuilder = new StringBuilder();

		for (int i = 0; i < colCount; i++)
		{
			stringBuilder.append(cursor.getColumnName(i));
			stringBuilder.append(" = ");
			int type = cursor.getType(i);

			switch (type)
			{
				case Cursor.FIELD_TYPE_BLOB:
				{
					stringBuilder.append(cursor.getBlob(i));
					break;
				}
				case Cursor.FIELD_TYPE_FLOAT:
				{
					stringBuilder.append(cursor.getFloat(i));
					break;
				}
				case Cursor.FIELD_TYPE_INTEGER:
				{
					stringBuilder.append(cursor.getLong(i));
					break;
				}
				case Cursor.FIELD_TYPE_NULL:
				{
					stringBuilder.append("NULL");
					break;
				}
				case Cursor.FIELD_TYPE_STRING:
				{
					stringBuilder.append(cursor.getString(i));
					break;
				}
			}
			stringBuilder.append(", ");
		}
		Log.d(TAG, "printCursor: " + stringBuilder.toString());
	}

	/**
	 * Creates the cache folder under the app's private files directory on first use; mkdirs makes
	 * sure it exists before ImageCache is built there, and its false result when the folder
	 * already exists is ignored.
	 */
	public ImageCache getImageCache(Context context)
	{
		if (imageCache == null)
		{
			File file = new File(context.getFilesDir(), FOLDER_IMAGE_CACHE);
			file.mkdirs();
			imageCache = new ImageCache(file.getAbsolutePath(), 1000);
		}
		return imageCache;
	}

	public static final String SELECTION_PATH_LIST = "selection.path.list";

	/**
	 * group and selectionMode are sent as Group and SelectionMode constant names, as the shortcuts
	 * below pass them; scrollToPath may be null.
	 */
	public static void startPicker(Activity activity, int requestCode, String group, String selectionMode,
								   int min, int max, String scrollToPath)
	{
		Intent mediaPickerIntent=new Intent(activity,MediaPickerActivity.class);
		mediaPickerIntent.putExtra("group.mode", group);
		mediaPickerIntent.putExtra("selection.mode", selectionMode);
		mediaPickerIntent.putExtra("min.selection", min);
		mediaPickerIntent.putExtra("max.selection", max);
		mediaPickerIntent.putExtra("max.scroll.to.media", scrollToPath);
		activity.startActivityForResult(mediaPickerIntent,requestCode);
	}

	public static void startPickerSinglePhoto(Activity activity, int requestCode)
	{
		startPicker(activity, requestCode, Group.MONTH.toString(), SelectionMode.BY_SINGLE.toString(), 1, 1, null);
	}

	public static void startPickerRange(Activity activity, int requestCode)
	{
		startPicker(activity, requestCode, Group.MONTH.toString(), SelectionMode.RANGE.toString(), MIN_SELECT_PHOTOS, MAX_SELECT_PHOTOS, null);
	}

	public static void startPickerBySingle(Activity activity, int requestCode)
	{
		startPicker(activity, requestCode, Group.DAY.toString(), SelectionMode.BY_SINGLE.toString(), MIN_SELECT_PHOTOS, MAX_SELECT_PHOTOS, null);
	}

	public static void startPickerBySingle(Activity activity, int requestCode, int min, int max, String srollToMedia)
	{
		startPicker(activity, requestCode, Group.DAY.toString(), SelectionMode.BY_SINGLE.toString(), min, max, srollToMedia);
	}

	/**
	 * Returns null when the result intent is null or carries no string array under
	 * SELECTION_PATH_LIST.
	 */
	public static String[] getPathList(Intent data)
	{
		if (data != null)
		{
			String[] pathArray = data.getStringArrayExtra(SELECTION_PATH_LIST);
			return pathArray;
		}
		return null;
	}

}
