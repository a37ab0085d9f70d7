/*
 * Reads constant-bitrate MPEG audio files, finds frame headers and hands each whole frame, header
 * included, either to an ISendDataCallBack or to a caller that pulls frames one at a time.
 * readFileInfo must succeed first for the seek and pull paths: it finds the first frame, rejects
 * Xing or VBRI files, and stores frame size, first-frame offset, frame count, per-frame
 * milliseconds, whole-second duration, path and ID3v1 presence in fields. streamFrames and openAt
 * with nextFrame then walk frames from that offset, and findFrameOffset counts headers to reach
 * frame N. parseFile scans and streams on its own, without reading or setting those fields. Pushed
 * frames are paced by a shared ConditionVariable that Pause closes and Resume opens.
 */
package com.brarotro.commonlib;

import android.os.ConditionVariable;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The send loops block between frames, so one thread can stream while other threads call Pause,
 * Resume, SeekTo and SetStopFlag; only stopped and seekPending are volatile, and no method is
 * synchronized.
 */
public class Mp3Parse {

    /**
     * Gets each frame from parseFile and streamFrames with its 1-based frame number; when it is
     * null, frames are read and dropped with no pacing.
     */
    ISendDataCallBack callback;

    // Status codes returned by the parse methods:
    // 0 ok, -1 not ready or bad frame, -2 no usable frame data, -3 file missing,
    // -4 short read, -5 stopped, -6 VBR file, -7 exception, -8 seek failed,
    // -9 bad frame header, -10 file not open.
    int frameSize = 0;
    /**
     * Byte offset of the header counted as frame 1, set by readFileInfo; findFrameOffset and
     * openAt start every frame count here.
     */
    int frameOffset = 0;
    /**
     * Either the Info tag's frame count plus one, or audio bytes divided by frame size; SeekTo
     * bounds its argument by it.
     */
    int frames = 0;
    /**
     * Whole seconds, truncated: frames times frameDuration in milliseconds, integer-divided by
     * 1000.
     */
    int duration = 0;
    /**
     * Milliseconds per frame, e.g. 1152 * 1000 / 44100 = about 26.12 with an Info tag, or 417 * 8
     * / 128 = about 26.06 from length and bitrate without one.
     */
    float frameDuration = 0;

    /**
     * Set only once readFileInfo reaches the tag check; a Xing or VBRI tag makes it return -6
     * before any size or count field changes.
     */
    boolean vbr = false;
    /**
     * True when the last 128 bytes start with TAG; streamFrames and openAt then end the audio 128
     * bytes early so the tag is never read as a frame.
     */
    boolean id3v1Present = false;

    /**
     * Raised by SeekTo and read only by the streamFrames loop, which clears it before moving to
     * seekTarget.
     */
    volatile boolean seekPending = false;

    /**
     * Frame number for the pending seek; 0 is raised to 1 when the seek is taken.
     */
    int seekTarget = -1;

    /**
     * Checked by the header scans and send loops of parseFile, readFileInfo, streamFrames and
     * findFrameOffset; readFileInfo's second-frame search ignores it. It stays set until
     * SetStopFlag(false).
     */
    volatile boolean stopped = false;

    /**
     * Handle for the pull path: openAt opens it, seekToFrame and nextFrame move through it,
     * closeFile closes and nulls it; streamFrames and parseFile use local handles instead.
     */
    RandomAccessFile file = null;

    /**
     * Audio end for nextFrame, set by openAt: file length minus 128 when an ID3v1 tag is present.
     */
    long fileLength = 0;

    /**
     * Why nextFrame last returned null: 0 at end of audio, -4 short read, -9 bad header, -7
     * exception.
     */
    int reason = 0;

    // version bits -> 1 (MPEG 1), 2 (MPEG 2), 3 (MPEG 2.5), 0 reserved
    final int[] versionIndexMap = {3, 0, 2, 1};

    // layer bits -> 1 (Layer I), 2 (Layer II), 3 (Layer III), 0 reserved
    final int[] layerIndexMap = {0, 3, 2, 1};

    /**
     * Kbit/s indexed [version index - 1][layer index - 1][bitrate bits]; entries 0 and 15 are
     * never looked up because isValidHeader rejects those indices.
     */
    final int[][][] bitrateTable = {
            // ---- MPEG 1 ----
            {
                    // Layer I
                    {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, -1},
                    // Layer II
                    {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, -1},
                    // Layer III
                    {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, -1},
            },

            // ---- MPEG 2 ----
            {
                    // Layer I
                    {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, -1},
                    // Layer II
                    {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, -1},
                    // Layer III
                    {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, -1},
            },

            // ---- MPEG 2.5 ----
            {
                    // Layer I
                    {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, -1},
                    // Layer II
                    {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, -1},
                    // Layer III
                    {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, -1},
            }
    };

    /**
     * Hz indexed [version index - 1][sample-rate bits]; the trailing 0 belongs to index 3, which
     * isValidHeader rejects, so frameLength never divides by it.
     */
    final int[][] sampleRateTable = {
            // MPEG 1
            {44100, 48000, 32000, 0},
            // MPEG 2
            {22050, 24000, 16000, 0},
            // MPEG 2.5
            {11025, 12000, 8000, 0}
    };

    /**
     * Indexed like the tables above and used only for frame duration when an Info tag is present.
     */
    final int[][] samplesPerFrame = {
            // Layer I, Layer II, Layer III
            {384, 1152, 1152},   // MPEG 1
            {384, 1152, 576},    // MPEG 2
            {384, 1152, 576}     // MPEG 2.5
    };

    public Mp3Parse(ISendDataCallBack callback_){
        callback = callback_;
    }

    /**
     * Takes effect after the frame in progress: a send loop waits only once the callback has
     * returned.
     */
    public void Pause(){
        blockPlayback();
    }

    public void Resume(){

        // Opening lets a waiting send loop go on to the next frame, and the variable stays open,
        // so later block() calls return at once.
        unblockPlayback();
    }

    /**
     * The argument is a frame number checked against frames, 0 through frames inclusive; values
     * outside that range are dropped silently, and only a running streamFrames loop acts on it.
     */
    public void SeekTo(int sec) {
        if(sec>=0 && sec<=frames) {
            // seekTarget is written before the volatile flag, so a loop that sees the flag also
            // sees the new target.
            this.seekTarget=sec;
            seekPending = true;
        }
    }

    public void SetStopFlag(boolean flag){
        setStopped(flag);
        try{
            // Opening wakes a loop waiting in block() so it can see stopped and return; dropping
            // the reference makes the next parseFile or streamFrames create a fresh open variable,
            // which also undoes any Pause.
            if (blocker != null) {
                blocker.open();
                blocker = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Pushes frames to the callback from frame sec (frame 1 when sec <= 1), waits on blocker after
     * each send and takes pending SeekTo requests between frames; returns 0 at the audio end or on
     * stop. Uses frameOffset, filePath and id3v1Present, so readFileInfo must have succeeded.
     */
    int streamFrames(final int sec) {
        // All four stay 0 until readFileInfo reaches a matching second frame, so this gives -1
        // before any successful readFileInfo.
        if (frameSize <= 0 || duration <= 0 || frames <= 0 || frameDuration <= 0)
            return -1;
        File f = new File(filePath);
        if (!f.exists())
            return -1;

        // Created open, so block() returns immediately until Pause closes it.
        if (blocker == null) {
            blocker = new ConditionVariable();
            blocker.open();
        }

        // Local handle, separate from the field used by openAt and nextFrame; the finally block
        // closes it on every way out of the try.
        RandomAccessFile file = null;
        try {
            f = new File(filePath);
            long flen = f.length();

            file = new RandomAccessFile(filePath, "r");

            int cur_offset = frameOffset;
            if (id3v1Present)
                flen -= 128;
            // cur_sec counts frames, not seconds: it starts at the frame being read and rises by
            // one per frame.
            int cur_sec = 1;
            if (sec > 1) {
                cur_offset = findFrameOffset(file, flen, sec);
                cur_sec = sec;
            }

            if (cur_offset < 0) {
                return -8;
            }
            // Needed when sec <= 1, where findFrameOffset is not called; otherwise it repeats the
            // position findFrameOffset left.
            file.seek(cur_offset);

            while (!stopped) {
                // A seek rescans headers from the first frame, so its cost grows with the target
                // frame number.
                if (seekPending) {
                    seekPending = false;
                    if (seekTarget <= 0)
                        seekTarget = 1;
                    int offset = findFrameOffset(file, flen, seekTarget);
                    if (offset < 0) {
                        return -8;
                    }
                    file.seek(offset);
                    cur_sec = seekTarget;
                }
                byte bytes[] = new byte[4];
                if (4 != file.read(bytes)) {
                    if (file != null)
                        file.close();
                    return -4;
                }
                FrameHeader h = parseHeader(bytes);
                if (!isValidHeader(h)) {
                    return -1;
                }
                // Length comes from this frame's own header, so a set padding bit adds its byte.
                int skip = (int) frameLength(h);
                // Steps back over the 4 header bytes so the frame array holds header plus body,
                // frameLength bytes in all.
                file.seek(file.getFilePointer() - 4);
                byte frame[] = new byte[skip];
                if (skip != file.read(frame)) {
                    if (file != null)
                        file.close();
                    return -4;
                }

                if (callback != null) {

                    callback.send(frame, cur_sec);

                    try {
                        // Returns at once while blocker is open; after Pause it waits here until
                        // Resume or SetStopFlag opens it.
                        blocker.block();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (stopped)
                        return 0;
                }

                // Reaching flen after a full frame ends with 0; a frame cut short before that
                // gives -4 from the read check instead.
                if ((int) file.getFilePointer() >= flen)
                    break;

                cur_sec++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -7;
        } finally {
            if (file != null)
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return 0;
    }

    /**
     * Walks headers from frameOffset, skipping each frame by its own length, and returns the byte
     * offset of frame sec counting the first as 1, leaving the pointer there. For sec 3, frames 1
     * and 2 are skipped and the third header's offset is returned; sec <= 1 yields frameOffset.
     * Gives -1 if an invalid header comes first, -4 on a short read, -8 past lent, -7 on
     * exception, and -5 when stopped is set once the loop ends.
     */
    int findFrameOffset(RandomAccessFile file, long lent, final int sec) {
        int frame_offset = -1;
        try {
            file.seek(frameOffset);

            int nframes = 0;

            while (!stopped) {
                byte b[] = new byte[4];
                if (4 != file.read(b)) {
                    return -4;
                }
                FrameHeader h = parseHeader(b);
                if (!isValidHeader(h)) {
                    break;
                }

                long file_offset = file.getFilePointer();
                // The bound uses the stored frameSize, not this frame's length: a frame whose
                // start plus frameSize passes lent gives -8 even when it is the target.
                if (lent < file_offset - 4 + frameSize) {
                    return -8;
                }

                int skip = (int) frameLength(h);

                nframes++;
                if (nframes >= sec) {
                    frame_offset = (int) (file_offset - 4);
                    file.seek(frame_offset);
                    break;
                }
                // The 4 header bytes are already consumed, so only the rest of the frame is
                // skipped.
                file.skipBytes(skip - 4);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -7;
        }

        if (stopped)
            frame_offset = -5;
        return frame_offset;
    }


    /**
     * Set by readFileInfo; streamFrames and openAt reopen the file by this path.
     */
    String filePath = "";
    /**
     * Shared pacing gate: created open by parseFile or streamFrames when absent, closed by Pause,
     * opened by Resume, opened then discarded by SetStopFlag.
     */
    ConditionVariable blocker = null;

    /**
     * Finds the first frame, rejects Xing or VBRI files with -6, then sends every frame numbered
     * from 1, waiting on blocker after each send but the first, until the audio end or a stop.
     * Works from the path alone and leaves the parse fields untouched; -9 means a bad header
     * mid-stream.
     */
    int parseFile(final String path) {
        boolean isVbr = false;
        if (blocker == null) {
            blocker = new ConditionVariable();
            blocker.open();
        }
        final int TAG_SIZE = 128;
        RandomAccessFile file = null;
        try {
            File f = new File(path);
            if (!f.exists())
                return -3;
            long len = f.length();

            file = new RandomAccessFile(path, "r");
            // Files of 128 bytes or less are refused with -2 before the ID3v1 check seeks to len -
            // 128.
            if (len <= TAG_SIZE) {
                if (file != null)
                    file.close();
                return -2;
            }

            file.seek(len - TAG_SIZE);
            byte magic[] = new byte[4];
            file.read(magic);
            // An ID3v1 tag fills the last 128 bytes and starts with TAG; cutting len stops the
            // frame scan and the end check before it.
            if (magic[0] == 'T' && magic[1] == 'A' && magic[2] == 'G')
                len -= TAG_SIZE;

            file.seek(0);
            file.read(magic);

            long offset = 0;
            FrameHeader h = null;
            if (magic[0] == 'I' && magic[1] == 'D' && magic[2] == '3') {
                // After the 4 bytes read (ID3 and the first version byte), skipping 2 passes the
                // second version byte and the flags, leaving the pointer on the 4 size bytes.
                file.skipBytes(2);
                byte sizebuf[] = new byte[4];
                file.read(sizebuf);
                // The size is synchsafe, 7 bits per byte, most significant first, plus the 10-byte
                // tag header; size bytes 00 00 02 01 give 10 + 2 * 128 + 1 = 267.
                offset = 10 + ((int) ((sizebuf[0] & 0x7F) * 0x200000L));

                offset += ((int) ((sizebuf[1] & 0x7F) * 0x4000L));

                offset += ((int) ((sizebuf[2] & 0x7F) * 0x80L));

                offset += (sizebuf[3] & 0x7F);

                if (offset > len) {
                    if (file != null)
                        file.close();
                    return -2;
                }

                file.seek(offset);
                byte[] bytes = new byte[4];
                file.read(bytes);

                h = parseHeader(bytes);
                // A valid header right after the tag is the first frame; otherwise offset -1 sends
                // the code below into a byte-by-byte scan from just past the 4 bytes read.
                if (isValidHeader(h))
                    offset -= 4;
                else
                    offset = -1;
            } else {
                file.seek(0);
                offset = -1;
            }
            if (offset == -1) {
                while (!stopped) {
                    byte[] bytes = new byte[4];
                    if (4 != file.read(bytes)) {
                        if (file != null)
                            file.close();
                        return -4;
                    }
                    h = parseHeader(bytes);
                    if (isValidHeader(h)) {
                        offset = file.getFilePointer() - 4;
                        break;
                    }
                    // Backing up 3 after reading 4 moves the window one byte, so a header at any
                    // alignment is found.
                    file.seek(file.getFilePointer() - 3);
                    if ((int) file.getFilePointer() >= len) {
                        if (file != null)
                            file.close();
                        return -2;
                    }
                }

            }

            // A stop ends the scan without a header, so -5 is returned instead of using h.
            if (stopped) {
                if (file != null)
                    file.close();
                return -5;
            }

            // Both search paths leave the pointer just past the 4 header bytes, so subtracting 4
            // gives the header's offset.
            int frame_offset = (int) file.getFilePointer();
            frame_offset -= 4;
            int frame_size = (int) frameLength(h);

            // skip the side information to where a Xing/VBRI header would start
            if (3 == h.version) {

                // Raw version 3 is MPEG 1 and channel mode 3 is mono: 32 bytes are skipped for
                // stereo and 17 for mono; for raw version 2, MPEG 2, 17 and 9. MPEG 2.5 skips
                // nothing.
                if (3 != h.channelMode) {
                    file.skipBytes(32);
                } else {
                    file.skipBytes(17);
                }
            } else if (2 == h.version) {

                if (3 == h.channelMode) {
                    file.skipBytes(9);
                } else {
                    file.skipBytes(17);
                }
            }

            byte[] tag = new byte[4];
            file.read(tag);
            if (('X' == tag[0]) && ('i' == tag[1]) && ('n' == tag[2]) && ('g' == tag[3])) {
                isVbr = true;
            } else if (('V' == tag[0]) && ('B' == tag[1]) && ('R' == tag[2]) && ('I' == tag[3])) {
                isVbr = true;
            }
            if (isVbr) {
                if (file != null)
                    file.close();
                return -6; // Xing or VBRI header (VBR files)
            }
            // The first frame is re-read whole from its header, including any tag it carries.
            byte frame_buf[] = new byte[frame_size];

            file.seek(frame_offset);

            int bytes = frame_buf.length;
            if (bytes != file.read(frame_buf)) {
                if (file != null)
                    file.close();
                return -4;
            }

            // Frame 1 goes out without waiting on blocker; pacing starts with the second frame.
            if (callback != null)
                callback.send(frame_buf, 1);

            int pos = 1 + 1;

            while (!stopped) {
                byte[] header = new byte[4];
                if (4 != file.read(header)) {
                    if (file != null)
                        file.close();
                    return -4;
                }
                FrameHeader hdr = parseHeader(header);
                if (!isValidHeader(hdr)) {
                    if (file != null)
                        file.close();
                    return -9;
                }

                int flen = (int) frameLength(hdr);

                // Back over the header so the buffer starts with it.
                file.seek(file.getFilePointer() - 4);

                byte[] frame_buffer = new byte[flen];

                bytes = flen;

                if (bytes != file.read(frame_buffer)) {
                    if (file != null)
                        file.close();
                    return -4;
                }

                if (callback != null) {

                    callback.send(frame_buffer, pos);

                    try {
                        blocker.block();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (stopped)
                        break;
                }

                // Ends with 0 once the pointer reaches len, which excludes an ID3v1 tag.
                if ((int) file.getFilePointer() >= len)
                    break;

                pos += 1;
            }
        } catch (Exception e) {
            // Any I/O or index error closes the handle and returns -7; the early returns above
            // close it themselves.
            e.printStackTrace();
            if (file != null)
                try {
                    file.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            return -7;
        }
        if (file != null)
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        return 0;
    }

    /**
     * Big-endian value of the first 4 bytes.
     */
    int bytesToInt(byte[] bytes) {
        return byteArrayToInt(bytes, 0);
    }

    /**
     * Bytes in a frame including its 4-byte header: coefficient * kbit/s / Hz, truncated, plus the
     * padding byte. MPEG 1 at 128 kbit/s and 44100 Hz gives 144000 * 128 / 44100 = 417, or 418
     * when padded; other versions use 72000. The header must have passed isValidHeader, since
     * reserved version or layer values index the tables at -1.
     */
    long frameLength(FrameHeader h) {
        int ver_idx = versionIndexMap[h.version];
        int lay_idx = layerIndexMap[h.layer];
        int bitrate = bitrateTable[ver_idx - 1][lay_idx - 1][h.bitrateIndex];

        int sample_rate = sampleRateTable[ver_idx - 1][h.sampleRateIndex];

        int length = (1 == ver_idx ? 144000 : 72000) * (bitrate);
        length /= sample_rate;
        length += h.padding; // 0 or 1
        return length;
    }

    /**
     * Closing makes the next block() in a send loop wait; the frame already handed to the callback
     * is unaffected.
     */
    void blockPlayback() {
        try {
            if (blocker != null) {
                blocker.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets only the flag; unlike SetStopFlag it leaves blocker alone, so a loop already waiting
     * stays waiting.
     */
    void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Finds the first frame as parseFile does, reads an Info tag frame count if present, then
     * finds the next header whose sync, version, layer and sample-rate bits match the first and
     * fills the parse fields from it. Returns 0 on success, -6 for Xing or VBRI files, -2 when the
     * match is not Layer III or no frame is found, and the shared codes otherwise.
     */
    int readFileInfo(final String path) {
        final int TAG_SIZE = 128;
        RandomAccessFile file = null;
        try {
            File f = new File(path);
            if (!f.exists())
                return -3;
            long len = f.length();

            file = new RandomAccessFile(path, "r");
            if (len <= TAG_SIZE) {
                if (file != null)
                    file.close();
                return -2;
            }

            file.seek(len - TAG_SIZE);
            byte magic[] = new byte[4];
            file.read(magic);
            // Reset before the check, so a file without the tag clears a value left by an earlier
            // call.
            id3v1Present = false;
            if (magic[0] == 'T' && magic[1] == 'A' && magic[2] == 'G') {
                len -= TAG_SIZE;
                id3v1Present = true;
            }

            file.seek(0);
            file.read(magic);

            long offset = 0;
            int header = 0;
            FrameHeader h = null;
            if (magic[0] == 'I' && magic[1] == 'D' && magic[2] == '3') {
                file.skipBytes(2);
                byte sizebuf[] = new byte[4];
                file.read(sizebuf);
                offset = 10 + ((int) ((sizebuf[0] & 0x7F) * 0x200000L));

                offset += ((int) ((sizebuf[1] & 0x7F) * 0x4000L));

                offset += ((int) ((sizebuf[2] & 0x7F) * 0x80L));

                offset += (sizebuf[3] & 0x7F);

                if (offset > len) {
                    if (file != null)
                        file.close();
                    return -2;
                }

                file.seek(offset);
                byte[] bytes = new byte[4];
                file.read(bytes);

                // Keeps the first frame's 4 bytes as a big-endian int for comparison with later
                // headers.
                header = ((bytes[0] & 0xFF) << 24) + ((bytes[1] & 0xFF) << 16) + ((bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF);
                h = parseHeader(bytes);
                if (isValidHeader(h))
                    offset -= 4;
                else
                    offset = -1;
            } else {
                file.seek(0);
                offset = -1;
            }
            if (offset == -1) {
                while (!stopped) {
                    byte[] bytes = new byte[4];
                    if (4 != file.read(bytes)) {
                        if (file != null)
                            file.close();
                        return -4;
                    }
                    h = parseHeader(bytes);
                    if (isValidHeader(h)) {
                        header = ((bytes[0] & 0xFF) << 24) + ((bytes[1] & 0xFF) << 16) + ((bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF);
                        offset = file.getFilePointer() - 4;
                        break;
                    }
                    file.seek(file.getFilePointer() - 3);
                    if ((int) file.getFilePointer() >= len) {
                        if (file != null)
                            file.close();
                        return -2;
                    }
                }

            }

            if (stopped) {
                if (file != null)
                    file.close();
                return -5;
            }

            int frame_offset = (int) file.getFilePointer();
            frame_offset -= 4;
            int frame_size = (int) frameLength(h);

            // skip the side information to where a Xing/VBRI/Info header would start
            if (3 == h.version) {

                if (3 != h.channelMode) {
                    file.skipBytes(32);
                } else {
                    file.skipBytes(17);
                }
            } else if (2 == h.version) {

                if (3 == h.channelMode) {
                    file.skipBytes(9);
                } else {
                    file.skipBytes(17);
                }
            }

            byte[] tag = new byte[4];
            file.read(tag);
            if (('X' == tag[0]) && ('i' == tag[1]) && ('n' == tag[2]) && ('g' == tag[3])
                    ||
                    ('V' == tag[0]) && ('B' == tag[1]) && ('R' == tag[2]) && ('I' == tag[3])) {
                // Earlier returns leave vbr as the previous call set it.
                vbr = true;
            } else {
                vbr = false;
            }
            if (vbr) {
                if (file != null)
                    file.close();
                return -6;
            }

            boolean xing = false;
            // An Info tag does not stop parsing; it switches the duration formula and may supply
            // the frame count.
            if (('I' == tag[0]) && ('n' == tag[1]) && ('f' == tag[2]) && ('o' == tag[3])) {
                xing = true;
            }
            int num_frames = 0;
            if (xing) {
                // The 4 flag bytes follow the tag name and are read big-endian by bytesToInt.
                byte[] flags = new byte[4];
                if (4 != file.read(flags)) {
                    if (file != null)
                        file.close();
                    return -4;
                }

                // the lowest flag bit means a frame count follows
                if (1 == (bytesToInt(flags) & 1)) {
                    if (4 != file.read(flags)) {
                        if (file != null)
                            file.close();
                        return -4;
                    }
                    num_frames = bytesToInt(flags);
                }
            }


            // The search starts at the byte after the first frame, so the first frame, which may
            // hold the tag, is never the one measured.
            file.seek(frame_offset + frame_size);

            // This loop ignores stopped and ends only on a match, a short read or an exception.
            while (true) {
                byte[] ibuf = new byte[4];
                if (4 != file.read(ibuf)) {
                    if (file != null)
                        file.close();
                    return -4;
                }

                FrameHeader tmp_h = parseHeader(ibuf);

                if (isValidHeader(tmp_h)) {
                    int tmp_header = (((ibuf[0] & 0xFF) << 24) + ((ibuf[1] & 0xFF) << 16) + ((ibuf[2] & 0xFF) << 8) + (ibuf[3] & 0xFF));
                    // ~0x1F3FF keeps bits 31 to 17 and 11 to 10: sync, version, layer and
                    // sample-rate index. Bitrate, protection, padding, private and the whole last
                    // byte may differ, so a 128 kbit/s frame after a 192 kbit/s first frame still
                    // matches.
                    if ((tmp_header & ~0x1F3FF) == (header & ~0x1F3FF)) {
                        int tmp_len = (int) frameLength(tmp_h);

                        int ver_idx = versionIndexMap[tmp_h.version];
                        int lay_idx = layerIndexMap[tmp_h.layer];
                        // only Layer III is accepted
                        if (3 != lay_idx) {
                            if (file != null)
                                file.close();
                            return -2;
                        }
                        int tmp_bitrate = bitrateTable[ver_idx - 1][lay_idx - 1][tmp_h.bitrateIndex];
                        int tmp_sample = sampleRateTable[ver_idx - 1][tmp_h.sampleRateIndex];

                        float tmp_duration = 0;

                        // With an Info tag the duration is samples per frame over sample rate;
                        // without it, frame bits over kbit/s, which gives milliseconds directly.
                        if (xing)
                            tmp_duration = (float) (samplesPerFrame[ver_idx - 1][lay_idx - 1] * 1000.0 / tmp_sample); //msec duration
                        else
                            tmp_duration = (float) (tmp_len * 8.0 / tmp_bitrate);

                        int mode = tmp_h.channelMode;

                        if (0 == num_frames) {
                            // For example, 4,170,000 bytes after frame_offset in 417-byte frames
                            // gives 10000 frames.
                            num_frames = (int) ((len - frame_offset) / tmp_len); // estimate frame count from the file size
                        }

                        double file_ms = (double) num_frames * tmp_duration;

                        frames = num_frames;
                        if (xing)
                            frames += 1;
                        // The cast applies to file_ms before dividing, so this is integer
                        // division: 10000 frames of 26.12 ms give 261200 / 1000 = 261 seconds.
                        duration = (int) file_ms / 1000;
                        frameDuration = tmp_duration;
                        frameOffset = frame_offset;
                        frameSize = tmp_len;
                        filePath = path;

                        break;
                    }
                    // A valid header that does not match becomes the new start candidate, and its
                    // frame is skipped whole past the 4 bytes already read.
                    frame_offset = (int) file.getFilePointer() - 4;
                    file.skipBytes((int) frameLength(tmp_h) - 4);

                } else
                    file.seek(file.getFilePointer() - 3);

            }
        } catch (Exception e) {
            e.printStackTrace();
            if (file != null)
                try {
                    file.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            return -7;
        }
        if (file != null)
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        return 0;
    }

    FrameHeader parseHeader(byte[] bytes) {
        FrameHeader header = null;
        // Any array that is not exactly 4 bytes gives null; every caller passes a 4-byte array.
        if (bytes != null && 4 == bytes.length) {
            header = new FrameHeader(this);

            // Masking with 0xff turns signed bytes into 0 to 255 so shifts carry no sign bits.
            int b0 = bytes[0] & 0xff;
            int b1 = bytes[1] & 0xff;
            int b2 = bytes[2] & 0xff;
            int b3 = bytes[3] & 0xff;

            // frame sync
            header.sync = (b0 << 3) + ((b1 & 0xe0) >> 5);
            // mpeg version
            // 00 = MPEG 2.5
            // 01 = n/a
            // 10 = MPEG 2
            // 11 = MPEG 1
            header.version = (b1 & 0x18) >> 3;
            // layer
            //00 n/a
            //01 Layer III
            //10 Layer II
            //11 Layer I
            header.layer = (b1 & 0x06) >> 1;
            // protection
            header.protection = b1 & 0x01;
            // bitrate
            header.bitrateIndex = (b2 & 0xf0) >> 4;
            // samplerate
            header.sampleRateIndex = (b2 & 0x0c) >> 2;
            // padding
            header.padding = (b2 & 0x02) >> 1;
            // private
            header.privateBit = b2 & 0x01;
            // channel mode
            header.channelMode = (b3 & 0xc0) >> 6;
            // mode ext
            header.modeExtension = (b3 & 0x30) >> 4;
            // copyright
            header.copyright = 0;
            // original
            header.original = 0;
            // emphasis
            header.emphasis = 0;
        }
        return header;
    }

    void unblockPlayback() {
        try {
            if (blocker != null) {
                blocker.open();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // check for invalid header
    boolean isValidHeader(FrameHeader header) {
        // The 11 sync bits must all be 1, which is 2047. Raw version 1, layer 0, bitrate indices 0
        // and 15 and sample-rate index 3 are rejected, which keeps frameLength's lookups in range
        // and its divisor nonzero.
        if (2047 != header.sync)
            return false;
        if (1 == header.version)
            return false;
        if (0 == header.layer)
            return false;
        if (0 == header.bitrateIndex)
            return false;
        if (15 == header.bitrateIndex)
            return false;
        if (3 == header.sampleRateIndex)
            return false;
        return true;
    }

    /**
     * b[offset] is the most significant byte, so {0, 0, 1, 2} gives 258; four bytes from offset
     * must exist.
     */
    public int byteArrayToInt(byte[] b, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int shift = (4 - 1 - i) * 8;
            value += (b[i + offset] & 0x000000FF) << shift;
        }
        return value;
    }

    /**
     * Moves the openAt handle to frame sec, frame 1 when sec <= 1; failure closes the handle, so
     * openAt must run again before nextFrame returns frames.
     */
    int seekToFrame(final int sec) {
        if (file == null)
            return -10;

        try {
            int cur_offset = frameOffset;

            if (sec > 1) {
                cur_offset = findFrameOffset(file, fileLength, sec);
            }

            if (cur_offset < 0) {
                closeFile();
                return -8;
            }
            file.seek(cur_offset);

        } catch (Exception e) {
            e.printStackTrace();
            closeFile();
            return -7;
        }

        return 0;

    }

    /**
     * Opens the field handle, sets fileLength to the audio end and places the pointer at frame sec
     * for nextFrame. Like streamFrames it needs a prior successful readFileInfo; an open handle is
     * closed first.
     */
    int openAt(final int sec) {
        if (frameSize <= 0 || duration <= 0 || frames <= 0 || frameDuration <= 0)
            return -1;
        File f = new File(filePath);
        if (!f.exists())
            return -1;

        closeFile();

        try {
            f = new File(filePath);
            fileLength = f.length();

            file = new RandomAccessFile(filePath, "r");

            int cur_offset = frameOffset;
            // fileLength is set fresh from the file just above, so repeated calls never subtract
            // 128 twice.
            if (id3v1Present)
                fileLength -= 128;
            if (sec > 1) {
                cur_offset = findFrameOffset(file, fileLength, sec);
            }

            if (cur_offset < 0) {
                closeFile();
                return -8;
            }
            file.seek(cur_offset);


        } catch (Exception e) {
            e.printStackTrace();
            closeFile();
            return -7;
        }

        return 0;

    }

    void closeFile() {
        try {

            if (file != null) {
                file.close();
                // nextFrame and seekToFrame test for null to see that the handle is gone.
                file = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the next whole frame from the openAt handle, or null with reason set; each null
     * after an open closes the handle, so later calls return null with reason unchanged.
     */
    byte[] nextFrame() {
        try {

            if (file == null)
                return null;

            // The end check comes first, so reaching fileLength yields reason 0 rather than a
            // short-read error.
            if ((int) file.getFilePointer() >= fileLength) {
                reason = 0;
                closeFile();
                return null;
            }

            byte bytes[] = new byte[4];
            if (4 != file.read(bytes)) {
                reason = -4;
                closeFile();
                return null;
            }
            FrameHeader h = parseHeader(bytes);
            if (!isValidHeader(h)) {
                reason = -9;
                closeFile();
                return null;
            }
            int skip = (int) frameLength(h);
            file.seek(file.getFilePointer() - 4);
            byte frame[] = new byte[skip];

            if (skip != file.read(frame)) {
                reason = -4;
                closeFile();
                return null;
            }
            return frame;

        } catch (Exception e) {
            e.printStackTrace();
            closeFile();
            reason = -7;
            return null;
        }
    }

    int getReason() {
        return reason;
    }

    public int getDuration() {
        return duration;
    }

    public float getFrameDuration() {
        return frameDuration;
    }

    public int getFrames() {
        return frames;
    }

    public float getframe_offset() {
        return frameOffset;
    }

    public int getframe_size() {
        return frameSize;
    }

    public boolean isVbr() {
        return vbr;
    }

    public void parseClose() {
        closeFile();
    }

    public byte[] parseGetNextFrame() {
        return nextFrame();
    }

    public int parseGetReason() {
        return getReason();
    }

    public int parseMp3File(final String path) {
        return parseFile(path);
    }

    public int parseMp3FileInfo(final String path) {
        return readFileInfo(path);
    }

    /**
     * Delegates to streamFrames, the push path with pacing and SeekTo support.
     */
    public int parseMp3FileSeek(final int sec) {
        return streamFrames(sec);
    }

    /**
     * Pull path: parseOpen, then parseGetNextFrame until it returns null, then parseGetReason.
     */
    public int parseOpen(final int sec) {
        return openAt(sec);
    }

    public int parseSeektoFrame(final int sec) {
        return seekToFrame(sec);
    }
}
