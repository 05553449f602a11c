/*
 * Builds a MediaStore image query, keeps the cursor, hands out image records from it in a wrapping
 * loop, and loads micro thumbnails, mini thumbnails and downsampled decoded bitmaps for them on
 * worker threads, reporting through CallBack. prepare must report onPrepared before
 * getNextImageDetails is called, since that method reads the cursor prepare stores.
 * loadNextImageBatch runs on a batch thread and hands each image to loadNextImage on the load
 * thread. Each requested kind then gets its own short-lived thread, and CallBackWithLock counts
 * finished images so the batch can report one completion. release closes the cursor and quits both
 * named threads; the static context set by prepare is shared by every instance.
 */
package com.dranoto.dsg.mmap.api.image.decode;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.dranoto.dsg.mmap.api.boom.image.ImageDetail;
import com.dranoto.dsg.mmap.api.boom.image.LooperThread;
import com.dranoto.dsg.mmap.api.util.StorageManagerUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageLoader {
	private static final String TAG = "com.dranoto.dsg.mmap.api.image.decode.ImageLoader";
	/**
	 * When this package is installed, the query adds a filter on COLUMN_IS_DRM and handles
	 * multiple bucket ids by storage folder.
	 */
	private static final String GALLERY_APP_PACKAGE = "com.tct.gallery3d";
	/**
	 * Set by prepare's task on the load thread and closed by release. Its position carries over
	 * between getNextImageDetails calls, so each call continues where the last one stopped.
	 */
	private Cursor galleyImages;
	/**
	 * Static, so the most recent prepare call on any instance decides which context the thumbnail
	 * loaders and getExternalStoragePath use.
	 */
	static Context context;
	private static final String LOAD_IMAGE_THREAD = "load.image.thread";
	private static final String LOAD_IMAGE_BATCH_THREAD = "load.image.batch.thread";
	private static final String COLUMN_IS_DRM = "tct_is_drm";
	/**
	 * Bit flags combined into the type mask given to loadNextImageBatch; an image counts as done
	 * when the flags of its finished loads add up to the mask.
	 */
	public static final int MICRO_DONE = 1;
	public static final int MINI_DONE = 2;
	public static final int DECODED_DONE = 4;
	/**
	 * All three flags together: 1 + 2 + 4 = 7.
	 */
	public static final int DMM = 7;
	/**
	 * Each entry already carries SQL single quotes, so Arrays.toString with the brackets swapped
	 * gives a ready IN list: "('image/jpeg', 'image/png', ...)".
	 */
	static String[] supportedMimeType = {"\'image/jpeg\'",
			"\'image/png\'",
			"\'image/bmp\'",
			"\'image/x-ms-bmp\'",
			"\'image/x-windows-bmp\'"};

	/**
	 * Runs the query off the caller's thread. The callback fires on the load thread: onError if
	 * the query gives no cursor or no rows, otherwise onPrepared with the cursor on its first row.
	 */
	public void prepare(final Context context, final String[] bucketId, final Uri startImageUri, final CallBack callBack){
		// Set before posting so the loaders started later see this context.
		ImageLoader.context=context;

		LooperThread.post(LOAD_IMAGE_THREAD,new Runnable() {
			@Override
			public void run() {
				galleyImages=getGalleyImages(context,bucketId,startImageUri);
				if(null == galleyImages){
					if(callBack != null){
						callBack.onError();
					}
					return;
				}
				// Rows are sorted newest first, so handing out starts at the newest matching
				// image.
				if(!galleyImages.moveToFirst()){
					if(callBack != null){
						callBack.onError();
					}
					return;
				}
				if(callBack != null){
					callBack.onPrepared();
				}
			}
		});

	}

	/**
	 * Returns -1 until prepare's task has stored a cursor, and stays -1 if the query returned
	 * null.
	 */
	public int getNumberOfImages(){
		if(galleyImages!=null)
			return galleyImages.getCount();
		return -1;
	}

	/**
	 * Closing the cursor is queued on the load thread, so image loads already queued there run
	 * before the cursor is closed and that thread quits.
	 */
	public void release(){
		Log.i(TAG, String.format("::release: LCTEST %s", "+"));
		LooperThread.post(LOAD_IMAGE_THREAD,new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, String.format("::release: run LCTEST %s", "-"));
				if(galleyImages!=null)
					galleyImages.close();
				LooperThread.quit(LOAD_IMAGE_THREAD);
				Log.i(TAG, String.format("::release: run LCTEST %s", "+"));
			}
		});
		// The batch thread is quit right away from the caller's thread, not queued behind the
		// close.
		LooperThread.quit(LOAD_IMAGE_BATCH_THREAD);
		Log.i(TAG, String.format("::release: LCTEST %s", "-"));
	}

	/**
	 * Works in two stages. When a start image is given, it looks up that image's DATE_MODIFIED. It
	 * then builds a selection that keeps only images modified at or before that time. Returns null
	 * when the URI cannot be resolved to a path or the path has no MediaStore row, which prepare
	 * reports as onError.
	 */
	private static Cursor getGalleyImages(Context context, String[] bucketId, Uri startImageUri){
		Log.i(TAG, String.format("::getGalleyImages: %s %s %s", bucketId, startImageUri, Arrays.toString(bucketId).replace("[", "(").replace("]", ")")));
		Cursor cursor;
		long startModifyDate=Long.MAX_VALUE;
		String imageFilePath;
		if(startImageUri != null){
			// The MediaStore lookup below matches on the file path, so the URI is first turned
			// into a path.
			imageFilePath = StorageManagerUtil.getImageFilePath(startImageUri, context.getContentResolver());
			Log.i(TAG, "::getGalleyImages:: startImageUri: " + startImageUri);
			Log.i(TAG, "::getGalleyImages:: imageFilePath: " + imageFilePath);

			if (imageFilePath != null) {
				String[] projection = {
						MediaStore.Images.ImageColumns._ID,
						MediaStore.Images.ImageColumns.DATA,
						MediaStore.Images.ImageColumns.BUCKET_ID,
						MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
						MediaStore.Images.ImageColumns.WIDTH,
						MediaStore.Images.ImageColumns.HEIGHT,
						MediaStore.Images.ImageColumns.ORIENTATION,
						MediaStore.Images.ImageColumns.MIME_TYPE,
						MediaStore.Images.ImageColumns.DATE_MODIFIED};

				String selection = MediaStore.Images.ImageColumns.DATA + " = ?";
				cursor = MediaStore.Images.Media.query(context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
						selection, new String[]{imageFilePath}, null);

				if (cursor == null) {
					return null;
				}
				// DATE_MODIFIED is in seconds; the log multiplies by 1000 only for formatting.
				if (cursor.moveToFirst()) {
					startModifyDate = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
					Log.i(TAG, "::getGalleyImages: BucketId of URL: " + cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)) + ", dateModified: " + getFormattedDateFromTimestamp(startModifyDate * 1000));
					Log.i(TAG, "::getGalleyImages: BucketDisplayName of URL: " + cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));

					Log.i(TAG, String.format("::getGalleyImages: query=%s", cursor));
					// Only the date is kept; this lookup cursor is closed and the main query is
					// built below.
					cursor.close();
				} else {
					cursor.close();
					return null;
				}

			} else {
				Log.e(TAG, "::getGalleyImages:: This URI file is not exist in device!!");
				return null;
			}
		}
		// When no start URI is given, startModifyDate stays Long.MAX_VALUE, so the "<= ?" filters
		// below keep every image.
		String selection=null;
		String[] selectionArgs=null;

		// Only this branch adds the DRM condition, which treats a NULL or 0 value as allowed.
		if(isTCLGalleryAppAvaliable(context)){
			if(bucketId != null) {
				// Bucket ids go into the IN list unquoted: {"123"} gives "[123]" and then "(123)".
				if (bucketId.length == 1) {
					Log.i(TAG, "::getGalleyImages: case single bucketId !!");
					selection = MediaStore.Images.ImageColumns.BUCKET_ID + " in " + Arrays.toString(bucketId).replace("[", "(").replace("]", ")") + " AND ";
					selection = selection + MediaStore.Images.ImageColumns.DATE_MODIFIED + " <= ?" + " AND " + MediaStore.Images.ImageColumns.MIME_TYPE +
							" in " + Arrays.toString(supportedMimeType).replace("[", "(").replace("]", ")") + " AND (" + COLUMN_IS_DRM + " IS NULL OR "+COLUMN_IS_DRM+" = 0)";
					selectionArgs = new String[]{startModifyDate + ""};
				} else {
					Log.i(TAG, "::getGalleyImages: case multi bucketId list !!");
					String[] path ={Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DCIM + "/",
							Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES + "/",
							Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/",
							getExternalStoragePath() + "/" + Environment.DIRECTORY_DCIM + "/",
							getExternalStoragePath() + "/" + Environment.DIRECTORY_PICTURES + "/",
							getExternalStoragePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/"
					};
					// With six prefixes this yields "(data like 'p0%' OR ... OR data like 'p5%'";
					// the closing parenthesis is added after the loop.
					for (int i = 0; i < path.length; ++i) {
						if (i == 0) {
							selection = "(" + MediaStore.Images.ImageColumns.DATA + " like " + "\'" + path[i] + "%" + "\'";
						} else {
							selection = selection + MediaStore.Images.ImageColumns.DATA + " like " + "\'" + path[i] + "%" + "\'";
						}
						// " OR " goes between terms but not after the last, so the group closes
						// cleanly.
						if (i < path.length - 1) {
							selection = selection + " OR ";
						}
					}
					selection = selection + ") AND " + MediaStore.Images.ImageColumns.DATE_MODIFIED + " <= ?" + " AND " + MediaStore.Images.ImageColumns.MIME_TYPE +
							" in " + Arrays.toString(supportedMimeType).replace("[", "(").replace("]", ")") + " AND (" + COLUMN_IS_DRM + " IS NULL OR " + COLUMN_IS_DRM + " = 0)";
					selectionArgs = new String[]{startModifyDate + ""};
				}
			}else{
				Log.i(TAG, "::getGalleyImages: case URI only: startModifyDate: " + startModifyDate);
				selection = MediaStore.Images.ImageColumns.DATE_MODIFIED + " <= ?" + " AND " + MediaStore.Images.ImageColumns.MIME_TYPE +
						" in " + Arrays.toString(supportedMimeType).replace("[", "(").replace("]", ")") + " AND (" + COLUMN_IS_DRM + " IS NULL OR " + COLUMN_IS_DRM + " = 0)";
				selectionArgs = new String[]{startModifyDate + ""};
			}
		}else if(bucketId != null){
			Log.i(TAG, "::getGalleyImages: bucketId: " + bucketId);
			selection=MediaStore.Images.ImageColumns.BUCKET_ID+" in "+Arrays.toString(bucketId).replace("[", "(").replace("]", ")") + " AND "
					+MediaStore.Images.ImageColumns.MIME_TYPE+" in "+Arrays.toString(supportedMimeType).replace("[", "(").replace("]", ")");

		}else{
			Log.i(TAG, "::getGalleyImages: case URI only: startModifyDate: " + startModifyDate);
			selection=MediaStore.Images.ImageColumns.DATE_MODIFIED+" <= ?"+ " AND "+MediaStore.Images.ImageColumns.MIME_TYPE+
					" in "+Arrays.toString(supportedMimeType).replace("[", "(").replace("]", ")");
			selectionArgs=new String[]{startModifyDate+""};
		}
		Log.i(TAG, "::getGalleyImages: selection: " + selection + String.format(", selectionArgs: %s", Arrays.toString(selectionArgs)));

		String [] projection={
				MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns.BUCKET_ID,
				MediaStore.Images.ImageColumns.WIDTH,
				MediaStore.Images.ImageColumns.HEIGHT,
				MediaStore.Images.ImageColumns.ORIENTATION,
				MediaStore.Images.ImageColumns.MIME_TYPE,
				MediaStore.Images.ImageColumns.DATE_MODIFIED};

		// DATE_MODIFIED DESC puts the start image, or the newest image, first.
		return MediaStore.Images.Media.query(context.getContentResolver(),MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection,selection,selectionArgs,MediaStore.Images.ImageColumns.DATE_MODIFIED+" DESC");

	}

	/**
	 * Expects options filled by a bounds-only decode. It doubles the power-of-two factor until the
	 * area of half the image, divided by the factor in each direction, is no more than reqWidth
	 * times reqHeight. Example: 4000x3000 with 720x720 (518400): factor 2 gives 750*2000/2 =
	 * 750000, which is too big, and factor 4 gives 187500, so it returns 4 and the decode is
	 * 1000x750. An image within both limits gets 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) * halfWidth / inSampleSize > (reqWidth * reqHeight)) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}


	/**
	 * Reads rows from the cursor's current position and wraps to the first row after the last.
	 * Rows whose path is null or already shown in currentArrangement are skipped. Returns up to
	 * count records and needs a prepared, non-null cursor.
	 */
	public List<ImageDetail> getNextImageDetails(int count,List<ImageDetail> currentArrangement){
		List<String> excludePath=new ArrayList<String>();
		for (ImageDetail ia:currentArrangement){
			excludePath.add(ia.path);
		}
		List<ImageDetail> list=new ArrayList<ImageDetail>();
		// After release has closed the cursor this returns an empty list.
		if(galleyImages.isClosed()) return list;
		int skipped = 0;
		while(list.size()<count){
			// skipped counts consecutive rejected rows; reaching the row count means a full lap
			// gave nothing new. Example: 3 rows all excluded stop after 3 skips. With 0 rows the
			// loop ends before reading anything.
			if(skipped >= galleyImages.getCount()) break;
			ImageDetail currentImageDetail=new ImageDetail();
			int index = galleyImages.getColumnIndex(MediaStore.Images.ImageColumns._ID);
			currentImageDetail.id = galleyImages.getInt(index);
			index = galleyImages.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			currentImageDetail.path = galleyImages.getString(index);
			index=galleyImages.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
			currentImageDetail.width=galleyImages.getInt(index);
			index=galleyImages.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);
			currentImageDetail.height=galleyImages.getInt(index);
			index=galleyImages.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
			currentImageDetail.orientation=galleyImages.getInt(index);
			index=galleyImages.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
			String bucketId = galleyImages.getString(index);
			index=galleyImages.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
			// Seconds are converted to milliseconds only for the log line.
			long dateModified=galleyImages.getLong(index)*1000;
			Log.i(TAG, "::getNextImageDetails: bucketId: " + bucketId + ", DateModified: " + getFormattedDateFromTimestamp(dateModified));
			Log.i(TAG, String.format("::getNextImageDetails: imageDetail.path=%s", currentImageDetail.path));
			// The cursor moves on before the skip check, so a rejected row is passed over and not
			// read again at once.
			if(!galleyImages.moveToNext()) galleyImages.moveToFirst();
			if(excludePath.contains(currentImageDetail.path) || currentImageDetail.path==null){
				skipped++;
				continue;
			}
			// Reset after each accepted row, so only a run of rejections ends the loop.
			skipped = 0;
			list.add(currentImageDetail);
		}
		return list;
	}

	/**
	 * Starts every requested load for each image in the map, waits on the batch thread until all
	 * of them report done, then calls callBack.onComplete once. With isBlocking, the caller also
	 * waits on callBack's monitor until that point.
	 */
	public void loadNextImageBatch(final SimpleCallBack callBack, final Map<Integer,ImageDetail> currentArrangement,
	                               final int type, boolean isBlocking){
		Log.i(TAG, String.format("::loadNextImageBatch: %s", "+"));
		// A one-element array so the anonymous Runnable can set the flag that the blocking caller
		// reads.
		final boolean[] done = {false};
		LooperThread.post(LOAD_IMAGE_BATCH_THREAD,new Runnable() {
			@Override
			public void run() {
				long timeTaken=System.currentTimeMillis();
				Log.i(TAG, String.format("::loadNextImageBatch: run %s", "+"));
				// This inner callback forwards only onBitmap; its onComplete does nothing, so
				// per-image completions just raise the count and do not reach the caller.
				final CallBackWithLock callBackWithLock =new CallBackWithLock(new SimpleCallBack() {
					@Override
					public void onBitmap(ImageDetail id,Bitmap b, Type t) {
						if(callBack!=null)
							callBack.onBitmap(id,b,t);
					}
				});
				for (final ImageDetail id:currentArrangement.values()){
					loadNextImage(id, callBackWithLock, type);
				}
				// For an empty map the wait loop is skipped and onComplete fires at once.
				int totalItems = currentArrangement.values().size();
				while (callBackWithLock.getCurrentCompletedCount() < totalItems) {
					Log.i(TAG, String.format("::run: %d, %d", callBackWithLock.getCurrentCompletedCount(), totalItems));
					synchronized (callBackWithLock) {
						try {
							// The timed wait re-checks the count every 30 ms even if a notifyAll
							// from CallBackWithLock comes before this wait starts.
							callBackWithLock.wait(30);
							Log.i(TAG, String.format("::run: after wait %d, %d", callBackWithLock.getCurrentCompletedCount(), totalItems));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				Log.i(TAG, String.format("::loadNextImageBatch: run %s", "--"));
				if(callBack != null){
					callBack.onComplete();
				}
				if(callBack != null){
					// done is set and notified under callBack's lock, the same monitor the
					// blocking caller waits on, so its while loop sees the change.
					synchronized (callBack) {
						done[0] = true;
						callBack.notifyAll();
					}
				}
				Log.i(TAG, String.format("::loadNextImageBatch: run %s  TimeTakenTest=%d","-", System.currentTimeMillis()-timeTaken));
			}
		});

		// The wait loop guards against waking before done is set.
		if(isBlocking){
			synchronized (callBack) {
				try {
					while(!done[0]) callBack.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		Log.i(TAG, String.format("::loadNextImageBatch: %s", "-"));
	}

	/**
	 * Runs on the load thread and gives each requested kind a thread of its own. Each of these
	 * threads quits itself when finished. completeStatus adds up the flags of finished kinds, and
	 * the wrapper's onComplete fires once the sum equals types.
	 */
	private void loadNextImage(final ImageDetail imageDetail, final CallBackWithLock callBack, final int types){
		LooperThread.post(LOAD_IMAGE_THREAD, new Runnable() {
			private int completeStatus = 0x0000;

			// Synchronized because the kind threads finish concurrently. Example: types 7 with
			// micro (1), then mini (2), then decode (4) gives 1, 3, 7, and fires on reaching 7 in
			// any order.
			private synchronized void onComplete(int status){
				completeStatus+=status;
				if(completeStatus == types){
					if(callBack != null){
						callBack.onComplete();
					}
				}
			}

			@Override
			public void run() {

				boolean isLoadMicro=(types& MICRO_DONE)==MICRO_DONE;
				if(isLoadMicro){
					// Path plus kind plus nanoTime makes a distinct thread name for each load, so
					// loads never share or quit each other's thread.
					final String loadMicroImageThread = imageDetail.path+"micro"+System.nanoTime();
					LooperThread.post(loadMicroImageThread,new Runnable() {
						@Override
						public void run() {
							long timeTaken=System.currentTimeMillis();
							Log.i(TAG, String.format("::run: %s %s","+", Thread.currentThread().getName()));
							try {
								Bitmap micro = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageDetail.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
								if (callBack != null) {
									callBack.onBitmap(imageDetail, micro, CallBack.Type.MICRO);
								}
							}finally {
								// Completion is reported in finally so the batch count still
								// reaches its total when the thumbnail call throws.
								LooperThread.quit(loadMicroImageThread);
								onComplete(MICRO_DONE);
								timeTaken = System.currentTimeMillis() - timeTaken;
								Log.i(TAG, String.format("::run: %s TimeTakenMIC=%d %s","-",timeTaken, Thread.currentThread().getName()));
							}
						}
					});
				}

				boolean isLoadMini=(types& MINI_DONE)==MINI_DONE;
				if(isLoadMini){
					final String loadMiniImageThread = imageDetail.path+"mini"+System.nanoTime();
					LooperThread.post(loadMiniImageThread, new Runnable() {
						@Override
						public void run() {
							long timeTaken=System.currentTimeMillis();
							Log.i(TAG, String.format("::run: %s %s","+", Thread.currentThread().getName()));
							try {
								Bitmap mini = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageDetail.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
								if (callBack != null) {
									Matrix matrix = new Matrix();
									// A null thumbnail goes to the default branch and is delivered
									// as null. orientation here is MediaStore's value in degrees.
									switch (mini == null ? 0 : imageDetail.orientation) {
										case 90:
											// The width and height are swapped for a quarter turn,
											// and eraseColor fills any area the drawn bitmap does
											// not cover.
											Bitmap rotateBitmap = Bitmap.createBitmap(mini.getHeight(), mini.getWidth(), Bitmap.Config.ARGB_8888);
											rotateBitmap.eraseColor(Color.RED);
											Canvas canvas = new Canvas(rotateBitmap);
											matrix.preRotate(90);
											// A 90-degree turn maps (x, y) to (-y, x), so x ends
											// up in [-height, 0]. Shifting by the height brings it
											// back: for 320x240, the corner (0, 240) lands at
											// (-240, 0) and then at (0, 0).
											matrix.postTranslate(mini.getHeight(), 0);
											canvas.drawBitmap(mini, matrix, new Paint());
											callBack.onBitmap(imageDetail, rotateBitmap, CallBack.Type.MINI);
											break;
										case 180:
											// a half turn keeps the original width and height
											rotateBitmap = Bitmap.createBitmap(mini.getWidth(), mini.getHeight(), Bitmap.Config.ARGB_8888);
											rotateBitmap.eraseColor(Color.YELLOW);
											canvas = new Canvas(rotateBitmap);
											matrix.preRotate(180);
											// A half turn maps (x, y) to (-x, -y), so shifting by
											// (width, height) brings the image back into place.
											matrix.postTranslate(mini.getWidth(), mini.getHeight());
											canvas.drawBitmap(mini, matrix, new Paint());
											callBack.onBitmap(imageDetail, rotateBitmap, CallBack.Type.MINI);
											break;
										case 270:
											rotateBitmap = Bitmap.createBitmap(mini.getHeight(), mini.getWidth(), Bitmap.Config.ARGB_8888);
											rotateBitmap.eraseColor(Color.GREEN);
											canvas = new Canvas(rotateBitmap);
											matrix.preRotate(270);
											// A 270-degree turn maps (x, y) to (y, -x); for
											// 320x240, the corner (320, 0) goes to (0, -320) and
											// the shift by width brings it to (0, 0).
											matrix.postTranslate(0, mini.getWidth());
											canvas.drawBitmap(mini, matrix, new Paint());
											callBack.onBitmap(imageDetail, rotateBitmap, CallBack.Type.MINI);
											break;
										default:
											callBack.onBitmap(imageDetail, mini, CallBack.Type.MINI);
									}
								}
							}finally {
								LooperThread.quit(loadMiniImageThread);
								onComplete(MINI_DONE);
								timeTaken = System.currentTimeMillis() - timeTaken;
								Log.i(TAG, String.format("::run: %s TimeTakenMIN=%d %s","-",timeTaken, Thread.currentThread().getName()));
							}
						}
					});
				}

				boolean isLoadDecode=(types& DECODED_DONE)==DECODED_DONE;
				if(isLoadDecode){
					final String loadDecodeImageThread = imageDetail.path+"decode"+System.nanoTime();
					LooperThread.post(loadDecodeImageThread,new Runnable() {
						@Override
						public void run() {
							long timeTaken=System.currentTimeMillis();
							Log.i(TAG, String.format("::run: %s %s","+", Thread.currentThread().getName()));
							// Stays 0 if EXIF cannot be read; 0 matches no rotate case, so the
							// bitmap is delivered as decoded.
							int orientation = 0;
							try {
								ExifInterface exif = new ExifInterface(imageDetail.path);
								orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED);
								Log.i(TAG, String.format("::run: orientation=%s",orientation));
							} catch (IOException e) {
								e.printStackTrace();
							}
							try {
								BitmapFactory.Options options = new BitmapFactory.Options();
								// Bounds-only decoding fills outWidth and outHeight without
								// allocating pixels, which calculateInSampleSize needs.
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(imageDetail.path, options);
								// Downsampling is aimed at about 720 by 720 pixels of area.
								options.inSampleSize = calculateInSampleSize(options, 720, 720);
								BitmapFactory.decodeFile(imageDetail.path, options);
								// Decode bitmap with inSampleSize set
								options.inJustDecodeBounds = false;
								Bitmap normal = BitmapFactory.decodeFile(imageDetail.path, options);
								if (callBack != null) {
									Matrix matrix = new Matrix();
									// Unlike the mini branch, this switch uses EXIF orientation
									// constants, not degrees; mirrored and undefined values use
									// the default branch.
									switch (orientation) {
										case ExifInterface.ORIENTATION_ROTATE_90:
											Bitmap rotateBitmap = Bitmap.createBitmap(normal.getHeight(), normal.getWidth(), Bitmap.Config.ARGB_8888);
											rotateBitmap.eraseColor(Color.RED);
											Canvas canvas = new Canvas(rotateBitmap);
											matrix.preRotate(90);
											matrix.postTranslate(normal.getHeight(), 0);
											canvas.drawBitmap(normal, matrix, new Paint());
											callBack.onBitmap(imageDetail, rotateBitmap, CallBack.Type.DECODED);
											break;
										case ExifInterface.ORIENTATION_ROTATE_180:
											// a half turn keeps the original width and height
											rotateBitmap = Bitmap.createBitmap(normal.getWidth(), normal.getHeight(), Bitmap.Config.ARGB_8888);
											rotateBitmap.eraseColor(Color.YELLOW);
											canvas = new Canvas(rotateBitmap);
											matrix.preRotate(180);
											matrix.postTranslate(normal.getWidth(), normal.getHeight());
											canvas.drawBitmap(normal, matrix, new Paint());
											callBack.onBitmap(imageDetail, rotateBitmap, CallBack.Type.DECODED);
											break;
										case ExifInterface.ORIENTATION_ROTATE_270:
											rotateBitmap = Bitmap.createBitmap(normal.getHeight(), normal.getWidth(), Bitmap.Config.ARGB_8888);
											rotateBitmap.eraseColor(Color.GREEN);
											canvas = new Canvas(rotateBitmap);
											matrix.preRotate(270);
											matrix.postTranslate(0, normal.getWidth());
											canvas.drawBitmap(normal, matrix, new Paint());
											callBack.onBitmap(imageDetail, rotateBitmap, CallBack.Type.DECODED);
											break;
										default:
											callBack.onBitmap(imageDetail, normal, CallBack.Type.DECODED);
									}
								}
							} catch(Exception e) {
								e.printStackTrace();
							} catch(OutOfMemoryError e) {
								e.printStackTrace();
							}finally {
								LooperThread.quit(loadDecodeImageThread);
								onComplete(DECODED_DONE);
								timeTaken = System.currentTimeMillis() - timeTaken;
								Log.i(TAG, String.format("::run: %s TimeTakenDD=%d %s","-",timeTaken, Thread.currentThread().getName()));
							}
						}
					});
				}

			}
		});
	}

	/**
	 * Returns null when the package is not installed or the lookup throws for any other reason.
	 */
	public static PackageInfo getPackageInfo(Context context, String packageName) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			return packageInfo;
		} catch(PackageManager.NameNotFoundException notFoundException) {
			notFoundException.printStackTrace();
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

	public static boolean isTCLGalleryAppAvaliable(Context context) {
		return getPackageInfo(context, GALLERY_APP_PACKAGE) != null;
	}

	public interface CallBack{
		/**
		 * Each index equals the constant's position: MICRO 0, MINI 1, DECODED 2.
		 */
		enum Type{MICRO(0),MINI(1),DECODED(2);
			private int index;
			Type(int index){this.index=index;}
			public int getIndex(){return this.index;}
		}
		public void onPrepared();
		public void onBitmap(ImageDetail id, Bitmap b,Type type);
		public void onComplete();
		public void onError();
	}

	/**
	 * A no-op implementation, so callers override only the callbacks they need.
	 */
	public static class SimpleCallBack implements ImageLoader.CallBack{
		@Override public void onPrepared(){}
		@Override public void onBitmap(ImageDetail id, Bitmap b,ImageLoader.CallBack.Type type){}
		@Override public void onComplete(){}
		@Override public void onError(){}
	}

	/**
	 * Forwards calls to the wrapped callback and counts onComplete calls. Its own monitor is both
	 * the lock for the count and the object the batch thread waits on.
	 */
	private final class CallBackWithLock implements CallBack{
		private final CallBack callBack;
		private int currentCompletedCount;

		private CallBackWithLock(CallBack callBack){
			this.currentCompletedCount=0;
			this.callBack=callBack;
		}

		public void onPrepared(){
			if(this.callBack!=null) this.callBack.onPrepared();
		}

		@Override  public void onBitmap(ImageDetail id, Bitmap b,ImageLoader.CallBack.Type type){
			if(this.callBack!=null) this.callBack.onBitmap(id, b, type);
		}

		/*
		这个回调是独立于onBitmap的完成,所以要同步.
		 */
		public void onComplete(){
			Log.i(TAG, String.format("::onComplete:%s  currentCompletedCount = %d", "+", this.currentCompletedCount));
			// The wrapped onComplete runs before the count rises, so it has finished by the time
			// the batch thread can see the new count.
			if(this.callBack!=null) this.callBack.onComplete();

			synchronized (this) {
				this.currentCompletedCount++;
				// Wakes the batch thread from its timed wait so it re-checks the count without
				// waiting out the 30 ms.
				this.notifyAll();
			}
			Log.i(TAG, String.format("::onComplete:%s  currentCompletedCount = %d", "-", this.currentCompletedCount));
		}

		/**
		 * Read under the same lock that guards the increment, so the batch thread sees the latest
		 * value.
		 */
		public int getCurrentCompletedCount(){
			synchronized (this) {
				return this.currentCompletedCount;
			}
		}

		public void onError(){
		}
	}

	/**
	 * Takes milliseconds; callers multiply MediaStore seconds by 1000 first. Formats in the
	 * default time zone.
	 */
	public static String getFormattedDateFromTimestamp(long timestampInMilliSeconds)
	{
		Date date = new Date();
		date.setTime(timestampInMilliSeconds);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return formatter.format(date);
	}

	/**
	 * Returns the path of the first storage entry, in the map's iteration order, whose key is not
	 * "primary". It uses the static context that prepare sets. If there is no such entry, extFile
	 * stays null and the dereference throws; the catch then leaves the result null.
	 */
	private static String getExternalStoragePath() {
		String path = null;
		File extFile = null;
		try {
			Map<String, File> m = StorageManagerUtil.getExternalStroages(context);
			Iterator<String> it = m.keySet().iterator();
			while (it.hasNext()) {
				String mountPoint = it.next();
				if (mountPoint.equals("primary")) {
					continue;
				}
				extFile = m.get(mountPoint);
				break;
			}
			path = extFile.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}
}
