/*
 * Exercises two parts of the media SDK under Robolectric. The first test serves a folder holding
 * one JPEG through FolderMediaStore and waits on a latch for ImageLoader's prepare callback. The
 * second registers a fake H.264 decoder, sets up EGL on its own thread, then initialises the
 * texture decoder, asks for one frame and closes it.
 */
package com.dranoto.dsg;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.dranoto.dsg.mmap.api.image.decode.ImageLoader;
import com.dranoto.dsg.mmapcodec.CodecConstants;
import com.dranoto.dsg.mmapcodec.CodecFrameParams;
import com.dranoto.dsg.mmapcodec.CodecInitParams;
import com.dranoto.dsg.mmapcodec.MediaCodecTextureDecoderAdvance;
import com.dranoto.dsg.mmapcodec.MediaCodecTextureEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubmedia.FolderMediaStore;

/** The media SDK's image listing and raw-frame decoding. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaDecodeTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void withoutAStartImageEveryPhotoIsListed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File camera = new File(context.getCacheDir(), "DCIM/Camera");
        camera.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(camera, "a.jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // FolderMediaStore serves this folder's files; registering it under the "media" authority
        // lets media-store queries reach it, so a.jpg is listed.
        FolderMediaStore.setFolder(camera);
        Robolectric.setupContentProvider(FolderMediaStore.class, "media");

        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        ImageLoader loader = new ImageLoader();
        // Null is passed for the two middle arguments, the case without a start image that the
        // test is named for. Either callback counts the latch down, and the result slot records
        // which one ran.
        loader.prepare(context, null, null, new ImageLoader.SimpleCallBack() {
            @Override public void onPrepared() { result[0] = "prepared"; done.countDown(); }
            @Override public void onError() { result[0] = "error"; done.countDown(); }
        });
        // The wait lasts at most 10 s; if no callback arrives, the result stays null and the next
        // assertion fails.
        done.await(10, TimeUnit.SECONDS);
        assertEquals("prepared", result[0]);
        assertEquals(1, loader.getNumberOfImages());
    }

    @Test
    public void aRawFrameIsQueuedToTheDecoderOnce() throws Exception {
        final int[] queued = {0};
        // Registers a video/avc decoder with 64 x 64 buffers that counts each input buffer it
        // processes and copies it to output.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                queued[0]++;
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // The fake decoder reports surface output as its colour format.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            }
        }));
        // setUpEGL runs on a separate thread that is joined before the decoder is created, so the
        // shared encoder's EGL setup has finished first.
        Thread gl = new Thread(() -> MediaCodecTextureEncoder.getInstance().setUpEGL());
        gl.start();
        gl.join();
        MediaCodecTextureDecoderAdvance decoder = new MediaCodecTextureDecoderAdvance();
        CodecInitParams init = new CodecInitParams();
        init.mWidth = 64;
        init.mHeight = 48;
        init.mCodecType = CodecConstants.EMvMediaCodecType.MV_MEDIA_CODEC_H264;
        assertEquals(CodecConstants.EMvCodecStatus.MV_CS_OK, decoder.init(init).mCodecStatus);
        CodecFrameParams frame = new CodecFrameParams();
        frame.mSeekMode = CodecConstants.EMvCodecSeekMode.MV_CSM_NONE;
        // Sixteen zero bytes are enough input, since the fake codec only counts and copies them; a
        // single getNextFrame call should therefore bring queued to exactly 1.
        frame.mInBufferData = ByteBuffer.wrap(new byte[16]);
        frame.mInBufferSize = 16;
        decoder.getNextFrame(frame);
        assertEquals(1, queued[0]);
        decoder.closeCodec();
    }
}
