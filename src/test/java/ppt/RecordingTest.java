/*
 * Checks recording from the window's record and stop buttons, and Recorder.main, by reading the
 * rtpplay file each leaves in the working directory. records lists the AS_RECORD_ files there,
 * newRecord waits for the new one and remembers it, and deleteRecords removes them after each
 * test. parse reads a file after its text line and 16-byte header as {payload length, packet}
 * pairs.
 */
package ppt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ppt.TestSupport.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/** Recording through the window's buttons, and Recorder.main. */
public class RecordingTest {
	List<File> made = new ArrayList<File>();

	static List<File> records() {
		return new ArrayList<File>(Arrays.asList(new File(".").listFiles((d, n) -> n.startsWith("AS_RECORD_") && n.endsWith(".rtp"))));
	}

	/** The file that appeared since before, kept for deletion. */
	File newRecord(List<File> before) throws Exception {
		List<File> now = new ArrayList<File>();
		waitFor("a record file", () -> {
			now.clear();
			now.addAll(records());
			now.removeAll(before);
			// Exactly one new file must appear; records left by earlier runs are in before and
			// drop out of the count.
			return now.size() == 1;
		});
		made.add(now.get(0));
		return now.get(0);
	}

	@After
	public void deleteRecords() {
		for (File f : made)
			f.delete();
	}

	/** The records after the rtpplay text line and 16-byte header: {payload length, packet}. */
	static List<Object[]> parse(File file) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
		byte[] line = "#!rtpplay1.0 0.0.0.0/6000\n".getBytes("US-ASCII");
		byte[] start = new byte[line.length + 16];
		in.readFully(start);
		assertArrayEquals(line, Arrays.copyOf(start, line.length));
		// Bytes 12 and 13 of the 16-byte header hold the port, big-endian.
		assertEquals(6000, ((start[line.length + 12] & 0xff) << 8) | (start[line.length + 13] & 0xff));
		List<Object[]> records = new ArrayList<Object[]>();
		while (in.available() > 0) {
			// Each record's length covers its own 8-byte header as well as the packet, hence
			// length - 8 below; the 4-byte field after the payload length is read and not checked.
			int length = in.readUnsignedShort();
			int payload = in.readUnsignedShort();
			in.readInt();
			byte[] packet = new byte[length - 8];
			in.readFully(packet);
			records.add(new Object[] { payload, packet });
		}
		return records;
	}

	static int intAt(byte[] b, int at) {
		// BigInteger reads the four bytes big-endian, so offsets 12, 16, 20, 24, 28 and 32 give
		// code, id, left, top, width and height.
		return new java.math.BigInteger(Arrays.copyOfRange(b, at, at + 4)).intValue();
	}

	@Test
	public void recordsSnapshotThenReceivedPacketsUntilStopped() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		AppShareClient.Listener listener = new AppShareClient.Listener(port);
		listener.start();
		Socket rtp = connect(port);
		OutputStream rtcp = new Socket("127.0.0.1", port + 1).getOutputStream();
		BufferedImage image = noise(8);
		ImageStreamer streamer = new ImageStreamer(rtp.getOutputStream(), image);
		AppShareClient.AppShareWindow w = window(c -> c == listener.asc);
		awaitImage(w, image);
		OutputStream out = rtp.getOutputStream();
		// sender reports whose SSRC tells them apart
		byte[] report = { (byte) 0x80, (byte) 200, 0, 1, 0, 0, 0, 0 };

		List<File> before = records();
		click(w.record);
		File file = newRecord(before);
		for (int left = 1; left <= 4; left++) {
			if (left == 2) { // while paused, an image in two packets, the second without code and id
				BufferedImage next = noise(12);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(next, "png", png);
				byte[] bytes = png.toByteArray();
				int half = bytes.length / 2;
				out.write(streamer.dataPacket(Arrays.copyOf(bytes, half), 0, 0, 100, 70, false));
				// The length counts 12 header bytes plus the PNG's second half; copying at 14,
				// past the 2-byte length and RTP header, overwrites the code and id fields, so
				// only raw PNG bytes follow the header.
				byte[] rest = streamer.createPacketHeader(0, 0, 12 + bytes.length - half, true);
				System.arraycopy(bytes, half, rest, 14, bytes.length - half);
				out.write(rest);
				awaitImage(w, next);
			}
			out.write(packet(streamer, 4, left, 0));
			out.flush();
			// The last byte of the report's SSRC carries the move number, so each recorded report
			// can be matched to its move.
			report[7] = (byte) left;
			rtcp.write(report);
			rtcp.flush();
			int moved = left;
			waitFor("the move", () -> w.left == moved);
			// The pause lets the move and report reach the recorder before the click changes its
			// state.
			Thread.sleep(300);
			if (left < 4)
				click(left == 3 ? w.stop : w.record); // pause after 1, resume after 2, stop after 3
		}
		assertEquals("Recording saved to file.", w.status.getText());

		List<Object[]> records = parse(file);
		byte[] open = (byte[]) records.get(0)[1];
		byte[] resize = (byte[]) records.get(1)[1];
		assertArrayEquals(new int[] { 0, 1 }, new int[] { intAt(open, 12), intAt(open, 16) });
		assertArrayEquals(new int[] { 2, 1, 100, 70 }, new int[] { intAt(resize, 12), intAt(resize, 16), intAt(resize, 28), intAt(resize, 32) });
		BufferedImage canvas = new BufferedImage(100, 70, BufferedImage.TYPE_INT_RGB);
		int r = 2;
		// The snapshot strips follow the resize: RTP records with code 3, up to the first RTCP
		// record (payload length 0) or other code.
		for (; (int) records.get(r)[0] != 0 && intAt((byte[]) records.get(r)[1], 12) == 3; r++) {
			byte[] strip = (byte[]) records.get(r)[1];
			assertTrue((strip[1] & 0x80) != 0); // each strip is one packet, with the marker
			canvas.getGraphics().drawImage(ImageIO.read(new ByteArrayInputStream(strip, 36, strip.length - 36)),
					intAt(strip, 20), intAt(strip, 24), null);
		}
		// Drawn at their left and top, the strips rebuild the image the window showed when
		// recording began.
		assertTrue(same(canvas, image));

		// then what came while recording: moves 1 and 3 and reports 1 and 3 (RTCP with payload length 0)
		List<String> rest = new ArrayList<String>();
		for (Object[] record : records.subList(r, records.size())) {
			byte[] p = (byte[]) record[1];
			if ((int) record[0] == 0)
				rest.add("rtcp " + p[7]);
			else {
				assertEquals(p.length, record[0]);
				rest.add("code " + intAt(p, 12) + " left " + intAt(p, 20));
			}
		}
		// RTP and RTCP come over separate connections, so their order in the file is not fixed.
		// Move and report 2 fall in the pause, 4 after stop, and the image sent while paused is
		// absent too.
		rest.sort(null);
		assertEquals(Arrays.asList("code 4 left 1", "code 4 left 3", "rtcp 1", "rtcp 3"), rest);
		close(w);
	}

	@Test
	public void recorderMainWritesOneSamplePacket() throws Exception {
		List<File> before = records();
		Recorder.main(new String[0]);
		List<Object[]> records = parse(newRecord(before));
		assertEquals(1, records.size());
		assertEquals(172, records.get(0)[0]);
		assertEquals(172, ((byte[]) records.get(0)[1]).length);
	}
}
