package com.brarotro.commonlib;

/**
 * The fields of one 4-byte MPEG audio frame header, as Mp3Parse.parseHeader fills them. Each field
 * holds the raw bits of the header, not a decoded value: version 3 is MPEG 1, layer 1 is Layer III,
 * and bitrateIndex and sampleRateIndex index Mp3Parse's tables.
 */
class FrameHeader {
    int sync;
    int version;
    int layer;
    int protection;
    int bitrateIndex;
    int sampleRateIndex;
    /**
     * A 1 here means the frame carries one extra slot, so frames of the same bitrate can differ in
     * length by one slot.
     */
    int padding;
    int privateBit;
    int channelMode;
    int modeExtension;
    int copyright;
    int original;
    int emphasis;

    /**
     * The parser that reads the header is passed in; the header itself needs nothing from it.
     */
    FrameHeader(Mp3Parse parse) {
    }
}
