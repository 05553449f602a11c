package com.dranoto.v2.ixritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTraParameters;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PageType;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PhotoBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class IxriTraEngineTest {

    @Test
    public void pageLimitsSetByTheAppOverrideTheBookParameters() {
        Context context = RuntimeEnvironment.getApplication();
        IxriTraEngine.updatePageLimit(26, 40);
        IxriTraEngine.setStartWithSinglePage(false);
        try {
            List<IxriTraParameters> parameters = IxriTraEngine.loadIxriTraParameters(context, null);
            assertFalse(parameters.isEmpty());
            for (IxriTraParameters parameter : parameters) {
                assertEquals(Long.valueOf(26), parameter.getMinimumPageLimit());
                assertEquals(Long.valueOf(40), parameter.getMaximumPageLimit());
                assertFalse(parameter.isStartWithSinglePage());
            }
        } finally {
            IxriTraEngine.updatePageLimit(0, 0);
            IxriTraEngine.setStartWithSinglePage(true);
        }
    }

    @Test
    public void spreadsAreAddedMovedAndDeletedKeepingThePhotosInOrder() {
        Context context = RuntimeEnvironment.getApplication();
        IxriTra book = new IxriTra();
        book.setIxriTraId("spread-book");
        book.setIxriTraParameters(new IxriTraParameters());
        book.setNumberOfPages(8L);
        PhotoBooks.insert(context, book);
        for (int index = 0; index < 8; index++) {
            Page page = new Page();
            page.setIxriTraId("spread-book");
            page.setPageType(PageType.BOOK);
            page.setPageIndex(index);
            page.setSpread(1);
            page.setFilePath("p" + index);
            Pages.insertOrUpdate(context, page);
        }
        IxriTraEngine engine = IxriTraEngine.getInstance();

        engine.addPageSpread(context, book, 1, null);
        assertEquals("{0=p0, 1=p1, 2=p2, 5=p3, 6=p4, 7=p5, 8=p6, 9=p7}", layout(context));
        assertEquals(Long.valueOf(10L), PhotoBooks.query(context, "spread-book").getNumberOfPages());

        engine.movePageSpread(context, book, 5, 1);
        assertEquals("{0=p0, 1=p3, 2=p4, 3=p1, 4=p2, 7=p5, 8=p6, 9=p7}", layout(context));

        engine.deletePageSpread(context, book, 3);
        assertEquals("{0=p0, 1=p3, 2=p4, 5=p5, 6=p6, 7=p7}", layout(context));
        assertEquals(Long.valueOf(8L), PhotoBooks.query(context, "spread-book").getNumberOfPages());
        assertEquals(Long.valueOf(3L), PhotoBooks.query(context, "spread-book").getFirstEmptyPage());
    }

    private static String layout(Context context) {
        Map<Long, String> pages = new TreeMap<>();
        for (Page page : Pages.queryAll(context, "spread-book")) {
            pages.put(page.getPageIndex(), page.getFilePath());
        }
        return pages.toString();
    }
}
