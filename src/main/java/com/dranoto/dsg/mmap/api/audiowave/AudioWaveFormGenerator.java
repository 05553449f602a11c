/*
 * Builds an audio waveform for a file, time range and sampling density by calling native code, and
 * caches the result. invokeInit stores the four parameters, clears the cache when any of them
 * changes, then runs native init. invokeGenerate returns the cache, or runs native generate and
 * turns its flat long array into atoms. Every public entry point is synchronized on the instance
 * and routes through synchronizedInvoke.
 */
package com.dranoto.dsg.mmap.api.audiowave;

import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;

import java.util.Arrays;

public class AudioWaveFormGenerator {

	private static final String TAG = "com.dranoto.audio.wave.AudioWaveFormGenerator";
	private String mFilename = "";
	private int mStartTimeMS;
	private int mEndTimeMS;
	private int mDataPerSecond;
	private AudioWaveAtom[] mAudioWaveAtoms;

	enum Action {
		INIT,
		UNINIT,
		GENERATE,
	}

	public synchronized int invokeInit(String filename,
									   int startTimeMS,
									   int endTimeMS,
									   int dataPerSecond) {

		// A null filename keeps the stored name, although native init below still receives null.
		if (filename != null && !mFilename.equals(filename)) {
			mFilename = filename;
			mAudioWaveAtoms = null;
		}

		if (mStartTimeMS != startTimeMS) {
			mStartTimeMS = startTimeMS;
			mAudioWaveAtoms = null;
		}

		if (mEndTimeMS != endTimeMS) {
			mEndTimeMS = endTimeMS;
			mAudioWaveAtoms = null;
		}

		if (mDataPerSecond != dataPerSecond) {
			mDataPerSecond = dataPerSecond;
			mAudioWaveAtoms = null;
		}

		return (int)synchronizedInvoke(Action.INIT, filename, startTimeMS, endTimeMS, dataPerSecond);
	}

	public synchronized int invokeUniInit() {
		return (int)synchronizedInvoke(Action.UNINIT);
	}

	public synchronized AudioWaveAtom[] invokeGenerate() {
		// Returns the cached array itself, so all callers share one instance.
		if (mAudioWaveAtoms != null) {
			return mAudioWaveAtoms;
		}

		String filename = mFilename;
		int startTimeMS = mStartTimeMS;
		int endTimeMS = mEndTimeMS;
		int dataPerSecond = mDataPerSecond;

		// Generate again until the parameters stayed unchanged during generation
		long[]data = null;
		// Repeats generation until the four fields match the snapshot taken above.
		do {
			data = (long[]) synchronizedInvoke(Action.GENERATE);
		} while (!filename.equals(mFilename) || startTimeMS != mStartTimeMS || endTimeMS != mEndTimeMS || dataPerSecond != mDataPerSecond);

		if (data == null) {
			return null;
		}

		// data holds pairs; a pair repeating the previous first value is skipped
		mAudioWaveAtoms = new AudioWaveAtom[data.length / 2];
		// Starting at -1 keeps the first pair, e.g. data {0,5, 0,7, 10,3} yields atoms (0,5) and
		// (10,3), since the middle pair repeats 0.
		long previous = -1;
		int count = 0;
		for (int i = 0; i < data.length; i++,i++ ) {
			if (previous != data[i]) {
				mAudioWaveAtoms[count++] = new AudioWaveAtom(data[i], data[i + 1]);
				previous = data[i];
			}
		}

		// Trims the array to the kept atoms, which is 2 of 3 slots in the example.
		mAudioWaveAtoms = Arrays.copyOfRange(mAudioWaveAtoms, 0, count);

		return mAudioWaveAtoms;
	}

	private synchronized Object synchronizedInvoke(Action action, Object... args) {
		switch (action) {

			case INIT:
				return init((String)args[0], (int)(Integer)args[1], (int)(Integer)args[2], (int)(Integer)args[3]);

			case UNINIT:
				return unInit();

			case GENERATE:
				return generate();
		}

		return null;
	}

	private native int init(String filename,
							int startTimeMS,
							int endTimeMS,
							int dataPerSecond);

	private native int unInit();

	private native long[] generate();

	private native int nativeCancel();

	private native int nativeUpdateCBFn(OnProgressUpdateListener onProgressUpdateListener);
}
