package ppt;

import static org.junit.Assert.assertArrayEquals;
import static ppt.TestSupport.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The multicast job on a 239.255 group: the test plays the sender, its RTCP socket gets NACK and FIR. */
public class MulticastTest {
	static final int PORT = 47004;
	InetAddress group;
	DatagramSocket media, control;
	RTPStream rs = new RTPStream(101);

	/** An RTP packet: header, then the ints (code, id, ...) or the raw data of a continuation. */
	byte[] rtp(boolean marker, byte[] data, int... ints) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		rs.isMarker(marker);
		d.write(rs.getRTPHeader());
		for (int i : ints)
			d.writeInt(i);
		d.write(data);
		return b.toByteArray();
	}

	void send(DatagramSocket socket, int port, byte[] packet) throws Exception {
		socket.send(new DatagramPacket(packet, packet.length, group, port));
	}

	/** The next RTCP feedback (206) of the given length from the client, or null after 200 ms. */
	byte[] feedback(int length) throws Exception {
		byte[] b = new byte[1500];
		DatagramPacket dp = new DatagramPacket(b, b.length);
		try {
			do
				control.receive(dp);
			while ((b[1] & 0xff) != 206 || b[3] != length);
		} catch (SocketTimeoutException e) {
			return null;
		}
		return Arrays.copyOf(b, dp.getLength());
	}

	@Test
	public void showsTheImageRecoversAHeldBackPacketAndAsksForTheWindow() throws Exception {
		group = InetAddress.getByName("239.255.77.1");
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		media = new DatagramSocket(0, loopback);
		control = new DatagramSocket(null);
		control.setReuseAddress(true);
		control.bind(new InetSocketAddress(loopback, PORT + 1));
		control.setSoTimeout(200);
		rs.seqNumber = 1000;
		new Thread(() -> new AppShareClient(group, PORT, false)).start();

		// a sender report, then a move for window 1, which the client doesn't have, until it sends
		// FIR to where the report came from
		byte[] report = { (byte) 0x80, (byte) 200, 0, 6, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] fir;
		do {
			send(control, PORT + 1, report);
			send(media, PORT, rtp(false, new byte[0], 4, 1, 0, 0));
		} while ((fir = feedback(2)) == null);
		assertArrayEquals(new byte[] { (byte) 0x81, (byte) 206, 0, 2 }, Arrays.copyOf(fir, 4));
		assertArrayEquals(new byte[] { 0, 0, 0, 7 }, Arrays.copyOfRange(fir, 8, 12));

		BufferedImage image = noise(11);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		byte[] bytes = png.toByteArray();
		int quarter = bytes.length / 4;
		send(media, PORT, rtp(false, new byte[0], 0, 1));
		send(media, PORT, rtp(false, new byte[0], 2, 1, 0, 0, 100, 70));
		// the image as one PNG over four packets; the second is held back
		send(media, PORT, rtp(false, Arrays.copyOf(bytes, quarter), 3, 1, 0, 0, 100, 70));
		int held = rs.seqNumber & 0xffff;
		byte[] second = rtp(false, Arrays.copyOfRange(bytes, quarter, 2 * quarter));
		send(media, PORT, rtp(false, Arrays.copyOfRange(bytes, 2 * quarter, 3 * quarter)));
		send(media, PORT, rtp(true, Arrays.copyOfRange(bytes, 3 * quarter, bytes.length)));

		byte[] nack;
		long end = System.currentTimeMillis() + 15000;
		while ((nack = feedback(1)) == null && System.currentTimeMillis() < end)
			;
		assertArrayEquals(new byte[] { (byte) 0x81, (byte) 206, 0, 1, 0, 0, (byte) (held >> 8), (byte) held }, nack);
		send(media, PORT, second);
		awaitImage(window(c -> c.isUDP && c.port == PORT), image);
	}
}
