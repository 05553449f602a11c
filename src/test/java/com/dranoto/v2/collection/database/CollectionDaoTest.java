/*
 * Tests the book database through the static facade classes Collections, Pages and PhotoBooks of
 * CollectionMediaDescriptorDatabase, and through CollectionMediaDescriptorDatabaseOld, under
 * Robolectric on SDK 35. Cases cover merging a partial collection into a stored one, overlap
 * queries by time span and type, page rows and cover pages of a book, and the derived
 * selected-photo count and first empty page. Others cover list queries with limit and offset,
 * clearing incomplete books, and highlight versus location lists. LiveData results are read by two
 * observer helpers, which idle the main looper until a value arrives.
 */
package com.dranoto.v2.collection.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabaseOld;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collection;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.CollectionWithIxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collections;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTraParameters;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PageType;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PhotoBooks;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Status;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.UserEditStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The book database through the facade the engines call (CollectionMediaDescriptorDatabase), on
 * the committed schema and the hand-written DAO.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class CollectionDaoTest {
    /**
     * Set before each test from the Robolectric application; every facade call takes it.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void collectionMergeKeepsStoredValuesAndDuplicateQueryFindsOverlaps() {
        Collection collection = new Collection();
        collection.setCollectionId("trip");
        collection.setEventType("collection_type_basic");
        collection.setEventStartTime(1000L);
        collection.setEventEndTime(2000L);
        // The first insert stores the type and the time span, while the second one below stores
        // only a title.
        Collections.insertOrUpdate(context, collection);

        Collection titled = new Collection();
        titled.setCollectionId("trip");
        titled.setTitle("Kyoto");
        // Same id with only a title set: the merge must add the title yet keep the stored start
        // time, so fields left unset in an update do not overwrite stored ones.
        Collections.insertOrUpdate(context, titled);

        Collection stored = Collections.query(context, "trip");
        assertEquals("Kyoto", stored.getTitle());
        assertEquals(Long.valueOf(1000L), stored.getEventStartTime());

        // The stored span is 1000 to 2000: 1500 to 3000 overlaps its end and 500 to 3000 contains
        // it, so both match. 2500 to 3000 starts after it and a different event type is excluded,
        // so neither of those matches.
        assertEquals(1, Collections.queryForDuplicate(context, 1500, 3000, "collection_type_basic").size());
        assertEquals(1, Collections.queryForDuplicate(context, 500, 3000, "collection_type_basic").size());
        assertEquals(0, Collections.queryForDuplicate(context, 2500, 3000, "collection_type_basic").size());
        assertEquals(0, Collections.queryForDuplicate(context, 1500, 3000, "collection_type_location").size());
    }

    @Test
    public void pagesOfOneBookShareRowsBySamePhotoAndCoverByItemOrder() {
        // A completed 10-page book that all pages below belong to.
        IxriTra book = book("book-pages", 10L, Status.COMPLETED);
        PhotoBooks.insert(context, book);

        Pages.insertOrUpdate(context, page("book-pages", 0, "/photos/a.jpg"));
        Pages.insertOrUpdate(context, page("book-pages", 1, "/photos/b.jpg"));
        // Same photo as index 0, so this updates that row instead of adding one; the row then
        // carries index 3, as the query for indexes 2 and 3 shows.
        Pages.insertOrUpdate(context, page("book-pages", 3, "/photos/a.jpg"));
        Pages.insertOrUpdate(context, page("book-pages", 4, "/photos/c.jpg"));

        List<Page> pages = Pages.queryAll(context, "book-pages");
        assertEquals(3, pages.size());
        assertEquals(Long.valueOf(3L), Pages.queryAll(context, "book-pages", new int[]{2, 3}).get(0).getPageIndex());
        assertArrayEquals(new boolean[]{true, false}, Pages.isPageEmpty(context, book, 2));

        // Asking twice for item order 0 must give the same row id. Afterwards a COVER page is
        // found, although every page inserted above was of type BOOK.
        Page cover = Pages.queryCoverPage(context, "book-pages", 0);
        assertEquals(cover.getId(), Pages.queryCoverPage(context, "book-pages", 0).getId());
        assertEquals(PageType.COVER, Pages.query(context, "book-pages", PageType.COVER).get(0).getPageType());

        // Recomputes the book's derived fields from its pages: three distinct photos give a count
        // of 3, and with rows at indexes 1, 3 and 4 the first empty page is 0.
        book.editor().updateSelectedPhotoCountAndFirstEmptyPage(context);
        IxriTra stored = PhotoBooks.query(context, "book-pages");
        assertEquals(Long.valueOf(3L), stored.getSelectedPhotoCount());
        assertEquals(Long.valueOf(0L), stored.getFirstEmptyPage());
    }

    @Test
    public void bookListsTakeALimitAndAnOffsetNewestFirstAndIncompleteBooksAreCleared() throws InterruptedException {
        IxriTra saved = book("book-saved", 30L, Status.COMPLETED);
        // Last-modified times 500 and 600 set the newest-first order of the lists below.
        saved.setLastModified(500L);
        PhotoBooks.insert(context, saved);
        IxriTra thin = book("book-thin", 10L, Status.COMPLETED);
        thin.setLastModified(600L);
        PhotoBooks.insert(context, thin);
        // Unlike book-saved, this book has no last-modified time, and the lists below leave it
        // out.
        PhotoBooks.insert(context, book("book-unsaved", 30L, Status.COMPLETED));
        // In progress with no saved user edit; it is the one book deleteIncomplete is expected to
        // remove.
        PhotoBooks.insert(context, book("book-running", 30L, Status.ON_PROGRESS));
        IxriTra edited = book("book-edited", 30L, Status.ON_PROGRESS);
        // Also in progress, but marked as saved by the user, so deleteIncomplete keeps it.
        edited.setUserEditStatus(UserEditStatus.SAVED);
        PhotoBooks.insert(context, edited);

        // A limit of 24 returns both listed books newest first: thin at 600 before saved at 500.
        assertEquals(Arrays.asList("book-thin", "book-saved"), ids(PhotoBooks.queryAll(context, 24, true, true)));
        // Limit 1 at offset 1 skips thin and returns saved.
        assertEquals(Arrays.asList("book-saved"), ids(PhotoBooks.queryAll(context, 1, 1, true, true)));

        assertEquals(1, PhotoBooks.deleteIncomplete(context));
        assertNull(PhotoBooks.query(context, "book-running"));
        assertNotNull(PhotoBooks.query(context, "book-edited"));
    }

    @Test
    public void aBookThatDoesNotStartWithASinglePageHasItsFirstEmptyPageAfterItsPhotos() {
        IxriTra book = book("book-spread-start", 10L, Status.COMPLETED);
        // The book opens on a spread instead of a single page.
        book.setStartWithSinglePage(false);
        PhotoBooks.insert(context, book);

        Pages.insertOrUpdate(context, page("book-spread-start", 1, "/photos/a.jpg"));
        Pages.insertOrUpdate(context, page("book-spread-start", 2, "/photos/b.jpg"));
        // Photos sit at indexes 1, 2 and 3 and index 0 is left without a row.
        Pages.insertOrUpdate(context, page("book-spread-start", 3, "/photos/c.jpg"));

        book.editor().updateSelectedPhotoCountAndFirstEmptyPage(context);
        // Index 0 is not reported as empty here; the first empty page comes right after the last
        // photo, 3 + 1 = 4.
        assertEquals(Long.valueOf(4L), PhotoBooks.query(context, "book-spread-start").getFirstEmptyPage());
    }

    @Test
    public void highlightsAreTheCollectionsThatAreNotLocations() throws InterruptedException {
        Collection party = new Collection();
        party.setCollectionId("party");
        party.setEventType("event_type_basic");
        Collections.insertOrUpdate(context, party);
        Collection paris = new Collection();
        paris.setCollectionId("paris");
        paris.setEventType("event_type_location");
        Collections.insertOrUpdate(context, paris);

        // The basic event type lands only in the highlight list and the location type only in the
        // location list.
        assertEquals(Arrays.asList("party"), collectionIds(Collections.queryAllHighlights(context)));
        assertEquals(Arrays.asList("paris"), collectionIds(Collections.queryAllLocations(context)));
    }

    @Test
    public void theOldIdListQueryGivesNoCollectionsForNoIds() {
        CollectionMediaDescriptorDatabaseOld.Collections.insertOrUpdate(context,
                new CollectionMediaDescriptorDatabaseOld.Collection().setCollectionId("trip"));

        assertEquals(1, CollectionMediaDescriptorDatabaseOld.Collections.queryAll(context, Arrays.asList("trip")).size());
        // An empty id list gives no collections, even though one collection is stored.
        assertEquals(0, CollectionMediaDescriptorDatabaseOld.Collections.queryAll(context, new ArrayList<String>()).size());
    }

    /**
     * Observes forever and idles the main looper in 20 ms steps, up to 100 times (about two
     * seconds), until the first value arrives; the list is empty if nothing was delivered.
     */
    private List<String> collectionIds(LiveData<List<CollectionWithIxriTra>> liveData) throws InterruptedException {
        final List<String> ids = new ArrayList<>();
        // A one-element array, because the lambda cannot assign a captured local boolean but can
        // set an array element.
        final boolean[] delivered = {false};
        liveData.observeForever(collections -> {
            for (CollectionWithIxriTra collection : collections) {
                ids.add(collection.getCollection().getCollectionId());
            }
            delivered[0] = true;
        });
        for (int i = 0; i < 100 && !delivered[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ids;
    }

    /**
     * Same polling scheme as collectionIds, for lists of books.
     */
    private List<String> ids(LiveData<List<IxriTra>> liveData) throws InterruptedException {
        final List<String> ids = new ArrayList<>();
        final boolean[] delivered = {false};
        liveData.observeForever(books -> {
            for (IxriTra book : books) {
                ids.add(book.getIxriTraId());
            }
            delivered[0] = true;
        });
        // The query runs on Room's background executor and is delivered on the main looper.
        for (int i = 0; i < 100 && !delivered[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ids;
    }

    /**
     * Each book gets its own source collection id and fresh default parameters; last-modified time
     * and user-edit status are left for the tests to set.
     */
    private static IxriTra book(String id, long pages, Status status) {
        IxriTra book = new IxriTra();
        book.setIxriTraId(id);
        book.setSourceCollectionId("collection-" + id);
        book.setIxriTraParameters(new IxriTraParameters());
        book.setNumberOfPages(pages);
        book.setCurrentStatus(status);
        book.setRequestTime(System.currentTimeMillis());
        return book;
    }

    /**
     * Every page is a BOOK page on spread 1; only the book, the index and the photo path vary.
     */
    private static Page page(String bookId, int index, String path) {
        Page page = new Page();
        page.setIxriTraId(bookId);
        page.setPageType(PageType.BOOK);
        page.setPageIndex(index);
        page.setSpread(1);
        page.setFilePath(path);
        return page;
    }
}
