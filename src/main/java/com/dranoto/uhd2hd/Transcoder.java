/*
 * Converts a video to H.264 at 1080p or 720p on Android. It decodes the input onto a surface,
 * redraws each frame into a hardware encoder's input surface and muxes the result into an MP4,
 * copying the first audio track alongside. prepare() starts an Analyzer thread that probes the
 * device by encoding 10 frames at 1080p, then 720p if that fails; this fills supportedModes and
 * marks the engine ready and idle. transcode() then runs a TranscodeJob on a new worker thread,
 * which reports progress, success and failure through ITranscoderListener. Shared atomic flags
 * coordinate the caller, analyzer and worker. When the input has extra tracks but none is usable
 * as audio, a native join writes a temporary file that then replaces the output.
 */
package com.dranoto.uhd2hd;

import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class Transcoder {
    private static final String TAG = "com.dranoto.uhd2hd.Transcoder";

    /**
     * Listener given to prepare(); it gets the analyzer's ready notice and is passed to every job
     * started by transcode().
     */
    private ITranscoderListener mListener = null;
    /**
     * Filled only by the Analyzer's callbacks and null until the probe finishes; transcode() reads
     * it only after engineReady is true.
     */
    private EncoderMode supportedModes [] = null;
    /**
     * Source read by any job whose input path is null, which is how the analyzer's probe jobs get
     * their input.
     */
    private AssetFileDescriptor inputDescriptor;
    /**
     * Polled by the encode loop and the analyzer; set by stop() and cleared by transcode() before
     * each job.
     */
    private AtomicBoolean stopRequested = null;
    /**
     * True once the analyzer has finished probing; transcode() and isIdle() refuse work until
     * then.
     */
    private AtomicBoolean engineReady = null;
    /**
     * False while a job runs; transcode() clears it before starting the worker, so a second call
     * made during a job returns false.
     */
    private AtomicBoolean engineIdle = null;
    /**
     * Set per job when no usable audio track was chosen; the encode loop then neither adds nor
     * copies audio.
     */
    private AtomicBoolean ignoreAudio = null;
    /**
     * Set after a successful encode when audio was ignored but the input has more than one track;
     * it selects the native join step.
     */
    private AtomicBoolean muxAudio   = null;
    private Thread transcoderWorker = null;
    private TranscodeJob transcoderJob = null;
    /**
     * Percentage of overall progress given to the video encode; each job resets it to 80.0 without
     * audio or 99.0 with audio.
     */
    private double videoFinal = 80.0;
    /**
     * Computed once from the initial videoFinal, so it stays 20.0 even when a job changes
     * videoFinal.
     */
    private double audioFinal = 100.0 - videoFinal;
    private String mInFile  = null;
    private String mOutFile = null;

    /**
     * H.264 MIME type used both to pick the encoder and to build the output format.
     */
    private final String videoMIME = "video/avc";

    public Transcoder () {
        Log.d("Transcoder", "v4d IST 9:28AM 7th October 2015");
    }

    /**
     * Settings for one encode; nFrames of 0, the int default left by both preset builders, means
     * the whole input is encoded.
     */
    private class EncoderParams {
        int width;
        int height;
        int bitrate;
        int framerate;
        int iFrameInterval;
        int nFrames;
    }

    public EncoderMode [] getSupportedModes() {
        return supportedModes;
    }

    /**
     * Only modes found by the probe are accepted. The matching preset is handed to a new worker
     * thread, and the call returns true once that thread has started, not when encoding finishes.
     * The result arrives later through the listener.
     */
    public boolean transcode(String mInFile, String mOutFile, EncoderMode mode) {
        if (mode == EncoderMode.UNSUPPORTED)
            return false;

        // Both flags are created in prepare(), so this check depends on prepare() having run
        // first.
        if (engineIdle.get() == false || engineReady.get() == false)
            return false;

        for (EncoderMode supportedMode : supportedModes) {
            if (supportedMode == mode) {
                EncoderParams defaultArg;

                if (mode == EncoderMode.NORMAL_1080P)
                    defaultArg = get1080pParams();
                else if (mode == EncoderMode.NORMAL_720P)
                    defaultArg = get720pParams();
                else
                    return false;

                this.mInFile  = mInFile;
                this.mOutFile = mOutFile;
                // Cleared here, before the thread starts, so a concurrent transcode() call sees
                // the engine busy at once.
                engineIdle.set(false);
                // Resets any stop request left from the previous job so the new one is not
                // cancelled immediately.
                stopRequested.set(false);

                transcoderJob = new TranscodeJob(mInFile, mOutFile, defaultArg, mListener);
                transcoderWorker = new Thread(transcoderJob);
                transcoderWorker.start();
                return true;
            }
        }

        return false;
    }

    /**
     * The flag ends the encode loop at its next check; nativeCancel covers the case where the job
     * is already in the native join step.
     */
    public void stop () {
            stopRequested.set(true);
            nativeCancel();
    }

    /**
     * True only after the probe has completed and while no job is running.
     */
    public boolean isIdle () {
        return (engineReady.get() && engineIdle.get());
    }

    public String getInFile() {
        return this.mInFile;
    }
    public String getOutFile() {
        return this.mOutFile;
    }

    /**
     * Must be called before any other method, because it creates the shared flags. Probing then
     * runs asynchronously, and readiness is signalled through listener.transcoderReady.
     */
    public void prepare (ITranscoderListener listener, AssetFileDescriptor descriptor) {
        mListener = listener;
        inputDescriptor = descriptor;

        // The flags are replaced by new objects, so state left by an earlier job does not carry
        // over.
        stopRequested = new AtomicBoolean(false);
        engineReady = new AtomicBoolean(false);
        engineIdle = new AtomicBoolean(false);
        ignoreAudio = new AtomicBoolean(false);
        muxAudio = new AtomicBoolean(false);

        Analyzer analyzer = new Analyzer();
        Thread analyzerThread = new Thread(analyzer);
        analyzerThread.start();
    }

    /**
     * Probes which presets the device can encode by running short jobs against inputDescriptor. It
     * acts as their listener, so job results drive it to the next step. run() waits until a
     * callback sets analyzerDone.
     */
    private class Analyzer implements Runnable, ITranscoderListener {
        AtomicBoolean analyzerDone = null;
        /**
         * 0 while the 1080p probe runs and 1 while the 720p probe runs; the callbacks use it to
         * decide the next step.
         */
        AtomicInteger currentMode = null;
        AtomicBoolean deviceSupported = null;

        /**
         * Scratch output for probe jobs; it is deleted when probing ends.
         */
        private String outFile = "/sdcard/output.mp4";

        public Analyzer () {
            Log.i(TAG, String.format("::Analyzer: %s", Thread.currentThread()));
            analyzerDone    = new AtomicBoolean(false);
            currentMode     = new AtomicInteger(0);
            deviceSupported = new AtomicBoolean(false);
        }

        /**
         * Starts the 1080p probe and then blocks, polling every 100 ms, until a callback marks
         * probing finished. It then deletes the scratch file, marks the engine ready and idle, and
         * tells the caller whether any preset worked.
         */
        public void run() {
            currentMode.set(0); //Reset mode
            EncoderParams testArgs = get1080pParams();
            testArgs.nFrames = 10; //Test 10 frames
            // Null input path makes the job read from inputDescriptor.
            transcoderJob = new TranscodeJob(null, outFile, testArgs, this);
            transcoderWorker = new Thread(transcoderJob);
            transcoderWorker.start();

            while(!analyzerDone.get()) { //While busy
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            File testOutput = new File(outFile);
            Log.d("Transcoder", "Temp File deletion " + testOutput.delete());
            engineReady.set(true);
            engineIdle.set(true);
            // A stop during probing still marks the engine ready, but the caller is not notified.
            if (stopRequested.get() != true) //If stop not requested..
                mListener.transcoderReady(deviceSupported.get()); //Notify caller
        }

        /**
         * Probe jobs' progress and ready signals are ignored; only their success or failure
         * matter.
         */
        @Override
        public void transcoderReady(boolean isCapable) { }

        @Override
        public void transcoderProgressUpdated(double progressPercent) { }

        @Override
        public void transcodingSucess() {
            if (currentMode.get() == 0) {
                supportedModes = new EncoderMode[2];
                supportedModes[0] = EncoderMode.NORMAL_1080P;
                supportedModes[1] = EncoderMode.NORMAL_720P;
            } else if (currentMode.get() == 1) {
                supportedModes = new EncoderMode[1];
                supportedModes[0] = EncoderMode.NORMAL_720P;
            }
            deviceSupported.set(true);
            analyzerDone.set(true);
        }

        @Override
        public void transcodingFailed(ETranscoderErrors error) {
            if (currentMode.get() == 0) { //1080p failed
                currentMode.set(1);
                EncoderParams testArgs = get720pParams(); //So test for 720p
                testArgs.nFrames = 10; //Test 10 frames
                transcoderJob = new TranscodeJob(null, outFile, testArgs, this);
                transcoderWorker = new Thread(transcoderJob);
                transcoderWorker.start();
            } else if (currentMode.get() == 1) { //720p failed
                supportedModes = new EncoderMode[1];
                supportedModes[0] = EncoderMode.UNSUPPORTED;
                deviceSupported.set(false);
                analyzerDone.set(true);
            }
        }
    }

    /**
     * 1080p preset: 15,000,000 bit/s, 30 frames per second and a key frame every second.
     */
    private EncoderParams get1080pParams() {
        EncoderParams params = new EncoderParams();
        params.width  = 1920;
        params.height = 1080;
        params.bitrate =  15 * 1000 * 1000;
        params.framerate = 30;
        params.iFrameInterval = 1;
        return params;
    }

    /**
     * 720p preset: 8,000,000 bit/s at 30 frames per second with a key frame every second.
     */
    private EncoderParams get720pParams () {
        EncoderParams params = new EncoderParams();
        params.width  = 1280;
        params.height = 720;
        params.bitrate =  8 * 1000 * 1000;
        params.framerate = 30;
        params.iFrameInterval = 1;
        return params;
    }

    /**
     * One complete encode: it reads the input, re-encodes the video to the given size and bitrate
     * into an MP4 and copies audio. It reports exactly one success or failure to its listener, and
     * leaves the engine idle when it returns.
     */
    private class TranscodeJob implements Runnable {
        private String mInFile;
        private String mOutFile;
        private EncoderParams mParams;
        private ITranscoderListener mListener;
        /**
         * Input duration in microseconds; the encode loop divides by it to compute video progress.
         */
        private long timemicrosecs = 0;

        public TranscodeJob (
            String inFile, String outFile, EncoderParams params, ITranscoderListener listener) {
            this.mInFile = inFile;
            this.mOutFile = outFile;
            this.mParams = params;
            this.mListener = listener;
        }

        public void run() {
            MediaMetadataRetriever rt = null;
            MediaExtractor videoExtractor = null;
            MediaExtractor audioExtractor = null;
            MediaCodec videoDecoder = null;
            MediaCodec videoEncoder = null;
            OutputSurface outputSurface = null;
            InputSurface inputSurface = null;
            MediaMuxer muxer = null;

            MediaCodecInfo encoderInfo = null;

            //If code flow of this function changes, check if sucess is allowed to
            // break from where the faliure occured
            boolean sucess = false;
            // Tracks whether a failure was already sent, so the fallback DEVICE_UNSUPPORTED report
            // after the try block is not sent twice.
            boolean failureReported = false;

            // Also set by each probe job, so the engine reads as busy during probing.
            engineIdle.set(false);
            muxAudio.set(false);

            try {
                rt = new MediaMetadataRetriever();
                try {
                    if (mInFile != null)
                        rt.setDataSource(mInFile);
                    else
                        rt.setDataSource(inputDescriptor.getFileDescriptor(), inputDescriptor.getStartOffset(),
                                inputDescriptor.getLength());
                } catch (Exception e4) {
                    Log.e("Transcoder", "MediaExtractor Exception " + e4);
                    throw new TException(ETranscoderErrors.INPUT_FILE_ERROR);
                }
                // The metadata duration is in milliseconds; for example, 5000 ms becomes 5,000,000
                // µs here.
                timemicrosecs = (Long.parseLong((rt
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))) * 1000);
                Log.d("Transcoder", "Time is " + timemicrosecs);
                // Fails early with VIDEO_CODEC_UNSUPPORTED when no encoder lists H.264.
                encoderInfo = selectCodec(videoMIME);
                if (encoderInfo == null)
                    throw new TException(ETranscoderErrors.VIDEO_CODEC_UNSUPPORTED);

                // Two extractors over the same source, so video and audio samples can be read
                // independently, each with its own selected track.
                audioExtractor = new MediaExtractor();
                videoExtractor = new MediaExtractor();
                try {
                    if (mInFile != null) {
                        videoExtractor.setDataSource(mInFile);
                        audioExtractor.setDataSource(mInFile);
                    } else {
                        videoExtractor.setDataSource(inputDescriptor.getFileDescriptor(), inputDescriptor.getStartOffset(),
                                inputDescriptor.getLength());
                        audioExtractor.setDataSource(inputDescriptor.getFileDescriptor(), inputDescriptor.getStartOffset(),
                                inputDescriptor.getLength());
                    }
                } catch (Exception e5) {
                    Log.e("Trancoder", "Exception creating extractor : " + e5);
                    throw new TException(ETranscoderErrors.INPUT_FILE_ERROR);
                }

                //Find input formats
                int trackCount = videoExtractor.getTrackCount();
                int selectedVideoTrack = -1;
                int selectedAudioTrack = -1;
                // Only logs; with more than two tracks, the first video track and the first usable
                // audio track are still chosen.
                if (trackCount - 1 > 1) {
                    Log.e("Transcoder", "Input file has more than 2 tracks");
                }
                Log.d("Transcoder", "other track count is " + (trackCount - 1));
                // Assumed true until the scan below finds an audio track that is not audio/raw.
                ignoreAudio.set(true);

                int videoTrack = -1;

                for (int track = 0; track < videoExtractor.getTrackCount(); track++) {
                    Log.d("Transcoder",
                            "Found format " + videoExtractor.getTrackFormat(track) + " at index "
                                    + track);
                    // The first video track goes to the video extractor and the first audio track
                    // to the audio extractor; later tracks of either kind are ignored.
                    if (selectedVideoTrack == -1 && isVideoFormat(videoExtractor.getTrackFormat(track))) {
                        videoExtractor.selectTrack(track);
                        selectedVideoTrack = track; // only select first video track
                    }
                    if (selectedAudioTrack == -1
                            && isAudioFormat(audioExtractor.getTrackFormat(track))) {
                        ignoreAudio.set(false);
                        audioExtractor.selectTrack(track);
                        selectedAudioTrack = track; // only select first audio track
                    }
                }
                Log.d("Transcode", "Initialized extractors Video : " + selectedVideoTrack + ", Audio "
                        + selectedAudioTrack);

                // Select video track
                videoTrack = selectedVideoTrack;
                if (videoTrack == -1) {
                    Log.e("Transcoder", "Selecting video track failed");
                    throw new TException(ETranscoderErrors.INPUT_FILE_ERROR);
                }

                // With audio, the video phase ends at 99% and the final 100% comes after success;
                // without audio, it ends at 80%, leaving the rest for the native join step.
                if (selectedAudioTrack == -1) {
                    videoFinal = 80.0;
                } else {
                    ignoreAudio.set(false);
                    videoFinal = 99.0;
                }

                MediaFormat inputVideoFormat = videoExtractor.getTrackFormat(videoTrack);
                // The output format is built from the preset only, so the input's resolution and
                // frame rate are not carried over.
                MediaFormat outputVideoFormat = MediaFormat.createVideoFormat(videoMIME,
                        mParams.width, mParams.height);
                // Surface color format makes the encoder take frames through its input surface
                // rather than byte buffers.
                outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                                             MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, mParams.bitrate);
                outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mParams.framerate);
                outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,
                                             mParams.iFrameInterval);

                Log.d("Transcoder", "Creating video encoder");
                // Receives the encoder's input surface out of createVideoEncoder, which returns
                // the codec itself.
                AtomicReference<Surface> inputSurfaceReference = new AtomicReference<Surface>();
                try {
                    videoEncoder = createVideoEncoder(
                            encoderInfo, outputVideoFormat, inputSurfaceReference);
                } catch (Exception e) {
                    Log.e("Transcoder", "Initialzing Encoder Failed with exception " + e);
                    throw e;
                } catch (Error err) {
                    Log.e("Trancoder", "Initialzing Encoder Failed with error : " + err);
                    throw err;
                }

                // Made current before the decoder and the OutputSurface are created, so later
                // drawing targets the encoder's input surface.
                inputSurface = new InputSurface(inputSurfaceReference.get());
                inputSurface.makeCurrent();

                outputSurface = new OutputSurface();


                Log.d("Transcoder", "Creating video decoder");
                try {
                    // The decoder renders into the OutputSurface's surface; frames reach the
                    // encoder only by being redrawn.
                    videoDecoder = createVideoDecoder(inputVideoFormat, outputSurface.getSurface());
                } catch (Exception e) {
                    Log.e("Trancoder", "Initialzing Decoder failed with exception " + e);
                    throw e;
                } catch (Error err) {
                    Log.e("Transcoder", "Initialzing Decoder failed with error " + err);
                    throw err;
                }


                Log.d("Transcoder", "Creating new muxer");
                try {
                    // Opening the muxer creates the output file; the muxer is not started until
                    // the loop knows the encoder's output format.
                    muxer = createMuxer();
                } catch (Exception e) {
                    Log.e("Transcoder", "Creating muxer failed");
                    throw e;
                }

                Log.d("Transcoder", "Big loop");
                doExtractDecodeEditEncodeMux(
                        videoExtractor, audioExtractor, selectedAudioTrack, videoDecoder,
                        videoEncoder, muxer, inputSurface, outputSurface);

                // Recomputed after the encode: the native join runs only when audio was skipped
                // although the input has more than one track.
                muxAudio.set(false);

                if (ignoreAudio.get() == true && trackCount > 1) {
                    muxAudio.set(true);
                }

                sucess = true;
            } catch (Exception e2) {
                e2.printStackTrace();
                Log.d("Transcoder", "Final exception " + e2);
                // An exact class match is needed: only TException carries an error code, while
                // other exceptions fall through to the DEVICE_UNSUPPORTED report below.
                if (e2.getClass().equals(TException.class)) {
                    mListener.transcodingFailed(((TException) e2).getCode());
                    failureReported = true;
                }
            } catch (Error err) {
                err.printStackTrace();
                Log.d("Transcoder", "Final error " + err);
                mListener.transcodingFailed(ETranscoderErrors.FAILED);
                failureReported = true;
            } finally {
                Log.d("Transcoder", "releasing extractor, decoder, encoder, and muxer");
                // Try to release everything we acquired, even if one of the releases fails.
                try {
                    if (videoExtractor != null) {
                        videoExtractor.release();
                    }
                } catch (Exception e2) {
                    Log.e("Transcoder", "error while releasing videoExtractor", e2);
                }

                try {
                    if (audioExtractor != null) {
                        audioExtractor.release();
                    }
                } catch (Exception e2) {
                    Log.e("Transcoder", "error while releasing audioExtractor", e2);
                }

                try {
                    if (rt != null) {
                        rt.release();
                    }
                } catch (Exception e2) {
                    Log.e("Transcoder", "error while releasing metadata retriever", e2);
                }

                try {
                    if (videoDecoder != null) {
                        videoDecoder.stop();
                        videoDecoder.release();
                    }
                } catch (Exception e3) {
                    Log.e("Transcoder", "error while releasing videoDecoder", e3);
                }

                try {
                    if (outputSurface != null) {
                        outputSurface.release();
                    }
                } catch (Exception e4) {
                    Log.e("Transcoder", "error while releasing outputSurface", e4);
                }

                try {
                    if (videoEncoder != null) {
                        videoEncoder.stop();
                        videoEncoder.release();
                    }
                } catch (Exception e5) {
                    Log.e("Transcoder", "error while releasing videoEncoder", e5);
                }
                try {
                    if (muxer != null) {
                        muxer.stop();
                        muxer.release();
                    }
                } catch (Exception e6) {
                    Log.e("Transcoder", "error while releasing muxer", e6);
                }

                try {
                    if (inputSurface != null) {
                        inputSurface.release();
                    }
                } catch (Exception e7) {
                    Log.e("Transcoder", "error while releasing inputSurface", e7);
                }
            }

            if (sucess) {
                // Three outcomes on success. With audio copied in the loop, success is reported
                // directly. With audio ignored and a single track, success is also reported
                // directly. With audio ignored but extra tracks, the native join merges audio into
                // a temporary file that then replaces the output.
                if(ignoreAudio.get())
                 if (muxAudio.get()) {
                    // Maps the join's 0 to 100 progress onto the share after the video; with
                    // videoFinal at 80 and audioFinal at 20, a join progress of 50 reports 80 +
                    // 0.5 × 20 = 90.
                    OnProgressUpdateListener progListn = new OnProgressUpdateListener() {
                        @Override
                        public void onProgressUpdate(int operationStatus, float progress) {
                            if (mListener != null)
                                mListener
                                        .transcoderProgressUpdated(videoFinal + ((progress / 100.0) * audioFinal));
                        }
                    };

                    nativeInit();

                    nativeSetProgUpdateFn(progListn);

                    // The input path and the freshly encoded output are joined into a temporary
                    // file; a status of 0 is taken as success.
                    int status = nativeJoin(mInFile, mOutFile, "/sdcard/tempmuxed.mp4");

                    if (status == 0) { // renaming temp muxed file to the final output file
                        mListener.transcoderProgressUpdated(100.0);

                        File f = new File(mOutFile);
                        // The encoded output must be removed before the temporary file can take
                        // its name; if deletion fails, FILE_RENAME_FAILED is reported.
                        boolean deleted = f.delete();

                        if (deleted) {
                            File fold = new File("/sdcard/tempmuxed.mp4");
                            f = new File(mOutFile);
                            boolean moved = true;
                            // When the temporary file is missing, moved stays true and success is
                            // still reported.
                            if (fold.exists())
                                if (!fold.renameTo(f)) {
                                    Log.e(TAG, "Renaming Failed, will move file");
                                    FileChannel src = null, dst = null;
                                    try {
                                        dst = new FileOutputStream(f).getChannel();
                                        src = new FileInputStream(fold).getChannel();
                                        // Copies src.size() bytes starting at position 0 in one
                                        // transfer call.
                                        src.transferTo(0, src.size(), dst);
                                        src.close();
                                        fold.delete();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        moved = false;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        moved = false;
                                    } finally {
                                        if (src != null) {
                                            try {
                                                src.close();
                                            } catch (IOException e) { e.printStackTrace(); }
                                        }
                                        if (dst != null) {
                                            try {
                                                dst.close();
                                            } catch (IOException e) { e.printStackTrace(); }
                                        }
                                    }
                                }
                            if (moved)
                                mListener.transcodingSucess();
                            else
                                mListener.transcodingFailed(ETranscoderErrors.FILE_RENAME_FAILED);
                        } else {
                            mListener.transcodingFailed(ETranscoderErrors.FILE_RENAME_FAILED);
                        }
                    } else {
                        mListener.transcodingFailed(ETranscoderErrors.AUDIO_JOIN_FAILED);
                    }
                }  else {
                    mListener.transcoderProgressUpdated(100.0); //Override 99.0
                     mListener.transcodingSucess();
                 }
                else {
                    mListener.transcoderProgressUpdated(100.0); //Override 99.0
                     mListener.transcodingSucess();
                 }
            } else if (!failureReported) {
                mListener.transcodingFailed(ETranscoderErrors.DEVICE_UNSUPPORTED);
            }

            // Called after every job, including probes, before the engine is marked idle again.
            nativeCancel();
            engineIdle.set(true);
        }

        /**
         * The pipeline runs as one single-threaded polling loop. Each pass feeds one extractor
         * sample to the decoder and drains one decoder frame into the encoder through the
         * surfaces. It then drains one encoder buffer into the muxer and starts the muxer once the
         * encoder format is known. Every dequeue waits at most TIMEOUT_USEC.
         */
        private void doExtractDecodeEditEncodeMux(
                MediaExtractor videoExtractor, MediaExtractor audioExtractor,
                int audioTrackIndex, MediaCodec videoDecoder, MediaCodec videoEncoder,
                MediaMuxer muxer, InputSurface inputSurface, OutputSurface outputSurface)
                throws TException {
            ByteBuffer[] videoDecoderInputBuffers = videoDecoder.getInputBuffers();
            ByteBuffer[] videoDecoderOutputBuffers = videoDecoder.getOutputBuffers();
            ByteBuffer[] videoEncoderOutputBuffers = videoEncoder.getOutputBuffers();
            MediaCodec.BufferInfo videoDecoderOutputBufferInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo videoEncoderOutputBufferInfo = new MediaCodec.BufferInfo();
            // Fixed 256 KiB buffer reused for every audio sample copied straight to the muxer,
            // without decoding.
            ByteBuffer audioBuffer = ByteBuffer.allocate(256 * 1024);
            MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
            // Local aliases of the shared flags; ignoreAudio is read once, so a later change does
            // not affect this loop.
            AtomicBoolean stopRequested = Transcoder.this.stopRequested;
            boolean ignoreAudio = Transcoder.this.ignoreAudio.get();

            // We will get this from the decoder when notified of a format change.
            MediaFormat decoderOutputVideoFormat = null;
            // We will get this from the encoder when notified of a format change.
            MediaFormat encoderOutputVideoFormat = null;
            // We will determine these once we have the output format.
            int outputVideoTrack = -1;
            int outputAudioTrack = -1;
            // Whether things are done on the video side.
            boolean videoExtractorDone = false;
            boolean videoDecoderDone = false;
            boolean videoEncoderDone = false;
            // Whether things are done on the audio side.
            boolean audioExtractorDone = ignoreAudio;
            // Whether the audio extractor has run out of samples.
            boolean audioExtractorEos = false;
            boolean muxing = false;

            // Time of the last video sample queued to the decoder, used to pace the audio copy.
            long presentationTimeUs = 0;
            long presentationTimeAudio = 0;
            int framesQueued = 0;

            // All three video stages run until the encoder reports its format. After that they run
            // only once muxing has started, because the muxer cannot accept samples before
            // start().
            while ((!videoEncoderDone || !audioExtractorDone) && !stopRequested.get()) {
                // Extract video from file and feed to decoder.
                if (!videoExtractorDone
                        && (encoderOutputVideoFormat == null || muxing) && !stopRequested.get()) {
                    // When no input buffer is free within the timeout, this stage is skipped for
                    // the pass.
                    int decoderInputBufferIndex = videoDecoder.dequeueInputBuffer(TIMEOUT_USEC);
                    if (decoderInputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        ByteBuffer decoderInputBuffer = videoDecoderInputBuffers[decoderInputBufferIndex];
                        int size = videoExtractor.readSampleData(decoderInputBuffer, 0);
                        // A probe ends the input once nFrames samples have been queued.
                        if (mParams.nFrames > 0 && framesQueued >= mParams.nFrames)
                            size = -1;
                        long presentationTime = videoExtractor.getSampleTime();
                        if (size >= 0) {
                            videoDecoder.queueInputBuffer(
                                    decoderInputBufferIndex,
                                    0,
                                    size,
                                    presentationTime,
                                    videoExtractor.getSampleFlags());
                            presentationTimeUs = presentationTime;
                            framesQueued++;
                            videoExtractor.advance();
                        }
                        // End of stream is sent by queuing the same dequeued buffer empty with
                        // only the end-of-stream flag.
                        videoExtractorDone = size < 0;
                        if (videoExtractorDone) {
                            Log.d("Transcoder", "video extractor: EOS");
                            videoDecoder.queueInputBuffer(
                                    decoderInputBufferIndex,
                                    0,
                                    0,
                                    0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                    }
                }
                // Audio.
                while (!audioExtractorDone && muxing && !stopRequested.get()) {
                    do {
                        if (audioExtractorEos) {
                            Log.d("Transcoder", "audio extractor:  EOS");
                            audioExtractorDone = true;
                            break;
                        }

                        int size = audioExtractor.readSampleData(audioBuffer, 0);
                        // Zero-length reads are not written, but the extractor still advances past
                        // them.
                        if (size > 0) {
                            audioBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                            audioBufferInfo.flags = audioExtractor.getSampleFlags();
                            audioBufferInfo.size = size;
                            audioBufferInfo.offset = 0;
                            muxer.writeSampleData(outputAudioTrack, audioBuffer, audioBufferInfo);
                        }

                        // advance() returns false past the last sample; the next pass of the
                        // do-while then marks audio done.
                        audioExtractorEos = !audioExtractor.advance();
                        presentationTimeAudio = audioBufferInfo.presentationTimeUs;
                    } while (presentationTimeAudio <= presentationTimeUs);
                }

                // Poll output frames from the video decoder and feed the encoder.
                if (!videoDecoderDone
                        && (encoderOutputVideoFormat == null || muxing) && !stopRequested.get()) {
                    int decoderOutputBufferIndex = videoDecoder.dequeueOutputBuffer(
                            videoDecoderOutputBufferInfo, TIMEOUT_USEC);
                    // On older API levels the decoder's buffer array can be replaced, so the local
                    // array is refreshed.
                    if (decoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.d("Transcoder", "video decoder: output buffers changed");
                        videoDecoderOutputBuffers = videoDecoder.getOutputBuffers();
                    } else if (decoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        decoderOutputVideoFormat = videoDecoder.getOutputFormat();
                        Log.d("Transcoder", "video decoder: output format changed: "
                                + decoderOutputVideoFormat);
                    } else if (decoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no output available yet
                    } else {
                        ByteBuffer decoderOutputBuffer = videoDecoderOutputBuffers[decoderOutputBufferIndex];
                        if ((videoDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                                != 0) {
                            // Codec config buffers carry no picture, so they are released without
                            // rendering.
                            videoDecoder.releaseOutputBuffer(decoderOutputBufferIndex, false);
                        } else {
                            // Releasing with render true sends the frame to the output surface.
                            // Empty buffers, such as the final end-of-stream one, are released
                            // without rendering.
                            boolean render = videoDecoderOutputBufferInfo.size != 0;


                            videoDecoder.releaseOutputBuffer(decoderOutputBufferIndex, render);
                            if (render) {
                              // The frame is drawn into the encoder surface only when
                              // awaitNewImage returns true, but the presentation time is still set
                              // and the buffers swapped either way.
                              if (true == outputSurface.awaitNewImage()) {
                                 outputSurface.drawImage();
                              }
                              // The surface takes presentation time in nanoseconds, so the
                              // decoder's microseconds are multiplied by 1000.
                              inputSurface.setPresentationTime(videoDecoderOutputBufferInfo.presentationTimeUs * 1000);
                              inputSurface.swapBuffers();
                            }
                            if ((videoDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    != 0) {
                                Log.d("Transcoder", "video decoder: EOS");
                                videoDecoderDone = true;
                                // The encoder takes surface input, so end of stream must be
                                // signalled this way rather than through a queued buffer.
                                videoEncoder.signalEndOfInputStream();
                            }
                        }
                    }
                }

                // Poll frames from the video encoder and send them to the muxer.
                if (!videoEncoderDone && (encoderOutputVideoFormat == null || muxing)
                        && !stopRequested.get()) {
                    int encoderOutputBufferIndex = videoEncoder.dequeueOutputBuffer(
                            videoEncoderOutputBufferInfo, TIMEOUT_USEC);
                    if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no output available yet
                    } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // not expected for an encoder
                        Log.d("Transcoder", "video encoder: output buffers changed");
                        videoEncoderOutputBuffers = videoEncoder.getOutputBuffers();
                    } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // should happen before receiving buffers, and should only happen once
                        Log.d("Transcoder", "video encoder: output format changed");
                        if (outputVideoTrack >= 0) {
                            Log.e("Transcoder", "video encoder changed its output format again?");
                        }
                        // Storing the format triggers track setup at the end of this pass, so
                        // muxing starts only after this branch runs.
                        encoderOutputVideoFormat = videoEncoder.getOutputFormat();
                    } else {
                        ByteBuffer encoderOutputBuffer = videoEncoderOutputBuffers[encoderOutputBufferIndex];

                        if ((videoEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                                != 0) {
                            // Config data is not written as a sample; the encoder's output format
                            // given to the muxer carries it instead.
                            videoEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                        } else {
                            if (videoEncoderOutputBufferInfo.size != 0) {
                                muxer.writeSampleData(
                                        outputVideoTrack, encoderOutputBuffer,
                                        videoEncoderOutputBufferInfo);

                                if (mListener != null) {
                                    // The encoded frame time divided by the duration, scaled to
                                    // videoFinal; for example, 2,500,000 µs of 5,000,000 with
                                    // videoFinal 99 reports 49.5.
                                    double videoProgress = videoEncoderOutputBufferInfo.presentationTimeUs / (double) timemicrosecs;
                                    // A negative timestamp counts as fully done, so the report
                                    // jumps to videoFinal.
                                    if (videoEncoderOutputBufferInfo.presentationTimeUs <= -1)
                                        videoProgress = 1.0;
                                    mListener
                                            .transcoderProgressUpdated(videoProgress * videoFinal);
                                }
                            }
                            if ((videoEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    != 0) {
                                Log.d("Transcoder", "video encoder: EOS");
                                videoEncoderDone = true;
                            }
                            // Written samples are released only after writeSampleData, so the
                            // buffer stays valid while the muxer copies it.
                            videoEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                        }
                    }
                }
                // Add the tracks and start the muxer once the encoder output format is known.
                if (!muxing && encoderOutputVideoFormat != null) {
                    // audioTrackIndex holds the track number of the audio.
                    // no extra condition for video as it is not optional yet

                    outputVideoTrack = muxer.addTrack(encoderOutputVideoFormat);

                    if (Transcoder.this.ignoreAudio.get() != true) {
                        // The audio track takes the extractor's own format because the samples are
                        // copied without re-encoding.
                        outputAudioTrack = muxer.addTrack(
                                audioExtractor.getTrackFormat(audioTrackIndex));
                        // Resetting the flag lets the audio stage start reading from the beginning
                        // of the selected track.
                        audioExtractorEos = false;
                    }
                    muxer.start();
                    muxing = true;
                }

                // Stopping leaves the loop at once without draining the codecs; the output is left
                // as it stands.
                if(stopRequested.get()){
                    break;
                }
            } // end of while of !done

            // A normal finish reports exactly videoFinal percent and returns. A stop request makes
            // the method throw OPERATION_CANCELLED, which run() reports as a failure.
            if ((videoEncoderDone && audioExtractorDone)) {
                if (mListener != null) {
                    mListener.transcoderProgressUpdated(videoFinal);
                    return;
                }
            }
            if (stopRequested.get()) {
                throw new TException(ETranscoderErrors.OPERATION_CANCELLED);
            }
        }

        private MediaMuxer createMuxer() throws IOException {
            // Overwrites or creates mOutFile as an MPEG-4 container.
            return new MediaMuxer(mOutFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }

        private MediaCodec createVideoDecoder(MediaFormat inputFormat, Surface surface)
                throws IOException {
            // The decoder is chosen by the input track's MIME type, unlike the encoder, which is
            // picked by name from selectCodec.
            MediaCodec decoder = MediaCodec.createDecoderByType(getMimeTypeFor(inputFormat));
            decoder.configure(inputFormat, surface, null, 0);
            decoder.start();
            return decoder;
        }

        private MediaCodec createVideoEncoder(
                MediaCodecInfo codecInfo,
                MediaFormat format,
                AtomicReference<Surface> surfaceReference) throws IOException {
            // Creates the exact codec found by selectCodec instead of letting the platform choose
            // another for the same type.
            MediaCodec encoder = MediaCodec.createByCodecName(codecInfo.getName());
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // Must be called before start() is.
            surfaceReference.set(encoder.createInputSurface());
            encoder.start();
            return encoder;
        }

        private String getMimeTypeFor(MediaFormat format) {
            return format.getString(MediaFormat.KEY_MIME);
        }

        private boolean isVideoFormat(MediaFormat format) {
            return getMimeTypeFor(format).startsWith("video/");
        }

        /**
         * Only MIME types starting with audio/ count, except audio/raw; a raw track is skipped,
         * which leaves audio ignored when it is the only audio track.
         */
        private boolean isAudioFormat(MediaFormat format) {
            // Z2 has only partial audio/raw support, so raw audio tracks are not treated as audio.
            if (getMimeTypeFor(format).startsWith("audio/raw")) {
                Log.e("Transcoder", "Fix for Z2, device has partial audio/raw support");
                return false;
            }

            return getMimeTypeFor(format).startsWith("audio/");
        }

        /**
         * Returns the first encoder in platform order whose supported types include the MIME type,
         * compared case-insensitively, or null when none matches.
         */
        private MediaCodecInfo selectCodec(String mimeType) {
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

                if (!codecInfo.isEncoder()) {
                    // as of now we need an encoder
                    continue;
                }

                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        return codecInfo;
                    }
                }
            }
            return null;
        }
    }

    /**
     * 10,000 µs, so each dequeue call waits at most 10 ms.
     */
    private final int TIMEOUT_USEC = 10000;

    /**
     * Native hooks: init and progress registration come before the join, and cancel runs after
     * every job and on stop().
     */
    private native int nativeSetProgUpdateFn(OnProgressUpdateListener progressListener);

    private native int nativeCancel();

    private native int nativeInit();

    /**
     * Called with the original input first and the encoded output second; its int result is
     * compared with 0 to decide success.
     */
    private native int nativeJoin(String audioFile, String videoFile, String outFile);
}
