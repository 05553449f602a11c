/*
 * Decodes video one frame per call with Android MediaCodec, copying each decoded frame into a
 * ByteBuffer. Input comes either from a MediaExtractor opened on a file or from compressed data in
 * the caller's frame params. init must run first: it opens the file, picks the first video track,
 * then configures and starts a decoder without a surface. getNextFrame either seeks and flushes,
 * or feeds input and drains output until one frame is copied, output times out, or end of stream
 * is seen. Status flows back through the params objects, and closeCodec stops and releases the
 * decoder and extractor. A static probe checks whether several AVC encoders and decoders can be
 * configured at once.
 */
package com.dranoto.dsg.mmapcodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MediaCodecBufferDecoder extends Codec implements CodecConstants {
    private static String TAG = "MediaCodec BufferDecoder";
    private static final boolean VERBOSE = true;           // lots of logging
    /**
     * Non-null only after init got a file name; processFrame uses this to choose between reading
     * extractor samples and copying the caller's input buffer.
     */
    private MediaExtractor m_pExtractor;

    private MediaCodec decoder;
    private ByteBuffer[] inputBuffers;
    /**
     * Left null by init and filled lazily, either on INFO_OUTPUT_BUFFERS_CHANGED or on the first
     * non-empty output buffer.
     */
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo info;
    int m_iWidth;
    int m_iHeight;
    EMvMediaCodecType m_iVideoCodecType;
    int m_iOutBufferSize;
    private boolean m_bDecoderStarted = false;
    /**
     * Assigned only when the decoder reports INFO_OUTPUT_FORMAT_CHANGED, so GetOutputFormat needs
     * an earlier getNextFrame call that saw that event.
     */
    private MediaFormat mFormat ;
    private ByteBuffer allocateDirect = null;
    /**
     * Input side: true once an end-of-stream buffer has been queued to the decoder, which switches
     * input dequeues from blocking to a short wait.
     */
    private boolean isEOS = false;

    public int GetOutputFormat() {
        return mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
    }

    public boolean bIsDecoderStarted() {
        return m_bDecoderStarted;
    }

    public ByteBuffer decodedFrameData;

    /**
     * Output side: set when a dequeued output carries the end-of-stream flag, and cleared only by
     * a seek.
     */
    private volatile boolean bEOFReached = false;
    /**
     * Exit condition of the decode loop, reset at the start of every processFrame call.
     */
    private volatile boolean bFrameSucess = false;
	private int nDecodedFrames = 0;
    private int nBufferSize = 0;

    /**
     * Marks the status as failed first, so every early return reports failure and only the full
     * path through decoder start reports OK.
     */
    private CodecInitParams initCodec(CodecInitParams param)
    {
        param.mCodecStatus = EMvCodecStatus.MV_CS_FAIL;

        m_iWidth = param.mWidth;
        m_iHeight= param.mHeight;
        m_iVideoCodecType = param.mCodecType;
        m_bDecoderStarted  = false;

        // Without a file name no extractor or decoder is created here, so the null check below
        // fails unless the decoder field already holds one.
        if (param.mFileName != null)
        {
            Log.i(TAG, "Received the Decoder FileName to be "+param.mFileName);
            m_pExtractor = new MediaExtractor();
            try {
                m_pExtractor.setDataSource(param.mFileName);
            }catch(Exception e)
            {
                Log.e(TAG, "Extractor Set Data Source failed");
                return param;
            }
            // Stops at the first track whose MIME type starts with "video/" and configures the
            // decoder with that track's own format and no output surface, so frames come back in
            // ByteBuffers.
            for (int i = 0; i < m_pExtractor.getTrackCount(); i++) {
                MediaFormat format = m_pExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    m_pExtractor.selectTrack(i);
                    try {
                        decoder = MediaCodec.createDecoderByType(mime);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return param;
                    }
                    decoder.configure(format, null, null, 0);
                    break;
                }
            }
        }
        if (decoder == null) {
            Log.e(TAG, "Video Decoder Initialization Failed");
            return param;
        }
        decoder.start();
        // Uses the array-based buffer API; input buffers are fetched once here and indexed by the
        // values dequeueInputBuffer returns.
        inputBuffers = decoder.getInputBuffers();
        outputBuffers = null;
        info = new MediaCodec.BufferInfo();
        isEOS = false;

        Log.d(TAG, "startDecoder -");

        m_bDecoderStarted = true;
        Log.d(TAG, "startDecoder- "+m_bDecoderStarted);

        nDecodedFrames = 0;
        Log.d(TAG, "startDecoder- "+m_bDecoderStarted);
        param.mCodecStatus = EMvCodecStatus.MV_CS_OK;
        return param;
    }




    @Override
    public void closeCodec()
    {
        Log.i(TAG, "::closeCodec:");
        // The decoder is stopped and released only if init got as far as starting it; the
        // extractor is released on its own.
        if (m_bDecoderStarted != false)
        {
            decoder.stop();
            decoder.release();
        }
        if (m_pExtractor != null) {
            m_pExtractor.release();
        }
        Log.d(TAG, "Total Decoded Frames are "+nDecodedFrames);
        m_bDecoderStarted = false;
        Log.d(TAG, "CloseCodec -" );
    }

    public boolean IsEOFReached()
    {
        Log.d(TAG, "IsEOFReached "+bEOFReached);
        if (bEOFReached == true) return  true;

        return false;
    }

    private CodecFrameParams processFrame(CodecFrameParams param)
    {
        Log.d(TAG, "ProcessFrame +");
        // Starts as an exception status; the final status is chosen after the try block from
        // bFrameSucess and the exception flag.
        param.mDecodeStatus = EMvCodecStatus.MV_CS_EXCEPTION;
        // keep a caller-supplied output buffer
        if (param.mBufferAllocation <= 0) {
            param.mOutBufferData = null;
        }
        param.mOutBufferSize = 0;

        boolean exception;

        bFrameSucess = false;
        exception = false;
        try
        {
            // A seek request does no decoding: it moves the extractor to a sync sample chosen by
            // the mode (previous, next, or closest for any other mode) and returns BUSY with the
            // extractor's new sample time.
            if (m_pExtractor != null && param.mSeekMode != EMvCodecSeekMode.MV_CSM_NONE)
            {
                Log.i(TAG, "Decoder Seek Requested with Flag Set to " + param.mSeekMode);
                Log.i(TAG, "Decoder Seek to Time is :" + param.mInTimeStamp +
                        " , Extractor time is  " + m_pExtractor.getSampleTime());
                if (param.mSeekMode == CodecConstants.EMvCodecSeekMode.MV_CSM_PREVIOUS)
                {
                    m_pExtractor.seekTo(param.mInTimeStamp, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                } else if (param.mSeekMode == CodecConstants.EMvCodecSeekMode.MV_CSM_NEXT)
                {
                    m_pExtractor.seekTo(param.mInTimeStamp, MediaExtractor.SEEK_TO_NEXT_SYNC);
                }
                else
                {
                    m_pExtractor.seekTo(param.mInTimeStamp, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
                // Flushing drops queued input and pending output, and both end-of-stream flags are
                // cleared so decoding can resume after a seek past the end.
                if (m_bDecoderStarted) {
                    Log.i(TAG, "Flushing the Decoder.. ");
                    decoder.flush();
                    isEOS = false;
                    bEOFReached = false;
                    // Clearing info.flags keeps a stale end-of-stream flag from ending the next
                    // call's loop when its first dequeue returns a status code that leaves info
                    // untouched.
                    info.flags = 0;
                }
                Log.i(TAG, "Decoder Seek Done.. Active Time is  " + m_pExtractor.getSampleTime());
                param.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
                param.mOutTimeStamp = m_pExtractor.getSampleTime();
                return param;
            }
            ByteBuffer buffer;
            if (m_bDecoderStarted)
            {
                while(bFrameSucess == false)
                {
                    Log.i(TAG, "::processFrame:00");

                    // Feed input to the decoder, from the extractor or from the
                    // caller's buffer. Until end of stream the input dequeue
                    // blocks; after that it only waits briefly.
                    // We run through this loop until we get a frame back from
                    // the decoder, a timeout, or end of stream.
                    int inIndex;
                    if (!isEOS) {
                        // A timeout of -1 blocks until an input buffer is free; after end of
                        // stream the wait is 1000 microseconds.
                        inIndex = decoder.dequeueInputBuffer(-1);
                    } else {
                        inIndex = decoder.dequeueInputBuffer(1000);
                    }

                    Log.i(TAG, "::processFrame: inIndex="+inIndex);

                    // A negative index means no input buffer was free in time; input is skipped
                    // and the loop still tries to drain output.
                    if (inIndex >= 0) {
                        buffer = inputBuffers[inIndex];
                        int sampleSize = 0;

                        if (!isEOS)
                        {
                            if (m_pExtractor != null) {
                                Log.i(TAG, "Decoder Seek to Flag is Set to " + param.mSeekMode);
                                Log.i(TAG, "Decoder Seek to Time is :" + param.mInTimeStamp +
                                        " , Extractor time is  " + m_pExtractor.getSampleTime());
                                // readSampleData returns -1 when the selected track has no more
                                // samples, which leads to the end-of-stream branch below.
                                sampleSize = m_pExtractor.readSampleData(buffer, 0);
                            } else {
                                // In caller mode the size comes from mInBufferSize, while the copy
                                // takes mInBufferData from position 0 to its limit.
                                sampleSize = param.mInBufferSize;
                                Log.i(TAG, "::processFrame:" + sampleSize);
                                Log.i(TAG, "::processFrame:" + param.mInBufferData.capacity());
                                Log.i(TAG, "::processFrame:" + buffer.capacity());
                                ((Buffer) buffer).position(0);
                                ((Buffer) param.mInBufferData).position(0);
                                buffer.put(param.mInBufferData);

                            }
                        }
                        // A non-positive size, such as the end of the track or a caller buffer
                        // size of 0, queues an empty buffer flagged end of stream.
                        if (sampleSize <= 0)
                        {
                            Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isEOS = true;
                        }
                        else
                        {

                            if (m_pExtractor != null) {
                                // The sample time is read before advance, because advance moves
                                // the extractor to the next sample and its timestamp.
                                decoder.queueInputBuffer(inIndex, 0, sampleSize, m_pExtractor.getSampleTime(), 0);
                                Log.d(TAG, "Submitting in frame with size " + sampleSize + ", inTimeStamp : " + m_pExtractor.getSampleTime() + " to buffer index " + inIndex);
                                m_pExtractor.advance();
                            }
                            else {
                                Log.d(TAG, "Submitting frame " + inIndex + " to dec, size = " + sampleSize);
                                decoder.queueInputBuffer(inIndex, 0, sampleSize, param.mInTimeStamp, 0);
                                Log.d(TAG, "Submitted frame " + inIndex + " to dec, size = " + sampleSize);
                            }
                        }
                    }


                    // Wait up to 90 ms for decoded output.
                    int outIndex;
                    Log.i(TAG, "::processFrame:before dequeueOutputBuffer");
                    outIndex = decoder.dequeueOutputBuffer(info, 1000 * 90);
                    Log.i(TAG, "::processFrame:after dequeueOutputBuffer, outIndex="+outIndex);
                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            if (VERBOSE) Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                            // Later output indices refer to the new array, so the cached one must
                            // be replaced before any buffer is read.
                            outputBuffers = decoder.getOutputBuffers();
                            param.mOutBufferSize = 0;
                            param.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            mFormat = decoder.getOutputFormat();
                            param.mOutBufferSize = 0;

                            Log.d(TAG, "The Output Format is : "+mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT));

                            param.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
                            break;
                        // A timeout returns BUSY at once, skipping the end-of-stream check and
                        // final status logic, and the caller is expected to call again.
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            Log.d(TAG, "dequeueOutputBuffer timed out!");
                            param.mOutBufferSize = 0;
                            param.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
                            return param;
                        default:
                            Log.d(TAG, "Buffer decoder given buffer " + outIndex + " (size=" + info.size + ")");
                            Log.d(TAG, "awaiting decode of frame " + nDecodedFrames);
                            int decodedFrameSize = 0;

                            // Output buffers of size 0, such as a bare end-of-stream marker, are
                            // released without copying and without counting a frame.
                            if (info.size > 0) {

                                if (outputBuffers == null) {
                                    outputBuffers = decoder.getOutputBuffers();
                                }
                                // Position and limit narrow the view to the valid bytes, so put
                                // copies exactly info.size bytes; for offset 0 and size 3110400
                                // the view covers bytes 0 to 3110399.
                                buffer = outputBuffers[outIndex];
                                ((Buffer) buffer).position(info.offset);
                                ((Buffer) buffer).limit(info.offset + info.size);

                                // A caller-supplied buffer must have at least info.size bytes
                                // remaining, or put throws and the call ends with an exception
                                // status.
                                if (param.mBufferAllocation > 0)
                                {
                                    Log.d(TAG, "mBufferAllocation "+param.mBufferAllocation);
                                    param.mOutBufferData.put(buffer);
                                }
                                else
                                {
                                    nBufferSize = info.size;
                                    Log.d(TAG, "allocateDirect "+nBufferSize);
                                    // A new direct buffer sized to the frame is allocated per
                                    // frame; after put its position equals its capacity, so
                                    // readers must flip it or use absolute reads.
                                    allocateDirect = ByteBuffer.allocateDirect(nBufferSize);
                                    param.mOutBufferData = allocateDirect;
                                    Log.d(TAG, "decodedData "+info.size);
                                    param.mOutBufferData.put(buffer);
                                }



                                decodedFrameSize += info.size;
                                param.mOutBufferSize = info.size;
                                Log.d(TAG, "sent " + decodedFrameSize + " bytes to muxer");
                                param.mDecodeStatus = EMvCodecStatus.MV_CS_OK;
                                // The data type is a fixed label here and is not taken from the
                                // reported color format in mFormat.
                                param.mBufferDataType = EMvBufferDataType.MV_BDT_QCOMNV12;
                                nDecodedFrames++;
                                bFrameSucess = true;
                                param.mOutTimeStamp = info.presentationTimeUs;
                            }

                            // Every dequeued buffer index, empty or not, must go back to the
                            // codec, or the decoder runs out of output buffers; render is false
                            // since no surface is attached.
                            decoder.releaseOutputBuffer(outIndex, false);
                            break;
                    }


                    // Check whether the decoder signalled end of stream
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (VERBOSE) Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                        bEOFReached = true;
                        bFrameSucess = true;
                    }
                    Log.d(TAG, "GetFrameTask -");
                }
            }
        }
        catch(Exception e)
        {
            exception = true;
            Log.e(TAG, "We had an Exception when handling Process Frame.. : [MV_ERROR] "+e);
        }
        Log.d(TAG, "getNextFrame - frames: " + nDecodedFrames + " result: " + bFrameSucess);
        // A copied frame or end of stream gives OK; otherwise a caught exception gives EXCEPTION,
        // and anything else gives BUSY.
        if (bFrameSucess == true)
        {
            param.mDecodeStatus = EMvCodecStatus.MV_CS_OK;
        }
        else{
            if (exception == true)
            {
                param.mDecodeStatus = EMvCodecStatus.MV_CS_EXCEPTION;
            }
            else
            {
                param.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
            }
        }
        // bEOFReached is cleared only by a seek, so after end of stream every later call
        // reports mLastFrame 1 until then.
        param.mLastFrame = 0;
        if (bEOFReached == true)
        {
            param.mLastFrame = 1;
        }
        return param;
    }

    // public functions for Java compatible caller
    @Override
    public CodecInitParams init(CodecInitParams param)
    {
        return initCodec(param);
    }

    @Override
    public CodecFrameParams getNextFrame(CodecFrameParams param)
    {
        return processFrame(param);
    }

    /**
     * Each array holds flat width and height pairs; for example encoderSize {1920,1080,1280,720}
     * gives two encoders. Every codec is created and configured while the others still exist, and
     * the method returns false if any step throws. An array of odd length makes an index run past
     * its end, which is caught as false.
     */
    public static boolean isTransitionPosible(int[]decoderSize , int[] encoderSize){
        int encoderCount = encoderSize.length/2;
        int decoderCount = decoderSize.length / 2;
        int totalCount = encoderCount + decoderCount;
        MediaCodec codecs[] = new MediaCodec[totalCount];
        try {
            int width;
            int height;
            // Encoders use fixed settings of 8,000,000 bits per second, 24 frames per second, a
            // key frame every second and surface input.
            int bitrate=8000000,framerate=24;
            String MIME_TYPE = "video/avc";
            MediaFormat format;
            int codecCount = 0;
            for(int index = 0;index<encoderSize.length;)
            {
                codecs[codecCount] = MediaCodec.createEncoderByType(MIME_TYPE);
                width = encoderSize[index++];
                height =  encoderSize[index++];
                format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                codecs[codecCount].configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codecCount++;
            }
            for (int index=0;index<decoderSize.length;)
            {
                codecs[codecCount] = MediaCodec.createDecoderByType(MIME_TYPE);
                if(codecs[codecCount] == null)
                {
                    return  false;
                }
                width = decoderSize[index++];
                height = decoderSize[index++];
                format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
                codecs[codecCount].configure(format, null, null, 0);
                codecCount++;

            }

        } catch (Exception ex) {

            ex.printStackTrace();
            return false;
        }
        finally {
            // Runs on both return paths and releases each non-null codec inside its own try, so
            // one failed release does not skip the rest.
            for(int i=0;i<totalCount;i++)
            {
                try {
                    if(codecs[i]!=null)
                    {
                        codecs[i].release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when every requested encoder and decoder was created and configured
        // together.
        return true;
    }
}
