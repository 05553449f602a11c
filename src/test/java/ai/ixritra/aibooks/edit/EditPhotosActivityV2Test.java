package ai.ixritra.aibooks.edit;

import static org.junit.Assert.assertEquals;

import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.products.ProductUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.puppibook.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The prints editor as the picker opens it for a new project of regular prints: one page a
 * photo, the quantity control, and delete, which never removes the last page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPhotosActivityV2Test {

    private static final String CATALOGUE = "{\"baseUrl\":\"http://127.0.0.1:1/\",\"categories\":[],\"products\":["
            + "{\"id\":5,\"sku\":\"PRINT-4x6\",\"name\":\"Prints\",\"printType\":\"regularprint\",\"editMethod\":\"prints\",\"mop\":0,"
            + "\"specifications\":{\"rotatable\":true,\"min\":{\"dpi\":150},\"max\":{\"photos\":100},"
            + "\"dimensions\":{\"surfaces\":[{\"width\":152,\"height\":102}]}}}]}";

    private final Context context = RuntimeEnvironment.getApplication();

    private String photo(String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    @Before
    public void setUp() throws Exception {
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "prod_products.json"))) {
            writer.write(CATALOGUE);
        }
        ProductUtils.loadProductsFromCache(context);
        ((StoryApplication) context).setSelectedProduct(ProductUtils.getProductMap().get(5));
    }

    @Test
    public void deleteKeepsTheLastPage() throws Exception {
        Intent intent = new Intent(context, EditPhotosActivityV2.class);
        intent.putStringArrayListExtra("photos", new ArrayList<>(Arrays.asList(photo("a.jpg"), photo("b.jpg"))));
        EditPhotosActivityV2 activity = Robolectric.buildActivity(EditPhotosActivityV2.class, intent).setup().get();

        ViewPager pages = activity.findViewById(R.id.view_pager);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frm_quantity).getVisibility());

        activity.findViewById(R.id.iv_delete).performClick();
        assertEquals(1, pages.getAdapter().getCount());
        activity.findViewById(R.id.iv_delete).performClick();
        assertEquals(1, pages.getAdapter().getCount());
    }
}
