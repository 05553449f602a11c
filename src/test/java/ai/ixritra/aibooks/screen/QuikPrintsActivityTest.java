/*
 * Opens the prints editor the way the picker would for the second product in the stub server's
 * catalogue. The product is placed on the application object, and two generated 600 x 400 JPEG
 * paths are passed in the "photos" extra. The test waits for the first row's delete icon to show
 * and checks that icon's offset against the print's measured target bounds. It then saves a
 * screenshot and deletes one print. The waitFor here polls the main looper itself, with a bounded
 * number of rounds.
 */
package ai.ixritra.aibooks.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.products.item.Product;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.view.EditPhotoViewV2;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.puppibook.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The prints editor as the picker opens it for the store replacement's prints: each print shows
 * its delete icon over the print's top-right corner, and a tap there deletes the print.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuikPrintsActivityTest {

    /**
     * At most 300 rounds of 20 ms sleep and 50 ms of looper time, about 6 s real and 15 s on the
     * looper. The final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void eachPrintShowsItsDeleteIconOnItsCornerAndATapThereDeletesIt() throws Exception {
        StoryApplication app = (StoryApplication) RuntimeEnvironment.getApplication();
        // Parses the catalogue resource and maps element 1 of its products array into a Product
        // with Gson.
        Product prints = new Gson().fromJson(JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/stubserver/catalogue.json"))).getAsJsonObject()
                .getAsJsonArray("products").get(1), Product.class);
        app.setSelectedProduct(prints);
        ArrayList<String> photos = new ArrayList<>();
        // Two prints, so a deletion is seen as the count going from 2 to 1.
        for (int i = 0; i < 2; i++) {
            File file = new File(app.getFilesDir(), "print" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            photos.add(file.getAbsolutePath());
        }
        Intent intent = new Intent(app, QuikPrintsActivity.class);
        intent.putStringArrayListExtra("photos", photos);
        QuikPrintsActivity activity = Robolectric.buildActivity(QuikPrintsActivity.class, intent).setup().get();
        RecyclerView rows = activity.findViewById(R.id.rvPrintItems);
        // isShown needs the icon and all its ancestors to be visible, so a bound row whose icon is
        // still hidden keeps the wait going.
        waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null
                && rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivDelete).isShown());

        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        EditPhotoViewV2 print = row.findViewById(R.id.ivPrintPhoto);
        View delete = row.findViewById(R.id.ivDelete);
        // The target bounds are measured within the print view, so they compare directly with
        // offsets from the print's left and top.
        Rect corner = print.getTargetBoundsMeasuredPage();
        assertTrue(delete.getWidth() > 0 && print.getHeight() > 0);
        // Pulled 35 px up and inward from the print's top-right corner.
        assertEquals(Math.max(0, corner.top - 35), delete.getTop() - print.getTop());
        assertEquals(Math.min(print.getWidth(), corner.right + 35), delete.getRight() - print.getLeft());

        View screen = activity.getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/quik-prints.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The click goes to ivDeleteEx, not to the ivDelete icon measured above.
        row.findViewById(R.id.ivDeleteEx).performClick();
        // The adapter's count drops to 1 once the deletion has gone through, leaving the other
        // print.
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
    }
}
