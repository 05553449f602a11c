/*
 * Drives an audio mixer implemented in native code: init takes the output file path,
 * setAudioSourceList supplies the sources and which source type is master, save runs the mix and
 * reports progress through a listener, and cancel or close end it. No handle is kept in Java, so
 * all mixer state lives on the native side.
 */
package com.dranoto.dsg.mmap.api.audiomixer;

import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;

public class AudioMixerApp {

	private static final String TAG = AudioMixerApp.class.getName();

	/**
	 * Status codes offered to callers; save is the only method here that hands a native int back.
	 */
	public final static int MV_OK = 0;
	public final static int MV_ERROR = 1;
	public final static int MV_CANCEL = 2;
	public final static int MV_TIMEOUT = 3;
	public final static int MV_OVERFLOW = 4;
	public final static int MV_UNDERFLOW = 5;
	public final static int MV_EOF = 6;
	public final static int MV_MEMORY_FAIL = 7;
	public final static int MV_NOT_ENOUGH_DATA = 8;
	public final static int MV_UNSUPPORTED = 9;
	public final static int MV_FILE_IO_ERROR = 10;
	public final static int MV_BAD_DATA_ERROR = 11;
	public final static int MV_PAUSED = 12;
	public final static int MV_NOT_FOUND = 13;

	public void init(String outFilePath) {
		nativeInit(outFilePath);
	}

	public void close() {
		nativeUninit();
	}

	public void cancel() {
		nativeCancel();
	}

	public void setAudioSourceList(AudioSource[] audioSourceList, AudioSourceType masterAudioSourceType) {
		nativeSetAudioSourceList(audioSourceList, masterAudioSourceType);
	}

	public int save(OnProgressUpdateListener progressUpdateListener) {
		return nativeSave(progressUpdateListener);
	}

	private native int nativeInit(String dummy);

	private native int nativeUninit();

	private native int nativeCancel();

	private native int nativeSetAudioSourceList(AudioSource[] audioSourceList, AudioSourceType masterAudioSourceType);

	private native int nativeSave(OnProgressUpdateListener progressUpdateListener);
}
