package ai.ixritra.aibooks.photopicker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the picker's cloud-tab tests share: their local API stand-ins' reply, and waiting for the lists. */
final class PickerTabs {
    private PickerTabs() {
    }

    static void reply(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The list shows this many rows and has bound them since its last change. */
    static boolean laidOut(RecyclerView list, int rows) {
        return list.getChildCount() == rows && list.getChildAdapterPosition(list.getChildAt(rows - 1)) == rows - 1;
    }
}
