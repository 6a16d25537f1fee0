/*
 * Checks remote control for a client started with -e: the test accepts the client's floor-control
 * connection on 6004 and its event connection on 6002, answers floor requests by hand and reads
 * the event frames. The first test walks request, queue, grant and release, checking that input
 * goes out only while granted, shifted by the window's position; the second checks that a Listener
 * connects floor control to the sender's address.
 */
package ppt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static ppt.TestSupport.*;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Remote control (-e): the test plays the sender's floor control (6004) and event receiver (6002). */
public class RemoteControlTest {

	static ServerSocket bind(int port) throws Exception {
		ServerSocket s = new ServerSocket();
		// Reuse lets the next test bind the same fixed ports right after the previous one closed
		// them; the timeout stops accept from waiting forever.
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress("127.0.0.1", port));
		s.setSoTimeout(15000);
		return s;
	}

	/** FloorRequestStatus: 12-byte header, a body of that many words with the status at body[10]. */
	static void reply(Socket floor, int status, int position, int words) throws Exception {
		byte[] m = new byte[12 + 4 * words];
		m[0] = 1 << 5;
		m[1] = 4;
		m[3] = (byte) words;
		// The body starts at byte 12, so body[10] and body[11] are bytes 22 and 23: the status and
		// the queue position.
		m[22] = (byte) status;
		m[23] = (byte) position;
		// Only a 4-word body reaches body[12] and body[15]; these are the values SharingServer
		// sends with a grant of mouse and keyboard.
		if (words == 4) {
			m[24] = 60;
			m[27] = 3;
		}
		OutputStream out = floor.getOutputStream();
		out.write(m);
		out.flush();
	}

	static void dispatch(Component c, int id, int x, int y) throws Exception {
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
				new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	/** One event frame: 2-byte length, 12-byte RTP header, type byte, then the ints. */
	static int[] frame(DataInputStream in) throws Exception {
		int length = in.readUnsignedShort();
		in.readFully(new byte[12]);
		// The length counts the 12-byte header, the type byte and the ints, hence (length - 13) /
		// 4 of them.
		int[] frame = new int[1 + (length - 13) / 4];
		frame[0] = in.readUnsignedByte();
		for (int i = 1; i < frame.length; i++)
			frame[i] = in.readInt();
		return frame;
	}

	static String icon(AppShareClient.AppShareWindow w) {
		return ((ImageIcon) w.control.getIcon()).getDescription();
	}

	@Test
	public void controlRequestsTheFloorAndSendsInputOnlyWhileGranted() throws Exception {
		try (ServerSocket floorServer = bind(6004); ServerSocket eventServer = bind(6002);
				AppShareClientTest.Sender sender = new AppShareClientTest.Sender(noise(6), true)) {
			Socket floor = floorServer.accept();
			DataInputStream requests = new DataInputStream(floor.getInputStream());
			DataInputStream events = new DataInputStream(eventServer.accept().getInputStream());
			AppShareClient.AppShareWindow w = sender.window;
			sender.send(packet(sender.streamer, 4, 5, 7));
			waitFor("the move", () -> w.left == 5 && w.top == 7);

			// Nothing is sent for this press: the first frame read below is the later one.
			dispatch(w.label, MouseEvent.MOUSE_PRESSED, 1, 1); // no floor yet: not sent
			click(w.control);
			byte[] request = new byte[16];
			requests.readFully(request);
			assertArrayEquals(new byte[] { 1 << 5, 1, 0, 1 }, java.util.Arrays.copyOf(request, 4));
			assertEquals("Sending Request.", w.status.getText());

			reply(floor, 2, 3, 4);
			waitFor("queued", () -> w.status.getText().equals("Queue Position:3"));
			assertEquals("images/yellows.png", icon(w));
			// A three-word grant ends before the allowed actions, so only the plain granted status
			// shows.
			reply(floor, 3, 0, 3); // a grant without the allowed actions
			waitFor("granted", () -> w.status.getText().equals("Control granted."));
			reply(floor, 3, 0, 4);
			waitFor("granted", () -> w.status.getText().equals("Mouse and keyboard actions are allowed."));
			assertEquals("images/greens.png", icon(w));

			dispatch(w.label, MouseEvent.MOUSE_PRESSED, 10, 20);
			dispatch(w.label, MouseEvent.MOUSE_DRAGGED, 12, 22);
			dispatch(w.label, MouseEvent.MOUSE_RELEASED, 12, 22);
			SwingUtilities.invokeAndWait(() -> w.label.dispatchEvent(
					new KeyEvent(w.label, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a')));
			int button1 = InputEvent.BUTTON1_MASK;
			// The press at (10, 20) arrives as (15, 27), with the window's left 5 and top 7 added;
			// the ints are type, x, y, modifiers and click count.
			assertArrayEquals(new int[] { 0, 15, 27, button1, 1 }, frame(events));
			// Type 3 is the drag and type 1 the release; the key press goes as type 10 with its
			// key code.
			assertArrayEquals(new int[] { 3, 17, 29 }, frame(events));
			assertArrayEquals(new int[] { 1, 17, 29, button1 }, frame(events));
			assertArrayEquals(new int[] { 10, KeyEvent.VK_A }, frame(events));

			click(w.control);
			requests.readFully(request);
			// The second click sends primitive 2, releasing the floor.
			assertEquals(2, request[1]);
			reply(floor, 6, 0, 4);
			waitFor("released", () -> w.bfcpcli.state == 0);
			assertEquals(w.NO_CONTROL, w.state);
			assertEquals("images/reds.png", icon(w));
		}
	}

	@Test
	public void listenerConnectsFloorControlToTheSender() throws Exception {
		try (ServerSocket floorServer = bind(6004); ServerSocket eventServer = bind(6002)) {
			new AppShareClient.Listener(true).start();
			Socket rtp = connect(6000);
			Socket rtcp = new Socket("127.0.0.1", 6001);
			BufferedImage image = noise(7);
			new ImageStreamer(rtp.getOutputStream(), image);
			AppShareClient.AppShareWindow w = window(c -> c.s != null && c.s.getLocalPort() == 6000);
			awaitImage(w, image);

			Socket floor = floorServer.accept();
			assertEquals(InetAddress.getByName("127.0.0.1"), floor.getInetAddress());
			eventServer.accept();
			close(w);
			rtp.close();
			rtcp.close();
		}
	}
}
