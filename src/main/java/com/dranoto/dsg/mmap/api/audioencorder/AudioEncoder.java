/*
 * Wraps an encoder held in native code: the constructor calls createDecoder, and every public
 * method forwards to a native method together with the nativeObject handle. Setters for channels,
 * sample rate, sample size, bit rate, input samples and the ADTS flag configure it, init and close
 * bracket its use, and encodeFrame and getFrame exchange data through parameter objects. Each
 * wrapper drops the int its native method returns.
 */
package com.dranoto.dsg.mmap.api.audioencorder;

public class AudioEncoder {

	private static final String TAG = AudioEncoder.class.getName();

	/**
	 * Handle passed as the first argument of every native call; no Java code here assigns it.
	 */
	private long nativeObject;

	/**
	 * Runs createDecoder and discards its int result before any other method can reach the native
	 * side.
	 */
	public AudioEncoder() {
		createDecoder();
	}
	
	public void init() {
		nativeInit(nativeObject);
	}

	public void close() {
		nativeClose(nativeObject);
	}	
	
	public void setNoOfChannels(int noOfChannels)
	{
		nativeSetNoOfChannels(nativeObject, noOfChannels);
	}
	
	public void setSampleRate(int sampleRate)
	{
		nativeSetSampleRate(nativeObject, sampleRate);
	}
	
	public void setSampleSizeBytes(int sampleSizeBytes)
	{
		nativeSetSampleSizeBytes(nativeObject, sampleSizeBytes);
	}
	
	public void setBitRate(int bitRate)
	{
		nativeSetBitRate(nativeObject, bitRate);
	}
	
	public int getInputSamples()
	{
		return nativeGetInputSamples(nativeObject);
	}
	
	public void setInputSamples(int samples)
	{
		nativeSetInputSamples(nativeObject, samples);
	}
	
	public int getMaxOutBufferSize()
	{
		return nativeGetMaxOutBufferSize(nativeObject);
	}
	
	public void encodeFrame(AudioEncoderEncodeFrameParams param)
	{
		nativeEncodeFrame(nativeObject, param);
	}
	
	public void getFrame(AudioEncoderGetFrameParams param)
	{
		nativeGetFrame(nativeObject, param);
	}
	
	public void addADTSHeader(boolean flag)
	{
		nativeAddADTSFlag(nativeObject, flag);
	}

	private native int createDecoder();

	private native int nativeInit(long nativeObject);

	private native int nativeClose(long nativeObject);

	private native int nativeSetNoOfChannels(long nativeObject, int noOfChannels);
	
	private native int nativeSetSampleRate(long nativeObject, int sampleRate);
	
	private native int nativeSetSampleSizeBytes(long nativeObject, int sampleSizeBytes);
	
	private native int nativeSetBitRate(long nativeObject, int bitRate);
	
	private native int nativeGetInputSamples(long nativeObject);

	private native int nativeSetInputSamples(long nativeObject, int samples);

	private native int nativeGetMaxOutBufferSize(long nativeObject);

	private native int nativeEncodeFrame(long nativeObject, AudioEncoderEncodeFrameParams param);
	
	private native int nativeGetFrame(long nativeObject, AudioEncoderGetFrameParams param);

	private native int nativeAddADTSFlag(long nativeObject, boolean flag);
}
