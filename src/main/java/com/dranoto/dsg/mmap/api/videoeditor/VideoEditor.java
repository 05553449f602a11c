/*
 * Tracks whether the editor is initialised and which media it holds: init and close flip the flag
 * that isNeedToInit reports, setMedia stores the array that getTimelineDuration scans, the other
 * setters and the playback and save calls do nothing, and every native method returns ERROR.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

import java.nio.ByteBuffer;

/*
 * Stand-in for the video engine's editor (the native mmap_jni_vs engine and its Java half are not
 * part of this app). It renders nothing: the native calls answer ERROR, and a save or preview
 * reports no progress. The timeline duration is worked out from the media it is given.
 */
public class VideoEditor {
    /**
     * Returned by each native method below, so a caller testing results against -1 always sees
     * failure.
     */
    public static final int ERROR = -1;

    /**
     * False on a new editor, so isNeedToInit reports true until init runs; close makes it true
     * again.
     */
    private boolean initialized;
    /**
     * Holds the caller's array reference; null until setMedia runs, which getTimelineDuration
     * treats as no media.
     */
    private MediaDescriptor[] media;

    public VideoEditor() {
    }

    /**
     * The flag is ignored, so this builds the same editor as the no-argument constructor.
     */
    public VideoEditor(boolean useOwnThread) {
    }

    public void init() {
        initialized = true;
    }

    public boolean isNeedToInit() {
        return !initialized;
    }

    public void close() {
        initialized = false;
    }

    public void setMedia(MediaDescriptor[] media) {
        this.media = media;
    }

    public void setMusic(MusicDescriptor[] music) {
    }

    public void setTheme(Theme theme) {
    }

    public void setPreviewParam(PreviewParam previewParam) {
    }

    public void setMaxDranotoDuration(int maxDuration) {
    }

    public void useBarAnalyzer(int use) {
    }

    public void buildTimeline(TimelineType type) {
    }

    public void checkAndAddSegmentEffect(MediaDescriptor descriptor) {
    }

    /** The length of the built timeline in ms: the end of the last media on it. */
    public int getTimelineDuration() {
        // Zero is the result when media is null or empty, or has no entry with an edlInterval.
        int duration = 0;
        if (media != null) {
            for (MediaDescriptor descriptor : media) {
                if (descriptor != null && descriptor.edlInterval != null) {
                    // Takes the largest end rather than the last entry's, so order does not
                    // matter: ends 4000, 9000, 7000 give 9000; negative ends leave the result at
                    // 0.
                    duration = Math.max(duration, descriptor.edlInterval.endTimeMSec);
                }
            }
        }
        return duration;
    }

    public void playWithAudio(int startTimeMSec, PreviewSurface surface, OnProgressUpdateListener listener,
                              AudioOutCallback audioOutCallback) {
    }

    public void pause() {
    }

    public void cancel() {
    }

    public void save(SaveParam saveParam, OnProgressUpdateListener listener) {
    }

    public void saveEx(SaveParam saveParam, OnProgressUpdateListener listener) {
    }

    /**
     * Returns ERROR without setting initialized, so only init changes what isNeedToInit reports.
     */
    public int nativeInit() {
        return ERROR;
    }

    public int nativeClose() {
        return ERROR;
    }

    public int nativeSetMedia(MediaDescriptor[] mediaList) {
        return ERROR;
    }

    public int nativeSetVideoEffects(EffectsDescriptor[] videoEffects) {
        return ERROR;
    }

    public int nativeSetVideoTransitions(TransitionsDescriptor[] transitions) {
        return ERROR;
    }

    public int nativeSetMusic(MusicDescriptor[] musicList, int flags) {
        return ERROR;
    }

    public int nativeSetEffectSounds(MusicDescriptor[] effectSounds) {
        return ERROR;
    }

    public int nativeSetAudioEffects(AudioEffectsDescriptor[] audioEffects) {
        return ERROR;
    }

    public int nativeSetPreviewParam(PreviewParam previewParam) {
        return ERROR;
    }

    public int nativePlay(int startTimeMSec, int flags, PreviewSurface surface, OnProgressUpdateListener listener) {
        return ERROR;
    }

    public int nativeSeek(int startTimeMSec, PreviewSurface surface, OnProgressUpdateListener listener) {
        return ERROR;
    }

    /**
     * Writes nothing into buffer; the caller gets ERROR and its buffer as it was.
     */
    public int nativeGetFrame(int mediaTimeMSec, int frameWidth, int frameHeight, ByteBuffer buffer) {
        return ERROR;
    }

    public int nativeGetNextAudioFrame(GetAudioParam getAudioParam) {
        return ERROR;
    }

    public int nativePause() {
        return ERROR;
    }

    public int nativeCancel() {
        return ERROR;
    }

    public int nativeSave(SaveParam saveParam, OnProgressUpdateListener listener) {
        return ERROR;
    }
}
