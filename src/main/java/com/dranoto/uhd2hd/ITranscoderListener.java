/*
 * Callbacks for a transcoding's readiness, percent progress, success, and failure with an error
 * kind.
 */
package com.dranoto.uhd2hd;

/** Told how a transcoding goes. */
public interface ITranscoderListener {
    void transcoderReady(boolean isCapable);

    void transcoderProgressUpdated(double progressPercent);

    void transcodingSucess();

    void transcodingFailed(ETranscoderErrors error);
}
