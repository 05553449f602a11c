package ai.ixritra.product.lib.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A page photo passes the DPI check when its crop, printed at the small book size of
 * book.size.json, reaches that size's minimum DPI.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DpiCheckTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private Page pageWithPhoto(int size) throws Exception {
        File file = folder.newFile("photo" + size + ".png");
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Page page = new Page();
        page.setFilePath(file.getPath());
        page.setSourceRect(new Page.Rect().setLeft(0).setTop(0).setRight(1).setBottom(1));
        // A full left page: the layout x range is half of the spread.
        page.setLayoutRect(new Page.Rect().setLeft(0).setTop(0).setRight(0.5).setBottom(1));
        return page;
    }

    @Test
    public void smallPhotoOnAFullPageIsLowResolution() throws Exception {
        // 20 cm is 7.87 in: 300 px give about 38 dpi, 1600 px about 203 dpi, against 150.
        assertFalse(InternalIxriTraEngineKt.dpiCheck(pageWithPhoto(300), context));
        assertTrue(InternalIxriTraEngineKt.dpiCheck(pageWithPhoto(1600), context));
    }
}
