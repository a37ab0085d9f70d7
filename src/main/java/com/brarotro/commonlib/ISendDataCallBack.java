package com.brarotro.commonlib;

/**
 * Receives each whole MPEG audio frame that Mp3Parse reads, with the frame's 1-based index in the
 * file.
 */
public interface ISendDataCallBack {
    /**
     * data is one whole frame; n counts the frames from 1 in file order.
     */
    void send(byte[] data, int n);
}
