/*
 * Decodes video into a GPU texture: MediaCodec renders each frame onto a Surface owned by one of
 * three hosts, picked from Engine's preview and advanced-mode flags: the EGL helper, the preview
 * GL view, or the texture encoder. The host slot is addressed by mIndex. init configures the
 * decoder either from a file through MediaExtractor or from a codec type with caller-supplied
 * buffers, and can pre-roll to a start time. Each getNextFrame then feeds input, drains output and
 * latches the rendered frame with updateTexImage on the host's thread before returning the texture
 * id. closeCodec hands the slot back and releases codec and extractors. A static probe tests
 * whether several AVC codecs can be configured together, and nested helpers wrap a pbuffer EGL
 * context around a SurfaceTexture.
 */
package com.dranoto.dsg.mmapcodec;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.dranoto.os.LockRunnable;
import com.dranoto.os.ThreadFactory;
import com.dranoto.dsg.mmap.api.videoeditor.pregen.PreGeneratorEngine;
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
 * One instance drives one decode session, and the call order is init, then repeated getNextFrame,
 * then closeCodec; the host slot, the extractors and the started flag carry state between these
 * calls.
 */
public class MediaCodecTextureDecoder extends Codec implements CodecConstants {
  private static final boolean VERBOSE = true;
  private static String TAG = "Video Decoder";

  private MediaCodec.BufferInfo info;
  public ByteBuffer decodedFrameData;
  private ByteBuffer inputBuffers[];
  private MediaFormat mFormat;
  /**
   * mFormat is assigned only when processFrame dequeues INFO_OUTPUT_FORMAT_CHANGED, so this is
   * meaningful only after that has happened.
   */
  public int GetOutputFormat() {
    return mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
  }
  public boolean bIsDecoderStarted() {
    return m_bDecoderStarted;
  }
  int m_iWidth;
  int m_iHeight;
  private MediaCodec decoder;
  EMvMediaCodecType m_iVideoCodecType;
  int m_iOutBufferSize;
  private MediaFormat m_pInFormat;
  private String m_pMimeType = null;
  private boolean m_bDecoderStarted = false;
  private boolean m_bMakeUsable = false;
  private long m_nStartSeek = 0;
  private boolean isEOS = false;
  /**
   * bEOFReached is set when an output buffer carries the end-of-stream flag and is cleared by a
   * seek; bFrameSucess ends the decode loop; bIsDecodingTaskActive is true while one loop pass
   * runs.
   */
  private volatile boolean bEOFReached = false, bFrameSucess = false, bIsDecodingTaskActive = false;
  private int nDecodedFrames = 0;
  /**
   * Texture id handed out by the last processFrame call, or 0 when that call produced no frame.
   */
  private int texture = 0;
  private CodecInitParams codecInitParams;
  private boolean extractorUsed = false;
  private MediaExtractor m_pExtractor = null;
  private MediaExtractor extractorForIFrameCalculation = null;
  private LockRunnable<Void> lockRunnable = null;
  private boolean m_bDecoderToTexture = true;
  /**
   * Slot in the host's surface, texture and frame-count arrays, taken from the host's getNextIndex
   * in initCodec and returned through onCloseDecoder in closeCodec.
   */
  private int mIndex = 0;
  /**
   * Enabled only outside preview; timestamps pass through pushTime when queued and through getTime
   * when dequeued, so output times compare with extractor sample times.
   */
  private TimeMap timeMap = new TimeMap();
  /**
   * Number of frames this decoder has rendered to its surface since init; compared with the host's
   * mSurfaceFrameCount for the slot to decide whether to wait before latching.
   */
  long frameCountToWait = 0;

  /**
   * Every return before decoder.start leaves mCodecStatus at MV_CS_FAIL, while returns inside the
   * pre-roll loop happen after it was set to MV_CS_OK, so an early end of stream there still
   * reports success.
   */
  private CodecInitParams initCodec(final CodecInitParams params) {
    int i = 0;
    codecInitParams = params;
    frameCountToWait = 0;
    // The same three-way host choice is repeated for the surface and in closeCodec; all three must
    // agree so the index, the surface and the release target belong to one host.
    if (Engine.getInstance().isPreview()) {
      if (Engine.getInstance().isAdvancedMode()) {
        mIndex = EGLHelplerUtil.getInstance().getNextIndex();
      } else {
        mIndex = Engine.getInstance().getMmsaGLSurfaceView().getNextIndex();
      }
    } else {
      mIndex = MediaCodecTextureEncoder.getInstance().getNextIndex();
      // Resets the encoder's arrival counter for this slot, matching frameCountToWait reset to 0
      // above, so both count from the same start.
      MediaCodecTextureEncoder.getInstance().mSurfaceFrameCount[mIndex] = 0;
    }
    params.mCodecStatus = EMvCodecStatus.MV_CS_FAIL;
    m_iWidth = params.mWidth;
    m_iHeight = params.mHeight;
    m_iVideoCodecType = params.mCodecType;
    m_bMakeUsable = params.mMakeUsable == 0 ? false : true;
    m_nStartSeek = params.mStartSeek;
    m_bDecoderStarted = false;
    Surface surface = null;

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
      Log.i("mediaCodectextureDecoder", "Received the Decoder FileName to be " + params.mFileName);
      m_pExtractor = new MediaExtractor();

      // Opens a second extractor on a background thread named after this object's hashCode; the
      // fast-motion check in processFrame uses it, and processFrame blocks on lockRunnable.get
      // until this finishes. The thread quits itself after the task.
      lockRunnable = new LockRunnable<Void>() {
        @Override
        protected Void execute() {
          extractorForIFrameCalculation = new MediaExtractor();
          try {
            extractorForIFrameCalculation.setDataSource(params.mFileName);
          } catch (Exception e) {
            Log.e("mediaCodectextureDecoder", "Extractor Set Data Source failed");
          }
          // Picks the first track whose mime starts with video/, the same rule the main extractor
          // uses below, so both read the same track.
          for (int i = 0; i < extractorForIFrameCalculation.getTrackCount(); i++) {
            MediaFormat format = extractorForIFrameCalculation.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
              extractorForIFrameCalculation.selectTrack(i);
              break;
            }
          }
          ThreadFactory.quit("EXTRACTOR" + MediaCodecTextureDecoder.this.hashCode());
          return null;
        }
      };
      ThreadFactory.post("EXTRACTOR" + this.hashCode(), lockRunnable);

      try {
        // The main extractor is opened synchronously; if that fails the method returns with status
        // MV_CS_FAIL.
        m_pExtractor.setDataSource(params.mFileName);
      } catch (Exception e) {
        Log.e("mediaCodectextureDecoder", "Extractor Set Data Source failed");
        return params;
      }

      // Uses the first video track: the decoder is created for its mime and configured with the
      // host surface as output, so frames are rendered rather than copied out. With no video track
      // the decoder is not created here and the null check below returns.
      for (i = 0; i < m_pExtractor.getTrackCount(); i++) {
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
      Log.i("mediaCodectextureDecoder", "Received the Decoder FileName to be null");
      // Raw-buffer mode: only H264 and MPEG types map to a mime, and any other type returns
      // MV_CS_FAIL. The format carries just the mime and the size taken from params.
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

      m_pInFormat = MediaFormat.createVideoFormat(m_pMimeType, m_iWidth, m_iHeight);
      decoder.configure(m_pInFormat, surface, null, 0);

    }

    if (decoder == null) {
      Log.e(TAG, "Video Decoder Initialization Failed");
      return params;
    }

    decoder.start();
    // Platform input buffer array, indexed by the value dequeueInputBuffer returns.
    inputBuffers = decoder.getInputBuffers();
    info = new MediaCodec.BufferInfo();
    isEOS = false;
    Log.d(TAG, "startDecoder -");
    m_bDecoderStarted = true;
    Log.d(TAG, "startDecoder- " + m_bDecoderStarted);
    nDecodedFrames = 0;
    Log.d(TAG, "startDecoder- " + m_bDecoderStarted);
    params.mCodecStatus = EMvCodecStatus.MV_CS_OK;

    // Cleared on each init so mappings from an earlier session cannot match new output times.
    timeMap.setEnable(!Engine.getInstance().isPreview());
    timeMap.clear();

    // Pre-roll: m_nStartSeek is in milliseconds, multiplied by 1000 for extractor microseconds.
    // Samples from the previous sync point are decoded without rendering until the sample queued
    // after the last decoded one is at or past the start. This path reads from m_pExtractor, so it
    // needs file mode.
    if (m_bMakeUsable) {
      Log.d("TexDecoder", "Make Usable Active: Seek to time msec: " + m_nStartSeek);
      if (m_nStartSeek > 0) {
        m_pExtractor.seekTo(m_nStartSeek * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
      }
      ByteBuffer[] inputBuffers = decoder.getInputBuffers();

      MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();
      boolean seeked = false;
      List<Long> tsList = new ArrayList<Long>();

      do {
        if (!isEOS) {
          // Zero timeout keeps the loop non-blocking, so feeding and draining alternate in one
          // thread.
          int inputBufIndex = decoder.dequeueInputBuffer(0);
          if (inputBufIndex >= 0) {
            // When the booster engine is supported, in preview, the booster accepts the current
            // sample time, and the sample flags equal the SEEK_TO_PREVIOUS_SYNC value, the
            // extractor jumps forward to the next sync sample from its current time.
            if (DecoderBoosterEngine.getEngine().isSupport() && Engine.getInstance().isPreview()
                    && DecoderBoosterEngine.getEngine().useBooster(m_pExtractor.getSampleTime(), codecInitParams)
                    && m_pExtractor.getSampleFlags() == MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
              Log.i(TAG, String.format("::initCodec: DecoderBoosterEngine sampleTime=%d", m_pExtractor.getSampleTime()));
              m_pExtractor.seekTo(m_pExtractor.getSampleTime(), MediaExtractor.SEEK_TO_NEXT_SYNC);
              Log.i(TAG, String.format("::initCodec: DecoderBoosterEngine sampleTime=%d", m_pExtractor.getSampleTime()));
            }
            ByteBuffer inputBuf = inputBuffers[inputBufIndex];
            int chunkSize = m_pExtractor.readSampleData(inputBuf, 0);
            // A negative size means the extractor has no more samples: end of stream is queued and
            // init returns with pre-roll unfinished.
            if (chunkSize < 0) {
              Log.d("DecodeActivity", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
              decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              isEOS = true;
              return params;
            } else {
              long at = m_pExtractor.getSampleTime();
              // The raw extractor time goes into tsList, and the codec gets the pushTime value;
              // getTime on output maps it back so indexOf can find it.
              tsList.add(at);
              decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, timeMap.pushTime(at), 0);

              m_pExtractor.advance();
            }
          }
        }

        int outputBufIndex = decoder.dequeueOutputBuffer(outputInfo, 0);
        if (outputBufIndex >= 0) {
          Log.d("Decode Activity", "Buffer of size " + outputInfo.size + " , time " + outputInfo.presentationTimeUs);
          // Released without rendering, so pre-roll frames never reach the surface and never raise
          // frameCountToWait.
          decoder.releaseOutputBuffer(outputBufIndex, false);
          // Example: start 2000 ms, output mapped to 1,966,666 µs found at index 59, next queued
          // sample 2,000,000 ≥ 2,000,000, so seeked becomes true. A time not in the list gives
          // indexOf -1, so the first queued sample is checked.
          int nextIdx = tsList.indexOf(timeMap.getTime(outputInfo.presentationTimeUs)) + 1;
          if (nextIdx < tsList.size()) {
            long n = (long) tsList.get(nextIdx);
            seeked = ((n >= (m_nStartSeek * 1000)));
          }
        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat newFormat = decoder.getOutputFormat();
          Log.d("DecodeActivity", "New format " + newFormat);
        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
          Log.d("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED");
        } else {
          // let's assume the buffer is not ready.
          Log.d("DecodeActivity", "dequeueOutputBuffer timed out!");
        }

        // End of stream during pre-roll means the file ended before the start time was reached;
        // init returns without the ready log.
        if ((outputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          Log.e("DecodeActivity", "ERROR! OutputBuffer BUFFER_FLAG_END_OF_STREAM in Init? File too small");
          return params;
        }
      } while (!seeked);
      Log.d("DecodeActivity", "Decoder is ready and is giving frames.");
    }
    return params;
  }

  /**
   * Hands the slot back to the host chosen by the same flags as in initCodec, then tears down
   * codec and both extractors. The second extractor is released only if the background task
   * created it.
   */
  @Override
  public void closeCodec() {
    Log.i(TAG, "::closeCodec:");
    if (Engine.getInstance().isPreview()) {
      if (Engine.getInstance().isAdvancedMode()) {
        EGLHelplerUtil.getInstance().onCloseDecoder(mIndex);
      } else {
        Engine.getInstance().getMmsaGLSurfaceView().onCloseDecoder(mIndex);
      }
    } else {
      MediaCodecTextureEncoder.getInstance().onCloseDecoder(mIndex);
    }
    // Stop happens only if start succeeded. A codec that was created but not started is only released.
    if (m_bDecoderStarted) {
      decoder.stop();
      decoder.release();
    } else if (decoder != null) {
      decoder.release();
    }
    if (m_pExtractor != null) {
      m_pExtractor.release();
    }
    Log.d(TAG, "Total Decoded Frames are " + nDecodedFrames);

    if (extractorForIFrameCalculation != null) {
      extractorForIFrameCalculation.release();
    }

    // With the flag cleared, later processFrame calls skip both the flush on seek and the decode
    // loop.
    m_bDecoderStarted = false;
    Log.d(TAG, "CloseCodec -");
  }

  /**
   * True once an output buffer has carried the end-of-stream flag, until a seek clears it.
   */
  public boolean IsEOFReached() {
    Log.d(TAG, "IsEOFReached " + bEOFReached);
    return bEOFReached;
  }

  /**
   * Answers one frame request. A seek request returns MV_CS_BUSY after repositioning;
   * pre-generated data can bypass the decoder. Otherwise the loop feeds and drains until a frame
   * at or after mInTimeStamp renders, the stream ends, or no output is ready. The final status is
   * OK, BUSY, EXCEPTION or EOF, and EOF takes precedence.
   */
  private CodecFrameParams processFrame(final CodecFrameParams params) {
    Log.d(TAG, "ProcessFrame +");

    // waits until the I-frame extractor has been prepared (only exists when decoding a file)
    if (lockRunnable != null) {
      lockRunnable.get();
    }

    boolean Exception = false;
    // Status starts as MV_CS_EXCEPTION and bFrameSucess is reset for each call; the tail of the
    // method sets the real status.
    params.mDecodeStatus = EMvCodecStatus.MV_CS_EXCEPTION;
    bFrameSucess = false;
    try {
      if (m_pExtractor != null) {
        // The seek mode picks the sync-point rule. Flushing drops queued buffers, and isEOS,
        // bEOFReached and info.flags are reset so feeding resumes. Example: request 5,000,000 µs
        // with MV_CSM_PREVIOUS and sync samples at 4,000,000 and 6,000,000 gives mOutTimeStamp
        // 4,000,000; the caller must call again without a seek to get a frame.
        if (params.mSeekMode != EMvCodecSeekMode.MV_CSM_NONE) {
          Log.i(TAG, "Decoder Seek Requested with Flag Set to " + params.mSeekMode);
          Log.i(TAG, "Decoder Seek to Time is :" + params.mInTimeStamp + " , Extractor time is  " + m_pExtractor.getSampleTime());
          if (params.mSeekMode == EMvCodecSeekMode.MV_CSM_PREVIOUS) {
            m_pExtractor.seekTo(params.mInTimeStamp, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
          } else if (params.mSeekMode == EMvCodecSeekMode.MV_CSM_NEXT) {
            m_pExtractor.seekTo(params.mInTimeStamp, MediaExtractor.SEEK_TO_NEXT_SYNC);
          } else {
            m_pExtractor.seekTo(params.mInTimeStamp, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
          }

          if (m_bDecoderStarted) {
            Log.i(TAG, "Flushing the Decoder.. ");
            decoder.flush();
            isEOS = false;
            bEOFReached = false;
            // info.flags survives from the last dequeue and is tested for end of stream at the
            // bottom of the loop, so a stale flag would end the next decode at once.
            info.flags = 0;
          }
          Log.i(TAG, "Decoder Seek Done.. Active Time is  " + m_pExtractor.getSampleTime());
          params.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
          params.mOutTimeStamp = m_pExtractor.getSampleTime();
          return params;
        }

        // if Output Speed supports Fast Motion... , we need to skip frame if necessary
        if (Engine.getInstance().isSupportFastMotion()) {
          extractorForIFrameCalculation.seekTo(params.mInTimeStamp, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
          long seekTime = extractorForIFrameCalculation.getSampleTime();
          if (m_pExtractor.getSampleTime() < seekTime) {
            m_pExtractor.seekTo(params.mInTimeStamp, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
          }

        }

      }

      // get PreGenerator Data
      if (PreGeneratorEngine.getEngine().isSupport() && Engine.getInstance().isPreview()
              && !Engine.getInstance().isAdvancedMode() && PreGeneratorEngine.getEngine().usePreGeneratored(params.mInTimeStamp, codecInitParams)) {
        final MmsaGLSurfaceView mmsaGLSurfaceView = Engine.getInstance().getMmsaGLSurfaceView();
        Thread thread = Thread.currentThread();
        if (mmsaGLSurfaceView.getCurrentThread().equals(thread)) {
          return PreGeneratorEngine.getEngine().getCodecFrameParams(params, codecInitParams);
        }
      }

      if (m_bDecoderStarted) {

        // Each pass feeds at most one input buffer and drains at most one output buffer; a
        // rendered frame or end of stream ends the loop, and INFO_TRY_AGAIN_LATER returns from it.
        while (!bFrameSucess) {
          bIsDecodingTaskActive = true;

          Log.i(TAG, "::processFrame:00");

          int inIndex = -1;
          if (!isEOS) {
            // Before end of stream the call waits without limit for an input buffer; afterwards it
            // uses a zero timeout so the loop does not stall when no more input is needed.
            inIndex = decoder.dequeueInputBuffer(-1);
          } else {
            inIndex = decoder.dequeueInputBuffer(0);
          }

          Log.i(TAG, "::processFrame: inIndex=" + inIndex);

          if (inIndex >= 0) {
            ByteBuffer buffer = inputBuffers[inIndex];
            int sampleSize = 0;
            if (!isEOS) {
              if (m_pExtractor != null) {
                Log.i(TAG, " Extractor time is  " + m_pExtractor.getSampleTime());

                if (DecoderBoosterEngine.getEngine().isSupport() && Engine.getInstance().isPreview()
                        && DecoderBoosterEngine.getEngine().useBooster(m_pExtractor.getSampleTime(), codecInitParams)
                        && m_pExtractor.getSampleFlags() == MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
                  Log.i(TAG, String.format("::processFrame: DecoderBoosterEngine sampleTime=%d", m_pExtractor.getSampleTime()));
                  m_pExtractor.seekTo(m_pExtractor.getSampleTime(), MediaExtractor.SEEK_TO_NEXT_SYNC);
                  Log.i(TAG, String.format("::processFrame: DecoderBoosterEngine sampleTime=%d", m_pExtractor.getSampleTime()));
                }
                sampleSize = m_pExtractor.readSampleData(buffer, 0);
              } else {
                // Raw-buffer mode copies the caller's buffer from position 0 into the codec
                // buffer, and the size comes from mInBufferSize rather than from the copied
                // length.
                sampleSize = params.mInBufferSize;
                Log.i(TAG, "::processFrame:" + sampleSize);
                Log.i(TAG, "::processFrame:" + params.mInBufferData.capacity());
                Log.i(TAG, "::processFrame:" + buffer.capacity());
                buffer.position(0);
                params.mInBufferData.position(0);
                buffer.put(params.mInBufferData);
              }
            }

            // A size of 0 or less in either mode, including a caller passing mInBufferSize 0, is
            // treated as end of input; the end-of-stream buffer is queued only once.
            if (sampleSize <= 0) {
              Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
              if (!isEOS) {
                decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                isEOS = true;
              }
            } else {
              if (m_pExtractor != null) {
                // File mode routes the sample time through timeMap and then advances the
                // extractor; raw mode below queues the caller's mInTimeStamp unchanged.
                decoder.queueInputBuffer(inIndex, 0, sampleSize, timeMap.pushTime(m_pExtractor.getSampleTime()), 0);
                Log.d(TAG, "Submitting in frame with size " + sampleSize + ", inTimeStamp : " + m_pExtractor.getSampleTime() + " to buffer index " + inIndex);
                m_pExtractor.advance();
              } else {
                Log.d(TAG, "Submitting frame " + inIndex + " to dec, size = " + sampleSize);
                decoder.queueInputBuffer(inIndex, 0, sampleSize, params.mInTimeStamp, 0);
                Log.d(TAG, "Submitted frame " + inIndex + " to dec, size = " + sampleSize);
              }
            }
          }

          Log.i(TAG, "::processFrame:before dequeueOutputBuffer");

          // Zero timeout: if no output is ready, the switch returns MV_CS_BUSY at once and the
          // caller is expected to call again.
          int outIndex = decoder.dequeueOutputBuffer(info, 0);

          Log.i(TAG, "::processFrame:after dequeueOutputBuffer, outIndex=" + outIndex);

          // Mapped before the switch; info is refreshed only when a buffer is dequeued, and time
          // is used only in the default branch.
          long time = timeMap.getTime(info.presentationTimeUs);

          switch (outIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
              Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
              break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
              mFormat = decoder.getOutputFormat();
              Log.d(TAG, "The Output Format is : " + mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT));
              break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
              Log.d(TAG, "dequeueOutputBuffer timed out!");
              params.mOutTextureId = 0;
              params.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
              return params;
            default:
              Log.d(TAG, "Surface decoder given buffer " + outIndex + " (size=" + info.size + ")");
              Log.d(TAG, "awaiting decode of frame " + nDecodedFrames);
              // Only non-empty buffers at or after the requested time are rendered; earlier ones
              // are dropped and the loop continues. Example: request 2,000,000; output at
              // 1,966,666 is dropped, output at 2,000,000 renders and sets mOutTimeStamp
              // 2,000,000.
              boolean doRender = (info.size != 0) && (params.mInTimeStamp <= time);
              decoder.releaseOutputBuffer(outIndex, doRender);
              if (doRender) {
                nDecodedFrames++;
                bFrameSucess = true;
                params.mOutTimeStamp = time;
                ++frameCountToWait;
              }
              break;
          }
          // End of stream ends the loop through bFrameSucess, so the latch code below still runs;
          // the status is then overridden to MV_CS_EOF.
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
            bEOFReached = true;
            bFrameSucess = true;
          }

          bIsDecodingTaskActive = false;
          Log.d(TAG, "GetFrameTask -");
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "We had an Exception when handling Process Frame.. : " + "[MV_ERROR] " + e);
      Exception = true;
    }
    Log.d(TAG, "getNextFrame - frames: " + nDecodedFrames + " result: " + bFrameSucess);
    // updateTexImage runs only on the host's GL thread, since a SurfaceTexture latches into the GL
    // context current on the calling thread. On any other thread the texture id is returned
    // without latching.
    if (bFrameSucess) {

      if (Engine.getInstance().isPreview()) {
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
          final MmsaGLSurfaceView mmsaGLSurfaceView = Engine.getInstance().getMmsaGLSurfaceView();
          Thread thread = Thread.currentThread();
          if (mmsaGLSurfaceView.getCurrentThread().equals(thread)) {
            final SurfaceTexture surfaceTexture = mmsaGLSurfaceView.getSurfaceTexture(mIndex);
            Log.i(TAG, String.format("::processFrame: %s %s", surfaceTexture, Thread.currentThread().getName()));
            synchronized (surfaceTexture) {

              try {
                // If the host has received fewer frames for this slot than were rendered, it waits
                // up to 30 ms for a notify on the same SurfaceTexture monitor, then latches either
                // way.
                long cnt = mmsaGLSurfaceView.mSurfaceFrameCount[mIndex];
                Log.i(TAG, String.format("::processFrame: %d %d", cnt, frameCountToWait));
                if (cnt < frameCountToWait) {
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
      } else {
        Thread thread = Thread.currentThread();
        if (MediaCodecTextureEncoder.getInstance().getCurrentThread().equals(thread)) {
          SurfaceTexture surfaceTexture = MediaCodecTextureEncoder.getInstance().getSurfaceTexture(mIndex);
          synchronized (surfaceTexture) {
            try {
              if (MediaCodecTextureEncoder.getInstance().mSurfaceFrameCount[mIndex] < frameCountToWait) {
                // Here the wait has no time limit: it blocks until another thread calls notify on
                // this SurfaceTexture.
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
      // No frame: texture 0, and MV_CS_EXCEPTION only if the try block threw; otherwise
      // MV_CS_BUSY.
      texture = 0;
      if (Exception) {
        params.mDecodeStatus = EMvCodecStatus.MV_CS_EXCEPTION;
      } else {
        params.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
      }
    }
    params.mOutTextureId = texture;
    params.mLastFrame = (bEOFReached ? 1 : 0);
    // EOF overrides every other status, including MV_CS_OK for the last rendered frame, and
    // mLastFrame is set to 1.
    if (bEOFReached) {
      params.mDecodeStatus = EMvCodecStatus.MV_CS_EOF;
    }
    return params;
  }

  public int getTexture() {
    return texture;
  }

  /**
   * Any exception from initCodec is logged and params is returned as it stood; if it was thrown
   * after initCodec set MV_CS_FAIL, that status is what the caller sees.
   */
  @Override
  public CodecInitParams init(CodecInitParams params) {
    Log.i(TAG, String.format("::init: start", params));
    try {
      return initCodec(params);
    } catch (Exception e) {
      Log.i(TAG, String.format("::init: exception", e));
      e.printStackTrace();
    } finally {
      Log.i(TAG, String.format("::init: end", params));
    }
    return params;
  }

  @Override
  public CodecFrameParams getNextFrame(CodecFrameParams outputParams) {
    return processFrame(outputParams);
  }

  // Checks whether the requested AVC decoders and encoders can all be opened at the same time.
  // Both arrays hold width/height pairs.
  public static boolean isTransitionPosible(int decoderSizes[], int encoderSizes[]) {
    // Single video mode answers false without creating any codec.
    if (Engine.getInstance().isSingleVideoMode()) {
      return false;
    }
    int decoder_count = decoderSizes.length / 2;
    int encoder_count = encoderSizes.length / 2;
    MediaCodec codec = null;
    int codecCount = decoder_count + encoder_count;
    MediaCodec[] tempCDCs = new MediaCodec[codecCount];
    boolean pass = true;
    int total_index = 0;
    int index = 0;

    try {
      // Encoders are created first, then decoders, and each codec is stored in tempCDCs before
      // configure so the finally block releases it even if configure throws. Each encoder asks for
      // an 8,000,000 bitrate, 24 frames per second, a 1-second I-frame interval and surface input.
      for (index = 0; index < encoderSizes.length; index += 2)
      {
        codec = MediaCodec.createEncoderByType("video/avc");
        tempCDCs[total_index] = codec;
        MediaFormat mVideoFormat = MediaFormat.createVideoFormat("video/avc", encoderSizes[index], encoderSizes[index + 1]);
        int test_bitrate = 8000000;
        mVideoFormat.setInteger("bitrate", test_bitrate);
        mVideoFormat.setInteger("frame-rate", 24);
        mVideoFormat.setInteger("i-frame-interval", 1);
        mVideoFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        codec.configure(mVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec = null;
        total_index++;
      }

      for (index = 0; index < decoderSizes.length; index += 2) {
        codec = MediaCodec.createDecoderByType("video/avc");
        if (codec == null) {
          pass = false;
          break;
        }

        MediaFormat mVideoFormat = MediaFormat.createVideoFormat("video/avc", decoderSizes[index], decoderSizes[index + 1]);
        tempCDCs[total_index] = codec;
        codec.configure(mVideoFormat, null, null, 0);
        codec = null;
        total_index++;
      }
    } catch (Exception e) {
      pass = false;
      e.printStackTrace();
    } finally {
      // Walks every slot and releases the codecs that were created; slots left null after a
      // failure are skipped. The codecs are only configured, never started.
      for (index = 0; index < codecCount; index++) {
        try {
          codec = tempCDCs[index];
          if (codec != null) {
            codec.release();
          }
          codec = null;
          tempCDCs[index] = null;
        } catch (Exception e) {

          e.printStackTrace();
        }
      }
    }
    return pass;
  }

  /**
   * Holds an EGL10 display, context and pbuffer surface plus one GL texture name; the call order
   * must be eglSetup, then makeCurrent, then createTexture, because createTexture requires a
   * current display and context.
   */
  private static class STextureRender {

    private EGLContext mEGLContext;
    private EGLDisplay mEGLDisplay;
    private EGLSurface mEGLSurface;
    private int mTextureID = -1;
    private float[] mSTMatrix = new float[16];
    /**
     * Fixed pbuffer size used by eglSetup.
     */
    private int mWidth = 1920, mHeight = 1088;

    private EGL10 mEgl = (EGL10) EGLContext.getEGL();

    public STextureRender() {
    }

    public int getTextureId() {
      return mTextureID;
    }

    public EGL10 getEGL() {
      return mEgl;
    }

    private void eglSetup() {

      // Requests a config with 5, 6 and 5 bits for red, green and blue, no alpha, ES2-renderable
      // and pbuffer-capable, and keeps the first config returned.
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
      if (!mEgl.eglChooseConfig(mEGLDisplay, attribList, configs, configs.length,
              numConfigs)) {
        throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
      }

      // Context for GLES client version 2, sharing no other context.
      mEGLContext = mEgl.eglCreateContext(mEGLDisplay, configs[0], EGL10.EGL_NO_CONTEXT, new int[]{
              EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE
      });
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
      mEGLSurface = mEgl.eglCreatePbufferSurface(mEGLDisplay, configs[0],
              surfaceAttribs);
      checkEglError("eglCreatePbufferSurface");
      if (mEGLSurface == null) {
        throw new RuntimeException("surface was null");
      }
    }

    public void makeCurrent() {
      if (!mEgl.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
        throw new RuntimeException("eglMakeCurrent failed");
      }
    }

    /**
     * Acts only while a surface exists: it unbinds the context before destroying the surface and
     * context, then terminates the display. Nulling the surface makes a second call do nothing.
     */
    public void eglDestroy() {
      try {
        if ((mEGLSurface != null) && (mEGLSurface != EGL10.EGL_NO_SURFACE)) {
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

    /**
     * Only reads the SurfaceTexture transform into mSTMatrix; no drawing happens. With invert, the
     * vertical scale at index 5 is negated and the vertical offset t at index 13 becomes 1 − t, so
     * an identity matrix gives -1 and 1.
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
     * Generates one texture name in the current context; it is neither bound nor given parameters
     * here.
     */
    public void createTexture() {
      Log.e(TAG, "createTexture mEGL = " + mEgl);
      EGLDisplay iDisplay = mEgl.eglGetCurrentDisplay();
      Log.i(TAG, String.format("::createTexture:iDisplay=%s", iDisplay));

      if (iDisplay == EGL10.EGL_NO_DISPLAY) {
        throw new RuntimeException("unable to get EGL10 display");
      }

      EGLContext iContext = mEgl.eglGetCurrentContext();
      if (iContext == EGL10.EGL_NO_CONTEXT) {
        throw new RuntimeException("unable to get EGL10 context");
      }

      Log.i(TAG, String.format("::createTexture:iContext=%s", iContext));


      int[] textures = new int[1];
      GLES20.glGenTextures(1, textures, 0);
      mTextureID = textures[0];
      Log.e(TAG, "createTexture mTextureID = " + mTextureID);
    }

    /**
     * Drains and logs every pending GL error without throwing, unlike checkEglError, which throws
     * on the first EGL error.
     */
    public void checkGlError(String op) {
      int error;
      while ((error = GLES20.glGetError()) != 0) {
        Log.e(TAG, op + ": glError " + error);
      }
    }

    private void checkEglError(String msg) {
      int error;
      if ((error = mEgl.eglGetError()) != EGL10.EGL_SUCCESS) {
        throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
      }
    }
  }

  /**
   * Manages an off-screen pbuffer EGL context together with a SurfaceTexture and the Surface built on it.
   */

  public static class CodecOutputSurface implements SurfaceTexture.OnFrameAvailableListener {

    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;

    /**
     * Volatile because onFrameAvailable may be called on another thread than the one calling
     * awaitNewImage.
     */
    private volatile boolean mFrameAvailable;

    private STextureRender mTextureRender;

    /**
     * Creates a CodecOutputSurface with a dummyTexture for the output surface
     */

    public CodecOutputSurface() {

      // All EGL setup happens in the constructor, so the constructing thread ends up with the
      // pbuffer context current.
      setup();

    }

    /**
     * Creates the EGL context, the texture, the SurfaceTexture with this as its OnFrameAvailableListener, and the Surface
     */

    private void setup() {

      mTextureRender = new STextureRender();

      mTextureRender.eglSetup();

      mTextureRender.makeCurrent();

      mTextureRender.createTexture();

      Log.d(TAG, "textureID=" + mTextureRender.getTextureId());

      // The SurfaceTexture is built on the texture name, so it must follow createTexture; the
      // Surface handed to producers wraps it.
      mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());

      mSurfaceTexture.setOnFrameAvailableListener(this);

      mSurface = new Surface(mSurfaceTexture);

    }

    /**
     * Releases the Surface, the SurfaceTexture and the EGL context and drops the references held by this class.
     */

    public void release() {
      // Consumers are released before the EGL context is destroyed; afterwards every field is null
      // and the object cannot be reused.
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
     * Facilities for getting texture id and references
     */

    public int getTextureID() {

      return mTextureRender.getTextureId();

    }

    /**
     * Latches the latest available frame into the texture when an EGL context is current.
     */

    public void awaitNewImage() {

      // Returns at once when no frame has arrived. The flag is cleared before latching, so a frame
      // that arrives during the update sets it again for the next call. A missing context skips
      // the update, while a missing display is only logged.
      if (!mFrameAvailable) {
        return;
      }

      mFrameAvailable = false;
      boolean success = true;

      EGL10 egl = mTextureRender.getEGL();
      Log.e(TAG, "awaitNewImage get egl = " + egl);
      if (egl.eglGetCurrentDisplay() == EGL10.EGL_NO_DISPLAY) {
        Log.e(TAG, "awaitNewImage no display!");
      }
      if (egl.eglGetCurrentContext() == EGL10.EGL_NO_CONTEXT) {
        success = false;
        Log.e(TAG, "awaitNewImage no context!");
      }

      mTextureRender.checkGlError("before updateTexImage");

      if (success == true) {
        try {
          // Failures from updateTexImage are logged and swallowed, so the texture keeps its
          // previous image.
          mSurfaceTexture.updateTexImage();
        } catch (Exception e) {
          Log.e(TAG, "Exception Occured on update tex Image, Your Screen Image may not be accurate");
          e.printStackTrace();
        }
      }

    }

    /**
     * Updates only the cached transform matrix through drawFrame.
     */
    public void drawImage(boolean invert) {
      mTextureRender.drawFrame(mSurfaceTexture, invert);
    }

    // SurfaceTexture callback

    @Override
    public void onFrameAvailable(SurfaceTexture st) {

      Log.d(TAG, "new frame available");
      // Only records that a frame is waiting; awaitNewImage does the latching.
      mFrameAvailable = true;

    }
  }
}
