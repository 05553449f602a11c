/*
 * Drives the native video editor through one worker thread, so EGL setup and the preview calls all
 * run on that thread. Each setup or preview call wraps its work in an InvokableImpl, posts it to
 * the LooperThread handler and blocks in invokeSynchronized until the result is stored; any code
 * other than success or paused clears initilized. Calls are expected in the order construct, init,
 * attachSurface, the set methods and setPreviewParam, then seek, getFrame or playWithAudio, and
 * finally close. save, pause, cancel and getNextAudioFrame call the native layer on the caller's
 * thread instead.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dranoto.dsg.mmapcodec.MediaCodecTextureDecoderProxy;
import com.dranoto.dsg.mmapegl.EGLHelplerUtil;
import com.dranoto.dsg.sdk.Engine;

import java.nio.ByteBuffer;

/**
 * 视频编辑类。视频编辑类分为四步：1、初始化VideoEditor（init）；设置编辑参数（Set...）；
 * 加载编辑素材及预览显示（attachSurface和setPreviewParam相关）；保存到视频或控制预览过程中使用。
 *
 */

public class AdvancedVideoEditor {
    private final static String TAG = AdvancedVideoEditor.class.getName();
    /**
     * The only native return codes not treated as failures, both by invokeSynchronized and by
     * save.
     */
    private static final int MV_OK = 0;
    private static final int MV_PAUSED = 12; // 暂停

    /**
     * Passed as the state argument of OnProgressUpdateListener with progress 0: PRE_START before
     * seek or play begins, POST_START after each presented frame, POST_END when play returns.
     */
    public static final int PROGRESS_STATE_PRE_START = -101; // 处理前效果开始
    public static final int PROGRESS_STATE_PRE_END = -103; // 处理前效果结束
    public static final int PROGRESS_STATE_POST_START = -102; // 处理后效果开始
    public static final int PROGRESS_STATE_POST_END = -104; // 处理后效果结束

    /**
     * Byte size of the direct buffer that getNextAudioFrame allocates when it is given null.
     */
    private static final int AUDIO_BUFFER_SIZE = 5120;

    // 使用线程锁保证i顺序调用
    private static final int INDEX_THREAD = 0;
    /**
     * Monitor shared by the playback audio thread and the preview swap callback; guards the
     * handoff through firstFramePresented and previewStoped.
     */
    private Object audioStartLock;

    private boolean firstFramePresented;

    /**
     * Volatile because the audio loop reads it outside the lock while playWithAudio sets it on
     * another thread.
     */
    private volatile boolean previewStoped;

    /**
     * Single slot filled by LooperThread once its looper is prepared; the Handler object also
     * serves as the monitor used to wait for results.
     */
    private Handler[] handlers = new Handler[1];

    /**
     * Kept so the swap callbacks can reset the viewport to the preview size; seek and
     * playWithAudio therefore need setPreviewParam to have been called first.
     */
    private PreviewParam previewParam;

    /**
     * Latest progress reported during playback, written by the listener wrapper in playWithAudio.
     */
    private float currentPreviewProgress;

    private VideoEditor videoEditor;
    private boolean initilized = false;

    public AdvancedVideoEditor() {
        audioStartLock = new Object();
        // The worker must be running before any invokeSynchronized call; until its handler exists
        // those calls poll every 2 ms.
        new LooperThread(INDEX_THREAD).start();
        videoEditor = new VideoEditor(false);
    }

    /**
     * 初始化编辑器
     */
    public void init() {
        Engine.getInstance().setSingleVideoMode(true);
        // EGL setup and nativeInit run on the worker because an EGL context is current only on the
        // thread that made it current; initilized becomes true only when nativeInit returns MV_OK.
        Object ret = invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                Engine.getInstance().setAdvancedMode(true);
                EGLHelplerUtil.getInstance().setUpEGL();
                return nativeInit();
            }
        });
        initilized = ret instanceof Integer && (Integer) ret == MV_OK;
    }

    /**
     * 关闭编辑器
     */
    public void close() {
        Engine.getInstance().setSingleVideoMode(false);
        InvokableImpl initJob = new InvokableImpl() {
            @Override
            public Object invoke() {
                EGLHelplerUtil.getInstance().closeEGL();
                MediaCodecTextureDecoderProxy.closeAll();
                return nativeClose();
            }
        };
        // Teardown and quit are two messages so the native and EGL shutdown finishes before the
        // looper stops; after it quits, no further call that goes through invokeSynchronized may
        // be made on this instance.
        invokeSynchronized(initJob);//quit之后就得不到运行的机会了
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                // Runs on the worker, so myLooper is the worker's own looper.
                Looper.myLooper().quit();
                return null;
            }
        });
        initilized = false;
    }


    /**
     * 添加预览画面SurfaceHolder
     *
     * @param holder
     */
    public void attachSurface(final SurfaceHolder holder) {
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                // The surface is created on the worker so it belongs to the worker's EGL context;
                // the viewport is sized to the holder's current frame.
                EGLHelplerUtil.getInstance().createSurface(holder);
                int w = holder.getSurfaceFrame().width();
                int h = holder.getSurfaceFrame().height();
                Log.i(TAG, String.format("::attachSurface: %d,%d", w, h));
                GLES20.glViewport(0, 0, w, h);
                return null;
            }
        });
    }

    /**
     * 添加媒体文件
     *
     * @param mediaDescriptors 媒体文件描述对象列表
     */
    public void setMedia(final MediaDescriptor[] mediaDescriptors) {
        if (null != mediaDescriptors) {
            // Each descriptor is first registered with VideoEditor on the caller thread; a null
            // array skips this and still reaches the native call.
            for(int i=0;i<mediaDescriptors.length;i++){
                MediaDescriptor descriptor  = mediaDescriptors[i];
                videoEditor.checkAndAddSegmentEffect(descriptor);
            }
        }
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSetMedia(mediaDescriptors);
            }
        });
    }

    /**
     * 设置视频特效
     *
     * @param videoEffects 视频特效描述对象列表
     */
    public void setVideoEffects(final EffectsDescriptor[] videoEffects) {
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSetVideoEffects(videoEffects);
            }
        });
    }

    /**
     * 设置视频转场特效
     */
    public void setVideoTransitions(final TransitionsDescriptor[] transitionsDescriptors) {
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSetVideoTransitions(transitionsDescriptors);
            }
        });

    }

    /**
     * 设置音乐
     *
     * @param musicList 音乐描述对象列表
     */
    public void setMusic(final MusicDescriptor[] musicList) {
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSetMusic(musicList);
            }
        });
    }

    /**
     * 设置视频音效
     *
     * @param effectSounds 视频音效描述对象列表
     */
    public void setEffectSounds(final MusicDescriptor[] effectSounds) {
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSetEffectSounds(effectSounds);
            }
        });
    }

    /**
     * 设置音效
     */
    public void setAudioEffects(final AudioEffectsDescriptor[] audioEffectsDescriptors) {
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSetAudioEffects(audioEffectsDescriptors);
            }
        });
    }

    /**
     * 设置预览参数
     *
     * @param previewParam 预览参数描述对象
     */
    public void setPreviewParam(PreviewParam previewParam) {
        this.previewParam = previewParam;
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                // The native side receives a fresh PreviewParam holding only frameRate, width and
                // height, read from the stored field when the job runs on the worker.
                PreviewParam param = new PreviewParam();
                param.frameRate = AdvancedVideoEditor.this.previewParam.frameRate;
                param.height = AdvancedVideoEditor.this.previewParam.height;
                param.width = AdvancedVideoEditor.this.previewParam.width;
                Log.i(TAG, String.format("::setPreviewParam: %d,%d", param.width, param.height));
                return nativeSetPreviewParam(param);
            }
        });
    }

    /**
     * 保存视频文件。方法可能会阻塞UI线程，需要后台另起线程进行调用
     *
     * @param saveParam 视频保存参数对象
     * @param listener  视频保存进度监听器。
     */
    public void save(final SaveParam saveParam, final OnProgressUpdateListener listener) {
        // This runs directly on the caller thread, not on the worker, and blocks until the native
        // save ends. Any code other than success or paused becomes a RuntimeException.
        MediaCodecTextureDecoderProxy.clearCache();
        Integer ret = nativeSave(saveParam, listener);
        if(ret != MV_OK && ret != MV_PAUSED){
            throw new RuntimeException("Video Editor save failed with error code:" + ret);
        }
    }

    /**
     * 暂停视频保存
     */
    public void pause() {
        // pause and cancel bypass the worker and this object's lock, so they can be issued from
        // another thread while save or a worker call is blocking.
        nativePause();
    }

    /**
     * 取消视频保存
     */
    public void cancel() {
        nativeCancel();
    }

    /**
     * 获取下一帧音频数据。方法可能会阻塞UI线程，需要后台另起线程进行调用
     *
     * @param getAudioParam 音频获取参数对象
     */
    public GetAudioParam getNextAudioFrame(GetAudioParam getAudioParam) {
        // With null, a 5120-byte direct buffer is allocated; the native call runs on the caller
        // thread and fills the same object, which is returned.
        if (null == getAudioParam) {
            getAudioParam = new GetAudioParam();
            getAudioParam.buffer = ByteBuffer.allocateDirect(AUDIO_BUFFER_SIZE);
            getAudioParam.bufferSizeBytes = AUDIO_BUFFER_SIZE;
        }
        nativeGetNextAudioFrame(getAudioParam);
        return getAudioParam;
    }

    /**
     * 获取视频画面。方法可能会阻塞UI线程，需要后台另起线程进行调用
     *
     * @param mediaTimeMSec 视频帧的时间戳。单位毫秒
     * @param frameWidth    视频画面宽度
     * @param frameHeight   视频画面高度
     * @param output        视频画面数据
     */
    public void getFrame(final int mediaTimeMSec, final int frameWidth, final int frameHeight, final ByteBuffer output) {
        // Blocks until the worker has run the native frame grab into output.
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeGetFrame(mediaTimeMSec, frameWidth, frameHeight, output);
            }
        });
    }

    /**
     * 根据指定时间以及设置的预览模式将该时间点的画面显示在视频显示区域。
     * 方法可能会阻塞UI线程，需要后台另起线程进行调用
     *
     * @param startTimeMSec 需要预览的时间点。单位毫秒
     */
    public void seek(final int startTimeMSec, PreviewSurface previewSurface, final OnProgressUpdateListener listener) {
        if (null != listener)
            listener.onProgressUpdate(PROGRESS_STATE_PRE_START, 0);
        // The surface handed to the native seek sets the viewport to the preview size before each
        // swap and reports POST_START after it.
        PreviewSurface previewSurface1 = new PreviewSurface() {

            @Override
            public void setUpEgl() {
           }

            @Override
            public void swap() {
                GLES20.glViewport(0, 0, previewParam.width, previewParam.height);
                EGLHelplerUtil.getInstance().swap();
                if (null != listener)
                    listener.onProgressUpdate(PROGRESS_STATE_POST_START, 0);
            }

            @Override
            public void closeEgl() {
             }
        };
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSeek(startTimeMSec, previewSurface1, listener);
            }
        });
    }

    /**
     * 播放视频。方法可能会阻塞UI线程，需要后台另起线程进行调用
     *
     * @param startTimeMSec 开始播放的时间点。单位毫秒
     * @param listener      视频预览进度监听器。
     */
    public void playWithAudio(final int startTimeMSec, final OnProgressUpdateListener listener, final AudioOutCallback audioOutCallback) {
        if (null != listener)
            listener.onProgressUpdate(PROGRESS_STATE_PRE_START, 0);
        // Both flags are reset before the audio thread starts, so it waits for this playback's
        // first frame.
        previewStoped = false;
        firstFramePresented = false;
        if (null != audioOutCallback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] data = new byte[GET_AUDIO_BUFFER_SIZE];
                    GetAudioParam getAudioParam = new GetAudioParam();
                    getAudioParam.bufferSizeBytes = GET_AUDIO_BUFFER_SIZE;
                    getAudioParam.buffer = ByteBuffer.allocateDirect(GET_AUDIO_BUFFER_SIZE);
                    // Blocks until the first frame has been presented or playback has ended.
                    synchronized (audioStartLock) {
                        try {
                            // The loop covers spurious wakeups and lets the thread leave when
                            // playback ends before any frame is shown.
                            while (!firstFramePresented && !previewStoped) {
                                audioStartLock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Each pass rewinds the buffer so the frame is read from position 0, then
                    // copies bufferSizeBytes bytes into data; data is reused on every pass, so the
                    // callback must copy what it keeps.
                    while (!previewStoped) {
                        getAudioParam.buffer.rewind();
                        getNextAudioFrame(getAudioParam);
                        getAudioParam.buffer.get(data, 0, getAudioParam.bufferSizeBytes);
                        if (null != audioOutCallback)
                            audioOutCallback.onAudioFrameUpdate(data, getAudioParam.bufferSizeBytes, getAudioParam.timeStampMsec);
                    }
                }
            }).start();
        }
        // Wraps the caller's listener to record the latest progress before forwarding it.
        final OnProgressUpdateListener onProgressUpdateListener = new OnProgressUpdateListener() {
            @Override
            public void onProgressUpdate(int state, float progress) {
                currentPreviewProgress = progress;
                if (null != listener)
                    listener.onProgressUpdate(state, progress);
            }
        };
        PreviewSurface previewSurface = new PreviewSurface() {

            @Override
            public void setUpEgl() {
             }

            @Override
            public void swap() {
                // The first swap releases the waiting audio thread; later swaps set the same flag
                // again.
                synchronized (audioStartLock) {
                    firstFramePresented = true;
                    audioStartLock.notifyAll();
                }
                GLES20.glViewport(0, 0, previewParam.width, previewParam.height);
                EGLHelplerUtil.getInstance().swap();
                if (null != listener)
                    listener.onProgressUpdate(PROGRESS_STATE_POST_START, 0);
            }

            @Override
            public void closeEgl() {
            }
        };
        // nativePlay blocks the worker, and through invokeSynchronized also this caller, until
        // playback returns.
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                MediaCodecTextureDecoderProxy.clearCache();
                return nativePlay(startTimeMSec, previewSurface, onProgressUpdateListener);
            }
        });

        // Marks playback stopped under the lock and wakes the audio thread, whether it is still
        // waiting for the first frame or inside its read loop.
        synchronized (audioStartLock) {
            previewStoped = true;
            audioStartLock.notifyAll();
        }
        if (null != listener)
            listener.onProgressUpdate(PROGRESS_STATE_POST_END, 0);
    }

    /**
     * Byte size of the buffer and array used by the playback audio thread.
     */
    private static final int GET_AUDIO_BUFFER_SIZE = 5120;

    private static int AUDIO_DROP_FRAME_INTERVAL = 50;

    private class LooperThread extends Thread {

        private int index;

        public LooperThread(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            Looper.prepare();
            // Created after Looper.prepare so the Handler is bound to this thread's looper.
            handlers[index] = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Invokable invokable = (Invokable) msg.obj;
                    Object ret = invokable.invoke();
                    // setResult stores the result and marks the job done before notifyAll, so a
                    // waiter woken here sees it finished.
                    invokable.setResult(ret);
                    synchronized (handlers[INDEX_THREAD]) {
                        handlers[INDEX_THREAD].notifyAll();
                    }
                }
            };
            Looper.loop();
        }
    }

    /**
     * Synchronized so only one job per instance is in flight; seek and playWithAudio hold this
     * lock for their whole run.
     */
    private synchronized Object invokeSynchronized(InvokableImpl invokable) {
        while (handlers[INDEX_THREAD] == null) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Message msg = Message.obtain();
        msg.obj = invokable;
        boolean interrupted = false;
        // The message is sent while holding the handler's monitor, which the worker also needs
        // before it can notify, so the notification cannot come before this thread is waiting.
        synchronized (handlers[INDEX_THREAD]) {
            handlers[INDEX_THREAD].sendMessage(msg);
            while (!invokable.isDone()) {
                try {
                    handlers[INDEX_THREAD].wait();
                } catch (InterruptedException e) {
                    // An interrupt does not abandon the job; it is remembered and restored once
                    // the result arrives.
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        Object ret = invokable.getResult();
        if(ret instanceof Integer){
            Integer retvalue = (Integer)ret;
            Log.i(TAG,String.format("::invokeSynchronized: %d", retvalue));
            // A failing native code marks the editor uninitialized; isInitilized stays false until
            // init succeeds again.
            if(retvalue != MV_OK && retvalue != MV_PAUSED) {
                initilized = false;
            }
        }
        return ret;
    }


    private static abstract class InvokableImpl implements Invokable {
        private Object ret;
        /**
         * Volatile and written after ret, so a thread that sees done also sees the result.
         */
        private volatile boolean done;

        @Override
        public void setResult(Object result) {
            this.ret = result;
            this.done = true;
        }

        boolean isDone() {
            return done;
        }

        @Override
        public Object getResult() {
            return ret;
        }

    }

    /**
     * A job for the worker thread: invoke runs there, and the result is handed back through
     * setResult and getResult.
     */
    private interface Invokable {
        Object invoke();

        public void setResult(Object result);

        public Object getResult();
    }

    /**
     * Thin delegates to VideoEditor; each returns its native status code.
     */
    private int nativeGetNextAudioFrame(GetAudioParam getAudioParam) {
        return videoEditor.nativeGetNextAudioFrame(getAudioParam);
    }

    private int nativeInit() {
        return videoEditor.nativeInit();
    }

    private int nativeClose() {
        return videoEditor.nativeClose();
    }

    private int nativeSetMedia(MediaDescriptor[] mediaList) {
        return videoEditor.nativeSetMedia(mediaList);
    }

    private int nativeSetVideoEffects(EffectsDescriptor[] videoEffects) {
        return videoEditor.nativeSetVideoEffects(videoEffects);
    }

    private int nativeSetVideoTransitions(TransitionsDescriptor[] transitions) {
        return videoEditor.nativeSetVideoTransitions(transitions);
    }

    private int nativeSetMusic(MusicDescriptor[] musicList) {
        return videoEditor.nativeSetMusic(musicList, 0);
    }

    private int nativeSetEffectSounds(MusicDescriptor[] effectSounds) {
        return videoEditor.nativeSetEffectSounds(effectSounds);
    }

    private int nativeSetAudioEffects(AudioEffectsDescriptor[] audioEffects) {
        return videoEditor.nativeSetAudioEffects(audioEffects);
    }

    private int nativeSetPreviewParam(PreviewParam previewParam) {
        return videoEditor.nativeSetPreviewParam(previewParam);
    }

    private int nativePlay(int startTimeMSec, PreviewSurface previewSurface, OnProgressUpdateListener listener) {
        return videoEditor.nativePlay(startTimeMSec, 0, previewSurface, listener);
    }

    private int nativeGetFrame(int mediaTimeMSec, int frameWidth, int frameHeight, ByteBuffer buffer) {
        return videoEditor.nativeGetFrame(mediaTimeMSec, frameWidth, frameHeight, buffer);
    }

    private int nativePause() {
        return videoEditor.nativePause();
    }

    private int nativeCancel() {
        return videoEditor.nativeCancel();
    }

    private int nativeSeek(int startTimeMSec, PreviewSurface surface, OnProgressUpdateListener listener) {
        return videoEditor.nativeSeek(startTimeMSec, surface, listener);
    }

    private int nativeSave(SaveParam saveParam, OnProgressUpdateListener listener){
        return videoEditor.nativeSave(saveParam, listener);
    }

    /**
     * True only after a successful init with no failing worker call since; save errors are thrown
     * rather than recorded here.
     */
    public boolean isInitilized() {
        return initilized;
    }
}
