package com.brarotro.commonlib.lame;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * MP3 encoder for the microphone stream: 16-bit little-endian PCM at 44100 Hz in, bare MPEG 1
 * Layer III frames out (constant bitrate, no ID3 or Xing/Info tag), built on the core of jump3r, a
 * pure-Java port of LAME.
 *
 * The encoder keeps samples across calls, so each encodebuffer call returns only the frames that
 * are complete so far, often none for a short block. encodeflush returns the rest; after closelame
 * the object can be started again.
 */
public class LameUtil {
    static final int SAMPLE_RATE = 44100;
    static final int BITRATE_MONO = 64;
    static final int BITRATE_STEREO = 128;
    // LAME's quality scale, 0 best and slowest to 9 fastest
    static final int QUALITY = 5;

    Lame mLame = null;
    LameGlobalFlags mFlags = null;
    boolean mMono = true;

    int[] mLeft = new int[0];
    int[] mRight = new int[0];
    // bytes of a sample frame cut off at the end of the last block
    byte[] mPending = new byte[4];
    int mPendingLen = 0;

    public LameUtil() {
    }

    /**
     * Starts a new encoder: one channel when mono is true, two (joint stereo) otherwise. An encoder
     * still open is closed first.
     */
    public void initlame(boolean mono) {
        // Any encoder still open is closed and the leftover PCM bytes are dropped, so a second
        // initlame never mixes two streams.
        closelame();

        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();

        // Every module is given the modules it calls here, before lame_init and lame_init_params
        // run.
        Lame lame = new Lame();
        lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        LameGlobalFlags flags = lame.lame_init();
        // On failure mFlags stays null (closelame cleared it), so encodebuffer returns -1.
        if (flags == null)
            return;
        flags.num_channels = mono ? 1 : 2;
        flags.in_samplerate = SAMPLE_RATE;
        flags.out_samplerate = SAMPLE_RATE;
        flags.mode = mono ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        flags.VBR = VbrMode.vbr_off;
        flags.brate = mono ? BITRATE_MONO : BITRATE_STEREO;
        flags.quality = QUALITY;
        // The three switches below come after id3tag_init, so they are what lame_init_params sees.
        id3.id3tag_init(flags);
        // bare frames: no ID3 tag, no Xing/Info frame, no replay gain analysis
        flags.write_id3tag_automatic = false;
        flags.bWriteVbrTag = false;
        flags.findReplayGain = false;
        // When the parameters are refused the flags are freed and the fields stay null, leaving
        // the object not started.
        if (lame.lame_init_params(flags) < 0) {
            lame.lame_close(flags);
            return;
        }
        mLame = lame;
        mFlags = flags;
        mMono = mono;
        // A fresh encoder starts with no leftover bytes from an earlier stream.
        mPendingLen = 0;
    }

    /**
     * Encodes pcmBytes bytes of pcm and writes the finished frames into mp3, at most mp3Size bytes
     * (0 means no limit). mono tells whether the PCM has one channel or two interleaved ones.
     * Returns the number of bytes written, 0 when no frame is complete yet, or a negative LAME
     * error (-1 when mp3 is too small). An encoder that is not started is started first.
     */
    public int encodebuffer(byte[] pcm, int pcmBytes, byte[] mp3, int mp3Size, boolean mono) {
        if (pcm == null || mp3 == null || pcmBytes <= 0)
            return 0;
        if (mFlags == null) {
            initlame(mono);
            if (mFlags == null)
                return -1;
        }
        // pcmBytes larger than the array is cut to the array's length.
        if (pcmBytes > pcm.length)
            pcmBytes = pcm.length;

        byte[] src = pcm;
        int total = pcmBytes;
        // Bytes held back from the last call go first, so a sample frame split across two blocks
        // is joined again. Example, stereo: 3 held + 1001 new = 1004 bytes = 251 sample frames,
        // none left over.
        if (mPendingLen > 0) {
            src = new byte[mPendingLen + pcmBytes];
            System.arraycopy(mPending, 0, src, 0, mPendingLen);
            System.arraycopy(pcm, 0, src, mPendingLen, pcmBytes);
            total = src.length;
            mPendingLen = 0;
        }

        // This follows the layout of this block (the mono argument), while mMono is the encoder's
        // channel count. Mono PCM fed to a stereo encoder gives both channels the same samples.
        int frameBytes = mono ? 2 : 4;
        int samples = total / frameBytes;
        // rest is below frameBytes, at most 3, so it always fits the 4-byte mPending.
        int rest = total - samples * frameBytes;
        if (rest > 0) {
            System.arraycopy(src, samples * frameBytes, mPending, 0, rest);
            mPendingLen = rest;
        }
        if (samples == 0)
            return 0;

        // The buffers only grow; the samples count passed to LAME makes extra length unused.
        if (mLeft.length < samples) {
            mLeft = new int[samples];
            mRight = new int[samples];
        }
        // LAME takes full-scale 32-bit samples, so each 16-bit sample is moved to the high half.
        for (int i = 0; i < samples; i++) {
            if (mono) {
                int pos = i * 2;
                // The low byte is masked, and the cast sign-extends the high byte. Example: bytes
                // 0x34, 0xFF give 0xFF34, which is -204.
                int s = (short) ((src[pos] & 0xff) | (src[pos + 1] << 8));
                // -204 << 16 = -13369344, the same level on the 32-bit scale.
                mLeft[i] = s << 16;
                mRight[i] = s << 16;
            } else {
                int pos = i * 4;
                int l = (short) ((src[pos] & 0xff) | (src[pos + 1] << 8));
                int r = (short) ((src[pos + 2] & 0xff) | (src[pos + 3] << 8));
                if (mMono) {
                    // Stereo PCM into a mono encoder is mixed down by averaging; the average stays
                    // within 16 bits, so the shift cannot overflow.
                    mLeft[i] = ((l + r) / 2) << 16;
                    mRight[i] = mLeft[i];
                } else {
                    mLeft[i] = l << 16;
                    mRight[i] = r << 16;
                }
            }
        }
        // Output always starts at mp3[0]; a block too short for a frame returns 0.
        return mLame.lame_encode_buffer_int(mFlags, mLeft, mRight, samples, mp3, 0, mp3Size);
    }

    /**
     * Encodes the samples still held, padded to whole frames, into mp3. Returns the number of
     * bytes written, or a negative LAME error.
     */
    public int encodeflush(byte[] mp3, int mp3Size) {
        if (mFlags == null || mp3 == null)
            return 0;
        // Bytes of a part sample frame are dropped; they are fewer than one sample and cannot be
        // encoded.
        mPendingLen = 0;
        return mLame.lame_encode_flush(mFlags, mp3, 0, mp3Size);
    }

    /**
     * Frees the encoder. Safe to call when none is open.
     */
    public void closelame() {
        if (mFlags != null) {
            // An exception from lame_close is only logged, so the fields below are cleared in
            // every case.
            try {
                mLame.lame_close(mFlags);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mLame = null;
        mFlags = null;
        mPendingLen = 0;
    }
}
