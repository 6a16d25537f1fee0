package ppt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ppt.TestSupport.*;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The display job over TCP, and the window's Full Screen and Border buttons. */
public class AppShareClientTest {

	/** A sender on 127.0.0.1 that streams with ImageStreamer, as ImageServer does, and a client. */
	static class Sender implements AutoCloseable {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket socket;
		ImageStreamer streamer;
		AppShareClient.AppShareWindow window;

		Sender(BufferedImage image, boolean isEvent) throws Exception {
			int port = server.getLocalPort();
			new Thread(() -> new AppShareClient(server.getInetAddress(), port, isEvent)).start();
			socket = server.accept();
			streamer = new ImageStreamer(socket.getOutputStream(), image);
			window = window(c -> c.port == port);
			awaitImage(window, image);
		}

		void send(byte[] packet) throws Exception {
			OutputStream out = socket.getOutputStream();
			out.write(packet);
			out.flush();
		}

		public void close() throws Exception {
			TestSupport.close(window);
			socket.close();
			server.close();
		}
	}

	@Test
	public void showsTheSendersImageThenMovesAndCopiesArea() throws Exception {
		BufferedImage image = noise(1);
		try (Sender sender = new Sender(image, false)) {
			AppShareClient.AppShareWindow w = sender.window;

			sender.send(new byte[] { 0, 4, 0, 0, 0, 0 }); // shorter than an RTP header: passed over
			sender.send(packet(sender.streamer, 4, 30, 40));
			waitFor("the move", () -> w.left == 30 && w.top == 40);

			// copy the 20x10 area at (0,0) to (50,40): srcx, srcy, destl, destr, destt, destb
			sender.send(packet(sender.streamer, 10, 0, 0, 50, 70, 40, 50));
			BufferedImage expected = new BufferedImage(100, 70, BufferedImage.TYPE_INT_RGB);
			expected.getGraphics().drawImage(image, 0, 0, null);
			expected.getRaster().setRect(50, 40, image.getData(new java.awt.Rectangle(0, 0, 20, 10)));
			awaitImage(w, expected);
		}
	}

	@Test
	public void showsAPaletteImageInItsOwnColours() throws Exception {
		// a palette of its own, as a slide saved as a palette PNG has: white first
		byte[] red = { -1, 0, -1, 0 }, green = { -1, 0, 0, 0 }, blue = { -1, 0, 0, -1 };
		BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_BYTE_INDEXED,
				new java.awt.image.IndexColorModel(8, 4, red, green, blue));
		java.awt.Graphics g = image.getGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, 120, 80);
		g.setColor(java.awt.Color.BLACK);
		g.drawString("slide", 10, 40);
		g.setColor(java.awt.Color.RED);
		g.fillRect(60, 20, 30, 30);
		try (Sender sender = new Sender(image, false)) {
			// the Sender waits until the window shows the image's own colours
		}
	}

	@Test
	public void fullScreenAndBorderToggleTheDecoration() throws Exception {
		try (Sender sender = new Sender(noise(2), false)) {
			AppShareClient.AppShareWindow w = sender.window;
			assertFalse(w.isUndecorated());

			click(w.fullScreen);
			assertTrue(w.isUndecorated());
			assertFalse(w.decorate.isEnabled());
			click(w.fullScreen);
			assertFalse(w.isUndecorated());
			assertTrue(w.decorate.isEnabled());
			assertSame(w.scrollPane.getViewport(), w.label.getParent());

			click(w.decorate);
			assertTrue(w.isUndecorated());
			click(w.decorate);
			assertFalse(w.isUndecorated());
			assertEquals(true, w.isVisible());
		}
	}
}
