package ppt;

import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/** What the client tests share: a test image, the client's window, waiting and clicking. */
class TestSupport {

	/** Random pixels, so every tile and strip differs; 100x70 is no multiple of 32. */
	static BufferedImage noise(long seed) {
		BufferedImage bi = new BufferedImage(100, 70, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(seed);
		for (int y = 0; y < bi.getHeight(); y++)
			for (int x = 0; x < bi.getWidth(); x++)
				bi.setRGB(x, y, random.nextInt(0x1000000));
		return bi;
	}

	/** Connects to 127.0.0.1:port, waiting for the server to listen. */
	static Socket connect(int port) throws Exception {
		for (int tries = 0;; tries++)
			try {
				return new Socket("127.0.0.1", port);
			} catch (ConnectException e) {
				if (tries > 100)
					throw e;
				Thread.sleep(50);
			}
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** The shown window 1 of the client that matches. */
	static AppShareClient.AppShareWindow window(Predicate<AppShareClient> which) throws InterruptedException {
		AppShareClient.AppShareWindow[] found = new AppShareClient.AppShareWindow[1];
		waitFor("window 1", () -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof AppShareClient.AppShareWindow) {
					AppShareClient.AppShareWindow w = (AppShareClient.AppShareWindow) f;
					if (w.client != null && which.test(w.client) && w.client.windows[1] == w && w.isVisible())
						found[0] = w;
				}
			return found[0] != null;
		});
		return found[0];
	}

	static boolean same(BufferedImage a, BufferedImage b) {
		if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight())
			return false;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if ((a.getRGB(x, y) & 0xffffff) != (b.getRGB(x, y) & 0xffffff))
					return false;
		return true;
	}

	static void awaitImage(AppShareClient.AppShareWindow w, BufferedImage expected) throws InterruptedException {
		waitFor("the sender's image in the window", () -> same(w.bi, expected));
	}

	/** A packet as ImageStreamer frames it, for window 1, with the given ints after code and id. */
	static byte[] packet(ImageStreamer streamer, int code, int... ints) {
		byte[] b = streamer.createPacketHeader(code, 1, 20 + 4 * ints.length, false);
		for (int i = 0; i < ints.length; i++)
			for (int k = 0; k < 4; k++)
				b[22 + 4 * i + k] = (byte) (ints[i] >> (24 - 8 * k));
		return b;
	}

	static void click(JButton button) throws Exception {
		SwingUtilities.invokeAndWait(button::doClick);
	}

	static void close(AppShareClient.AppShareWindow w) throws Exception {
		SwingUtilities.invokeAndWait(w::dispose);
	}
}
