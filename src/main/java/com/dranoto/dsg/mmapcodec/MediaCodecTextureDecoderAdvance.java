/*
 * Decodes a video stream with MediaCodec directly onto a Surface whose GL texture belongs to one
 * of three owners: the advanced-mode EGL helper, the preview GL view, or the texture encoder,
 * chosen from Engine's preview and advanced-mode flags. init takes a slot index from that owner
 * and gets the slot's Surface. It then configures and starts a decoder, either from a file through
 * MediaExtractor or from a raw H.264 or MPEG-4 type and a given size. Each getNextFrame call feeds
 * input and drains output until a frame is rendered, handling seeks, looping at file end and end
 * of stream, and then returns the owner's texture id for that slot. closeCodec tells the owner and
 * frees the decoder and extractor; the nested GL helpers and the static codec-capacity probe stand
 * apart from this flow.
 */
package com.dranoto.dsg.mmapcodec;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.dranoto.dsg.mmapegl.EGLHelplerUtil;
import com.dranoto.dsg.sdk.Engine;
import com.dranoto.studio.view.MmsaGLSurfaceView;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class MediaCodecTextureDecoderAdvance extends Codec implements CodecConstants {

    /**
     * Log tag shared with the nested static classes, which log under it as well.
     */
    private static String TAG = "Video Decoder";
    /**
     * Gates the extra per-iteration logs in processFrame; as a constant true, those logs always
     * run.
     */
    private static final boolean VERBOSE = true;        // Lots of logging

    // decoder state
    private MediaCodec decoder;
    /**
     * Reused for every dequeueOutputBuffer call, and filled only when a real output buffer is
     * returned, so its flags keep the value of the last buffer dequeued; the seek path clears them
     * for that reason.
     */
    private MediaCodec.BufferInfo info;
    /**
     * True once an input end-of-stream buffer has been queued; it switches input dequeuing from
     * blocking to polling, and init and a seek reset it.
     */
    private boolean isEOS = false;
    public ByteBuffer decodedFrameData;
    /**
     * Set only when the decoder reports INFO_OUTPUT_FORMAT_CHANGED, so GetOutputFormat needs at
     * least one such report before it is called.
     */
    private MediaFormat mFormat;


    /**
     * Input buffer array fetched once after start(), indexed directly by the index
     * dequeueInputBuffer returns.
     */
    private ByteBuffer[] inputBuffers;

    /**
     * Set only in raw-buffer mode, from the codec type passed to init.
     */
    private String m_pMimeType = null;

    /**
     * Guards decoder.stop() in closeCodec and gates the whole decode loop in processFrame.
     */
    private boolean m_bDecoderStarted = false;

    /**
     * Sticky end-of-stream flag: set in processFrame, read by IsEOFReached, and cleared only by a
     * seek.
     */
    private volatile boolean bEOFReached = false;
    /**
     * Exit condition of the decode loop; reset at the start of each processFrame call and set by a
     * rendered frame or the output end-of-stream flag.
     */
    private volatile boolean bFrameSucess = false;
    /**
     * True while one loop iteration runs; an exception inside the loop leaves it true.
     */
    private volatile boolean bIsDecodingTaskActive = false;
    /**
     * Count of frames rendered since init, logged by closeCodec.
     */
    private int nDecodedFrames = 0;
    /**
     * GL texture id returned for the last processFrame call, or 0 when that call rendered no
     * frame.
     */
    private int texture = 0;
    private boolean extractorUsed = false;

    /**
     * A non-null extractor selects file mode throughout: input comes from it, seeks are honoured
     * and the stream loops at its end.
     */
    private MediaExtractor m_pExtractor = null;
    private boolean m_bDecoderToTexture = true;
    /**
     * Input format built in raw-buffer mode from the MIME type and the init width and height.
     */
    private MediaFormat m_pInFormat;
    CodecConstants.EMvMediaCodecType m_iVideoCodecType;
    int m_iOutBufferSize;

    /**
     * Width and height from init, used only to build the raw-buffer mode format.
     */
    int m_iWidth;
    int m_iHeight;

    /**
     * Does nothing by itself; init must succeed before getNextFrame can decode.
     */
    public MediaCodecTextureDecoderAdvance() {
    }



    /**
     * Reads the color format from the last output format the decoder reported.
     */
    public int GetOutputFormat() {
        return mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
    }

    public boolean bIsDecoderStarted() {
        return m_bDecoderStarted;
    }

    /**
     * Picks an owner slot, gets that slot's Surface, creates and configures a decoder for it, and
     * starts it. The status is MV_CS_FAIL until the very end, so each early return reports
     * failure. For example, with no file name and MV_MEDIA_CODEC_H264, the MIME type is
     * "video/avc" and the format uses the width and height from params.
     */
    private CodecInitParams initCodec(CodecInitParams params) {

        // The same preview and advanced-mode checks pick the owner again in closeCodec and
        // processFrame, so mIndex only means something to the owner chosen here.
        if (Engine.getInstance().isPreview()) {
            if(Engine.getInstance().isAdvancedMode()){
                mIndex = EGLHelplerUtil.getInstance().getNextIndex();
            } else{
                mIndex = Engine.getInstance().getMmsaGLSurfaceView().getNextIndex();
            }

        } else {
            mIndex = MediaCodecTextureEncoder.getInstance().getNextIndex();
        }
        // Overwritten with MV_CS_OK only after the decoder has started.
        params.mCodecStatus = CodecConstants.EMvCodecStatus.MV_CS_FAIL;

        m_iWidth = params.mWidth;
        m_iHeight = params.mHeight;
        m_iVideoCodecType = params.mCodecType;

        // closeCodec stops the decoder only when this is true, and it becomes true
        // only after start().
        m_bDecoderStarted = false;

        // This local Surface shadows the texture field; it is the decoder output target, not a
        // texture id.
        Surface texture;
        if (Engine.getInstance().isPreview()) {
            if (Engine.getInstance().isAdvancedMode()) {
                texture = EGLHelplerUtil.getInstance().getSurface(mIndex);
            } else {
                texture = Engine.getInstance().getMmsaGLSurfaceView().getSurface(mIndex);
            }
        } else {
            texture = MediaCodecTextureEncoder.getInstance().getSurface(mIndex);
        }

        // A file name selects extractor mode; without one, the caller must supply each compressed
        // frame itself.
        if (params.mFileName != null) {
            Log.i("mediaCodectextureDecoder", "Received the Decoder FileName to be " + params.mFileName);

            // If the Media Codec Decoder was initialized with a File Name, we Need to use the Extractor..
            m_pExtractor = new MediaExtractor();

            // A data-source failure returns MV_CS_FAIL; the extractor stays assigned, and
            // closeCodec releases it later.
            try {
                // We Need to add the input file name to the Extractor.
                m_pExtractor.setDataSource(params.mFileName);
            } catch (Exception ex) {
                Log.e("mediaCodectextureDecoder", "Extractor Set Data Source failed");
                return params;
            }
            // The first track with a video MIME type is chosen. With no such track, no decoder is
            // created here, and when decoder is still null the check after this branch reports
            // failure.
            for (int i = 0; i < m_pExtractor.getTrackCount(); i++) {
                MediaFormat format = m_pExtractor.getTrackFormat(i);
                String mimeType = format.getString(MediaFormat.KEY_MIME);
                if (mimeType.startsWith("video/")) {
                    // This is the Application Selected Video Format.
                    // Just pick it up and leave it at this.
                    m_pExtractor.selectTrack(i);
                    try {
                        decoder = MediaCodec.createDecoderByType(mimeType);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return params;
                    }
                    // Passing the owner's Surface sends decoded frames straight to its
                    // SurfaceTexture; there is no crypto, and flags 0 configures a decoder.
                    decoder.configure(format, texture, null, 0);
                    break;
                }
            }
        } else {

            Log.i("mediaCodectextureDecoder", "Received the Decoder FileName to be null");
            // Only these two codec types map to a MIME type; any other leaves m_pMimeType null and
            // init fails below.
            if (m_iVideoCodecType == CodecConstants.EMvMediaCodecType.MV_MEDIA_CODEC_H264) {
                m_pMimeType = "video/avc";
            } else if (m_iVideoCodecType == CodecConstants.EMvMediaCodecType.MV_MEDIA_CODEC_MPEG) {
                m_pMimeType = "video/mp4v-es";
            }
            if (m_pMimeType == null) {
                Log.e(TAG, "Unsupported codec type " + m_iVideoCodecType);
                return params;
            }
            try {
                decoder = MediaCodec.createDecoderByType(m_pMimeType);
            } catch (IOException e) {
                e.printStackTrace();
                return params;
            }
            m_pInFormat = MediaFormat.createVideoFormat(m_pMimeType, m_iWidth, m_iHeight);
            decoder.configure(m_pInFormat, texture, null, 0);
        }

        if (decoder == null) {
            Log.e(TAG, "Video Decoder Initialization Failed");
            return params;
        }

        // getInputBuffers is valid only after start(), so this order must stay.
        decoder.start();
        inputBuffers = decoder.getInputBuffers();
        info = new MediaCodec.BufferInfo();
        isEOS = false;
        Log.d(TAG, "startDecoder -");
        // From here, closeCodec will also stop the decoder before releasing it.
        m_bDecoderStarted = true;

        Log.d(TAG, "startDecoder- " + m_bDecoderStarted);
        nDecodedFrames = 0;
        Log.d(TAG, "startDecoder- " + m_bDecoderStarted);
        params.mCodecStatus = CodecConstants.EMvCodecStatus.MV_CS_OK;
        return params;
    }

    /**
     * Tells the owner its slot is closing, stops the decoder if init started it, and releases the
     * decoder and extractor. Release runs for any decoder object that exists, including one that
     * was created but never started.
     */
    @Override
    public void closeCodec() {
        Log.i(TAG, "::closeCodec:");
        if (Engine.getInstance().isPreview()) {
            if (Engine.getInstance().isAdvancedMode()){
                EGLHelplerUtil.getInstance().onCloseDecoder(mIndex);
            } else {
                Engine.getInstance().getMmsaGLSurfaceView().onCloseDecoder(mIndex);
            }
        } else {
            MediaCodecTextureEncoder.getInstance().onCloseDecoder(mIndex);
        }
        if (m_bDecoderStarted) {
            decoder.stop();
        }
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        if (m_pExtractor != null) {
            m_pExtractor.release();
        }
        Log.d(TAG, "Total Decoded Frames are " + nDecodedFrames);
        m_bDecoderStarted = false;
        Log.d(TAG, "CloseCodec -");
    }

    /**
     * Reports the sticky end-of-stream flag that processFrame sets.
     */
    public boolean IsEOFReached() {
        Log.d(TAG, "IsEOFReached " + bEOFReached);
        return bEOFReached;
    }

    /**
     * Slot index in the chosen owner, used to look up the Surface, SurfaceTexture and texture id;
     * assigned in initCodec.
     */
    private int mIndex = 0;
    /**
     * Timestamp of the last sample queued before the extractor rewound to the start, or -1 before
     * any rewind and after a seek. Only values above 0 count as an end point in processFrame.
     */
    long eofTime = -1;

    /**
     * Loops until one frame is rendered to the decoder's output surface or the output
     * end-of-stream flag is seen; in raw-buffer mode also until no output is ready after the
     * caller's frame was queued. A seek request returns before any decoding. The status starts as
     * MV_CS_EXCEPTION. A rendered frame sets MV_CS_OK, a pass with nothing rendered sets
     * MV_CS_BUSY, an exception keeps MV_CS_EXCEPTION, and EOF overrides all of these at the end.
     */
    private CodecFrameParams processFrame(CodecFrameParams params) {
        Log.d(TAG, "ProcessFrame +");
        // Per-call reset of the loop exit flag; a frame rendered in an earlier call must not end
        // this one at once.
        bFrameSucess = false;
        boolean hadError = false;
        params.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_EXCEPTION;

        try {
            // Seeks are honoured only in extractor mode; in raw-buffer mode mSeekMode is ignored
            // and decoding proceeds.
            if ( (m_pExtractor != null) && (params.mSeekMode != CodecConstants.EMvCodecSeekMode.MV_CSM_NONE )) {
                // If the Seek Mode is provided by the user, Need to Perform a Seek to the Specified Frame.
                Log.i(TAG, "Decoder Seek Requested with Flag Set to " + params.mSeekMode);
                Log.i(TAG, "Decoder Seek to Time is :" + params.mInTimeStamp + " , Extractor time is  " + m_pExtractor.getSampleTime());
                // PREVIOUS picks the sync sample at or before the time, NEXT the one at or after
                // it, and every other mode the closest one.
                if (params.mSeekMode == CodecConstants.EMvCodecSeekMode.MV_CSM_PREVIOUS) {
                    m_pExtractor.seekTo(params.mInTimeStamp, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                } else if (params.mSeekMode == CodecConstants.EMvCodecSeekMode.MV_CSM_NEXT) {
                    m_pExtractor.seekTo(params.mInTimeStamp, MediaExtractor.SEEK_TO_NEXT_SYNC);
                } else {
                    m_pExtractor.seekTo(params.mInTimeStamp, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }

                // Flushing drops frames queued before the seek so they never reach the Surface.
                // isEOS is reset so input blocks again, and info.flags is cleared so a stale
                // end-of-stream flag does not end the next loop.
                if (m_bDecoderStarted) {
                    Log.i(TAG, "Flushing the Decoder.. ");
                    decoder.flush();
                    isEOS = false;
                    info.flags = 0;
                }
                Log.i(TAG, "Decoder Seek Done.. Active Time is " + " " + m_pExtractor.getSampleTime());

                // A seek call returns BUSY with the sync sample time where decoding will resume.
                // Example: seeking to 5000000 with PREVIOUS and key frames every 2 s gives
                // mOutTimeStamp 4000000.
                params.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_BUSY;
                params.mOutTimeStamp = m_pExtractor.getSampleTime();
                // Clears the loop end point and EOF, so the next call decodes from the new
                // position.
                eofTime = -1;
                bEOFReached = false;
                return params;
            }
            // When the decoder never started, the loop is skipped and the call ends as MV_CS_BUSY
            // with texture 0.
            if (m_bDecoderStarted) {
                // In extractor mode INFO_TRY_AGAIN_LATER does not end this loop; only a rendered
                // frame or the output end-of-stream flag does. In raw-buffer mode the caller's frame
                // is queued once, and INFO_TRY_AGAIN_LATER after that ends the loop. MV_CS_BUSY set
                // inside the loop is overwritten after it.
                boolean rawFrameQueued = false;
                while (!bFrameSucess) {
                    bIsDecodingTaskActive = true;

                    int index = -1;
                    if (VERBOSE)
                        Log.i(TAG, "::processFrame:00");
                    // Until input end-of-stream has been queued, this waits without limit for an
                    // input buffer. After that it only polls, so the loop keeps draining output
                    // without blocking. Once the caller's raw frame is queued, no input is taken.
                    if (rawFrameQueued) {
                        index = -1;
                    } else if (!isEOS) {
                        index = decoder.dequeueInputBuffer(-1);
                    } else {
                        index = decoder.dequeueInputBuffer(0);
                    }
                    if (VERBOSE)
                        Log.i(TAG, "::processFrame: inIndex=" + index);
                    // A negative index means no input buffer was taken in this iteration, so only
                    // output is drained.
                    if (index >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[index];
                        int sampleSize = 0;
                        // readSampleData fills the buffer from offset 0 with the current sample
                        // and returns -1 when no sample is left, which leads to the end-of-stream
                        // branch below.
                        if (!isEOS && m_pExtractor != null) {
                            Log.i(TAG, " Extractor time is  " + m_pExtractor.getSampleTime());
                            sampleSize = m_pExtractor.readSampleData(inputBuffer, 0);
                        } else if (!isEOS) {
                            sampleSize = params.mInBufferSize;
                            Log.i(TAG, "::processFrame:" + sampleSize);
                            Log.i(TAG, "::processFrame:" + params.mInBufferData.capacity());
                            Log.i(TAG, "::processFrame:" + inputBuffer.capacity());
                            inputBuffer.position(0);
                            params.mInBufferData.position(0);
                            inputBuffer.put(params.mInBufferData);
                        }

                        // Input end-of-stream is queued at most once; in raw-buffer mode an
                        // mInBufferSize of 0 ends the stream the same way.
                        if (sampleSize <= 0) {
                            Log.d(TAG, "InputBuffer " + "BUFFER_FLAG_END_OF_STREAM");
                            if (!isEOS) {
                                decoder.queueInputBuffer(index, 0, 0, 0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                isEOS = true;
                            }
                        } else if (m_pExtractor != null) {
                            long timestamp = m_pExtractor.getSampleTime();
                            decoder.queueInputBuffer(index, 0, sampleSize, timestamp,
                                    m_pExtractor.getSampleFlags());
                            Log.d(TAG, "Submitting in frame " + "with size " + sampleSize
                                    + ", inTimeStamp : " + m_pExtractor.getSampleTime()
                                    + " to buffer index " + index + " getSampleFlags="
                                    + m_pExtractor.getSampleFlags());
                            m_pExtractor.advance();
                            // getSampleFlags returns -1 once the extractor has moved past the last
                            // sample. The last queued time is kept in eofTime, and the extractor
                            // rewinds to the start, so file mode normally keeps feeding samples
                            // and reports the end through eofTime rather than through input
                            // end-of-stream.
                            if (m_pExtractor.getSampleFlags() < 0) {
                                eofTime = timestamp;
                                // loop video
                                m_pExtractor.seekTo(0L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            }
                        } else {
                            Log.d(TAG, "Submitting frame " + index + " to dec, size = " + sampleSize);
                            // Raw frames are queued with the caller's mInTimeStamp and no flags.
                            decoder.queueInputBuffer(index, 0, sampleSize, params.mInTimeStamp, 0);
                            rawFrameQueued = true;
                            Log.d(TAG, "Submitted frame " + index + " to dec, size = " + sampleSize);
                        }
                    }
                    if (VERBOSE)
                        Log.i(TAG, "::processFrame:before dequeueOutputBuffer");
                    // A zero timeout makes this a poll; in extractor mode the loop then takes more
                    // input before polling again.
                    int result = decoder.dequeueOutputBuffer(info, 0);
                    if (VERBOSE)
                        Log.i(TAG, "::processFrame:after dequeueOutputBuffer, outIndex=" + result);
                    boolean firstFrameAtEof = false;
                    switch (result) {
                        // Output is drawn to the Surface and no output buffers are read here, so a
                        // buffer change needs no action.
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                            break;
                        // Nothing is ready yet; BUSY and texture 0 stand unless a later iteration
                        // renders a frame.
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            Log.d(TAG, "dequeueOutputBuffer timed out!");
                            params.mOutTextureId = 0;
                            params.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
                            break;
                        // Stored for GetOutputFormat.
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            mFormat = decoder.getOutputFormat();
                            Log.d(TAG, "The Output Format is : " + mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT));
                            break;
                        // A non-negative result is an output buffer index, which must be released
                        // on every path.
                        default:
                            Log.d(TAG, "Surface decoder given buffer " + result + " (size=" + info.size + ")");
                            Log.d(TAG, "awaiting decode of frame " + nDecodedFrames);
                            if (VERBOSE)
                                Log.i(TAG,
                                        String.format("::processFrame: %d,%d,%d,%d", info.size, params.mInTimeStamp,
                                                info.presentationTimeUs, eofTime));
                            // The extractor has looped past the last sample: this frame is shown and
                            // the end of stream is reported.
                            firstFrameAtEof = eofTime > 0
                                    && (eofTime == info.presentationTimeUs
                                    || params.mInTimeStamp > eofTime
                                    || info.presentationTimeUs == 0);
                            /* put it on the surface */
                            boolean doRender = info.size != 0
                                    && (params.mInTimeStamp <= info.presentationTimeUs
                                    || firstFrameAtEof);
                            // Releasing with render true pushes the frame to the Surface; false
                            // drops it. Frames earlier than mInTimeStamp are decoded but dropped,
                            // which walks forward from a sync frame. Example: resumed at 4000000
                            // with mInTimeStamp 5000000, frames 4000000 up to 4958333 are dropped
                            // and the first one at or after 5000000 is shown. With eofTime 9960000
                            // and a request for 10000000, the next non-empty frame is shown even
                            // at time 0, and EOF is reported.
                            decoder.releaseOutputBuffer(result, doRender);
                            if (doRender) {
                                nDecodedFrames++;
                                bFrameSucess = true;

                                // Reports the time of the frame actually shown, which can be later
                                // than the requested time.
                                params.mOutTimeStamp = info.presentationTimeUs;

                            }
                            break;
                    }


                    // An output end-of-stream ends the loop even when no frame was rendered; the
                    // success path below still runs, and EOF then overrides its status.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.d(TAG, "OutputBuffer " + "BUFFER_FLAG_END_OF_STREAM");
                        bEOFReached = true;
                        bFrameSucess = true;
                    }
                    if (firstFrameAtEof) {
                        bEOFReached = true;
                    }
                    bIsDecodingTaskActive = false;
                    Log.d(TAG, "GetFrameTask -");
                    // Raw-buffer mode stops once its one frame is in and no output is ready,
                    // instead of spinning until a frame appears.
                    if (rawFrameQueued && result == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            // Any exception thrown inside the try ends the loop; hadError turns the result into
            // MV_CS_EXCEPTION unless a frame was already rendered.
            Log.e(TAG, "We had an Exception when handling Process Frame.. : [MV_ERROR] " + ex);

            hadError = true;
        }

        Log.d(TAG, "getNextFrame - frames: " + nDecodedFrames + " result: " + bFrameSucess);
        // updateTexImage must run on the thread holding the GL context of the SurfaceTexture, so
        // each owner latches here only when called from that owner's thread. From any other
        // thread, the texture id is still returned, but the image is not latched by this call.
        if (bFrameSucess) {
            // !!!OpenGL ES related code here!!!
            if (Engine.getInstance().isPreview()) {
                if (Engine.getInstance().isAdvancedMode()) {
                    EGLHelplerUtil eglSpecialProc = EGLHelplerUtil.getInstance();
                    Thread currentThread = Thread.currentThread();
                    Log.i(TAG, String.format("::processFrame: %s,%s", eglSpecialProc.getCurrentThread(), currentThread));
                    if (eglSpecialProc.getCurrentThread().equals(currentThread)) {
                        eglSpecialProc.getSurfaceTexture(mIndex).updateTexImage();
                        Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
                    } else {
                        Log.i(TAG, "::processFrame:not from encoder thread");
                    }
                    texture = eglSpecialProc.getTextureId(mIndex);
                } else {
                    MmsaGLSurfaceView eglSpecialProc = Engine.getInstance().getMmsaGLSurfaceView();
                    Thread currentThread = Thread.currentThread();
                    Log.i(TAG, String.format("::processFrame: %s,%s", eglSpecialProc.getCurrentThread(), currentThread));
                    if (eglSpecialProc.getCurrentThread().equals(currentThread)) {
                        eglSpecialProc.getSurfaceTexture(mIndex).updateTexImage();
                        Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
                    } else {
                        Log.i(TAG, "::processFrame:not from encoder thread");
                    }
                    texture = eglSpecialProc.getTextureId(mIndex);
                }

            } else {
                MediaCodecTextureEncoder eglSpecialProc = MediaCodecTextureEncoder.getInstance();
                Thread currentThread = Thread.currentThread();
                if (eglSpecialProc.getCurrentThread().equals(currentThread)) {
                    eglSpecialProc.getSurfaceTexture(mIndex).updateTexImage();
                    Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
                } else {
                    Log.i(TAG, "::processFrame:not from encoder thread");
                }
                texture = eglSpecialProc.getTextureId(mIndex);
            }

            // Reached when a frame was rendered or output end-of-stream was seen.
            params.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_OK;
        } else {
            // No frame this call: texture 0, with EXCEPTION after an error and BUSY otherwise.
            texture = 0;

            if (hadError) {
                params.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_EXCEPTION;
            } else {
                params.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_BUSY;
            }
        }
        params.mOutTextureId = texture;

        // mLastFrame is 1 once EOF has been reached and 0 otherwise; it stays 1 on later calls
        // until a seek clears it.
        int lastFrameFlag = bEOFReached ? 1 : 0;
        params.mLastFrame = lastFrameFlag;

        // Once the end of stream has been reached, report EOF.
        if (bEOFReached) {
            // EOF takes precedence over OK, BUSY and EXCEPTION.
            params.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_EOF;
        }
        return params;
    }

    /**
     * Texture id from the last processFrame call, or 0 if that call rendered nothing.
     */
    public int getTexture() {
        return texture;
    }

    /**
     * Public entry point for setup; see initCodec.
     */
    @Override
    public CodecInitParams init(CodecInitParams params) {
        return initCodec(params);
    }

    /**
     * Public per-frame entry point; see processFrame.
     */
    @Override
    public CodecFrameParams getNextFrame(CodecFrameParams params) {
        return processFrame(params);
    }

    /**
     * Owns its own EGL10 display, context and fixed-size pbuffer, plus one generated texture name.
     * Its drawFrame only reads the SurfaceTexture transform and draws nothing.
     */
    private static class STextureRender {
        private int mTextureID = -1;
        private float[] mSTMatrix = new float[16];

        private EGL10 mEgl;
        private EGLDisplay mEGLDisplay;
        private javax.microedition.khronos.egl.EGLContext mEGLContext;
        private javax.microedition.khronos.egl.EGLSurface mEGLSurface;

        /**
         * Size of the pbuffer surface only; it does not limit the decoded video size.
         */
        private int mWidth = 1920;
        private int mHeight = 1088;

        public STextureRender() {
            // Only fetches the EGL10 interface; eglSetup must run before makeCurrent.
            mEgl = (EGL10) javax.microedition.khronos.egl.EGLContext.getEGL();
        }

        public int getTextureId() {
            return mTextureID;
        }

        public EGL10 getEGL(){
            return mEgl;
        }

        /**
         * Sets up, in order, the default display, EGL initialisation, a 5-6-5 RGB ES2 pbuffer
         * config, a client-version-2 context and the pbuffer. Each step throws on failure, so a
         * returned object always has all four set.
         */
        private void eglSetup() {
            mEGLDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (mEGLDisplay == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("unable to get EGL14 display");
            }
            int[] version = new int[2];
            if (!mEgl.eglInitialize(mEGLDisplay, version)) {
                mEGLDisplay = null;
                throw new RuntimeException("unable to initialize EGL14");
            }

            // Configure EGL for pbuffer and OpenGL ES 2.0.
            int[] attribList = {
                    EGL10.EGL_RED_SIZE, 5,
                    EGL10.EGL_GREEN_SIZE, 6,
                    EGL10.EGL_BLUE_SIZE, 5,
                    EGL10.EGL_ALPHA_SIZE, 0,
                    EGL10.EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */,
                    EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                    EGL10.EGL_NONE
            };
            // Only one matching config is requested, and the first one is used.
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!mEgl.eglChooseConfig(mEGLDisplay, attribList, configs, configs.length,
                    numConfigs)) {
                throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
            }

            // Configure context for OpenGL ES 2.0.
            int[] attrib_list = {
                    12440 /* EGL_CONTEXT_CLIENT_VERSION */, 2,
                    EGL10.EGL_NONE
            };
            mEGLContext = mEgl.eglCreateContext(mEGLDisplay, configs[0], EGL10.EGL_NO_CONTEXT,
                    attrib_list);
            // Throws on any EGL error pending after context creation, before the null check.
            checkEglError("eglCreateContext");
            if (mEGLContext == null) {
                throw new RuntimeException("null context");
            }

            // Create a pbuffer surface.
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

        /**
         * Binds the pbuffer as both draw and read surface; createTexture needs this done first.
         */
        public void makeCurrent() {
            if (!mEgl.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
                throw new RuntimeException("eglMakeCurrent failed");
            }
        }

        /**
         * Unbinds the context, then destroys the surface and context and terminates the display.
         * The surface check makes a second call do nothing, and exceptions are only logged.
         */
        public void eglDestroy() {
            try {
                if (mEGLSurface != null && mEGLSurface != EGL10.EGL_NO_SURFACE) {
                    mEgl.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                            EGL10.EGL_NO_CONTEXT);
                    mEgl.eglDestroySurface(mEGLDisplay, mEGLSurface);
                    mEgl.eglDestroyContext(mEGLDisplay, mEGLContext);
                    mEgl.eglTerminate(mEGLDisplay);
                    mEGLSurface = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Copies the SurfaceTexture transform; invert flips it vertically in the column-major 4x4
         * matrix. Example: identity has [5]=1 and [13]=0, which become -1 and 1, mapping y to 1 -
         * y.
         */
        public void drawFrame(SurfaceTexture st, boolean invert) {
            Log.e(TAG, "drawFrame");
            st.getTransformMatrix(mSTMatrix);
            if (invert) {
                mSTMatrix[5] = -mSTMatrix[5];
                mSTMatrix[13] = 1.0f - mSTMatrix[13];
            }
        }

        /**
         * Requires a current display and context, as after makeCurrent, and throws otherwise; it
         * only generates one texture name, without binding it or setting parameters.
         */
        public void createTexture() {
            Log.e(TAG, "createTexture mEGL = "+mEgl);
            javax.microedition.khronos.egl.EGLDisplay iDisplay = mEgl.eglGetCurrentDisplay();
            Log.i(TAG, "::createTexture:iDisplay=" + iDisplay);
            if (iDisplay == EGL10.EGL_NO_DISPLAY)
                throw new RuntimeException("unable to get EGL10 display");

            javax.microedition.khronos.egl.EGLContext iContext = mEgl.eglGetCurrentContext();
            if (iContext == EGL10.EGL_NO_CONTEXT)
                throw new RuntimeException("unable to get EGL10 context");

            Log.i(TAG, "::createTexture:iContext=" + iContext);

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTextureID = textures[0];
            Log.e(TAG, "createTexture mTextureID = "+mTextureID);
        }

        /**
         * Drains and logs every pending GL error without throwing.
         */
        public void checkGlError(String op) {
            int error;
            while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                Log.e(TAG, op + ": glError " + error);
            }
        }

        /**
         * Throws on the first pending EGL error.
         */
        private void checkEglError(String msg) {
            int error;
            if ((error = mEgl.eglGetError()) != EGL10.EGL_SUCCESS) {
                throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
            }
        }
    }

    /**
     * Holds state associated with a Surface used for MediaCodec decoder output.
     * <p/>
     * The constructor for this class will prepare GL with a pbuffer, create a SurfaceTexture,
     * and then create a Surface for that SurfaceTexture.  The Surface can be passed to
     * MediaCodec.configure() to receive decoder output.  When a frame arrives, we latch the
     * texture with updateTexImage.
     */
    public static class CodecOutputSurface
            implements SurfaceTexture.OnFrameAvailableListener {
        private STextureRender mTextureRender;
        private SurfaceTexture mSurfaceTexture;
        private Surface mSurface;

        /**
         * Written from the SurfaceTexture frame callback and read and cleared in awaitNewImage,
         * hence volatile.
         */
        private volatile boolean mFrameAvailable;

        /**
         * Creates a CodecOutputSurface for use with MediaCodec decoder output.  An EGL context
         * and a pbuffer surface are created and made current.
         */
        public CodecOutputSurface() {
            setup();
        }

        /**
         * Creates interconnected instances of TextureRender, SurfaceTexture, and Surface.
         */
        private void setup() {

            // EGL must be set up and current before createTexture, since glGenTextures needs a
            // current context. The SurfaceTexture is then built on that texture, and the Surface
            // on the SurfaceTexture.
            mTextureRender = new STextureRender();
            mTextureRender.eglSetup();
            mTextureRender.makeCurrent();
            mTextureRender.createTexture();
            Log.d(TAG, "textureID=" + mTextureRender.getTextureId());
            mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());


            mSurfaceTexture.setOnFrameAvailableListener(this);

            mSurface = new Surface(mSurfaceTexture);

        }

        /**
         * Discard all resources held by this class, notably the EGL context.
         */
        public void release() {

            // Release runs from the consumer side outward: Surface, SurfaceTexture, then the EGL
            // objects. Fields are nulled afterwards, so the object cannot be used again.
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
         * Texture name from glGenTextures, or -1 if it was never created.
         */
        public int getTextureID() {
            return mTextureRender.getTextureId();
        }

        /**
         * Latches the next buffer into the texture, if a frame is available and an EGL context
         * is current.  Must be called on the thread with the EGLContext that contains the GL
         * texture object used by SurfaceTexture.
         */
        public void awaitNewImage() {
            // Despite its name, this never waits: it returns at once when no frame has been
            // signalled.
            if(!mFrameAvailable) {
                return;
            }
            // Clearing the flag before the latch lets a frame that arrives during updateTexImage
            // set it again for the next call.
            mFrameAvailable = false;

            EGL10 egl = mTextureRender.getEGL();
            Log.e(TAG, "awaitNewImage get egl = "+egl);
            boolean isContext = true;
            // A missing display is only logged, while a missing context skips the latch, because
            // updateTexImage needs a current context.
            if (egl.eglGetCurrentDisplay() == EGL10.EGL_NO_DISPLAY) {
                Log.e(TAG, "awaitNewImage no display!");
            }
            if (egl.eglGetCurrentContext() == EGL10.EGL_NO_CONTEXT) {
                Log.e(TAG, "awaitNewImage no context!");
                isContext = false;
            }


            // Logs GL errors left from earlier calls, so they are not blamed on the latch.
            mTextureRender.checkGlError("before updateTexImage");
            if (isContext) {
                // A failed latch is logged and the frame is skipped; the flag has already been
                // cleared.
                try {
                    mSurfaceTexture.updateTexImage();
                }catch (Exception e){
                    Log.e(TAG, "Exception Occured on update tex Image, Your Screen Image may not be accurate");
                    e.printStackTrace();
                }

            }

        }

        /**
         * Reads the SurfaceTexture transform matrix, optionally flipping it vertically.
         */
        public void drawImage(boolean invert) {
            // Only updates the stored matrix; nothing is drawn.
            mTextureRender.drawFrame(mSurfaceTexture, invert);
        }

        // SurfaceTexture callback
        @Override
        public void onFrameAvailable(SurfaceTexture st) {
            Log.d(TAG, "new frame available");

            // May run on a thread other than the GL thread; awaitNewImage picks the flag up later.
            mFrameAvailable = true;

        }
    }

    /**
     * Checks whether the device can configure a set of H.264 codecs at once. Both arrays hold
     * width and height pairs, nArr for encoders and arr for decoders, so both lengths must be
     * even; an odd length throws inside the try and yields false. Example: nArr {1920,1080} and
     * arr {1280,720,1920,1080} configure one encoder and two decoders.
     */
    public static boolean isTransitionPosible(int[] arr, int[] nArr) {

        // One slot per width and height pair across both arrays.
        MediaCodec[] hwDecArr = new MediaCodec[(nArr.length/2+arr.length/2)];

        boolean result = true;

        try {
            int arInd = 0;

            // Each iteration takes two entries: nArr[i++] is evaluated first, giving the width,
            // and nArr[i] then gives the height.
            for (int i = 0; i < nArr.length; i++) {

                hwDecArr[arInd] = MediaCodec.createEncoderByType("video/avc");

                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                        nArr[i++], nArr[i]);

                // Encoders use 8 Mbit/s, 24 fps, one-second key frames and Surface input, so the
                // probe needs capacity for that load.
                format.setInteger(MediaFormat.KEY_BIT_RATE, 8000000);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

                hwDecArr[arInd].configure(format, null, null,  MediaCodec.CONFIGURE_FLAG_ENCODE);
                arInd++;
            }

            for (int i = 0; i < arr.length; i++) {

                hwDecArr[arInd] = MediaCodec.createDecoderByType("video/avc");
                if (hwDecArr[arInd] == null)
                    return false;

                // Same two-entries-per-iteration step as the encoder loop.
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                        arr[i++], arr[i]);

                // Decoders are configured without a Surface, which is enough to claim a codec
                // instance.
                hwDecArr[arInd].configure(format, null, null, 0);
                arInd++;
            }


        } catch (Exception ex) {
            result = false;
            ex.printStackTrace();

        }finally {
            // Every codec created is released whatever the outcome, including the early return, so
            // the probe holds no codec afterwards; each release is guarded on its own so one
            // failure does not skip the rest.
            for (int i = 0; i < hwDecArr.length; i++) {
                try {
                    if (hwDecArr[i] != null) {
                        hwDecArr[i].release();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return result;
    }

}
