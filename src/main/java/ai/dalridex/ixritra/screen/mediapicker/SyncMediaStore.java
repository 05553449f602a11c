/*
 * Copies camera photos from the device MediaStore into the picker's own database, newest first.
 * Only rows whose path contains dcim, in any letter case, are kept. Each kept row becomes a Media
 * record with its path, taken time, orientation and the year, month and day keys in the database
 * formats. The record is written through insertOrUpdate, so unchanged rows are left alone. The
 * work can run as an AsyncTask or as a plain Runnable, and both paths call process.
 */
package ai.dalridex.ixritra.screen.mediapicker;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import java.util.Date;

public class SyncMediaStore extends AsyncTask<Void, Void, Void> implements Runnable
{
	private static final String TAG = SyncMediaStore.class.getCanonicalName();
	private Context context;

	public SyncMediaStore(Context context)
	{
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		process();
		return null;
	}

	private void process()
	{
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.ORIENTATION},
				null, null,
				MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
		if (cursor != null)
		{
			try
			{
			if (cursor.moveToFirst())
			{
				do
				{
					String dataPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
					// A null path is skipped, and the lower-cased match keeps files under a DCIM
					// folder whatever its letter case.
					if (dataPath != null && dataPath.toLowerCase().contains("dcim"))
					{
						long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
						int orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
						Date date = new Date(dateTaken);
						Log.d(TAG, "doInBackground: " + dataPath + " " + dateTaken + " "
								+ MediaPicker.DB_SIMPLE_DATE_FORMAT_YEAR.format(date) + " "
								+ MediaPicker.DB_SIMPLE_DATE_FORMAT_MONTH.format(date) + " "
								+ MediaPicker.DB_SIMPLE_DATE_FORMAT_DAY.format(date) + " " + orientation);
						Media media = new Media()
								.setData(dataPath)
								.setDateTaken(dateTaken)
								.setDateTakenYear(MediaPicker.DB_SIMPLE_DATE_FORMAT_YEAR.format(date))
								.setDateTakenMonth(MediaPicker.DB_SIMPLE_DATE_FORMAT_MONTH.format(date))
								.setDateTakenDay(MediaPicker.DB_SIMPLE_DATE_FORMAT_DAY.format(date))
								.setOrientation(orientation);
						// Each photo is written separately, so the helper's observer may fire once
						// per new or changed photo rather than once per sync.
						MediaPicker.INSTANCE.getDataSource(context).insertOrUpdate(media);
					}
				}
				while (cursor.moveToNext());
			}
			}
			finally
			{
				cursor.close();
			}
		}
	}

	@Override
	public void run()
	{
		process();
	}
}
