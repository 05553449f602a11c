/*
 * Maps three provider-backed tables (collections, the media in them and their pages) to annotated
 * Java objects, and wraps the ContentResolver calls for each table. Column interfaces name the
 * columns. Through DBUtils they drive both table creation and the field mapping that turns a
 * Cursor row into a Collection, Media or Page and turns those objects back into ContentValues.
 * Writes go through insertOrUpdate, which first looks the row up by its key and then updates or
 * inserts; the post variants run that step on a ThreadFactory queue. Media reads follow the
 * collection tree: a collection id is expanded to its leaf collection ids, and the media of all
 * those leaves are fetched in one query. The query overloads that take a Runnable register a
 * one-shot ContentObserver before reading, so each call fires its callback at most once.
 */
package com.dranoto.v2.collection;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.db.provider.ProviderConfig;
import com.dranoto.common.db.utils.DBUtils;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mddb.database.Column;
import com.dranoto.mddb.database.ColumnType;
import com.dranoto.mddb.database.PrimaryKey;
import com.dranoto.mddb.database.SerializeType;
import com.dranoto.mddb.provider.ColumnTypeEnum;
import com.dranoto.os.ThreadFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectionMediaDescriptorDatabaseOld {

	private static final String TAG = CollectionMediaDescriptorDatabaseOld.class.getSimpleName();
	
	public static final int DB_VERSION = 71;

	/**
	 * Columns that media rows add on top of the base media columns. A media row is tied to a
	 * collection by the collection_id string, not by the collection table's numeric _id.
	 */
	public interface CollectionMediaColumns {

		/**
		 * Row id of a media row. Media.getContentValues strips it before every write, so the
		 * provider assigns it on insert and an update never changes it.
		 */
		@PrimaryKey(1)
		@ColumnType(ColumnTypeEnum.INTEGER)
		String _COLLECTION_MEDIA_ID = "_collection_media_id";

		@ColumnType(ColumnTypeEnum.TEXT)
		String COLLECTION_ID = "collection_id";

		@ColumnType(ColumnTypeEnum.TEXT)
		String MEDIA_ID = "media_id";

	}

	/**
	 * Provider access for the media table, where each row joins a base media description with its
	 * collection-specific grouping columns.
	 */
	public static class Medias {

		public static final String MEDIA_TABLE_NAME = "media";
		/**
		 * Provider address of the media table. Pages and Collections build theirs from the same
		 * provider name and their own table name.
		 */
		public static final ProviderConfig URI = new ProviderConfig("CollectionMediaDescriptorDatabaseProvider", MEDIA_TABLE_NAME);
		/**
		 * Selects one media row by collection and file path, with the two placeholders filled in
		 * that order, which is the order Media.getUniqueId returns. For example, {"c1", "/a.jpg"}
		 * matches the row whose collection_id is c1 and whose file_path is /a.jpg.
		 */
		public static final String UNIQUE_ID_COLUMN = CollectionMediaColumns.COLLECTION_ID + " = ? AND file_path = ?";

		/**
		 * Union of four column interfaces, so a single schema class describes every media table
		 * column. It is passed to DBUtils for table creation and again when Media.createFromCursor
		 * reads a row.
		 */
		public static interface MediaColumns extends CollectionMediaColumns, MediaDescriptorDatabase.Medias.MediaColumns, GroupColumns, PageGroupColumns {

		}

		public static String getCreateQuery() {
			return DBUtils.getCreateQuery(MediaColumns.class, MEDIA_TABLE_NAME, 1);
		}

		/**
		 * Returns the ALTER statements that DBUtils derives from MediaColumns for the media table;
		 * running them is left to the caller.
		 */
		public static List<String> getAlterCreateQuery() {
			return DBUtils.getAlterCreateQuery(MediaColumns.class, MEDIA_TABLE_NAME);
		}

		/**
		 * Deletes the media rows whose collection_id and file_path match, with outputPath bound as
		 * the file path; when nothing matches, nothing is deleted.
		 */
		public static void delete(Context context, String collectionId, String outputPath) {
			ContentResolver contentResolver = context.getContentResolver();
			contentResolver.delete(URI.getContentUri(context), UNIQUE_ID_COLUMN, new String[]{collectionId, outputPath});
		}

		/**
		 * Upsert keyed on the pair (collection_id, file_path). A query first checks for an
		 * existing row, then update or insert writes media.getContentValues(); the check and the
		 * write are separate provider calls. A null cursor is treated as no row, so the values are
		 * inserted.
		 */
		public static void insertOrUpdate(final Context context, final Media media) {
			// A null collection id only adds diagnostic logging of the media and the current call
			// stack. The write below still proceeds with that null key.
			if (media.getCollectionId() == null) {
				Log.d(TAG, "insertOrUpdate: " + media);
				Log.d(TAG, "insertOrUpdate: " + Arrays.toString(Thread.currentThread().getStackTrace()));
			}
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(URI.getContentUri(context), null, UNIQUE_ID_COLUMN, media.getUniqueId(), null);
			Log.d(TAG, "insertOrUpdate: 000");
			if (cursor != null) {

				if (cursor.moveToFirst()) {
					// The update uses the same selection as the check, so every row carrying this
					// key receives the new values.
					context.getContentResolver().update(URI.getContentUri(context), media.getContentValues(), UNIQUE_ID_COLUMN, media.getUniqueId());
				} else {
					Log.d(TAG, "insertOrUpdate: 001");
					context.getContentResolver().insert(URI.getContentUri(context), media.getContentValues());
				}

				cursor.close();
			} else {
				Log.d(TAG, "insertOrUpdate: 002");
				context.getContentResolver().insert(URI.getContentUri(context), media.getContentValues());
			}
		}

		/**
		 * Queues insertOrUpdate on the ThreadFactory queue named COLLECTION_INSERT and returns at
		 * once; Collections.postInsertOrUpdate posts under the same name. The Media object is
		 * captured by reference, so whatever state it holds when the task runs is what gets
		 * written.
		 */
		public static void postInsertOrUpdate(final Context context, final Media media) {
			ThreadFactory.post("COLLECTION_INSERT", new Runnable() {
				@Override
				public void run() {
					insertOrUpdate(context, media);
				}
			});
		}

		/**
		 * Returns all media of a collection together with the media of its sub-collections, in
		 * provider order, each row mapped by Media.createFromCursor. An id with no collection row,
		 * or whose tree yields no leaf ids, returns an empty list without querying the media
		 * table.
		 */
		public static List<Media> queryAll(Context context, String collectionId) {

			List<String> collectionIdList = new ArrayList<>();
			// Fills collectionIdList recursively. A collection without children contributes its
			// own id, so a plain collection queries only itself.
			Collections.getCollectionIdList(context, collectionId, collectionIdList);
			if (collectionIdList.isEmpty()) {
				return new ArrayList<>();
			}

			List<String> selectionArgsList = new ArrayList<>();
			StringBuilder whereStatement = new StringBuilder();
			// For leaves [a, b, c] this builds "collection_id = ? OR collection_id = ? OR
			// collection_id = ?" with arguments [a, b, c]. When the id resolves to no collection,
			// an empty list has already been returned above.
			if (!collectionIdList.isEmpty()) {
				selectionArgsList.add(collectionIdList.get(0));
				whereStatement.append(CollectionMediaColumns.COLLECTION_ID + " = ?");
			}
			for (int i = 1; i < collectionIdList.size(); ++i) {
				selectionArgsList.add(collectionIdList.get(i));
				whereStatement.append(" OR " + CollectionMediaColumns.COLLECTION_ID + " = ? ");
			}

			Media media = null;
			List<Media> media1 = new ArrayList<>();
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(URI.getContentUri(context), null, whereStatement.toString(), selectionArgsList.toArray(new String[0]), null);
			// A null cursor yields an empty list rather than an error.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						media = Media.createFromCursor(cursor);
						media1.add(media);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			return media1;
		}

		/**
		 * Registers a one-shot observer on the media table URI, with descendants included, before
		 * running the query, so a change that lands while the query runs is still reported. Any
		 * notification on that URI fires it, not only ones for this collection. The callback runs
		 * on the COLLECTION_MEDIA_QUERY handler's thread, and the caller must call again to keep
		 * watching.
		 */
		public static List<Media> queryAll(final Context context, String collectionId, final Runnable onChanged) {
			final ContentResolver contentResolver = context.getContentResolver();
			contentResolver.registerContentObserver(URI.getContentUri(context), true, new ContentObserver(ThreadFactory.getHandler("COLLECTION_MEDIA_QUERY")) {

				@Override
				public boolean deliverSelfNotifications() {
					return super.deliverSelfNotifications();
				}

				// This override and deliverSelfNotifications only defer to ContentObserver; all
				// the work is done in the Uri variant below.
				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
				}

				@Override
				public void onChange(boolean selfChange, Uri uri) {
					super.onChange(selfChange, uri);
					// Unregistering before the callback runs keeps the observer one-shot: a write
					// made by onChanged cannot reach this observer again.
					contentResolver.unregisterContentObserver(this);
					if (onChanged != null) {
						onChanged.run();
					}
				}
			});
			return queryAll(context, collectionId);
		}

		/**
		 * Raw passthrough on the media table. The caller owns the returned cursor, which may be
		 * null, and must close it.
		 */
		public static Cursor query(Context context, String[] columns, String whereStatement, String [] selectionArgs, String orderBy) {
			ContentResolver contentResolver = context.getContentResolver();
			return contentResolver.query(URI.getContentUri(context), columns, whereStatement, selectionArgs, orderBy);
		}

		/**
		 * Returns the first row matching the collection and file path, or null when there is no
		 * match or the provider returns no cursor.
		 */
		public static Media query(Context context, String collectionId, String filePath) {
			Media media = null;
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(URI.getContentUri(context), null, UNIQUE_ID_COLUMN, new String[]{collectionId, filePath}, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {

					media = Media.createFromCursor(cursor);

				}
				cursor.close();
			}
			return media;
		}

	}

	public static class Page {

		/**
		 * Primary key; Pages.insertOrUpdate uses its presence to choose between a direct insert
		 * and an update by id.
		 */
		@Column(PageColumns._ID)
		private Long _id;

		/**
		 * Compared with the requested index in Pages.isPageEmpty, after unboxing.
		 */
		@Column(PageColumns.PAGE_INDEX)
		private Long pageIndex;

		@Column(PageColumns.COLLECTION_ID)
		private String collectionId;

		/**
		 * Stored as JSON text, using the nested Rect with double coordinates.
		 */
		@Column(value = PageColumns.LAYOUT_RECT, serializeType = SerializeType.JSON)
		private Rect layoutRect;

		@Column(value = PageColumns.SOURCE_RECT, serializeType = SerializeType.JSON)
		private Rect sourceRect;

		@Column(PageColumns.FILE_PATH)
		private String filePath;

		@Column(PageColumns.FLIP)
		private String flip;

		@Column(PageColumns.ROTATE)
		private String rotate;

		@Column(PageColumns.FILTER)
		private String filter;

		/**
		 * Pages.isPageEmpty treats a spread above 1 as filling both pages of a pair.
		 */
		@Column(PageColumns.SPREAD)
		private Long spread;

		@Column(PageColumns.LAST_UPDATE)
		private Long lastUpdate;

		@Column(PageColumns.ALTERNATIVE_INDEX)
		private Long alternativeIndex;

		@Column(PageColumns.REPLACE_PATH)
		private String replacePath;

		/**
		 * JSON list that uses the base database's Media.Rect type, not the nested Page.Rect.
		 */
		@Column(value = PageColumns.SALIENT_FACE_REGION_LIST, serializeType = SerializeType.JSON)
		private List<MediaDescriptorDatabase.Media.Rect> salientFaceRegionList;

		@Column(value = PageColumns.REPLACE_CANDIDATES, serializeType = SerializeType.JSON)
		private List<String> replaceCandidates;


		public Long getId() {
			return _id;
		}

		public Page setId(Long _id) {
			this._id = _id;
			return this;
		}

		public String getCollectionId() {
			return collectionId;
		}

		public Page setCollectionId(String collectionId) {
			this.collectionId = collectionId;
			return this;
		}

		public String getFilePath() {
			return filePath;
		}

		public Page setFilePath(String filePath) {
			this.filePath = filePath;
			return this;
		}

		public Long getSpread() {
			return spread;
		}

		public Page setSpread(Long spread) {
			this.spread = spread;
			return this;
		}

		public Long getLastUpdate() {
			return lastUpdate;
		}

		public Page setLastUpdate(Long lastUpdate) {
			this.lastUpdate = lastUpdate;
			return this;
		}

		public Long getAlternativeIndex() {
			return alternativeIndex;
		}

		public Page setAlternativeIndex(Long alternativeIndex) {
			this.alternativeIndex = alternativeIndex;
			return this;
		}

		public String getReplacePath() {
			return replacePath;
		}

		public Page setReplacePath(String replacePath) {
			this.replacePath = replacePath;
			return this;
		}

		public Rect getLayoutRect() {
			return layoutRect;
		}

		public Page setLayoutRect(Rect layoutRect) {
			this.layoutRect = layoutRect;
			return this;
		}

		public Long getPageIndex() {
			return pageIndex;
		}

		public Page setPageIndex(Long pageIndex) {
			this.pageIndex = pageIndex;
			return this;
		}

		public List<MediaDescriptorDatabase.Media.Rect> getSalientFaceRegionList() {
			return salientFaceRegionList;
		}

		public Page setSalientFaceRegionList(List<MediaDescriptorDatabase.Media.Rect> salientFaceRegionList) {
			this.salientFaceRegionList = salientFaceRegionList;
			return this;
		}

		public List<String> getReplaceCandidates() {
			return replaceCandidates;
		}

		public Page setReplaceCandidates(List<String> replaceCandidates) {
			this.replaceCandidates = replaceCandidates;
			return this;
		}

		public ContentValues getContentValues() {
			return DBUtils.getContentValues(this);
		}

		/**
		 * Fills a new Page from the cursor's current row using PageColumns. The cursor must
		 * already be positioned, and it is neither moved nor closed here.
		 */
		public static Page createFromCursor(Cursor cursor) {

			Page cmd = new Page();
			DBUtils.setFieldsFromCursor(cursor, cmd, PageColumns.class);
			return cmd;

		}

		public Rect getSourceRect() {
			return sourceRect;
		}

		public Page setSourceRect(Rect sourceRect) {
			this.sourceRect = sourceRect;
			return this;
		}

		/**
		 * Plain rectangle with double edges, serialized as JSON inside the layout and source rect
		 * columns. Its fields are public and its setters return this for chaining.
		 */
		public static class Rect {
			public double left;
			public double top;
			public double right;
			public double bottom;

			public double getLeft() {
				return left;
			}

			public Rect setLeft(double left) {
				this.left = left;
				return this;
			}

			public double getTop() {
				return top;
			}

			public Rect setTop(double top) {
				this.top = top;
				return this;
			}

			public double getRight() {
				return right;
			}

			public Rect setRight(double right) {
				this.right = right;
				return this;
			}

			public double getBottom() {
				return bottom;
			}

			public Rect setBottom(double bottom) {
				this.bottom = bottom;
				return this;
			}

			@Override
			public String toString() {
				return "Rect{" +
						"left=" + left +
						", top=" + top +
						", right=" + right +
						", bottom=" + bottom +
						'}';
			}
		}

		public String getFlip() {
			return flip;
		}

		/**
		 * Unlike the other setters of Page, the setters for flip, rotate and filter return void
		 * and cannot be chained.
		 */
		public void setFlip(String flip) {
			this.flip = flip;
		}

		public String getRotate() {
			return rotate;
		}

		public void setRotate(String rotate) {
			this.rotate = rotate;
		}

		public String getFilter() {
			return filter;
		}

		public void setFilter(String filter) {
			this.filter = filter;
		}
	}

	/**
	 * Provider access for the page table, plus the pair logic that decides whether a page index
	 * and the index after it hold any content.
	 */
	public static class Pages {

		public static final String PAGE_TABLE_NAME = "page";
		public static final ProviderConfig URI = new ProviderConfig("CollectionMediaDescriptorDatabaseProvider", PAGE_TABLE_NAME);

		/**
		 * Builds the CREATE statement from PageColumns. Unlike media and collection, pages have no
		 * ALTER list method.
		 */
		public static String getCreateQuery() {
			return DBUtils.getCreateQuery(PageColumns.class, PAGE_TABLE_NAME, 1);
		}

		/**
		 * Upsert keyed on _id. A Page without an id is inserted directly, so each such call adds a
		 * new row. A Page with an id is updated when a row with that _id exists, and is inserted
		 * otherwise, including when the query returns a null cursor.
		 */
		public static void insertOrUpdate(Context context, Page page) {
			if (page.getId() != null) {
				ContentResolver contentResolver = context.getContentResolver();
				Cursor cursor = contentResolver.query(URI.getContentUri(context), null, PageColumns._ID + " = ?", new String[] {page.getId().toString()}, null);
				if (cursor != null) {

					if (cursor.moveToFirst()) {
						context.getContentResolver().update(URI.getContentUri(context), page.getContentValues(), PageColumns._ID + " = ?", new String[] {page.getId().toString()});
					} else {
						context.getContentResolver().insert(URI.getContentUri(context), page.getContentValues());
					}

					cursor.close();
				} else {
					context.getContentResolver().insert(URI.getContentUri(context), page.getContentValues());
				}

			} else {
				context.getContentResolver().insert(URI.getContentUri(context), page.getContentValues());
			}

		}


		/**
		 * Fetches the pages of one collection, optionally limited to given indices. With indices
		 * {3, 4} the selection is "collection_id = ? AND (page_index = ? OR page_index = ?)" with
		 * arguments {id, "3", "4"}; the parentheses keep the OR inside the collection filter. A
		 * null or empty array falls back to every page of the collection.
		 */
		public static List<Page> queryAll(Context context, String collectionId, int [] pageIndexList) {
			List<Page> cmdList = new ArrayList<>();

			StringBuilder whereStatement = new StringBuilder();
			List<String> selectionArgs = new ArrayList<>();
			if (pageIndexList != null && pageIndexList.length > 0) {
				whereStatement.append(PageColumns.COLLECTION_ID + " = ? AND (" + PageColumns.PAGE_INDEX + " = ?");
				selectionArgs.add(collectionId);
				selectionArgs.add(pageIndexList[0] + "");
				if (pageIndexList.length > 1) {
					for (int i = 1; i < pageIndexList.length; ++i) {
						whereStatement.append(" OR " + PageColumns.PAGE_INDEX + " = ?");
						selectionArgs.add(pageIndexList[i] + "");
					}
				}
				whereStatement.append(")");
			} else {
				whereStatement.append(PageColumns.COLLECTION_ID + " = ?");
				selectionArgs.add(collectionId);
			}

			ContentResolver contentResolver = context.getContentResolver();
			// Six-argument overload of query, whose trailing null is the cancellation signal.
			Cursor cursor = contentResolver.query(URI.getContentUri(context), null, whereStatement.toString(), selectionArgs.toArray(new String[0]), null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						Page cmd = Page.createFromCursor(cursor);
						cmdList.add(cmd);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			return cmdList;
		}

		/**
		 * Every page of the collection, in provider order, with no index filter.
		 */
		public static List<Page> queryAll(Context context, String collectionId) {
			List<Page> cmdList = new ArrayList<>();

			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(URI.getContentUri(context), null, PageColumns.COLLECTION_ID + " = ? ", new String[] {collectionId}, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						Page cmd = Page.createFromCursor(cursor);
						cmdList.add(cmd);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			return cmdList;
		}

		public static void delete(Context context, Long id) {
			// The id is bound through toString, so a null id throws NullPointerException before
			// the provider is reached.
			context.getContentResolver().delete(URI.getContentUri(context), PageColumns._ID + " = ?", new String[] {id.toString()});
		}

		public static void delete(Context context, String collectionId) {
			// Removes all pages of the collection in one call.
			context.getContentResolver().delete(URI.getContentUri(context), PageColumns.COLLECTION_ID + " = ?", new String[] {collectionId});
		}

		/**
		 * Fetches only the pages that can affect the result, with getPageIndexList choosing the
		 * indices, and lets the list overload decide emptiness.
		 */
		public static boolean[] isPageEmpty(Context context, Collection collection, int pageIndex) {
			int [] pageIndexList = getPageIndexList(pageIndex);
			List<Page> pages = queryAll(context, collection.getCollectionId(), pageIndexList);
			return isPageEmpty(collection, pageIndex, pages);
		}

		/**
		 * Returns two flags for the pair starting at pageIndex: [0] is pageIndex and [1] is
		 * pageIndex + 1. A slot starts out empty only if its index lies in [0, numberOfPages - 1).
		 * A stored page at that index clears the slot, and a page with spread above 1 clears both
		 * slots.
		 */
		public static boolean[] isPageEmpty(Collection collection, int pageIndex, List<Page> pageList) {
			long startPage = 0;
			// A null page count gives an endPage of -1, so no index starts out empty.
			long endPage = (collection.getNumberOfPages() != null ? collection.getNumberOfPages() : 0) - 1;

			// With 10 pages endPage is 9. For pageIndex 7 both flags start true; for pageIndex 8
			// they start as {true, false}, because 9 is not below 9.
			boolean isEmpty[] = {pageIndex >= startPage && pageIndex < endPage, pageIndex + 1 >= startPage && pageIndex + 1 < endPage};

			for (Page page: pageList) {
				// Comparing a Long with an int unboxes, so this compares numbers, not references.
				// A page with a null index or spread throws NullPointerException here.
				if (page.getPageIndex() == pageIndex) {
					isEmpty[0] = false;
					if (page.getSpread() > 1) {
						isEmpty[1] = false;
					}
				}

				// A spread page stored at pageIndex + 1 also fills slot [0]. For example,
				// pageIndex 4 with a page at index 5 of spread 2 gives {false, false}.
				if (page.getPageIndex() == pageIndex + 1) {
					isEmpty[1] = false;
					if (page.getSpread() > 1) {
						isEmpty[0] = false;
					}
				}
			}

			return isEmpty;
		}

		/**
		 * Indices to fetch for the pair at pageIndex. 4 gives {4, 5}. -1 gives only {0}, because
		 * index -1 has no page. Anything below -1 gives an empty array, which queryAll treats as
		 * no filter, so it returns every page of the collection.
		 */
		public static int [] getPageIndexList(int pageIndex) {
			if (pageIndex < 0) {
				return pageIndex >= -1 ? new int[] {pageIndex + 1} : new int[]{};
			} else {
				return new int[]{pageIndex, pageIndex + 1};
			}
		}

	}

	public interface PageColumns {

		@PrimaryKey(1)
		@ColumnType(ColumnTypeEnum.INTEGER)
		String _ID = "_id";

		@ColumnType(ColumnTypeEnum.TEXT)
		String COLLECTION_ID = "collection_id";

		@ColumnType(ColumnTypeEnum.TEXT)
		String FILE_PATH = "file_path";

		@ColumnType(ColumnTypeEnum.INTEGER)
		String PAGE_INDEX = "page_index";

		@ColumnType(ColumnTypeEnum.TEXT)
		String LAYOUT_RECT = "layout_rect";

		@ColumnType(ColumnTypeEnum.TEXT)
		String SOURCE_RECT = "source_rect";

		@ColumnType(ColumnTypeEnum.TEXT)
		String FLIP = "flip";

		@ColumnType(ColumnTypeEnum.TEXT)
		String ROTATE = "rotate";

		@ColumnType(ColumnTypeEnum.TEXT)
		String FILTER = "filter";

		@ColumnType(ColumnTypeEnum.INTEGER)
		String SPREAD = "spread";

		@ColumnType(ColumnTypeEnum.INTEGER)
		String ALTERNATIVE_INDEX = "alternative_index";

		@ColumnType(ColumnTypeEnum.TEXT)
		String REPLACE_PATH = "replace_path";

		@ColumnType(ColumnTypeEnum.TEXT)
		String SALIENT_FACE_REGION_LIST = "salient_face_region_list";

		@ColumnType(ColumnTypeEnum.TEXT)
		String REPLACE_CANDIDATES = "replace_candidates";

		@ColumnType(ColumnTypeEnum.INTEGER)
		String LAST_UPDATE = "last_update";
	}

	/**
	 * Kind of collection. createNewCollection uses AUTO, and the filtered queryAll overloads keep
	 * FAST_MANUAL rows without checking the photo count.
	 */
	public enum Type {
		AUTO,
		MANUAL,
		FAST_MANUAL,
		MANUAL_EVENT,
		MANUAL_SELECT_ALL,
		FACE_EVENT
	}

	public enum StoryMode {
		STORY,
		MOOD
	}

	public enum CurationMode {
		HIGHLIGHT,
		REVENUE,
		FIXED,
	}

	/**
	 * Processing state of a collection, each state with a display message. Collections.delete
	 * binds the constant's name through toString, not this message.
	 */
	public enum Status {
		NEW("new"),
		ON_PROGRESS("Album Story creation on Progress..."),
		COMPLETED("Album Story creation completed!"),
		STOPPED("Album Story creation stopped!"),
		REJECTED("Album Story creation Rejected!"),
		REJECTED_RETRY("Album Story creation Rejected!(Reached maximum retry count)"),
		;

		/**
		 * Message text returned by getVsCreationProgress; it is fixed per constant.
		 */
		private String vsCreationProgress;

		Status(String vsCreationProgress) {
			this.vsCreationProgress = vsCreationProgress;
		}

		public String getVsCreationProgress() {
			return vsCreationProgress;
		}
	}

	/**
	 * In the filtered queryAll overloads only DEFAULT passes; HIDE removes a collection from those
	 * results.
	 */
	public enum ViewState {
		DEFAULT,
		HIDE,
	}

	public enum Style {
		BLACK,
		FUNKY,
		WHITE,
	}

	/**
	 * One collection row, mapped to CollectionColumns. When it has sub-collection ids it acts as a
	 * node whose media are gathered from its leaves by Collections.getCollectionIdList.
	 */
	public static class Collection {

		@Column(Collections.CollectionColumns._ID)
		private Long _id;

		@Column(Collections.CollectionColumns.COLLECTION_ID)
		private String collectionId;

		@Column(Collections.CollectionColumns.TYPE)
		private Type type;

		@Column(Collections.CollectionColumns.CURRENT_STATUS)
		private Status currentStatus;

		@Column(Collections.CollectionColumns.COVER_PHOTO)
		private String coverPhoto;

		@Column(Collections.CollectionColumns.TITLE)
		private String title;

		@Column(Collections.CollectionColumns.TITLE_TYPE)
		private String titleType;

		@Column(Collections.CollectionColumns.SUBTITLE)
		private String subtitle;

		@Column(Collections.CollectionColumns.BOOK_COVER_PHOTO)
		private String bookCoverPhoto;

		@Column(Collections.CollectionColumns.NUMBER_OF_PAGES)
		private Long numberOfPages;

		@Column(Collections.CollectionColumns.NUMBER_OF_PHOTOS)
		private Long numberOfPhotos;

		@Column(Collections.CollectionColumns.EVENT_START_TIME)
		private Long eventStartTime;

		@Column(Collections.CollectionColumns.EVENT_END_TIME)
		private Long eventEndTime;

		@Column(Collections.CollectionColumns.EVENT_TYPE)
		private String eventType;

		/**
		 * Stored as JSON text, like subCollectionIdList below.
		 */
		@Column(value = Collections.CollectionColumns.ADDRESS_LIST, serializeType = SerializeType.JSON)
		private List<String> addressList;

		@Column(Collections.CollectionColumns.MEDIAN_SUB_COLLECTION)
		private Long medianSubCollection;

		@Column(Collections.CollectionColumns.STYLE)
		private Style style;

		@Column(Collections.CollectionColumns.ANALYSIS_TYPE)
		private String analysisType;

		@Column(Collections.CollectionColumns.EVENT_SEARCH_ID)
		private Long eventSearchId;

		@Column(Collections.CollectionColumns.BOOK_COVER_PHOTO_SET_BY)
		private String bookCoverPhotoSetBy;

		@Column(Collections.CollectionColumns.REQUEST_TIME)
		private Long requestTime;

		@Column(Collections.CollectionColumns.RETRY_COUNT)
		private Long retryCount;

		@Column(Collections.CollectionColumns.SELECTED_PHOTO_COUNT)
		private Long selectedPhotoCount;

		@Column(Collections.CollectionColumns.FIRST_EMPTY_PAGE)
		private Long firstEmptyPage;

		/**
		 * Ids of child collections. getCollectionIdList treats a null or empty list as marking a
		 * leaf.
		 */
		@Column(value = Collections.CollectionColumns.SUB_COLLECTION_ID_LIST, serializeType = SerializeType.JSON)
		private List<String> subCollectionIdList;

		@Column(Collections.CollectionColumns.VIEW_STATE)
		private ViewState viewState;

		@Column(Collections.CollectionColumns.CURATION_MODE)
		private CurationMode curationMode;

		@Column(Collections.CollectionColumns.STORY_MODE)
		private StoryMode storyMode;

		@Column(Collections.CollectionColumns.MINIMUM_PAGE_LIMIT)
		private Long minimumPageLimit;

		@Column(Collections.CollectionColumns.MAXIMUM_PAGE_LIMIT)
		private Long maximumPageLimit;

		@Column(Collections.CollectionColumns.MINIMUM_SWEET_SPOT_LIMIT)
		private Long minimumSweetSpotLimit;

		@Column(Collections.CollectionColumns.MAXIMUM_SWEET_SPOT_LIMIT)
		private Long maximumSweetSpotLimit;

		@Column(Collections.CollectionColumns.SWEET_SPOT_LIMIT)
		private Long sweetSpotLimit;

		@Column(Collections.CollectionColumns.AVERAGE_PHOTOS_PER_PAGE)
		private Long averagePhotosPerPage;

		@Column(Collections.CollectionColumns.COVER_TEMPLATE)
		private String coverTemplate;

		@Column(Collections.CollectionColumns.CURRENT_PROGRESS)
		private Double currentProgress;

		private List<Media> mediaList = new ArrayList<>();

		public Double getCurrentProgress() {
			return currentProgress;
		}

		public Collection setCurrentProgress(Double currentProgress) {
			this.currentProgress = currentProgress;
			return this;
		}

		public Long getRequestTime() {
			return requestTime;
		}

		public Collection setRequestTime(Long requestTime) {
			this.requestTime = requestTime;
			return this;
		}

		public Long getRetryCount() {
			return retryCount;
		}

		public Collection setRetryCount(Long retryCount) {
			this.retryCount = retryCount;
			return this;
		}

		public List<Media> getMediaList() {
			return mediaList;
		}

		public Collection setMediaList(List<Media> mediaList) {
			this.mediaList = mediaList;
			return this;
		}

		/**
		 * Fills a new Collection from the cursor's current row using CollectionColumns. The cursor
		 * is neither moved nor closed.
		 */
		public static Collection createFromCursor(Cursor cursor) {

			Collection cmd = new Collection();
			DBUtils.setFieldsFromCursor(cursor, cmd, Collections.CollectionColumns.class);
			return cmd;

		}

		public Long getNumberOfPhotos() {
			return numberOfPhotos;
		}

		public Collection setNumberOfPhotos(Long numberOfPhotos) {
			this.numberOfPhotos = numberOfPhotos;
			return this;
		}

		public Long getEventStartTime() {
			return eventStartTime;
		}

		public Collection setEventStartTime(Long eventStartTime) {
			this.eventStartTime = eventStartTime;
			return this;
		}

		public String getEventType() {
			return eventType;
		}

		public Collection setEventType(String eventType) {
			this.eventType = eventType;
			return this;
		}

		public String getAnalysisType() {
			return analysisType;
		}

		public Collection setAnalysisType(String analysisType) {
			this.analysisType = analysisType;
			return this;
		}

		/**
		 * Drops _id so that an insert lets the provider assign it and an update by collection_id
		 * leaves the existing row id unchanged.
		 */
		public ContentValues getContentValues() {

			ContentValues cv = DBUtils.getContentValues(this);
			cv.remove(Collections.CollectionColumns._ID);
			return cv;
		}

		public Long get_id() {
			return _id;
		}

		public Collection set_id(Long _id) {
			this._id = _id;
			return this;
		}

		public String getCollectionId() {
			return collectionId;
		}

		public Collection setCollectionId(String collectionId) {
			this.collectionId = collectionId;
			return this;
		}

		public Type getType() {
			return type;
		}

		public Collection setType(Type type) {
			this.type = type;
			return this;
		}

		public Status getCurrentStatus() {
			return currentStatus;
		}

		public Collection setCurrentStatus(Status currentStatus) {
			this.currentStatus = currentStatus;
			return this;
		}

		public String getCoverPhoto() {
			return coverPhoto;
		}

		public Collection setCoverPhoto(String coverPhoto) {
			this.coverPhoto = coverPhoto;
			return this;
		}

		public String getTitle() {
			return title;
		}

		public Collection setTitle(String title) {
			this.title = title;
			return this;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public Collection setSubtitle(String subtitle) {
			this.subtitle = subtitle;
			return this;
		}

		public String getBookCoverPhoto() {
			return bookCoverPhoto;
		}

		public Collection setBookCoverPhoto(String bookCoverPhoto) {
			this.bookCoverPhoto = bookCoverPhoto;
			return this;
		}

		public Long getNumberOfPages() {
			return numberOfPages;
		}

		public Collection setNumberOfPages(Long numberOfPages) {
			this.numberOfPages = numberOfPages;
			return this;
		}

		public Long getEventEndTime() {
			return eventEndTime;
		}

		public Collection setEventEndTime(Long eventEndTime) {
			this.eventEndTime = eventEndTime;
			return this;
		}

		public List<String> getAddressList() {
			return addressList;
		}

		public Collection setAddressList(List<String> addressList) {
			this.addressList = addressList;
			return this;
		}

		public Long getMedianSubCollection() {
			return medianSubCollection;
		}

		public Collection setMedianSubCollection(Long medianSubCollection) {
			this.medianSubCollection = medianSubCollection;
			return this;
		}

		public Style getStyle() {
			return style;
		}

		public Collection setStyle(Style style) {
			this.style = style;
			return this;
		}

		public Long getEventSearchId() {
			return eventSearchId;
		}

		public Collection setEventSearchId(Long eventSearchId) {
			this.eventSearchId = eventSearchId;
			return this;
		}

		public String getBookCoverPhotoSetBy() {
			return bookCoverPhotoSetBy;
		}

		public Collection setBookCoverPhotoSetBy(String bookCoverPhotoSetBy) {
			this.bookCoverPhotoSetBy = bookCoverPhotoSetBy;
			return this;
		}

		public Long getSelectedPhotoCount() {
			return selectedPhotoCount;
		}

		public Collection setSelectedPhotoCount(Long selectedPhotoCount) {
			this.selectedPhotoCount = selectedPhotoCount;
			return this;
		}

		public Long getFirstEmptyPage() {
			return firstEmptyPage;
		}

		public Collection setFirstEmptyPage(Long firstEmptyPage) {
			this.firstEmptyPage = firstEmptyPage;
			return this;
		}

		public List<String> getSubCollectionIdList() {
			return subCollectionIdList;
		}

		public Collection setSubCollectionIdList(List<String> subCollectionIdList) {
			this.subCollectionIdList = subCollectionIdList;
			return this;
		}

		public ViewState getViewState() {
			return viewState;
		}

		public Collection setViewState(ViewState viewState) {
			this.viewState = viewState;
			return this;
		}

		public CurationMode getCurationMode() {
			return curationMode;
		}

		public Collection setCurationMode(CurationMode curationMode) {
			this.curationMode = curationMode;
			return this;
		}

		public StoryMode getStoryMode() {
			return storyMode;
		}

		public Collection setStoryMode(StoryMode storyMode) {
			this.storyMode = storyMode;
			return this;
		}

		public Long getMinimumPageLimit() {
			return minimumPageLimit;
		}

		public Collection setMinimumPageLimit(Long minimumPageLimit) {
			this.minimumPageLimit = minimumPageLimit;
			return this;
		}

		public Long getMaximumPageLimit() {
			return maximumPageLimit;
		}

		public Collection setMaximumPageLimit(Long maximumPageLimit) {
			this.maximumPageLimit = maximumPageLimit;
			return this;
		}

		public Long getMinimumSweetSpotLimit() {
			return minimumSweetSpotLimit;
		}

		public Collection setMinimumSweetSpotLimit(Long minimumSweetSpotLimit) {
			this.minimumSweetSpotLimit = minimumSweetSpotLimit;
			return this;
		}

		public Long getMaximumSweetSpotLimit() {
			return maximumSweetSpotLimit;
		}

		public Collection setMaximumSweetSpotLimit(Long maximumSweetSpotLimit) {
			this.maximumSweetSpotLimit = maximumSweetSpotLimit;
			return this;
		}

		public Long getSweetSpotLimit() {
			return sweetSpotLimit;
		}

		public Collection setSweetSpotLimit(Long sweetSpotLimit) {
			this.sweetSpotLimit = sweetSpotLimit;
			return this;
		}

		public Long getAveragePhotosPerPage() {
			return averagePhotosPerPage;
		}

		public Collection setAveragePhotosPerPage(Long averagePhotosPerPage) {
			this.averagePhotosPerPage = averagePhotosPerPage;
			return this;
		}

		public String getTitleType() {
			return titleType;
		}

		public Collection setTitleType(String titleType) {
			this.titleType = titleType;
			return this;
		}

		public String getCoverTemplate() {
			return coverTemplate;
		}

		public void setCoverTemplate(String coverTemplate) {
			this.coverTemplate = coverTemplate;
		}

	}

	/**
	 * Provider access for the collection table: upserts keyed on collection_id, lookups by id or
	 * by event time, observed and filtered list queries, and expansion of a collection tree into
	 * leaf ids.
	 */
	public static class Collections {

		/**
		 * Values for the title_type column.
		 */
		public static final String TITLE_TYPE_DEFAULT = "default";
		public static final String TITLE_TYPE_USER = "user";
		public static final String TITLE_TYPE_AUTO = "auto";

		public static final String COLLECTION_TABLE_NAME = "collection";
		public static final ProviderConfig URI = new ProviderConfig("CollectionMediaDescriptorDatabaseProvider", COLLECTION_TABLE_NAME);

		public static String getCreateQuery() {
			return DBUtils.getCreateQuery(CollectionColumns.class, COLLECTION_TABLE_NAME);
		}

		/**
		 * Returns DBUtils' ALTER statements for the collection table, built from
		 * CollectionColumns; running them is left to the caller.
		 */
		public static List<String> getAlterCreateQuery() {
			return DBUtils.getAlterCreateQuery(CollectionColumns.class, COLLECTION_TABLE_NAME);
		}

		/**
		 * Removes only the collection row; this method does not touch its media or page rows.
		 */
		public static void delete(Context context, String collectionId) {
			context.getContentResolver().delete(URI.getContentUri(context), CollectionColumns.COLLECTION_ID + " = ?", new String[] {collectionId});
		}

		/**
		 * Deletes collections in the given status, except those with this event search id. The
		 * status is bound as the constant's name. Rows with a null event_search_id are kept,
		 * because != compared with NULL is not true in SQL.
		 */
		public static void delete(Context context, Status currentStatus, long eventSearchId) {
			context.getContentResolver().delete(URI.getContentUri(context), CollectionColumns.CURRENT_STATUS + " = ? AND " + CollectionColumns.EVENT_SEARCH_ID + " != ?", new String[] {currentStatus.toString(), eventSearchId + ""});
		}

		/**
		 * Upsert keyed on collection_id. It updates when a row exists and inserts when none does
		 * or when the cursor is null. If two rows share a collection_id, the update changes both.
		 */
		public static void insertOrUpdate(Context context, Collection collection) {
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(URI.getContentUri(context), null, CollectionColumns.COLLECTION_ID + " = ?", new String[] {collection.getCollectionId()}, null);
			if (cursor != null) {

				if (cursor.moveToFirst()) {
					context.getContentResolver().update(URI.getContentUri(context), collection.getContentValues(), CollectionColumns.COLLECTION_ID + " = ?", new String[] {collection.getCollectionId()});
				} else {
					context.getContentResolver().insert(URI.getContentUri(context), collection.getContentValues());
				}

				cursor.close();
			} else {
				context.getContentResolver().insert(URI.getContentUri(context), collection.getContentValues());
			}
		}

		/**
		 * Same as insertOrUpdate, posted to the COLLECTION_INSERT queue; the call returns before
		 * the write happens.
		 */
		public static void postInsertOrUpdate(final Context context, final Collection collection) {
			ThreadFactory.post("COLLECTION_INSERT", new Runnable() {
				@Override
				public void run() {
					insertOrUpdate(context, collection);
				}
			});
		}

		/**
		 * Raw passthrough on the collection table. The caller owns the returned cursor, which may
		 * be null, and must close it.
		 */
		public static Cursor query(Context context, String[] columns, String whereStatement, String [] selectionArgs, String orderBy) {
			ContentResolver contentResolver = context.getContentResolver();
			return contentResolver.query(URI.getContentUri(context), columns, whereStatement, selectionArgs, orderBy);
		}

		/**
		 * Returns the first row with this collection_id, or null when there is no match or no
		 * cursor.
		 */
		public static Collection query(final Context context, String collectionId) {
			Collection collection = null;
			Cursor cursor = query(context, null, CollectionColumns.COLLECTION_ID + " = ?", new String[] {collectionId}, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {

					collection = Collection.createFromCursor(cursor);
				}
				cursor.close();
			}
			return collection;
		}

		/**
		 * One-shot observer on the collection table, delivered through a Handler on the calling
		 * thread's Looper. The caller must be on a thread that has a Looper, because Handler
		 * cannot be built from a null one. The observer fires for any collection change, not only
		 * this id, then unregisters itself and runs onChanged.
		 */
		public static Collection query(final Context context, String collectionId, final Runnable onChanged) {
			final ContentResolver contentResolver = context.getContentResolver();
			Handler handler = new Handler(Looper.myLooper());
			contentResolver.registerContentObserver(URI.getContentUri(context), true, new ContentObserver(handler) {

				@Override
				public boolean deliverSelfNotifications() {
					return super.deliverSelfNotifications();
				}

				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
				}

				@Override
				public void onChange(boolean selfChange, Uri uri) {
					super.onChange(selfChange, uri);
					Log.d(TAG, "onChange: " + this + " " + onChanged);
					contentResolver.unregisterContentObserver(this);
					if (null != onChanged) {
						onChanged.run();
					}
				}
			});
			return query(context, collectionId);
		}

		/**
		 * Returns the first collection with exactly this start time and event type; the number is
		 * bound as a decimal string.
		 */
		public static Collection query(final Context context, long eventStartTime, String eventType) {
			Collection collection = null;
			Cursor cursor = query(context, null, CollectionColumns.EVENT_START_TIME + " = ? AND " + CollectionColumns.EVENT_TYPE + " = ? ", new String[] {eventStartTime + "", eventType}, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {

					collection = Collection.createFromCursor(cursor);
				}
				cursor.close();
			}
			return collection;
		}

		/**
		 * Requires an exact match on both start and end time; overlapping ranges are the job of
		 * queryForDuplicate.
		 */
		public static Collection query(final Context context, long eventStartTime, long eventEndTime) {
			Collection collection = null;
			Cursor cursor = query(context, null, CollectionColumns.EVENT_START_TIME + " = ? AND " + CollectionColumns.EVENT_END_TIME + " = ? ", new String[] {eventStartTime + "", eventEndTime + ""}, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {

					collection = Collection.createFromCursor(cursor);
				}
				cursor.close();
			}
			return collection;
		}

		/**
		 * Matches on the start time alone, so when several rows share it, whichever row the
		 * provider returns first wins.
		 */
		public static Collection query(final Context context, long eventStartTime) {
			Collection collection = null;
			Cursor cursor = query(context, null, CollectionColumns.EVENT_START_TIME + " = ? ", new String[] {eventStartTime + ""}, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {

					collection = Collection.createFromCursor(cursor);
				}
				cursor.close();
			}
			return collection;
		}

		/**
		 * Returns collections of the same event type whose time range overlaps [eventStartTime,
		 * eventEndTime], inclusive at both ends. The three clauses catch a new start inside an
		 * existing range, a new end inside it, or a new range covering it. Against an existing
		 * range of 100 to 200: 150–300 matches the first clause, 50–120 the second, 50–300 the
		 * third, and 250–300 none.
		 */
		public static List<Collection> queryForDuplicate(final Context context, long eventStartTime, long eventEndTime, String eventType) {
			List<Collection> collectionList = new ArrayList<>();
			Cursor cursor = query(context, null,
					"( " + CollectionColumns.EVENT_TYPE + " == ? ) AND " +
							"(( ? >= " + CollectionColumns.EVENT_START_TIME + " AND ? <= " + CollectionColumns.EVENT_END_TIME + " ) OR " +
							"( ? >= " + CollectionColumns.EVENT_START_TIME + " AND ? <= " + CollectionColumns.EVENT_END_TIME + " ) OR " +
							"( ? <= " + CollectionColumns.EVENT_START_TIME + " AND ? >= " + CollectionColumns.EVENT_END_TIME + " ))",
					new String[] {eventType,
							eventStartTime + "", eventStartTime + "",
							eventEndTime + "", eventEndTime + "",
							eventStartTime + "", eventEndTime + ""}, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						Collection collection = Collection.createFromCursor(cursor);
						collectionList.add(collection);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			return collectionList;
		}

		/**
		 * Unfiltered observed list: same as the next overload with the photo check turned off.
		 */
		public static List<Collection> queryAll(final Context context, final Runnable onChanged) {
			return queryAll(context, false, onChanged);
		}

		/**
		 * Registers a one-shot observer on the COLLECTION_QUERY handler, then returns the current
		 * list filtered as in the two-argument queryAll.
		 */
		public static List<Collection> queryAll(final Context context, boolean checkForValidCollectionAtLeast20Media, final Runnable onChanged) {
			Log.d(TAG, "queryAll: " + checkForValidCollectionAtLeast20Media);
			final ContentResolver contentResolver = context.getContentResolver();
			contentResolver.registerContentObserver(URI.getContentUri(context), true, new ContentObserver(ThreadFactory.getHandler("COLLECTION_QUERY")) {

				@Override
				public boolean deliverSelfNotifications() {
					return super.deliverSelfNotifications();
				}

				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
				}

				@Override
				public void onChange(boolean selfChange, Uri uri) {
					super.onChange(selfChange, uri);
					contentResolver.unregisterContentObserver(this);
					if (onChanged != null) {
						onChanged.run();
					}
				}
			});
			return queryAll(context, checkForValidCollectionAtLeast20Media);
		}

		/**
		 * Same as the overload above, except that the observer runs on the supplied handler. A
		 * null handler makes ContentObserver call onChange directly on the notifying thread.
		 */
		public static List<Collection> queryAll(final Context context, boolean checkForValidCollectionAtLeast20Media, final Runnable onChanged, Handler handler) {
			Log.d(TAG, "queryAll: " + checkForValidCollectionAtLeast20Media);
			final ContentResolver contentResolver = context.getContentResolver();
			contentResolver.registerContentObserver(URI.getContentUri(context), true, new ContentObserver(handler) {

				@Override
				public boolean deliverSelfNotifications() {
					return super.deliverSelfNotifications();
				}

				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
				}

				@Override
				public void onChange(boolean selfChange, Uri uri) {
					super.onChange(selfChange, uri);
					contentResolver.unregisterContentObserver(this);
					if (onChanged != null) {
						onChanged.run();
					}
				}
			});
			return queryAll(context, checkForValidCollectionAtLeast20Media);
		}

		/**
		 * Observed variant of the yearBook split, with its observer on the COLLECTION_QUERY
		 * handler.
		 */
		public static List<Collection> queryAll(final Context context, boolean yearBook, boolean checkForValidCollectionAtLeast20Media, final Runnable onChanged) {
			Log.d(TAG, "queryAll: " + checkForValidCollectionAtLeast20Media);
			final ContentResolver contentResolver = context.getContentResolver();
			contentResolver.registerContentObserver(URI.getContentUri(context), true, new ContentObserver(ThreadFactory.getHandler("COLLECTION_QUERY")) {

				@Override
				public boolean deliverSelfNotifications() {
					return super.deliverSelfNotifications();
				}

				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
				}

				@Override
				public void onChange(boolean selfChange, Uri uri) {
					super.onChange(selfChange, uri);
					contentResolver.unregisterContentObserver(this);
					if (onChanged != null) {
						onChanged.run();
					}
				}
			});
			return queryAll(context, yearBook, checkForValidCollectionAtLeast20Media);
		}

		/**
		 * Every collection row, unfiltered.
		 */
		public static List<Collection> queryAll(Context context) {
			return queryAll(context, false);
		}

		/**
		 * Reads every collection row. With the check off, every row is kept. With it on,
		 * FAST_MANUAL collections are always kept, and other collections need at least 20 photos
		 * and the DEFAULT view state. For example, an AUTO collection with 19 photos is dropped,
		 * one with 20 photos and DEFAULT is kept, one with 20 photos and HIDE is dropped, and one
		 * with a null photo count is dropped.
		 */
		public static List<Collection> queryAll(Context context, boolean checkForValidCollectionAtLeast20Media) {

			Log.d(TAG, "queryAll: " + checkForValidCollectionAtLeast20Media);
			List<Collection> collectionList = new ArrayList<>();
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(URI.getContentUri(context), null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						Collection fromCursor = Collection.createFromCursor(cursor);
						if (!checkForValidCollectionAtLeast20Media) {
							if (!collectionList.contains(fromCursor)) {
								collectionList.add(fromCursor);
							}
						} else {
							if (fromCursor.getType() == Type.FAST_MANUAL) {
								if ( !collectionList.contains(fromCursor)) {
									collectionList.add(fromCursor);
								}
							} else if (fromCursor.getNumberOfPhotos() != null &&
									fromCursor.getNumberOfPhotos() >= 20 &&
									fromCursor.getViewState() == ViewState.DEFAULT) {
								if ( !collectionList.contains(fromCursor)) {
									collectionList.add(fromCursor);
								}
							}
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			return collectionList;

		}


		/**
		 * Splits on event_type 'YEAR_BOOK': true keeps only that type and false keeps the rest. A
		 * NULL event_type satisfies neither = nor != in SQL, so such rows appear in neither
		 * result. The photo-count filter then works as in the two-argument overload.
		 */
		public static List<Collection> queryAll(Context context, boolean yearBook, boolean checkForValidCollectionAtLeast20Media) {

			Log.d(TAG, "queryAll: " + checkForValidCollectionAtLeast20Media);
			List<Collection> collectionList = new ArrayList<>();
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(URI.getContentUri(context), null, yearBook ? CollectionColumns.EVENT_TYPE + " = ?" : CollectionColumns.EVENT_TYPE + " != ?", new String[]{"YEAR_BOOK"}, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						Collection fromCursor = Collection.createFromCursor(cursor);
						if (!checkForValidCollectionAtLeast20Media) {
							if (!collectionList.contains(fromCursor)) {
								collectionList.add(fromCursor);
							}
						} else {
							if (fromCursor.getType() == Type.FAST_MANUAL) {
								if ( !collectionList.contains(fromCursor)) {
									collectionList.add(fromCursor);
								}
							} else if (fromCursor.getNumberOfPhotos() != null &&
									fromCursor.getNumberOfPhotos() >= 20 && fromCursor.getViewState() == ViewState.DEFAULT) {
								if ( !collectionList.contains(fromCursor)) {
									collectionList.add(fromCursor);
								}
							}
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			return collectionList;

		}

		/**
		 * Observed variant of queryAllHighlights, with its one-shot observer on the
		 * HIGHLIGHTS_QUERY handler.
		 */
		public static List<Collection> queryAllHighlights(final Context context, final Runnable onChanged) {
			Log.d(TAG, "queryAllHighlights: 1");
			final ContentResolver contentResolver = context.getContentResolver();
			contentResolver.registerContentObserver(URI.getContentUri(context), true, new ContentObserver(ThreadFactory.getHandler("HIGHLIGHTS_QUERY")) {

				@Override
				public boolean deliverSelfNotifications() {
					return super.deliverSelfNotifications();
				}

				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
				}

				@Override
				public void onChange(boolean selfChange, Uri uri) {
					super.onChange(selfChange, uri);
					contentResolver.unregisterContentObserver(this);
					if (onChanged != null) {
						onChanged.run();
					}
				}
			});
			return queryAllHighlights(context);
		}

		/**
		 * Returns every collection whose event type is not "event_type_location", the complement
		 * of queryAllLocations. A null event type counts as not a location.
		 */
		public static List<Collection> queryAllHighlights(Context context) {

			// Filtering happens in Java after every row is read, which lets rows with a null event
			// type be kept; a SQL != clause would drop them.
			Log.d(TAG, "queryAll: queryAllHighlights: 2");
			List<Collection> collectionList = new ArrayList<>();
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(URI.getContentUri(context), null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						Collection fromCursor = Collection.createFromCursor(cursor);
						if (fromCursor != null) {
							if (!"event_type_location".equals(fromCursor.getEventType())) {
								Log.i(TAG, "queryAllHighlights: fromCursor.getEventType(): " + fromCursor.getEventType() + ", fromCursor." + fromCursor.getTitle());
								if ( !collectionList.contains(fromCursor)) {
									collectionList.add(fromCursor);
								}
							}
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			return collectionList;
		}

		/**
		 * Observed variant of queryAllLocations, with its one-shot observer on the LOCATIONS_QUERY
		 * handler.
		 */
		public static List<Collection> queryAllLocations(final Context context, final Runnable onChanged) {
			Log.d(TAG, "queryAllLocations: 1");
			final ContentResolver contentResolver = context.getContentResolver();
			contentResolver.registerContentObserver(URI.getContentUri(context), true, new ContentObserver(ThreadFactory.getHandler("LOCATIONS_QUERY")) {

				@Override
				public boolean deliverSelfNotifications() {
					return super.deliverSelfNotifications();
				}

				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
				}

				@Override
				public void onChange(boolean selfChange, Uri uri) {
					super.onChange(selfChange, uri);
					contentResolver.unregisterContentObserver(this);
					if (onChanged != null) {
						onChanged.run();
					}
				}
			});
			return queryAllLocations(context);
		}

		/**
		 * Returns only collections whose event type is exactly "event_type_location". A null event
		 * type never matches.
		 */
		public static List<Collection> queryAllLocations(Context context) {

			// Filters in Java after reading every row, the same way queryAllHighlights does; only
			// the comparison is reversed.
			Log.d(TAG, "queryAll: queryAllLocations: 2");
			List<Collection> collectionList = new ArrayList<>();
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(URI.getContentUri(context), null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						Collection fromCursor = Collection.createFromCursor(cursor);
						if (fromCursor != null) {
							if ("event_type_location".equals(fromCursor.getEventType())) {
								Log.i(TAG, "queryAllLocations: fromCursor.getEventType(): " + fromCursor.getEventType() + ", fromCursor." + fromCursor.getTitle());
								if ( !collectionList.contains(fromCursor)) {
									collectionList.add(fromCursor);
								}
							}
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			return collectionList;
		}

		/**
		 * Fetches the listed collections in one OR query built like the one in Medias.queryAll.
		 * Results come in provider order, not list order. An empty list returns at once, so the
		 * provider is never asked with an empty selection.
		 */
		public static List<Collection> queryAll(Context context, List<String> collectionIdList) {
			List<Collection> collectionList1 = new ArrayList<>();
			if (collectionIdList.isEmpty()) {
				return collectionList1;
			}
			List<String> selectionArgsList = new ArrayList<>();
			StringBuilder whereStatement = new StringBuilder();
			if (!collectionIdList.isEmpty()) {
				selectionArgsList.add(collectionIdList.get(0));
				whereStatement.append(CollectionColumns.COLLECTION_ID + " = ?");
			}
			for (int i = 1; i < collectionIdList.size(); ++i) {
				selectionArgsList.add(collectionIdList.get(i));
				whereStatement.append(" OR " + CollectionColumns.COLLECTION_ID + " = ? ");
			}

			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(URI.getContentUri(context), null, whereStatement.toString(), selectionArgsList.toArray(new String[0]), null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						collectionList1.add(Collection.createFromCursor(cursor));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			return collectionList1;
		}

		/**
		 * Depth-first expansion into leaf ids, appended to the caller's list, which is not cleared
		 * first. A collection with no sub-collection ids adds itself; a collection with children
		 * adds only the leaves below it. For example, A with children [B, C], where B is a leaf
		 * and C has child D, gives [B, D]. An id with no row adds nothing, and each visited id
		 * costs one provider query.
		 */
		public static void getCollectionIdList(Context context, String collectionId, List<String> collectionIdList) {
			Collection collection = query(context, collectionId);
			if (collection != null) {
				if (collection.getSubCollectionIdList() == null ||
						collection.getSubCollectionIdList().isEmpty()) {
					collectionIdList.add(collection.getCollectionId());
				} else {
					for (String subCollectionId: collection.getSubCollectionIdList()) {
						getCollectionIdList(context, subCollectionId, collectionIdList);
					}
				}
			}
		}

		/**
		 * Builds, but does not store, a new AUTO collection in NEW status whose collection_id is
		 * the next output file path from AlbumStoryUtils, with requestTime set to the current
		 * wall-clock milliseconds. Call insertOrUpdate to persist it.
		 */
		public static Collection createNewCollection(Context context, long eventStartTime, long eventEndTime, String eventType) {
			AlbumStoryUtils.OutputFile outputFile = AlbumStoryUtils.getNextManualVideoStoryOutputFilePath(context);
			return new Collection()
					.setCollectionId(outputFile.getFilePath())
					.setType(Type.AUTO)
					.setCurrentStatus(Status.NEW)
					.setRequestTime(System.currentTimeMillis())
					.setEventStartTime(eventStartTime)
					.setEventEndTime(eventEndTime)
					.setEventType(eventType)
					.setViewState(ViewState.DEFAULT);
		}

		public interface CollectionColumns {

			@PrimaryKey
			@ColumnType(ColumnTypeEnum.INTEGER)
			String _ID = "_id";

			@ColumnType(ColumnTypeEnum.TEXT)
			String COLLECTION_ID = "collection_id";

			@ColumnType(ColumnTypeEnum.TEXT)
			String TYPE = "type";

			@ColumnType(ColumnTypeEnum.TEXT)
			String CURRENT_STATUS = "current_status";

			@ColumnType(ColumnTypeEnum.TEXT)
			String COVER_PHOTO = "cover_photo";

			@ColumnType(ColumnTypeEnum.TEXT)
			String TITLE = "title";

			@ColumnType(ColumnTypeEnum.TEXT)
			String TITLE_TYPE = "title_type";

			@ColumnType(ColumnTypeEnum.TEXT)
			String SUBTITLE = "subtitle";

			@ColumnType(ColumnTypeEnum.TEXT)
			String BOOK_COVER_PHOTO = "book_cover_photo";

			@ColumnType(ColumnTypeEnum.INTEGER)
			String NUMBER_OF_PAGES = "number_of_pages";

			@ColumnType(ColumnTypeEnum.INTEGER)
			String NUMBER_OF_PHOTOS = "number_of_photos";

			@ColumnType(ColumnTypeEnum.INTEGER)
			String EVENT_START_TIME = "event_start_time";

			@ColumnType(ColumnTypeEnum.INTEGER)
			String EVENT_END_TIME = "event_end_time";

			@ColumnType(ColumnTypeEnum.TEXT)
			String EVENT_TYPE = "event_type";

			@ColumnType(ColumnTypeEnum.TEXT)
			String ADDRESS_LIST = "address_list";

			@ColumnType(ColumnTypeEnum.INTEGER)
			String MEDIAN_SUB_COLLECTION = "median_sub_collection";

			@ColumnType(ColumnTypeEnum.TEXT)
			String STYLE = "style";

			@ColumnType(ColumnTypeEnum.TEXT)
			String ANALYSIS_TYPE = "analysis_type";

			@ColumnType(ColumnTypeEnum.INTEGER)
			String EVENT_SEARCH_ID = "event_search_id";

			@ColumnType(ColumnTypeEnum.TEXT)
			String BOOK_COVER_PHOTO_SET_BY = "book_cover_photo_set_by";

			@ColumnType(ColumnTypeEnum.INTEGER)
			String REQUEST_TIME = "request_time";

			@ColumnType(ColumnTypeEnum.INTEGER)
			String RETRY_COUNT = "retry_count";

			@ColumnType(ColumnTypeEnum.INTEGER)
			String SELECTED_PHOTO_COUNT = "selected_photo_count";

			@ColumnType(ColumnTypeEnum.INTEGER)
			String FIRST_EMPTY_PAGE = "first_empty_page";

			@ColumnType(ColumnTypeEnum.TEXT)
			String SUB_COLLECTION_ID_LIST = "sub_collection_id_list";

			@ColumnType(ColumnTypeEnum.TEXT)
			String VIEW_STATE = "view_state";

			@ColumnType(ColumnTypeEnum.TEXT)
			String CURATION_MODE = "curation_mode";

			@ColumnType(ColumnTypeEnum.TEXT)
			String STORY_MODE = "story_mode";

			@ColumnType(ColumnTypeEnum.INTEGER)
			String MINIMUM_PAGE_LIMIT = "minimum_page_limit";

			@ColumnType(ColumnTypeEnum.INTEGER)
			String MAXIMUM_PAGE_LIMIT = "maximum_page_limit";

			@ColumnType(ColumnTypeEnum.INTEGER)
			String MINIMUM_SWEET_SPOT_LIMIT = "minimum_sweet_spot_limit";

			@ColumnType(ColumnTypeEnum.INTEGER)
			String MAXIMUM_SWEET_SPOT_LIMIT = "maximum_sweet_spot_limit";

			@ColumnType(ColumnTypeEnum.INTEGER)
			String SWEET_SPOT_LIMIT = "sweet_spot_limit";

			@ColumnType(ColumnTypeEnum.INTEGER)
			String AVERAGE_PHOTOS_PER_PAGE = "average_photos_per_page";

			@ColumnType(ColumnTypeEnum.TEXT)
			String COVER_TEMPLATE = "cover_template";

			/**
			 * The only REAL column in this schema, matching the Double field currentProgress.
			 */
			@ColumnType(ColumnTypeEnum.REAL)
			String CURRENT_PROGRESS = "current_progress";

		}

	}

	/**
	 * Grouping columns that media rows gain through Medias.MediaColumns; they are held as Long
	 * fields in Media.
	 */
	public interface GroupColumns {

		@ColumnType(ColumnTypeEnum.INTEGER)
		String SIMILARITY_GROUP = "similarity_group";

		@ColumnType(ColumnTypeEnum.INTEGER)
		String LOCATION_GROUP = "location_group";

		@ColumnType(ColumnTypeEnum.INTEGER)
		String MICRO_TIME_GROUP = "micro_time_group";

		@ColumnType(ColumnTypeEnum.INTEGER)
		String SUB_COLLECTION = "sub_collection";

		@ColumnType(ColumnTypeEnum.INTEGER)
		String ROUGH_SIMILARITY_GROUP = "rough_similarity_group";

	}

	/**
	 * Cover-candidate flag on media rows, held in Media as a Long.
	 */
	public interface PageGroupColumns {

		@ColumnType(ColumnTypeEnum.INTEGER)
		String IS_COVER_CANDIDATE = "is_cover_candidate";

	}

	/**
	 * A media row of one collection. It wraps a base MediaDescriptorDatabase.Media and adds the
	 * collection id and grouping values. The wrapped media must be set before getContentValues or
	 * getUniqueId is called, because both dereference it.
	 */
	public static class Media {

		@Column(CollectionMediaColumns._COLLECTION_MEDIA_ID)
		private Long _collectionMediaId;

		@Column(CollectionMediaColumns.COLLECTION_ID)
		private String collectionId;

		@Column(GroupColumns.SIMILARITY_GROUP)
		private Long similarityGroup;

		@Column(GroupColumns.LOCATION_GROUP)
		private Long locationGroup;

		@Column(GroupColumns.MICRO_TIME_GROUP)
		private Long microTimeGroup;

		@Column(GroupColumns.ROUGH_SIMILARITY_GROUP)
		private Long roughSimilarityGroup;

		@Column(GroupColumns.SUB_COLLECTION)
		private Long subCollection;

		@Column(PageGroupColumns.IS_COVER_CANDIDATE)
		private Long isCoverCandidate;

		private MediaDescriptorDatabase.Media media;

		public Media() {}

		public Media(String collectionId, MediaDescriptorDatabase.Media media) {
			this.collectionId = collectionId;
			this.media = media;
		}

		public Long getSimilarityGroup() {
			return similarityGroup;
		}

		public Media setSimilarityGroup(Long similarityGroup) {
			this.similarityGroup = similarityGroup;
			return this;
		}

		public MediaDescriptorDatabase.Media getMedia() {
			return media;
		}

		public Media setMedia(MediaDescriptorDatabase.Media media) {
			this.media = media;
			return this;
		}

		/**
		 * Merges this object's annotated values with the wrapped media's values. The media's
		 * values are added last, so they win on any shared column name. _collection_media_id is
		 * then removed, so a write never sets the row id.
		 */
		public ContentValues getContentValues() {
			ContentValues cv = DBUtils.getContentValues(this);
			ContentValues contentValues = new ContentValues();
			contentValues.putAll(cv);
			contentValues.putAll(media.getContentValues());
			contentValues.remove(CollectionMediaColumns._COLLECTION_MEDIA_ID);
			return contentValues;
		}

		/**
		 * Key pair for UNIQUE_ID_COLUMN in its placeholder order: the collection id, then the
		 * wrapped media's file path.
		 */
		public String[] getUniqueId() {
			return new String[] {getCollectionId(), getMedia().getFilePath()};
		}

		public Long getLocationGroup() {
			return locationGroup;
		}

		public Media setLocationGroup(Long locationGroup) {
			this.locationGroup = locationGroup;
			return this;
		}

		/**
		 * Reads the same row twice: once into the base media, and once into this object's fields
		 * through the combined MediaColumns. The cursor position is not changed.
		 */
		public static Media createFromCursor(Cursor cursor) {

			MediaDescriptorDatabase.Media fromCursor = MediaDescriptorDatabase.Media.createFromCursor(cursor);
			Media cmd = new Media();
			DBUtils.setFieldsFromCursor(cursor, cmd, Medias.MediaColumns.class);
			cmd.setMedia(fromCursor);
			return cmd;

		}


		public String getCollectionId() {
			return collectionId;
		}

		public Media setCollectionId(String collectionId) {
			this.collectionId = collectionId;
			return this;
		}

		public Long getRoughSimilarityGroup() {
			return roughSimilarityGroup;
		}

		public Media setRoughSimilarityGroup(Long roughSimilarityGroup) {
			this.roughSimilarityGroup = roughSimilarityGroup;
			return this;
		}

		public Long getMicroTimeGroup() {
			return microTimeGroup;
		}

		public Media setMicroTimeGroup(Long microTimeGroup) {
			this.microTimeGroup = microTimeGroup;
			return this;
		}

		public Long getSubCollection() {
			return subCollection;
		}

		public Media setSubCollection(Long subCollection) {
			this.subCollection = subCollection;
			return this;
		}

		public Long getIsCoverCandidate() {
			return isCoverCandidate;
		}

		public Media setIsCoverCandidate(Long isCoverCandidate) {
			this.isCoverCandidate = isCoverCandidate;
			return this;
		}
	}

}
