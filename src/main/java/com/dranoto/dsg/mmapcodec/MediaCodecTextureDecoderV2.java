/*
 * Decodes a video stream into a GL texture with an Android MediaCodec decoder. The decoder's
 * output Surface comes from one of three per-slot providers: EGLHelplerUtil in advanced preview,
 * the MmsaGLSurfaceView in plain preview, or MediaCodecTextureEncoder outside preview. init runs
 * initCodec, which takes a slot index and configures the decoder either from a file's first video
 * track (read through MediaExtractor) or from a codec type and size. It then starts the decoder
 * and, if asked, pre-rolls it to a start position. Each getNextFrame call feeds samples and drains
 * output until a frame at or after the requested time is rendered, latches it into the slot's
 * SurfaceTexture and returns the slot's texture id; closeCodec hands the slot back and frees the
 * codec. Timestamps pass through timeMap on the way into and out of the decoder, and a
 * pbuffer-backed output surface and a static codec-capacity probe sit alongside.
 */
package com.dranoto.dsg.mmapcodec;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.dranoto.dsg.mmap.api.videoeditor.pregen.PreGeneratorEngine;
import com.dranoto.dsg.mmap.api.videoframegenerator.MediaExtractor;
import com.dranoto.dsg.mmapcodec.booster.DecoderBoosterEngine;
import com.dranoto.dsg.mmapegl.EGLHelplerUtil;
import com.dranoto.dsg.sdk.Engine;
import com.dranoto.studio.view.MmsaGLSurfaceView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * The Decoder Codec class for Android Hardware
 */
public class MediaCodecTextureDecoderV2 extends Codec implements  CodecConstants {

    /**
     * Also used as the log tag by the nested CodecOutputSurface and STextureRender classes.
     */
    private static final String TAG = MediaCodecTextureDecoderV2.class.getSimpleName();
    /**
     * A compile-time true, so every log guarded by it runs, including per-iteration logs inside
     * the decode loops.
     */
    private static final boolean VERBOSE = true;

    /**
     * Reused across processFrame calls so the end-of-stream flag from the last dequeue stays
     * visible; created after decoder.start() in initCodec and nulled in closeCodec.
     */
    private MediaCodec.BufferInfo info;
    private MediaCodec decoder;
    /**
     * Set only on the raw-buffer path, where no extractor supplies a track format.
     */
    private MediaFormat m_pInFormat;
    /**
     * Stays null until processFrame sees INFO_OUTPUT_FORMAT_CHANGED.
     */
    private MediaFormat mFormat;
    /**
     * Kept so processFrame can pass the init parameters to DecoderBoosterEngine and
     * PreGeneratorEngine.
     */
    private CodecInitParams codecInitParams;
    private String m_pMimeType = null;
    /**
     * Set only after decoder.start(). closeCodec stops the codec only when this is true, and
     * processFrame decodes only when it is true.
     */
    private boolean m_bDecoderStarted = false;
    /**
     * Taken as params.mMakeUsable != 0; when true, initCodec pre-rolls the decoder to m_nStartSeek
     * before returning.
     */
    private boolean m_bMakeUsable = false;
    /**
     * In milliseconds, while the extractor works in microseconds, hence the * 1000 wherever it is
     * compared or seeked to.
     */
    private long m_nStartSeek = 0;

    /**
     * True once an end-of-stream input buffer has been queued; it stops a second EOS buffer being
     * queued and switches input dequeue from blocking to non-blocking.
     */
    private boolean isEOS = false;
    /**
     * Output-side end of stream. Set when a dequeued buffer carries BUFFER_FLAG_END_OF_STREAM and
     * cleared only by a seek in processFrame.
     */
    private volatile boolean bEOFReached = false;
    /**
     * Ends the decode loop in processFrame; reset at the start of each call and set by a rendered
     * frame or by output EOS.
     */
    private volatile boolean bFrameSucess = false;
    private volatile boolean bIsDecodingTaskActive = false;

    /**
     * Counts frames actually rendered to the surface since the last init; logged by closeCodec.
     */
    private int nDecodedFrames = 0;
    int m_iWidth;
    int m_iHeight;
    EMvMediaCodecType m_iVideoCodecType;

    /**
     * Texture id handed out by the last processFrame; 0 when that call produced no frame.
     */
    private int texture = 0;
    private boolean extractorUsed = false;

    public boolean bIsDecoderStarted() {
        return m_bDecoderStarted;
    }


    public ByteBuffer decodedFrameData;

    /**
     * Null on the raw-buffer path, where processFrame copies input from params.mInBufferData
     * instead of reading samples.
     */
    private MediaExtractor m_pExtractor = null;
    private boolean m_bDecoderToTexture = true;

    /**
     * Slot in the active provider that owns this decoder's Surface, SurfaceTexture, texture id and
     * frame counter; assigned in initCodec and passed back in closeCodec.
     */
    private int mIndex = 0;


    /**
     * Every queued presentation time goes in through pushTime and every dequeued one comes back
     * through getTime; initCodec enables the mapping only outside preview.
     */
    private TimeMap timeMap = new TimeMap();

    /**
     * Reads the colour format from the last output format seen by processFrame; before any
     * INFO_OUTPUT_FORMAT_CHANGED, mFormat is null and this throws NullPointerException.
     */
    public int GetOutputFormat() {
        return mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
    }


    /**
     * Returns the same params object with mCodecStatus set. It stays MV_CS_FAIL on any return
     * before the decoder starts and becomes MV_CS_OK once it has started, so a pre-roll that later
     * hits end of stream still reports OK.
     */
    private CodecInitParams initCodec(CodecInitParams params) {

        this.codecInitParams = params;

        // Restarts the rendered-frame count that processFrame compares with the slot's
        // mSurfaceFrameCount before latching a texture.
        frameCountToWait = 0;

        // The slot index must come from the same provider that later supplies the surface and
        // texture. The same preview/advanced/export three-way choice is repeated in closeCodec and
        // processFrame and has to stay in step.
        if (Engine.getInstance().isPreview()) {
            if (Engine.getInstance().isAdvancedMode()) {
                mIndex = EGLHelplerUtil.getInstance().getNextIndex();
            } else {
                mIndex = Engine.getInstance().getMmsaGLSurfaceView().getNextIndex();
            }

        } else {
            mIndex = MediaCodecTextureEncoder.getInstance().getNextIndex();
            // Zeroes the encoder's per-slot frame counter so it and frameCountToWait both start
            // from zero for this decoder.
            MediaCodecTextureEncoder.getInstance().mSurfaceFrameCount[mIndex] = 0;
        }


        params.mCodecStatus = EMvCodecStatus.MV_CS_FAIL;
        m_iWidth = params.mWidth;
        m_iHeight = params.mHeight;
        m_iVideoCodecType = params.mCodecType;
        m_bMakeUsable = params.mMakeUsable != 0;
        m_nStartSeek = params.mStartSeek;
        m_bDecoderStarted = false;

        Surface surface = null;

        // The decoder renders straight into this slot Surface, so output frames reach the slot's
        // SurfaceTexture without any copy through ByteBuffers.
        if (Engine.getInstance().isPreview()) {
            if (Engine.getInstance().isAdvancedMode()) {
                surface = EGLHelplerUtil.getInstance().getSurface(mIndex);
            } else {
                surface = Engine.getInstance().getMmsaGLSurfaceView().getSurface(mIndex);
            }
        } else {
            surface = MediaCodecTextureEncoder.getInstance().getSurface(mIndex);
        }

        if (params.mFileName != null) {
            Log.i(TAG, "Received the Decoder FileName to be " + params.mFileName);
            m_pExtractor = new MediaExtractor();
            try {
                m_pExtractor.setDataSource(params.mFileName);
            } catch (Exception e) {
                Log.e(TAG, "Extractor Set Data Source failed");
                return params;
            }
            // Takes the first track whose MIME type starts with video/ and ignores the rest. If
            // none matches, decoder stays null and the check below returns failure.
            for (int i = 0; i < m_pExtractor.getTrackCount(); i++) {
                MediaFormat format = m_pExtractor.getTrackFormat(i);

                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    m_pExtractor.selectTrack(i);
                    try {
                        decoder = MediaCodec.createDecoderByType(mime);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return params;
                    }
                    decoder.configure(format, surface, null, 0);
                    break;
                }
            }
        } else {
            Log.i(TAG, "Received the Decoder FileName to be null");
            // Only H264 and MPEG map to a MIME type; any other codec type leaves m_pMimeType null
            // and init fails.
            if (m_iVideoCodecType == EMvMediaCodecType.MV_MEDIA_CODEC_H264)
                m_pMimeType = "video/avc";
            if (m_iVideoCodecType == EMvMediaCodecType.MV_MEDIA_CODEC_MPEG)
                m_pMimeType = "video/mp4v-es";
            if (m_pMimeType == null)
                return params;

            try {
                decoder = MediaCodec.createDecoderByType(m_pMimeType);
            } catch (IOException e) {
                e.printStackTrace();
                return params;
            }

            // The format carries only MIME type, width and height, so the decoder must find its
            // configuration data in the queued input itself.
            m_pInFormat = MediaFormat.createVideoFormat(m_pMimeType, m_iWidth, m_iHeight);
            decoder.configure(m_pInFormat, surface, null, 0);
        }

        if (decoder == null) {
            Log.e(TAG, "Video Decoder Initialization Failed");
            return params;
        }

        // The decoder must be started before any buffers are dequeued below and before
        // m_bDecoderStarted is set.
        decoder.start();

        info = new MediaCodec.BufferInfo();
        isEOS = false;
        Log.d(TAG, "startDecoder -");

        m_bDecoderStarted = true;
        Log.d(TAG, "startDecoder- " + m_bDecoderStarted);

        nDecodedFrames = 0;
        Log.d(TAG, "startDecoder- " + m_bDecoderStarted);

        params.mCodecStatus = EMvCodecStatus.MV_CS_OK;

        // Clearing drops mappings left from an earlier session so old timestamps cannot resolve
        // against the new stream.
        timeMap.setEnable(!Engine.getInstance().isPreview());
        timeMap.clear();
        // Pre-roll: decode from the sync sample at or before the start position and throw frames
        // away until the decoder is one frame short of the start, so the next processFrame call
        // yields the start frame.
        if (m_bMakeUsable) {
            if (VERBOSE) {
                Log.d(TAG, "Make Usable Active: Seek to time msec: " + m_nStartSeek);
            }
            // Jump to the sync sample at or before the start position.
            m_pExtractor.seekTo(m_nStartSeek * 1000, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            // This local BufferInfo shadows the field, keeping pre-roll flags out of the state
            // processFrame reads.
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Sample times in the order they were queued, used to find which sample follows a
            // decoded frame.
            List<Long> timeList = new ArrayList<Long>();
            while (true) {
                boolean sawOutputEOS = false;
                // Zero timeout makes both dequeues non-blocking, so the loop keeps polling until
                // output shows up.
                long timeoutUs = 0L;

                // get decoder input buffer
                if (!isEOS) {
                    int index = decoder.dequeueInputBuffer(timeoutUs);
                    if (index >= 0) {
                        ByteBuffer buf = null;
                        buf = decoder.getInputBuffer(index);
                        int bufsize = 0;

                        // In preview, when the booster engine asks for it and the current sample
                        // has no flags (not a sync sample), the extractor jumps forward to the
                        // next sync sample and skips the frames in between.
                        if (DecoderBoosterEngine.getEngine().isSupport() && Engine.getInstance().isPreview()) {
                            final MediaExtractor extractor = m_pExtractor;
                            if (DecoderBoosterEngine.getEngine().useBooster(extractor.getSampleTime(), codecInitParams) && extractor.getSampleFlags() == 0) {
                                Log.i(TAG, String.format("::initCodec: DecoderBoosterEngine sampleTime=%d", m_pExtractor.getSampleTime()));
                                m_pExtractor.seekTo(m_pExtractor.getSampleTime(), android.media.MediaExtractor.SEEK_TO_NEXT_SYNC);
                                Log.i(TAG, String.format("::initCodec: DecoderBoosterEngine sampleTime=%d", m_pExtractor.getSampleTime()));
                            }
                        }

                        // A negative size means the extractor has no more samples.
                        bufsize = m_pExtractor.readSampleData(buf, 0);
                        if (bufsize < 0) {
                            if (VERBOSE)
                                Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                            // The file ended before the start position was reached; the EOS buffer
                            // is queued and init returns with status already OK.
                            decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isEOS = true;
                            return params;

                        } else {
                            long sampleTime = m_pExtractor.getSampleTime();
                            timeList.add(sampleTime);
                            // The decoder receives the pushTime-mapped value, while timeList keeps
                            // the raw extractor time that getTime maps back to.
                            decoder.queueInputBuffer(index, 0, bufsize, timeMap.pushTime(sampleTime), 0);
                            m_pExtractor.advance();
                        }
                    }
                }


                // get decoder output buffer
                int index = decoder.dequeueOutputBuffer(info, 0L);
                // Buffer-change, format-change and try-again results only log here; the loop
                // simply polls again.
                switch (index) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        if (VERBOSE) Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        if (VERBOSE)
                            Log.d(TAG, "New format " + decoder.getOutputFormat());
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        if (VERBOSE) Log.d(TAG, "dequeueOutputBuffer timed out!");
                        break;
                    default:
                        if (VERBOSE) Log.d(TAG,
                                "Buffer of size " + info.size
                                        + " , time " + info.presentationTimeUs + " "
                                        + index);
                        // Released without rendering, so pre-roll frames never reach the slot
                        // surface.
                        decoder.releaseOutputBuffer(index, false);
                        long presentationTime = timeMap.getTime(info.presentationTimeUs);

                        // Ready once the sample after the decoded one reaches the start position
                        int nextIndex = timeList.indexOf(presentationTime) + 1;
                        if (nextIndex < timeList.size() && timeList.get(nextIndex) >= m_nStartSeek * 1000) {
                            sawOutputEOS = true;
                        }
                        break;
                }

                // Output EOS during pre-roll means the stream ended before the start frame; init
                // returns with the decoder still started.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.e(TAG, "ERROR! OutputBuffer BUFFER_FLAG_END_OF_STREAM in Init? File too small");
                    return params;
                }
                if (sawOutputEOS) {
                    Log.d(TAG, "Decoder is ready and is giving frames.");
                    break;
                }
            }
        }

        return params;
    }

    /**
     * Releases the surface slot, then the codec if one was created, then the extractor. timeMap is
     * nulled here and initCodec does not recreate it.
     */
    @Override
    public void closeCodec() {
        Log.i(TAG,"::closeCodec:");
        // The slot goes back to whichever provider handed it out in initCodec, picked by the same
        // preview/advanced test.
        if (Engine.getInstance().isPreview()) {
            if (Engine.getInstance().isAdvancedMode()) {
                EGLHelplerUtil.getInstance().onCloseDecoder(mIndex);
            } else {
                Engine.getInstance().getMmsaGLSurfaceView().onCloseDecoder(mIndex);
            }
        } else {
            MediaCodecTextureEncoder.getInstance().onCloseDecoder(mIndex);
        }

        // stop() only follows a successful start, while release() runs whenever a codec object
        // exists, including one that was configured but never started.
        if (m_bDecoderStarted) {
            decoder.stop();
        }
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }

        if (m_pExtractor != null) {
            m_pExtractor.release();
            m_pExtractor = null;
        }

        timeMap = null;
        codecInitParams = null;
        info = null;


        if (VERBOSE) {
            Log.d(TAG, "Total Decoded Frames are " + nDecodedFrames);
        }
        m_bDecoderStarted = false;
        if (VERBOSE) {
            Log.d(TAG, "CloseCodec -");
        }
    }

    /**
     * Reports output-side end of stream as last seen by processFrame; a later seek resets it.
     */
    public boolean IsEOFReached() {
        Log.d(TAG, "IsEOFReached "  + bEOFReached);
        return bEOFReached;
    }

    /**
     * Has three paths in order: a seek request repositions and flushes, then returns BUSY; a
     * pre-generated frame may be returned in plain preview; otherwise the decode loop runs until a
     * frame is rendered or output ends. Any exception in these paths is caught and reported as
     * MV_CS_EXCEPTION unless EOF was reached.
     */
    private CodecFrameParams processFrame(CodecFrameParams params) {

        if (VERBOSE && m_pExtractor != null) {
            Log.d(TAG, "ProcessFrame + sampleTime =  " + m_pExtractor.getSampleTime());
        }

        int bufsize = 0;
        boolean bExceptionOccured = false;

        // Preset so that a path leaving without setting a status reports an exception; each normal
        // path overwrites it.
        params.mDecodeStatus = EMvCodecStatus.MV_CS_EXCEPTION;

        bFrameSucess = false;
        try {
            ByteBuffer buf = null;

            int index = 0;

            // A seek only moves the extractor and flushes, then returns BUSY with the extractor's
            // new sample time in mOutTimeStamp. The caller must call again with MV_CSM_NONE to get
            // a frame.
            if (m_pExtractor != null && params.mSeekMode != EMvCodecSeekMode.MV_CSM_NONE) {         // Allow for Seek
                if (VERBOSE) {
                    Log.i(TAG, "Decoder Seek Requested with Flag Set to " + params.mSeekMode);
                    Log.i(TAG, "Decoder Seek to Time is :" + params.mInTimeStamp + " , Extractor time is  " + m_pExtractor.getSampleTime());
                }

                if (params.mSeekMode == EMvCodecSeekMode.MV_CSM_PREVIOUS)
                    m_pExtractor.seekTo(params.mInTimeStamp, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                else if (params.mSeekMode == EMvCodecSeekMode.MV_CSM_NEXT)
                    m_pExtractor.seekTo(params.mInTimeStamp, android.media.MediaExtractor.SEEK_TO_NEXT_SYNC);
                else
                    m_pExtractor.seekTo(params.mInTimeStamp, android.media.MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                // Flush drops all queued input and output. isEOS, bEOFReached and info.flags are
                // cleared with it so the next decode loop does not stop at a stale end-of-stream.
                if (m_bDecoderStarted) {
                    if (VERBOSE) {
                        Log.i(TAG, "Flushing the Decoder.. ");
                    }

                    decoder.flush();
                    isEOS = false;
                    bEOFReached = false;
                    info.flags = 0;
                }

                if (VERBOSE) {
                    Log.i(TAG, "Decoder Seek Done.. Active Time is  " + m_pExtractor.getSampleTime());
                }

                params.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
                params.mOutTimeStamp = m_pExtractor.getSampleTime();

                return params;

            }

            if (m_pExtractor != null) {
                // Example: if timePre is 4,000,000 µs and the extractor sits at 1,000,000, the
                // extractor is seeked to the sync sample at or before the requested time; if it
                // sits at 4,500,000, decoding continues forward from there.
                long timePre = m_pExtractor.getSampleTimeAfterSeekTo(params.mInTimeStamp, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

                if (VERBOSE) {
                    Log.d(TAG, " sampleTime previousIFrame, =  " + m_pExtractor.getSampleTime() + " , " + timePre);
                }

                // Rewind when the extractor lies before the sync frame preceding the requested time
                if (m_pExtractor.getSampleTime() < timePre) m_pExtractor.seekTo(params.mInTimeStamp, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }


            // Applies only in plain preview and only on the surface view's own thread; it returns
            // the engine's result without touching the decoder or extractor.
            if (PreGeneratorEngine.getEngine().isSupport() && Engine.getInstance().isPreview() && !Engine.getInstance().isAdvancedMode())
            {
                final long inTimeStamp = params.mInTimeStamp;
                if(  PreGeneratorEngine.getEngine().usePreGeneratored(inTimeStamp, codecInitParams) ) {
                    final MmsaGLSurfaceView mmsaGLSurfaceView = Engine.getInstance().getMmsaGLSurfaceView();
                    final Thread thread = Thread.currentThread();
                    if (mmsaGLSurfaceView.getCurrentThread().equals(thread)) {
                        return PreGeneratorEngine.getEngine().getCodecFrameParams(params, codecInitParams);
                    }
                }
            }

            // Each pass queues at most one input buffer and polls output once. If the decoder
            // never started, the loop is skipped and the call ends BUSY with texture 0.
            if (m_bDecoderStarted) {
                while (!bFrameSucess) {

                    bIsDecodingTaskActive = true;
                    if (VERBOSE) {
                        Log.i(TAG, "::processFrame:00");
                    }

                    index = -1;
                    bufsize = 0;


                    // Blocks for an input buffer while input is still open; after EOS has been
                    // queued it only polls, so the loop can keep draining output.
                    if (!isEOS) {
                        index = decoder.dequeueInputBuffer(-1L);
                    } else {
                        index = decoder.dequeueInputBuffer(0L);
                    }
                    if (VERBOSE) {
                        Log.i(TAG, "::processFrame: inIndex=" + index);
                    }

                    if (index >= 0) {

                        buf = decoder.getInputBuffer(index);

                        if (!isEOS) {
                            if (m_pExtractor != null) {

                                if (VERBOSE) {
                                    Log.i(TAG, " Extractor time is  " + m_pExtractor.getSampleTime());
                                }


                                final MediaExtractor extractor = m_pExtractor;
                                    if (DecoderBoosterEngine.getEngine().isSupport() && Engine.getInstance().isPreview()) {
                                        if (DecoderBoosterEngine.getEngine().useBooster(extractor.getSampleTime(), codecInitParams) && extractor.getSampleFlags() == 0) {
                                            Log.i(TAG, String.format("::processFrame: DecoderBoosterEngine sampleTime=%d", m_pExtractor.getSampleTime()));
                                            m_pExtractor.seekTo(m_pExtractor.getSampleTime(), android.media.MediaExtractor.SEEK_TO_NEXT_SYNC);
                                            Log.i(TAG, String.format("::processFrame: DecoderBoosterEngine sampleTime=%d", m_pExtractor.getSampleTime()));
                                        }
                                    }

                                bufsize = m_pExtractor.readSampleData(buf, 0);
                            } else {
                                // Raw-buffer path: the caller's buffer is copied from position 0
                                // into the codec buffer, and mInBufferSize is what gets queued. A
                                // source larger than the codec buffer makes put throw, which ends
                                // the call as an exception.
                                bufsize = params.mInBufferSize;
                                Log.i(TAG, "::processFrame:" + bufsize);
                                Log.i(TAG, "::processFrame:" + params.mInBufferData.capacity());
                                Log.i(TAG, "::processFrame:" + buf.capacity());
                                buf.position(0);
                                params.mInBufferData.position(0);
                                buf.put(params.mInBufferData);
                            }


                        }

                        // Zero or negative size ends input with a single EOS buffer; later passes
                        // with isEOS set queue nothing.
                        if (bufsize <= 0) {
                            if (VERBOSE)
                                Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");

                            if (!isEOS) {
                                decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                isEOS = true;
                            }

                        } else {

                            if (m_pExtractor != null) {

                                decoder.queueInputBuffer(index, 0, bufsize, timeMap.pushTime(m_pExtractor.getSampleTime()), 0);
                                if (VERBOSE) {
                                    Log.d(TAG, "Submitting in frame with size " + bufsize + ", inTimeStamp : " + m_pExtractor.getSampleTime() + " to buffer index " + index);
                                }

                                m_pExtractor.advance();
                            } else {
                                if (VERBOSE)
                                    Log.d(TAG, "Submitting frame " + index + " to dec, size = " + bufsize);

                                // The caller's timestamp is queued as given, while the output side
                                // still maps every dequeued time through timeMap.getTime.
                                decoder.queueInputBuffer(index, 0, bufsize, params.mInTimeStamp, 0);

                                if (VERBOSE)
                                    Log.d(TAG, "Submitted frame " + index + " to dec, size = " + bufsize);
                            }
                        }
                    }

                    if (VERBOSE) {
                        Log.i(TAG, "::processFrame:before dequeueOutputBuffer");
                    }
                    // Zero timeout: when no output is ready, the call returns BUSY below instead
                    // of waiting.
                    int outIndex = decoder.dequeueOutputBuffer(info, 0L);
                    if (VERBOSE) {
                        Log.i(TAG, "::processFrame:after dequeueOutputBuffer, outIndex=" + outIndex);
                    }


                    // Converts back to the extractor's timeline so the time can be compared with
                    // the requested mInTimeStamp.
                    long presentationTimeUs = timeMap.getTime(info.presentationTimeUs);

                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            if (VERBOSE) Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            mFormat = decoder.getOutputFormat();
                            if (VERBOSE) {
                                Log.d(TAG, "The Output Format is : " + mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT));
                            }
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            if (VERBOSE) Log.d(TAG, "dequeueOutputBuffer timed out!");

                            // Returns straight away even if input was just queued; the frame shows
                            // up on a later call.
                            params.mOutTextureId = 0;
                            params.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
                            return params;
                        default:
                            if (VERBOSE)
                                Log.d(TAG, "Surface decoder given buffer " + outIndex + " (size=" + info.size + ")");

                            if (VERBOSE)
                                Log.d(TAG, "awaiting decode of frame " + nDecodedFrames);
                            // Only non-empty buffers at or after the requested time are shown.
                            // Example: request 2,000,000 µs and output 1,960,000 is dropped with
                            // the loop continuing, while output 2,000,000 is rendered and ends it.
                            boolean doRender = (info.size != 0 && (params.mInTimeStamp <= presentationTimeUs));
                            decoder.releaseOutputBuffer(outIndex, doRender);

                            if (doRender) {
                                nDecodedFrames++;
                                bFrameSucess = true;
                                params.mOutTimeStamp = presentationTimeUs;
                                // Each rendered frame raises the count that the slot's own frame
                                // counter has to reach before the texture is latched.
                                frameCountToWait++;
                            }

                            break;
                    }

                    // End of stream reached on the output side
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");

                        bEOFReached = true;
                        bFrameSucess = true;
                    }

                    bIsDecodingTaskActive = false;
                    if (VERBOSE)
                        Log.d(TAG, "GetFrameTask -");

                }
            }
        } catch (Exception e) {
            Log.e(TAG, "We had an Exception when handling Process Frame.. : [MV_ERROR] " + e);
            bExceptionOccured = true;
        }

        if (VERBOSE) Log.d(TAG, "getNextFrame - frames: " + nDecodedFrames + " result: " + bFrameSucess);

        // updateTexImage runs only on the provider's own GL thread. On any other thread the slot's
        // texture id is returned without latching a new image.
        if (bFrameSucess) {

            if(Engine.getInstance().isPreview())
            {
                if (Engine.getInstance().isAdvancedMode()) {

                    EGLHelplerUtil eglHelplerUtil = EGLHelplerUtil.getInstance();
                    Thread thread = Thread.currentThread();
                    Log.i(TAG, String.format("::processFrame: %s,%s", eglHelplerUtil.getCurrentThread(), thread));
                    if (eglHelplerUtil.getCurrentThread().equals(thread)) {
                        eglHelplerUtil.getSurfaceTexture(mIndex).updateTexImage();
                        Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
                    } else {
                        Log.i(TAG, "::processFrame:not from encoder thread");
                    }
                    texture = eglHelplerUtil.getTextureId(mIndex);
                } else {
                    MmsaGLSurfaceView mmsaGLSurfaceView = Engine.getInstance().getMmsaGLSurfaceView();
                    Thread thread = Thread.currentThread();
                    if (mmsaGLSurfaceView.getCurrentThread().equals(thread)) {
                        SurfaceTexture surfaceTexture = mmsaGLSurfaceView.getSurfaceTexture(mIndex);
                        Log.i(TAG, String.format("::processFrame: %s %s", surfaceTexture, Thread.currentThread().getName()));
                        synchronized (surfaceTexture) {
                            try {
                                long mSurfaceFrameCount = mmsaGLSurfaceView.mSurfaceFrameCount[mIndex];
                                Log.i(TAG, String.format("::processFrame: %d %d", mSurfaceFrameCount, frameCountToWait));
                                // Waits at most 30 ms for the surface view's frame counter to
                                // catch up, then latches whatever image is available.
                                if (mSurfaceFrameCount < frameCountToWait) {
                                    surfaceTexture.wait(30);
                                }
                                surfaceTexture.updateTexImage();
                                Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    texture = mmsaGLSurfaceView.getTextureId(mIndex);
                }
            }
            else
            {

                Thread thread = Thread.currentThread();
                if (MediaCodecTextureEncoder.getInstance().getCurrentThread().equals(thread)) {
                    SurfaceTexture surfaceTexture = MediaCodecTextureEncoder.getInstance().getSurfaceTexture(mIndex);
                    synchronized(surfaceTexture){
                        try{
                            // In export this waits with no timeout until the surface texture's
                            // monitor is notified or the thread is interrupted.
                            if(MediaCodecTextureEncoder.getInstance().mSurfaceFrameCount[mIndex]  < frameCountToWait){
                                surfaceTexture.wait();
                            }
                            surfaceTexture.updateTexImage();
                            Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.i(TAG, "::processFrame:not from encoder thread");
                }

                texture = MediaCodecTextureEncoder.getInstance().getTextureId(mIndex);
            }
            params.mDecodeStatus = EMvCodecStatus.MV_CS_OK;

        } else {

            // No frame means texture 0, with BUSY or EXCEPTION depending on whether the loop
            // threw.
            texture = 0;

            if (bExceptionOccured)
                params.mDecodeStatus = EMvCodecStatus.MV_CS_EXCEPTION;
            else
                params.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
        }

        params.mOutTextureId = texture;
        // 1 while output EOS is set, 0 otherwise.
        params.mLastFrame = bEOFReached ? 1 : 0;

        // EOF overrides OK, BUSY and EXCEPTION. Until a seek clears bEOFReached, every later call
        // reports EOF.
        if (bEOFReached) params.mDecodeStatus = EMvCodecStatus.MV_CS_EOF;

        return params;
    }

    /**
     * Returns the id from the last processFrame, or 0 if that call gave no frame.
     */
    public int getTexture() {
        return texture;
    }

    @Override
    public CodecInitParams init(CodecInitParams params) {
        Log.i(TAG,String.format("::init: start", params));

        try {
            return initCodec(params);
        }
        catch(Exception e)
        {
            Log.i(TAG,String.format("::init: exception", e));

            e.printStackTrace();
            return  params;
        }
        finally {
            Log.i(TAG,String.format("::init: end", params));
        }
    }


    @Override
    public CodecFrameParams getNextFrame(CodecFrameParams params) {
        return (processFrame(params));
    }


    /**
     * Owns a private EGL pbuffer context, one GL texture, a SurfaceTexture on that texture and a
     * Surface on that SurfaceTexture. onFrameAvailable raises a flag and awaitNewImage latches an
     * image only while it is raised.
     */
    public static class CodecOutputSurface
            implements SurfaceTexture.OnFrameAvailableListener {
        private STextureRender mTextureRender;
        private SurfaceTexture mSurfaceTexture;
        private Surface mSurface;

        private volatile boolean mFrameAvailable;

        /**
         * Creates a CodecOutputSurface backed by a pbuffer.  The
         * new EGL context and surface will be made current.  Creates a Surface that can be passed
         * to MediaCodec.configure().
         */
        public CodecOutputSurface() {

            setup();
        }

        /**
         * Creates interconnected instances of TextureRender, SurfaceTexture, and Surface.
         */
        private void setup() {
            // EGL setup and makeCurrent must come before createTexture, because glGenTextures
            // needs a current context and createTexture throws without one.
            mTextureRender = new STextureRender();
            mTextureRender.eglSetup();
            mTextureRender.makeCurrent();
            mTextureRender.createTexture();

            Log.d(TAG, "textureID=" + mTextureRender.getTextureId());
            mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());
            // Without this listener mFrameAvailable would never be raised and awaitNewImage would
            // never latch.
            mSurfaceTexture.setOnFrameAvailableListener(this);

            mSurface = new Surface(mSurfaceTexture);

        }

        /**
         * Discard all resources held by this class, notably the EGL context and the
         * Surface created in setup().
         */
        public void release() {


            // Releases the producer side first, then the SurfaceTexture, then the EGL objects its
            // texture lives in.
            mSurface.release();
            mSurfaceTexture.release();
            mTextureRender.eglDestroy();
            mTextureRender = null;
            mSurface = null;
            mSurfaceTexture = null;
        }

        /**
         * Returns the Surface that we draw onto.
         */
        public Surface getSurface() {
            return mSurface;
        }

        /**
         * Returns the texture id.
         */
        public int getTextureID() {
            return mTextureRender.getTextureId();
        }

        /**
         * Latches the next buffer into the texture.  Must be called from the thread that created
         * the CodecOutputSurface object.  (More specifically, it must be called on the thread
         * with the EGLContext that contains the GL texture object used by SurfaceTexture.)
         */
        public void awaitNewImage() {

            // Returns at once when no frame has arrived since the last latch, and clears the flag
            // before latching.
            if (!mFrameAvailable) return;
            mFrameAvailable = false;
            // Latch the data.
            EGL10 egl = mTextureRender.getEGL();
            Log.e(TAG, "awaitNewImage get egl = " + egl);
            boolean eglReady = true;
            // A missing display is only logged; a missing context skips updateTexImage, which
            // needs the owning context current.
            if (egl.eglGetCurrentDisplay() == EGL10.EGL_NO_DISPLAY) {
                Log.e(TAG, "awaitNewImage no display!");
            }
            if (egl.eglGetCurrentContext() == EGL10.EGL_NO_CONTEXT) {
                eglReady = false;
                Log.e(TAG, "awaitNewImage no context!");
            }
            // Drains and logs any GL errors left from earlier calls so they are not mixed up with
            // this latch.
            mTextureRender.checkGlError("before updateTexImage");
            if (eglReady) {
                try {
                    mSurfaceTexture.updateTexImage();
                } catch (Exception e) {
                    Log.e(TAG, "Exception Occured on update tex Image, Your Screen Image may not be accurate");
                    e.printStackTrace();
                }
            }

        }

        /**
         * Reads the SurfaceTexture transform matrix, optionally flipped vertically.
         */
        public void drawImage(boolean invert) {
            mTextureRender.drawFrame(mSurfaceTexture, invert);
        }

        @Override
        public void onFrameAvailable(SurfaceTexture st) {
            if (VERBOSE) Log.d(TAG, "new frame available");

            // Volatile because the listener may run on a different thread from the one calling
            // awaitNewImage.
            mFrameAvailable = true;
        }

    }

    /**
     * Holds a pbuffer EGL context and the texture used by CodecOutputSurface.
     */
    private static class STextureRender {
        private EGL10 mEgl;
        private EGLDisplay mEGLDisplay;
        private EGLContext mEGLContext;
        private EGLSurface mEGLSurface;
        private int mTextureID = -1;
        private float[] mSTMatrix = new float[16];

        /**
         * Fixed pbuffer size, independent of the video being decoded.
         */
        private int mWidth = 1920,
                mHeight = 1088;

        public int getTextureId() {
            return mTextureID;
        }

        public EGL10 getEGL() {
            return mEgl;
        }

        public STextureRender() {
            mEgl = (EGL10) EGLContext.getEGL();
        }

        private void eglSetup() {
            // Requests a 5-6-5 colour config with no alpha that supports ES2 rendering and pbuffer
            // surfaces, then an ES2 context and a pbuffer surface; each failure throws
            // RuntimeException.
            mEGLDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (mEGLDisplay == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("unable to get EGL14 display");
            }
            int[] version = new int[2];
            if (!mEgl.eglInitialize(mEGLDisplay, version)) {
                mEGLDisplay = null;
                throw new RuntimeException("unable to initialize EGL14");
            }

            int[] attribList = {
                    EGL10.EGL_RED_SIZE, 5,
                    EGL10.EGL_GREEN_SIZE, 6,
                    EGL10.EGL_BLUE_SIZE, 5,
                    EGL10.EGL_ALPHA_SIZE, 0,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                    EGL10.EGL_NONE
            };

            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // Asks for one config and uses the first match.
            if (!mEgl.eglChooseConfig(mEGLDisplay, attribList, configs, 1,
                    numConfigs)) {
                throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
            }

            int[] attrib_list = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL10.EGL_NONE
            };
            mEGLContext = mEgl.eglCreateContext(mEGLDisplay, configs[0], EGL10.EGL_NO_CONTEXT,
                    attrib_list);
            // Throws on any pending EGL error, so a failed context creation stops setup before the
            // pbuffer is made.
            checkEglError("eglCreateContext");
            if (mEGLContext == null) {
                throw new RuntimeException("null context");
            }
            int[] surfaceAttribs = {
                    EGL10.EGL_WIDTH, mWidth,
                    EGL10.EGL_HEIGHT, mHeight,
                    EGL10.EGL_NONE
            };
            mEGLSurface = mEgl.eglCreatePbufferSurface(mEGLDisplay, configs[0], surfaceAttribs);
            checkEglError("eglCreatePbufferSurface");
            if (mEGLSurface == null) {
                throw new RuntimeException("surface was null");
            }
        }

        public void makeCurrent() {
            // Binds the context to the calling thread; GL calls such as createTexture work only on
            // that thread afterwards.
            if (!mEgl.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
                throw new RuntimeException("eglMakeCurrent failed");
            }
        }

        public void eglDestroy() {
            try {
                // mEGLSurface is nulled at the end, so a second call does nothing; the context is
                // unbound first so the surface and context can be destroyed.
                if (mEGLSurface != null && mEGLSurface != EGL10.EGL_NO_SURFACE) {
                    // Release the current context before destroying the EGL objects
                    mEgl.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                    mEgl.eglDestroySurface(mEGLDisplay, mEGLSurface);
                    mEgl.eglDestroyContext(mEGLDisplay, mEGLContext);
                    mEgl.eglTerminate(mEGLDisplay);
                    mEGLSurface = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void drawFrame(SurfaceTexture st, boolean invert) {

            Log.e(TAG, "drawFrame");
            st.getTransformMatrix(mSTMatrix);
            if (invert) {
                // Index 5 is the y scale and 13 the y offset of the column-major 4x4 matrix. From
                // identity this gives 5 = -1 and 13 = 1, mapping y to 1 - y, a vertical flip.
                mSTMatrix[5] = -mSTMatrix[5];
                mSTMatrix[13] = 1.0f - mSTMatrix[13];
            }

        }

        public void createTexture() {
            Log.e(TAG, "createTexture mEGL = " + mEgl);
            // Throws unless an EGL display and context are current on this thread, because the
            // texture name belongs to the current context.
            EGLDisplay iDisplay = mEgl.eglGetCurrentDisplay();
            Log.i(TAG, "::createTexture:iDisplay=" + iDisplay);
            if (iDisplay == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("unable to get EGL10 display");
            }

            EGLContext iContext = mEgl.eglGetCurrentContext();
            if (iContext == EGL10.EGL_NO_CONTEXT) {
                throw new RuntimeException("unable to get EGL10 context");
            }

            Log.i(TAG, "::createTexture:iContext=" + iContext);
            int[] textureArray = new int[1];
            GLES20.glGenTextures(1, textureArray, 0);
            mTextureID = textureArray[0];
            Log.e(TAG, "createTexture mTextureID = " + mTextureID);
        }


        public void checkGlError(String op) {
            int error;
            // glGetError returns one queued error per call, so this loops until all are drained;
            // it only logs and never throws.
            while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                Log.e(TAG, op + ": glError " + error);
            }
        }


        private void checkEglError(String msg) {
            int error;

            // Unlike checkGlError, this reads one EGL error and throws on it.
            if ((error = mEgl.eglGetError()) != EGL10.EGL_SUCCESS) {
                throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
            }
        }
    }


    /**
     * Raised once per rendered frame in processFrame and reset in initCodec.
     */
    long frameCountToWait = 0;

    /**
     * Checks whether the requested AVC encoders and decoders can all be created and
     * configured at the same time.
     */
    public static boolean isTransitionPosible(int size[], int transSize[]) {
        if (Engine.getInstance().isSingleVideoMode())
            return false;

        int nSize = size.length / 2 + transSize.length / 2;
        MediaCodec[] mCodec =  new MediaCodec[nSize];
        try {
            int cnt = 0;

            for (int i = 0; i < transSize.length; i++) {
                // Every encoder gets the same settings: 8 Mbps, 24 fps, one-second key-frame
                // interval and surface input.
                MediaCodec encoder = MediaCodec.createEncoderByType("video/avc");
                mCodec[cnt] = encoder;
                MediaFormat format = MediaFormat.createVideoFormat("video/avc", transSize[i++], transSize[i]);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 8000000);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                cnt++;
            }

            for (int i = 0; i < size.length; i++) {
                MediaCodec decoder = MediaCodec.createDecoderByType("video/avc");
                if (decoder == null) {
                    return false;
                }
                MediaFormat inputFormat = MediaFormat.createVideoFormat("video/avc", size[i++], size[i]);
                decoder.configure(inputFormat, null, null, 0);
                mCodec[cnt++] = decoder;
            }


        }
        catch(Exception e)
        {
           e.printStackTrace();
           return false;
        } finally {
            // Runs on both success and failure, releasing every codec created so far and skipping
            // unfilled entries.
            for (int i = 0; i < nSize; ++i) {
                try {
                    if (mCodec[i] != null)
                        mCodec[i].release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

}
