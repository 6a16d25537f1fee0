/*
 * Stand-in for the sharing server, which is not part of this project: the far end that
 * AppShareClient talks to. All of it binds to 127.0.0.1.
 *
 *   control                            floor control (BFCP, TCP 6004) for one floor, and the event
 *                                      receiver (TCP 6002), which prints every event frame
 *   connect <host>/<port> <image>      media sender for a client started with -l: the image as
 *                                      ppt.ImageStreamer sends it on <port>, RTCP on <port>+1
 *   multicast <group>/<port> <image>   media sender on a multicast group: the image on <port>,
 *                                      RTCP on <port>+1, resends on NACK, the whole window on FIR
 *
 * Start from the project root after the build:
 *   java -cp "target/classes:target/lib/*" stubs/SharingServer.java control
 */

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import ppt.ImageStreamer;

public class SharingServer {
	static InetAddress loopback;

	// floor control: the connection holding the floor and those waiting for it
	static DataOutputStream holder;
	static List<DataOutputStream> queue = new ArrayList<DataOutputStream>();

	public static void main(String[] args) throws Exception {
		loopback = InetAddress.getByName("127.0.0.1");
		if (args.length == 1 && args[0].equals("control")) {
			final ServerSocket events = new ServerSocket(6002, 50, loopback);
			new Thread() {
				public void run() {
					accept(events, false);
				}
			}.start();
			accept(new ServerSocket(6004, 50, loopback), true);
			return;
		}
		if (args.length != 3 || args[1].indexOf('/') < 0) {
			System.out.println("usage: SharingServer control | connect <host>/<port> <image> | multicast <group>/<port> <image>");
			return;
		}
		String[] address = args[1].split("/");
		InetAddress host = InetAddress.getByName(address[0]);
		int port = Integer.parseInt(address[1]);
		BufferedImage image = ImageIO.read(new File(args[2]));
		if (args[0].equals("connect"))
			connect(host, port, image);
		else
			multicast(host, port, image);
	}

	static void accept(ServerSocket server, final boolean isFloor) {
		while (true) {
			try {
				final Socket s = server.accept();
				System.out.println((isFloor ? "Floor control" : "Events") + " connection from " + s);
				new Thread() {
					public void run() {
						if (isFloor)
							floor(s);
						else
							events(s);
					}
				}.start();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
	}

	// Reads BFCP messages as BFCP_Client writes them: 12-byte header, header[3] words of body.
	static void floor(Socket s) {
		DataOutputStream out = null;
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
			byte[] header = new byte[12];
			while (true) {
				in.readFully(header);
				in.readFully(new byte[(header[3] & 0xff) * 4]);
				if (header[1] == 1)
					request(out);
				else if (header[1] == 2)
					release(out, true);
				else
					System.out.println("BFCP primitive " + header[1] + " ignored");
			}
		} catch (IOException e) {
			System.out.println("Floor control connection closed: " + e);
		}
		release(out, false);
	}

	static synchronized void request(DataOutputStream out) {
		if (holder == null || holder == out) {
			holder = out;
			status(out, 3, 0);
		} else {
			if (!queue.contains(out))
				queue.add(out);
			status(out, 2, queue.indexOf(out) + 1);
		}
	}

	// The floor passes to the first queued connection.
	static synchronized void release(DataOutputStream out, boolean answer) {
		queue.remove(out);
		if (answer)
			status(out, 6, 0);
		if (holder == out) {
			holder = queue.isEmpty() ? null : queue.remove(0);
			if (holder != null)
				status(holder, 3, 0);
		}
	}

	// FloorRequestStatus: the status at body[10]; Granted carries body[12] = 60, body[15] = 3
	// (mouse and keyboard), Queued the position at body[11].
	static void status(DataOutputStream out, int status, int position) {
		byte[] m = new byte[28];
		m[0] = 1 << 5;
		m[1] = 4;
		m[3] = 4;
		m[12 + 10] = (byte) status;
		m[12 + 11] = (byte) position;
		if (status == 3) {
			m[12 + 12] = 60;
			m[12 + 15] = 3;
		}
		System.out.println(status == 3 ? "Floor granted" : status == 2 ? "Floor queued at " + position : "Floor released");
		try {
			out.write(m);
			out.flush();
		} catch (IOException e) {
			System.out.println("Floor status not sent: " + e);
		}
	}

	// event frames as BFCP_Client.MyEvents writes them, by type byte
	static final String[] EVENTS = { "press|x y modifiers clicks", "release|x y modifiers", "move|x y", "drag|x y",
			"wheel|x y rotation" };

	static void events(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				int length = in.readUnsignedShort();
				in.readFully(new byte[12]);
				int type = in.readUnsignedByte();
				String format = type < EVENTS.length ? EVENTS[type]
						: type == 10 ? "key pressed|code" : type == 11 ? "key released|code" : "type " + type + "|";
				String[] names = format.substring(format.indexOf('|') + 1).split(" ");
				StringBuffer line = new StringBuffer(format.substring(0, format.indexOf('|')));
				int values = (length - 13) / 4;
				for (int i = 0; i < values; i++)
					line.append(" ").append(i < names.length ? names[i] : "value").append("=").append(in.readInt());
				in.skipBytes(length - 13 - values * 4);
				System.out.println(line);
			}
		} catch (IOException e) {
			System.out.println("Events connection closed: " + e);
		}
	}

	static void connect(InetAddress host, int port, BufferedImage image) throws Exception {
		Socket rtp = new Socket(host, port);
		Socket rtcp = new Socket(host, port + 1);
		Packets packets = new Packets(rtp.getOutputStream());
		new ImageStreamer(packets, image);
		System.out.println("Image sent to " + host.getHostAddress() + "/" + port + ", RTCP on " + (port + 1));
		while (true) {
			rtcp.getOutputStream().write(packets.senderReport());
			Thread.sleep(1000);
		}
	}

	static void multicast(InetAddress group, int port, BufferedImage image) throws Exception {
		final Packets packets = new Packets(new DatagramSocket(0, loopback), new InetSocketAddress(group, port));
		// NACK and FIR come back to this socket: the client sends them to the address of the report.
		final DatagramSocket control = new DatagramSocket(null);
		control.setReuseAddress(true);
		control.bind(new InetSocketAddress(loopback, port + 1));
		final InetSocketAddress reports = new InetSocketAddress(group, port + 1);
		control.send(new DatagramPacket(packets.senderReport(), 28, reports));
		final ImageStreamer streamer = new ImageStreamer(packets, image);
		System.out.println("Image sent to " + group.getHostAddress() + "/" + port);
		// Each second a report, and a move of the window to where it is, so that a client
		// joining later learns the sender and asks for the window with FIR.
		new Thread() {
			public void run() {
				try {
					while (true) {
						Thread.sleep(1000);
						control.send(new DatagramPacket(packets.senderReport(), 28, reports));
						synchronized (packets) {
							packets.write(streamer.createPacketHeader(4, 1, 28, false));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

		byte[] buffer = new byte[1500];
		while (true) {
			DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
			control.receive(dp);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, 0, dp.getLength()));
			in.readUnsignedByte();
			int type = in.readUnsignedByte();
			int length = in.readUnsignedShort();
			if (type == 206 && length == 1)
				packets.resend(in.readInt());
			else if (type == 206 && length == 2) {
				System.out.println("FIR from " + dp.getSocketAddress() + ": sending the whole window");
				synchronized (packets) {
					packets.write(streamer.createPacketHeader(0, 1, 20, false));
					packets.write(streamer.resizeWindowPacket());
					for (int y = 0; y < image.getHeight(); y += 32)
						for (int x = 0; x < image.getWidth(); x += 32) {
							int w = Math.min(32, image.getWidth() - x), h = Math.min(32, image.getHeight() - y);
							packets.write(streamer.dataPacket(streamer.imageToByteArray(image.getSubimage(x, y, w, h)), x, y, w, h, true));
						}
				}
			}
		}
	}

	/**
	 * Takes the stream that ImageStreamer writes (2-byte length, then the packet) and sends each
	 * packet on: framed as it is over TCP, or as one datagram, kept by sequence number for NACK.
	 */
	static class Packets extends OutputStream {
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		OutputStream tcp;
		DatagramSocket socket;
		InetSocketAddress to;
		Map<Integer, byte[]> sent = new HashMap<Integer, byte[]>();
		int ssrc = new Random().nextInt();
		int count;
		long octets;

		Packets(OutputStream tcp) {
			this.tcp = tcp;
		}

		Packets(DatagramSocket socket, InetSocketAddress to) {
			this.socket = socket;
			this.to = to;
		}

		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public synchronized void write(byte[] b, int off, int len) throws IOException {
			pending.write(b, off, len);
			byte[] data = pending.toByteArray();
			int at = 0;
			while (data.length - at >= 2) {
				int length = ((data[at] & 0xff) << 8) | (data[at + 1] & 0xff);
				if (data.length - at - 2 < length)
					break;
				if (tcp != null) {
					tcp.write(data, at, 2 + length);
					tcp.flush();
				} else {
					byte[] packet = Arrays.copyOfRange(data, at + 2, at + 2 + length);
					sent.put(((packet[2] & 0xff) << 8) | (packet[3] & 0xff), packet);
					socket.send(new DatagramPacket(packet, length, to));
				}
				count++;
				octets += length - 12;
				at += 2 + length;
			}
			pending.reset();
			pending.write(data, at, data.length - at);
		}

		synchronized void resend(int seq) throws IOException {
			byte[] packet = sent.get(seq & 0xffff);
			System.out.println("NACK " + seq + (packet == null ? ": not sent here" : ": resent"));
			if (packet != null)
				socket.send(new DatagramPacket(packet, packet.length, to));
		}

		// RTCP sender report: version 2, type 200, 6 words: SSRC, NTP time, RTP time, packets, octets
		synchronized byte[] senderReport() throws IOException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			long now = System.currentTimeMillis();
			dos.write(1 << 7);
			dos.write(200);
			dos.writeShort(6);
			dos.writeInt(ssrc);
			dos.writeInt((int) (now / 1000 + 2208988800L));
			dos.writeInt((int) ((now % 1000) * 4294967L));
			dos.writeInt((int) now);
			dos.writeInt(count);
			dos.writeInt((int) octets);
			return baos.toByteArray();
		}
	}
}
