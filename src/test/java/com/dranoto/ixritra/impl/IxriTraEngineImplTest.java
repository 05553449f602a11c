package com.dranoto.ixritra.impl;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.dranoto.ixritra.GetBitmapResult;
import com.dranoto.ixritra.layout.impl.FrameImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A page is drawn into a bitmap of its spread and handed out with its half of that bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IxriTraEngineImplTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aPageOfANewSizeGetsABitmapOfThatSize() {
        IxriTraEngineImpl engine = new IxriTraEngineImpl();
        engine.init(new InitParamsImpl().setTheme((c, layoutNumber) -> new FrameImpl()));
        engine.getBitmap(new GetBitmapParamsImpl().setContext(context).setPageNumber(2).setPageWidth(300).setPageHeight(200));

        // The same spread again, after a rotation made its pages larger.
        GetBitmapResult result = engine.getBitmap(new GetBitmapParamsImpl().setContext(context).setPageNumber(2).setPageWidth(400).setPageHeight(600));

        assertEquals(800, result.getBitmap().getWidth());
        assertEquals(600, result.getBitmap().getHeight());
        assertEquals(800, result.getRect().right);
    }
}
