/*
 * Checks two stores on a Robolectric application: the preview-URL store keyed by book and page,
 * and the preferences content provider. The first test makes all its store calls on one worker
 * thread and hands the results back through a Future as strings. The second writes through the
 * content resolver and reads back through the Preferences helper.
 */
package com.dranoto.v3.preference;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;

import com.dranoto.common.sp.SharedPreferences.Preference;
import com.dranoto.common.sp.SharedPreferences.Preferences;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The uploaded preview URLs the print order refers to; the database refuses the main thread, so
 * the calls run on a worker as the upload does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class PreferenceStoreTest {

    @Test
    public void aSecondPushForTheSamePageReplacesTheUrl() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final IxriTra book = new IxriTra();
        book.setIxriTraId("preview-book");
        Future<String[]> result = Executors.newSingleThreadExecutor().submit(() -> {
            // The first push creates the spine entry; the second push uses the same book and page,
            // so it should hit that entry again.
            PreviewUrl first = PreferenceStore.getInstance().pushPreviewUrl(context, book, "spine", "https://store.example/a.png");
            PreviewUrl second = PreferenceStore.getInstance().pushPreviewUrl(context, book, "spine", "https://store.example/b.png");
            // A different page key of the same book, to show that replacing the spine URL leaves
            // other pages alone.
            PreferenceStore.getInstance().pushPreviewUrl(context, book, "jacket.back.cover", "https://store.example/c.png");
            // Packs the id check and both reads into strings so the asserts run on the test
            // thread; an assert failing inside the lambda would only surface as an
            // ExecutionException from get.
            return new String[]{String.valueOf(first.getId() == second.getId()),
                    PreferenceStore.getInstance().getPreviewUrl(context, book, "spine").getPreviewUrl(),
                    PreferenceStore.getInstance().getPreviewUrl(context, book, "jacket.back.cover").getPreviewUrl()};
        });
        // get blocks until the worker is done and rethrows any failure from it wrapped in an
        // ExecutionException.
        String[] values = result.get();
        // Equal ids mean the second push updated the spine entry instead of adding another.
        assertEquals("true", values[0]);
        assertEquals("https://store.example/b.png", values[1]);
        assertEquals("https://store.example/c.png", values[2]);
    }

    @Test
    public void anUpdateBySelectionChangesTheSelectedPreference() {
        Context context = RuntimeEnvironment.getApplication();
        // Seeds the row that the update below selects: key theme, with a String value of light.
        Preferences.insertOrUpdate(context, new Preference("theme", "java.lang.String", "light"));
        ContentValues values = new ContentValues();
        values.put(Preferences.PreferenceColumns.VALUE, "dark");

        // Goes through the content resolver rather than the Preferences helper, so the provider's
        // own update path runs, selecting by the key column with a bound argument.
        context.getContentResolver().update(Preferences.URI.getContentUri(context), values,
                Preferences.PreferenceColumns.KEY + " = ?", new String[]{"theme"});

        // Reading back through the helper's query shows the provider update reached the same store
        // the helper reads.
        assertEquals("dark", Preferences.query(context, "theme").getValue());
    }
}
