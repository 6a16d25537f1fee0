/*
 * Checks ImageServer end to end over TCP, and the packet stream ImageStreamer writes into a byte
 * array. Packet decodes one length-prefixed packet, packets splits a whole captured stream, and
 * Client reads a live connection, drawing tiles onto a canvas until it equals the expected image.
 * The server test starts ImageServer on a free port over a temporary folder, drops PNG files
 * there, and checks that each connected client, including one that joins later, ends up with each
 * image.
 */
package ppt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ppt.TestSupport.noise;
import static ppt.TestSupport.same;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The ImageServer job, and the ImageStreamer rules it rests on. */
public class ImageServerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** One packet as ImageStreamer writes it: code, id, the four ints and the PNG that follows. */
	static class Packet {
		int code, id, left, top, width, height;
		BufferedImage png;

		Packet(DataInputStream in) throws Exception {
			// The length counts the bytes after this 2-byte prefix: 12 of RTP header, 8 of code
			// and id, then for resize and tile packets 16 more of left, top, width and height.
			int length = in.readUnsignedShort();
			in.readFully(new byte[12]);
			code = in.readInt();
			id = in.readInt();
			if (length > 20) {
				left = in.readInt();
				top = in.readInt();
				width = in.readInt();
				height = in.readInt();
			}
			// The PNG is whatever follows the first 36 bytes; the max keeps the size at zero for a
			// 20-byte open packet, where length - 36 is negative.
			byte[] data = new byte[Math.max(0, length - 36)];
			in.readFully(data);
			if (code == 3)
				png = ImageIO.read(new ByteArrayInputStream(data));
		}
	}

	static List<Packet> packets(byte[] stream) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream));
		List<Packet> list = new ArrayList<Packet>();
		// On a ByteArrayInputStream available is the count of unread bytes, so this stops exactly
		// at the end; a cut-off last packet throws EOFException instead.
		while (in.available() > 0)
			list.add(new Packet(in));
		return list;
	}

	/** A client of ImageServer that draws the tiles it receives. */
	static class Client {
		DataInputStream in;
		BufferedImage canvas;

		Client(int port) throws Exception {
			Socket s = TestSupport.connect(port);
			// A read that waits longer than this throws SocketTimeoutException, so a tile that
			// never comes fails the test instead of hanging it.
			s.setSoTimeout(15000);
			in = new DataInputStream(s.getInputStream());
		}

		/** Reads packets until the tiles make up the expected image (a resize sets the canvas). */
		void receive(BufferedImage expected) throws Exception {
			// Open and move packets are read and dropped; a resize replaces the canvas with a
			// blank one of the new size.
			while (canvas == null || !same(canvas, expected)) {
				Packet p = new Packet(in);
				if (p.code == 2)
					canvas = new BufferedImage(p.width, p.height, BufferedImage.TYPE_INT_RGB);
				else if (p.code == 3) {
					assertEquals(p.width, p.png.getWidth());
					assertEquals(p.height, p.png.getHeight());
					canvas.getGraphics().drawImage(p.png, p.left, p.top, null);
				}
			}
		}
	}

	@Test
	public void streamsBannerThenEachNewImageToEveryClient() throws Exception {
		Assume.assumeTrue("JNotify's native part is x86-64 only", System.getProperty("os.arch").equals("amd64"));
		File dir = folder.getRoot();
		File old = new File(dir, "Img0000.png");
		ImageIO.write(noise(9), "png", old);
		// Binding port 0 and closing again yields a port that ImageServer can then take.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();

		ImageServer.main(new String[] { dir.getPath(), String.valueOf(port) });
		// main returns with the server running, and the image left in the folder beforehand is
		// already gone.
		assertFalse(old.exists());

		Client first = new Client(port);
		Packet open = new Packet(first.in);
		Packet resize = new Packet(first.in);
		Packet banner = new Packet(first.in);
		assertEquals(0, open.code);
		assertEquals(2, resize.code);
		assertEquals(3, banner.code);
		assertTrue(same(banner.png, ImageIO.read(getClass().getResource("/banner.PNG"))));
		assertEquals(banner.png.getWidth(), resize.width);

		BufferedImage image = noise(3);
		File made = folder.newFile("made.png");
		ImageIO.write(image, "png", made);
		Files.copy(made.toPath(), new File(dir, "Img0001.png").toPath());
		first.receive(image);

		Client later = new Client(port);
		// A client that joins after the image was sent still gets an open and then the current
		// image.
		assertEquals(0, new Packet(later.in).code);
		later.receive(image);

		// an image written in two halves, with a pause between them
		BufferedImage second = noise(4);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(second, "png", png);
		byte[] bytes = png.toByteArray();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "Img0002.png"))) {
			// The first half is flushed and left alone for 400 ms, so the server can meet a
			// truncated PNG before the rest lands; both clients must still end with the complete
			// image.
			out.write(bytes, 0, bytes.length / 2);
			out.flush();
			Thread.sleep(400);
			out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
		}
		first.receive(second);
		later.receive(second);
	}

	@Test
	public void withoutArgumentsPrintsUsageAndReturns() {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed));
		try {
			ImageServer.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("Image dirctory and port must be specified. Exiting...", printed.toString().trim());
	}

	@Test
	public void sendsOnlyChangedTilesWithRemainderAtTheEdges() throws Exception {
		BufferedImage image = noise(5);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageStreamer streamer = new ImageStreamer(out, image);
		byte[] stream = out.toByteArray();

		// layout: 2-byte length of what follows, 12-byte RTP header (version 2, payload 101), code,
		// id; the resize and tiles then l/t/w/h, the tiles a PNG (Packet reads them by that layout)
		assertArrayEquals(new byte[] { 0, 20, (byte) 0x80, 101 }, java.util.Arrays.copyOf(stream, 4));
		List<Packet> sent = packets(stream);
		// An open, a resize and 12 tiles: 100x70 in 32-pixel tiles is 4 columns (32+32+32+4) by 3
		// rows (32+32+6).
		assertEquals(2 + 12, sent.size());
		assertEquals(0, sent.get(0).code);
		assertEquals(2, sent.get(1).code);
		assertEquals(100, sent.get(1).width);
		assertEquals(70, sent.get(1).height);
		Packet last = sent.get(13);
		// The last tile sits at (96, 64) and holds the remainder, 100 - 96 = 4 wide and 70 - 64 =
		// 6 high.
		assertArrayEquals(new int[] { 3, 1, 96, 64, 4, 6 },
				new int[] { last.code, last.id, last.left, last.top, last.width, last.height });

		BufferedImage changed = noise(5);
		java.awt.Graphics g = changed.getGraphics();
		g.setColor(java.awt.Color.GREEN);
		// The same seed gives the same pixels as before, and this square covers exactly the tile
		// in column 1, row 1, so only that tile is sent.
		g.fillRect(32, 32, 32, 32);
		out.reset();
		streamer.setImage(changed);
		sent = packets(out.toByteArray());
		assertEquals(1, sent.size());
		assertArrayEquals(new int[] { 32, 32, 32, 32 }, new int[] { sent.get(0).left, sent.get(0).top, sent.get(0).width, sent.get(0).height });
		assertTrue(same(changed.getSubimage(32, 32, 32, 32), sent.get(0).png));

		// a smaller image: a resize, then all of its tiles
		out.reset();
		streamer.setImage(noise(6).getSubimage(0, 0, 40, 30));
		sent = packets(out.toByteArray());
		// A resize and 2 tiles: 40 is 32 + 8 across, and 30 fits in one row.
		assertEquals(3, sent.size());
		assertArrayEquals(new int[] { 2, 40, 30 }, new int[] { sent.get(0).code, sent.get(0).width, sent.get(0).height });
		assertArrayEquals(new int[] { 32, 8, 30 }, new int[] { sent.get(2).left, sent.get(2).width, sent.get(2).height });
	}
}
