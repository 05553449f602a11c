package com.puppibook.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the stub servers (the photo services of the picker's cloud tabs among them,
 * over the same folder) with the routing of the Dropbox and Facebook SDKs' calls to them, builds StoryApplication
 * from the manifest, launches the home screen with the media-store stand-in listing the photos of the folder given
 * on the command line, runs the main looper until idle, prints the visible views and writes a PNG of the screen.
 * Usage: StartApp PHOTO_FOLDER [PNG_FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    static final String LAUNCHER = "ai.ixritra.aibooks.screen.LaunchPhotocardActivity";

    public static void main(String[] args) {
        System.setProperty("stubs.media.dir", args.length > 0 ? args[0] : "photos");
        System.setProperty("start.png", args.length > 1 ? args[1] : "target/start-screen.png");
        // As on a device: Retrofit then calls back on the main thread where a client is built without a
        // callback executor (SubmitFeedbackDialog).
        System.setProperty("java.vm.name", "Dalvik");
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("The app did not start: " + failure.getMessage());
            Throwable cause = failure.getException();
            while (cause.getCause() != null) cause = cause.getCause();
            if (cause instanceof ClassNotFoundException || cause instanceof NoClassDefFoundError) {
                System.out.println("Missing from the build: " + cause.getMessage()
                        + " (see README, \"Left out of the build\")");
            }
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        System.out.println("Stub servers at " + stubserver.StubServers.start(0));
        // The Dropbox and Facebook SDKs' https calls go to the photo services' replacement.
        stubserver.CloudRouting.install();
        // The manifest's provider starts the Facebook SDK on a device.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "com.puppibook.app.FacebookInitProvider");
        String missing = stubnative.NativeLibraries.load();
        if (!missing.isEmpty()) System.out.println("Native stand-ins not found: " + missing);
        Robolectric.setupContentProvider(stubmedia.FolderMediaStore.class, "media");
        // As the system does on a device, a bind to the label scanner's service reaches the service's own binder.
        android.content.Intent scanner = new android.content.Intent(RuntimeEnvironment.getApplication(), com.dranoto.ma.service.ScannerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(scanner.getComponent(),
                Robolectric.setupService(com.dranoto.ma.service.ScannerService.class).onBind(scanner));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_IMAGES",
                "android.permission.ACCESS_MEDIA_LOCATION");
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(LAUNCHER);
        Activity activity = Robolectric.buildActivity(launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        stubserver.StubServers.stop();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? name(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    private static String name(View view) {
        try {
            return "#" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
