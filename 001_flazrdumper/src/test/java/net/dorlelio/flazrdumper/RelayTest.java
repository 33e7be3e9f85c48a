/*
 * Drives the HTTP relay end to end through a shell script named rtmpdump that writes a hand-built
 * FLV. The tests check that late players still get the header tags, that simultaneous players
 * start one rtmpdump, what the window dumps, file serving, and 404s for malformed input.
 */
package net.dorlelio.flazrdumper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The relay, the tag dumps and the files, and the rules the relay rests on. In place of
 * rtmpdump, a script writes an FLV made here: the header tags once, then data tags, and stays open.
 */
public class RelayTest {
	/**
	 * FLV file header: signature, version 1, flags 5 (audio and video), header length 9, then a
	 * four-byte PreviousTagSize0 of zero.
	 */
	static final byte[] FLV = { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 };
	/**
	 * An AMF0 "onMetaData" script tag with an empty ECMA array. Its body is 21 bytes, so tag()
	 * writes a PreviousTagSize of 32.
	 */
	static final byte[] META = tag(18, new byte[] { 2, 0, 10, 'o', 'n', 'M', 'e', 't', 'a', 'D', 'a', 't', 'a', 8, 0, 0, 0, 0, 0, 0, 9 });
	static final byte[] AVC = tag(9, new byte[] { 0x17, 0, 0, 0, 0, 1, 0x64, 0, 0x1f });
	static final byte[] AAC = tag(8, new byte[] { (byte) 0xAF, 0, 0x12, 0x10 });
	/**
	 * A 200-byte video tag starting 0x27 0x01 and padded with zeros; it is the tag the script
	 * repeats.
	 */
	static final byte[] DATA = tag(9, Arrays.copyOf(new byte[] { 0x27, 1 }, 200));

	/**
	 * The 11-byte header holds the type and a big-endian body size, with zero timestamp and stream
	 * id; the body and a PreviousTagSize of 11 plus the size follow. Only the low two bytes of
	 * each size are set, so the body must be under 65536 bytes. For DATA: size 00 00 C8, trailer
	 * 00 00 00 D3.
	 */
	static byte[] tag(int type, byte[] body) {
		int size = body.length;
		byte[] t = new byte[11 + size + 4];
		t[0] = (byte) type;
		t[3] = (byte) size;
		t[2] = (byte) (size >> 8);
		System.arraycopy(body, 0, t, 11, size);
		t[t.length - 1] = (byte) (11 + size);
		t[t.length - 2] = (byte) ((11 + size) >> 8);
		return t;
	}
	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for( byte[] p : parts ) out.writeBytes(p);
		return out.toByteArray();
	}

	/** A program whose rtmpdump writes head once, then DATA 50 times a second. */
	static int start(Program program, byte[] head) throws Exception {
		File bin = new File(program.dir, "rtmpdump-2.3");
		bin.mkdir();
		Files.write(new File(bin, "head.flv").toPath(), head);
		Files.write(new File(bin, "tag.flv").toPath(), DATA);
		// Each launch appends its pid to started, so a test can count launches. head.flv is
		// written once, then five DATA tags per 0.1 s until cat fails.
		String script = "#!/bin/sh\ncd \"$(dirname \"$0\")\"\necho $$ >> started\ncat head.flv\n"
				+ "while cat tag.flv tag.flv tag.flv tag.flv tag.flv; do sleep 0.1; done\n";
		for( String name : new String[] { "rtmpdump", "rtmpdump_x86_64" } ) {
			File f = new File(bin, name);
			Files.write(f.toPath(), script.getBytes());
			f.setExecutable(true);
		}
		int port = Program.freePort();
		program.start(String.valueOf(port));
		return port;
	}

	@Test
	public void playersShareTheLiveStreamUntilTheFirstLeaves() throws Exception {
		Program program = new Program(false);
		int port = start(program, concat(FLV, META, AVC, AAC));
		byte[] head = concat(FLV, META, AVC, AAC, DATA);
		Program.Player first = new Program.Player(port, "/livestream.flv");
		assertTrue(first.status, first.status.contains("200"));
		assertArrayEquals(head, first.read(head.length));

		// The second player joins while the first plays, and still gets the header tags first.
		Program.Player second = new Program.Player(port, "/live/livestream.flv");
		assertTrue(second.status, second.status.contains("200"));
		assertArrayEquals(head, second.read(head.length));
		assertArrayEquals(DATA, second.read(DATA.length));

		// The first player started rtmpdump: when it leaves, rtmpdump stops and the second ends.
		first.socket.close();
		// Returns only when the relay closes the connection; otherwise the 20 s socket timeout
		// fails the test.
		second.in.readAllBytes();
		program.close();
	}

	@Test
	public void playersArrivingTogetherShareOneRtmpdump() throws Exception {
		Program program = new Program(false);
		int port = start(program, concat(FLV, META, AVC, AAC));
		// Player retries its connection, so this waits until the server listens before the raw
		// sockets connect.
		new Program.Player(port, "/missing.html");
		Socket[] players = { new Socket("localhost", port), new Socket("localhost", port), new Socket("localhost", port) };
		for( Socket s : players ) s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
		for( Socket s : players ) assertEquals('H', s.getInputStream().read());
		// One pid line means the three players shared a single rtmpdump launch.
		assertEquals(1, Files.readAllLines(new File(program.dir, "rtmpdump-2.3/started").toPath()).size());
		for( Socket s : players ) s.close();
		program.close();
	}

	@Test
	public void theWindowShowsTheLastThreeTags() throws Exception {
		Program program = new Program(false);
		int port = start(program, concat(FLV, META, AVC, AAC));
		Program.Player player = new Program.Player(port, "/");
		// The first 16 bytes of DATA: type 9, size 0xC8 = 200, zero timestamp and stream id, then
		// body bytes 27 01 and zeros.
		String line = "09 00 00 C8 00 00 00 00 00 00 00 27 01 00 00 00";
		// shows stops waiting at two lines, yet exactly three lines with no trailing newline are
		// expected.
		assertEquals(line + "\n" + line + "\n" + line, program.shows("rtmpdump", line + "\n" + line + "\n"));
		player.socket.close();
		program.close();
	}

	@Test
	public void otherPathsAreServedFromPublicHtml() throws Exception {
		Program program = new Program(false);
		File html = new File(program.dir, "public_html");
		html.mkdir();
		byte[] page = "<html>FlazrDumper</html>\n".getBytes();
		Files.write(new File(html, "index.html").toPath(), page);
		int port = Program.freePort();
		program.start(String.valueOf(port));

		Program.Player player = new Program.Player(port, "/index.html");
		assertTrue(player.status, player.status.contains("200"));
		assertArrayEquals(page, player.in.readAllBytes());
		assertTrue(new Program.Player(port, "/missing.html").status.contains("404"));
		program.close();
	}

	/** With no recorded tag, the player gets 404 once the relay has waited about 5 s for one. */
	static void assertRecordingEnds(byte[] head) throws Exception {
		Program program = new Program(false);
		int port = start(program, head);
		long begin = System.currentTimeMillis();
		String status = new Program.Player(port, "/livestream.flv").status;
		// The 404 must come after more than 4 s, once the relay has given up waiting for a usable
		// tag.
		assertTrue(status, status.contains("404") && System.currentTimeMillis() - begin > 4000);
		program.close();
	}

	@Test
	public void aDataTagBeforeAnyMetadataEndsTheRecording() throws Exception {
		assertRecordingEnds(concat(FLV, AVC, DATA));
	}

	@Test
	public void aWrongPreviousTagSizeEndsTheRecording() throws Exception {
		byte[] meta = META.clone();
		// Raises META's PreviousTagSize from 0x20 (32) to 0x21, one more than its 11-byte header
		// plus 21-byte body.
		meta[meta.length - 1]++;
		assertRecordingEnds(concat(FLV, meta, AVC, AAC));
	}
}
