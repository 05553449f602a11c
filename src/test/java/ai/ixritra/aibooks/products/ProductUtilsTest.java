/*
 * Writes a fixed JSON catalogue into the app's files directory before each test and has
 * ProductUtils load it, so every test starts from the same product, SKU and category maps. The
 * tests then check three things: lookups and category expansion, the print-type predicates that
 * pick an editor, and the print size and bleed factor taken from a product's surface
 * specifications. They also check price formatting with the catalogue currency or without one, and
 * that a load with no cache file keeps what was loaded before. ProductUtils holds this state in
 * static members, so each test relies on setUp's reload rather than on state left by an earlier
 * test.
 */
package ai.ixritra.aibooks.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ai.ixritra.aibooks.products.item.Category;
import ai.ixritra.aibooks.products.item.Product;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The catalogue as the home screen caches it (files/prod_products.json), read back by
 * ProductUtils, and the print-type, geometry and price rules the catalogue and editors rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductUtilsTest {

    /**
     * Four products with ids 1, 2, 3 and 5; there is no id 4. The category lists 2, 1 and 99, and
     * 99 has no product. Product 2's surface is 200 x 150 with a target at -3,-3 sized 206 x 156,
     * which is 3 mm past each edge. Product 5's surface has no target.
     */
    private static final String CATALOGUE = "{\"baseUrl\":\"https://store.example/\","
            + "\"currency\":{\"code\":\"GBP\",\"left\":\"£\",\"right\":\"\",\"decimals\":2},"
            + "\"homePageDisplayStyle\":\"vertical\","
            + "\"categories\":[{\"categoryId\":7,\"name\":\"Prints\",\"slug\":\"prints\",\"products\":[2,1,99]}],"
            + "\"products\":["
            + "{\"id\":1,\"sku\":\"BOOK-SQ\",\"name\":\"Square book\",\"printType\":\"ixritra\",\"direction\":\"rtl\","
            + "\"payment\":{\"prices\":[{\"price\":25.0}]}},"
            + "{\"id\":2,\"sku\":\"MPSS-4\",\"name\":\"Collage\",\"printType\":\"MPSS\",\"templates\":true,"
            + "\"specifications\":{\"rotatable\":true,\"base\":{\"dpi\":300},\"dimensions\":{\"surfaces\":[{\"width\":200,\"height\":150,"
            + "\"target\":{\"x\":-3,\"y\":-3,\"width\":206,\"height\":156}}]}}},"
            + "{\"id\":3,\"sku\":\"QP\",\"name\":\"Quick prints\",\"printType\":\"quikprints\"},"
            + "{\"id\":5,\"sku\":\"MPSS-1\",\"name\":\"Poster\",\"printType\":\"MPSS\","
            + "\"specifications\":{\"dimensions\":{\"surfaces\":[{\"width\":300,\"height\":200}]}}}]}";

    /**
     * Robolectric's application context, used to find the files directory the loader reads.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The file name must match the one ProductUtils.loadProductsFromCache looks for, or the
        // load finds nothing.
        File cache = new File(context.getFilesDir(), "prod_products.json");
        // The try-with-resources closes the writer before the load, so the loader reads the whole
        // text and not a partly flushed file.
        try (FileWriter writer = new FileWriter(cache)) {
            writer.write(CATALOGUE);
        }
        ProductUtils.loadProductsFromCache(context);
    }

    @Test
    public void cachedCatalogueFillsTheProductMapsAndCategories() {
        // assertSame checks that the id map and the SKU map hold one shared Product object, not
        // two parsed copies.
        Product book = ProductUtils.getProductMap().get(1);
        assertEquals("Square book", book.getName());
        assertSame(book, ProductUtils.getProductSkuMap().get("BOOK-SQ"));
        assertEquals(25.0, book.getPayment().getPrices().get(0).getPrice(), 0.001);
        assertEquals("https://store.example/", ProductUtils.getBaseURL());
        assertEquals("GBP", ProductUtils.getCurrency().getCode());

        // The slug resolves to category 7, whose product ids 2, 1 and 99 are mapped through the id
        // map in the order listed.
        Category prints = ProductUtils.getCategoryForSlug("prints");
        List<Product> products = ProductUtils.getProductsForCategory(prints);
        // The category order is kept, and an id the catalogue lacks stays as a null entry.
        assertEquals(Arrays.asList(ProductUtils.getProductMap().get(2), book, null), products);
    }

    @Test
    public void printTypesDecideTheEditor() {
        // Ids 1, 2 and 3 are the book, the collage and the quick prints. Their printType strings
        // ("ixritra", "MPSS", "quikprints"), the "rtl" direction and the templates flag are what
        // the predicates below read.
        Product book = ProductUtils.getProductMap().get(1);
        Product collage = ProductUtils.getProductMap().get(2);
        Product quikPrints = ProductUtils.getProductMap().get(3);
        assertTrue(ProductUtils.isIxriTra(book));
        assertTrue(ProductUtils.isRTLBook(book));
        assertTrue(ProductUtils.isMPSS(collage));
        assertTrue(ProductUtils.isTemplates(collage));
        assertFalse(ProductUtils.isTemplates(book));
        assertTrue(ProductUtils.isQuikPrints(quikPrints));
        // A null product answers false rather than throwing.
        assertFalse(ProductUtils.isMPSS(null));
        assertFalse(ProductUtils.isCalendar(quikPrints));
    }

    @Test
    public void targetSizeDropsTheOverhangOutsideTheSurface() {
        // The target is 206 mm wide starting at x = -3, so 3 mm hang past each side. Dropping 3 +
        // 3 gives the surface's 200 x 150 rather than the target's 206 x 156.
        Product collage = ProductUtils.getProductMap().get(2);
        assertEquals(200f, ProductUtils.getTargetWidthMMForProduct(collage), 0.001f);
        assertEquals(150f, ProductUtils.getTargetHeightMMForProduct(collage), 0.001f);
    }

    @Test
    public void surfaceWithoutTargetIsNotScaledForBleed() {
        // The poster's surface has no target entry, so there is no overhang to scale for and both
        // factors stay 1.
        Product poster = ProductUtils.getProductMap().get(5);
        assertEquals(1f, ProductUtils.getTargetWidthBleedFactor(poster), 0.001f);
        assertEquals(1f, ProductUtils.getTargetHeightBleedFactor(poster), 0.001f);
    }

    @Test
    public void pricesAreWrittenWithTheCatalogueCurrency() {
        // The UK default locale fixes the decimal separator as a dot. The currency's left symbol
        // "£" with 2 decimals turns 3.5 into "£3.50".
        Locale.setDefault(Locale.UK);
        assertEquals("£3.50", ProductUtils.formatPriceWithCurrency(3.5f));
        // With no currency set, the formatter falls back to a dollar sign and still writes two
        // decimals: 12 becomes "$12.00".
        ProductUtils.setCurrency(null);
        assertEquals("$12.00", ProductUtils.formatPriceWithCurrency(12f));
    }

    @Test
    public void missingCacheLeavesTheCatalogueAsItWas() {
        // The cache file is removed before the second load, so only the maps filled in setUp can
        // answer. Id 4 was never in the catalogue and stays null.
        new File(context.getFilesDir(), "prod_products.json").delete();
        ProductUtils.loadProductsFromCache(context);
        assertEquals("Collage", ProductUtils.getProductMap().get(2).getName());
        assertNull(ProductUtils.getProductMap().get(4));
    }
}
