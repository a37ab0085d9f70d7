package com.brarotro.commonlib;

import com.brarotro.commonlib.lame.LameUtil;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The microphone encoder's output, fed as RealtimeStreamPlayFragment feeds it, read by Mp3Parse. */
public class LameMp3Test {

	@Test
	public void encodedMicrophoneStreamParsesAsMonoFrames() throws Exception {
		// two seconds of a 440 Hz tone, 16-bit little-endian mono at 44100 Hz
		byte[] pcm = new byte[2 * 44100 * 2];
		// 2 s × 44100 samples = 88200 samples, each written as two bytes.
		for (int i = 0; i < pcm.length / 2; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
			// Low byte first, for little-endian.
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		LameUtil lame = new LameUtil();
		lame.initlame(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] mp3 = new byte[8192];
		// 176400 bytes in 188-byte blocks: 938 full blocks and a last one of 56 bytes, passed with
		// its own length.
		byte[] block = new byte[188];
		for (int pos = 0; pos < pcm.length; pos += block.length) {
			int n = Math.min(block.length, pcm.length - pos);
			System.arraycopy(pcm, pos, block, 0, n);
			int len = lame.encodebuffer(block, n, mp3, mp3.length, true);
			assertTrue("encodebuffer " + len, len >= 0);
			out.write(mp3, 0, len);
		}
		// The flush emits the frames still held by the encoder; without it the tail is lost and
		// the duration falls short.
		int len = lame.encodeflush(mp3, mp3.length);
		assertTrue("encodeflush " + len, len >= 0);
		out.write(mp3, 0, len);
		lame.closelame();

		File file = File.createTempFile("mic", ".mp3");
		file.deleteOnExit();
		try (FileOutputStream fos = new FileOutputStream(file)) {
			out.writeTo(fos);
		}
		Mp3Parse parse = new Mp3Parse(null);
		assertEquals(0, parse.parseMp3FileInfo(file.getPath()));
		assertFalse(parse.isVbr());
		assertEquals(0, (int) parse.getframe_offset());
		// 144 × 64000 / 44100 ≈ 208.98, so a frame is 208 bytes, or 209 with padding; clearing bit
		// 0 makes both 208.
		assertEquals(208, parse.getframe_size() & ~1); // 64 kbit/s at 44100 Hz, 1 padding byte or none
		assertEquals(2, parse.getDuration());

		// bare MPEG 1 Layer III mono frames from the first byte to the last
		assertEquals(0, parse.parseOpen(1));
		long total = 0;
		int count = 0;
		byte[] frame;
		while ((frame = parse.parseGetNextFrame()) != null) {
			// Frame sync: 0xff, then 111 in the next byte's top bits.
			assertEquals(0xff, frame[0] & 0xff);
			// Version bits 11 (MPEG 1) and layer bits 01 (Layer III); the protection bit is masked
			// off.
			assertEquals(0xfa, frame[1] & 0xfe);
			// Channel mode 3 is mono.
			assertEquals(3, (frame[3] & 0xc0) >> 6);
			total += frame.length;
			count++;
		}
		assertEquals(0, parse.parseGetReason());
		// The frames cover the whole file, with no tag or gap between them.
		assertEquals(file.length(), total);
		// A frame holds 1152 samples: 88200 / 1152 gives at least 76 frames.
		assertTrue("frames " + count, count >= 2 * 44100 / 1152);

		// streamed from the first frame to the end, the file is let go
		assertEquals(0, parse.parseMp3FileSeek(1));
		// Compared by canonical path, as the links under /proc/self/fd name the resolved file.
		assertFalse(openFiles().contains(file.getCanonicalPath()));
	}

	/** The files this process holds open (Linux). */
	static List<String> openFiles() throws IOException {
		List<String> out = new ArrayList<>();
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					out.add(Files.readSymbolicLink(fd).toString());
				} catch (IOException e) {
					// closed meanwhile
				}
			}
		}
		return out;
	}
}
