/*
 * Receives a stream of RTP packets that describe shared application windows and shows each window
 * as a Swing frame drawn from an in-memory image. go() reads packets in a loop. Each payload
 * starts with a message code and a window id: code 0 creates a window, 2 resizes its image, 3
 * carries PNG data spread over packets up to the one with the marker bit, 4 stores a position, and
 * 10 copies a region inside the image. Each AppShareWindow owns a BufferedImage that DisplayComp
 * paints, and the receive loop writes into that image and then asks for a repaint. A window can
 * record received packets to a Recorder, starting from a snapshot built by generateFullScreen.
 * main either connects to a host/port or starts a Listener that accepts two TCP connections on
 * consecutive ports and runs the same loop on them.
 */
package ppt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AppShareClient {
	int width = 669, height = 386;

	// the maximum number of application sharing windows being shown.
	int MAX_WINDOW = 20;
	/**
	 * Indexed by the window id carried in each packet, so the receive loop only accepts ids from 0
	 * to MAX_WINDOW-1, and a slot is filled by a code 0 message.
	 */
	AppShareWindow[] windows = new AppShareWindow[MAX_WINDOW];
	DataOutputStream eventStream;
	// if set above 0 then the detailed text information will be shown.
	int dl = 0;
	// statistics:
	long totalByte, totalImage, frame = 1, totalImageByte, startTime,
			lastSecond, lastByte;
	/**
	 * Replaced by a fresh calendar each time the elapsed whole second changes.
	 */
	Calendar cal = new GregorianCalendar();
	// any value above 0 here slows down every copy-area update.
	int slowMotion = 0;

	/**
	 * Every packet comes through this stream, and its four sockets are closed when go() ends.
	 */
	RTPStream rs;
	// This is set to null if UDP
	Socket s, srtcp;
	MulticastSocket ms, msctrl;

	InetAddress ip;
	int port = 0, ttl = 255;

	// true when the remote address is a multicast group
	boolean isUDP = false;
	// sequence number for last packet received.
	int lastRTPSeqNumber = -1;

	/**
	 * Only stores the sockets; the caller must then call go(), as Listener.Helper does.
	 */
	public AppShareClient(Socket s1, Socket s2) {
		s = s1;
		srtcp = s2;
	}

	/**
	 * Chooses UDP mode for a multicast address and TCP otherwise, then runs go() on the calling
	 * thread, so the constructor returns only after the connection ends.
	 */
	public AppShareClient(InetAddress address, int p, boolean isEvent) {
		ip = address;
		port = p;
		if (address.isMulticastAddress())
			isUDP = true;

		go(isEvent);
	}

	/**
	 * The receive loop ends only when an exception escapes it; after that every window shows
	 * "Connection Lost." and the stream's sockets are closed.
	 */
	public void go(boolean isEvent) {
		try {
			rs = new RTPStream(101);

			// With accepted sockets the stream reuses them and builds its RTCP side on the second
			// one; otherwise it connects to ip/port itself, and asks for full reliability only in
			// multicast UDP mode.
			if (s != null) {
				rs.setSockets(s, srtcp);
				rs.createRTCPStream(srtcp.getInputStream(), srtcp.getOutputStream(), false);
			} else {
				if (isUDP) {
					rs.setRemoteAddress(ip, port, RTPStream.UDP_MODE);
					rs.setReliabilityLevel(RTPStream.FULL_RELIABILITY);
				} else
					rs.setRemoteAddress(ip, port, RTPStream.TCP_MODE);
			}

			DataInputStream dis = null;
			boolean isRun = true;
			// Get a PNG decoder.
			Iterator readers = ImageIO.getImageReadersByFormatName("png");
			// Iterator.next() throws NoSuchElementException if no PNG reader is installed, and the
			// outer catch then treats that as a lost connection.
			ImageReader reader = (ImageReader) readers.next();

			// Reused for every image; its destination and offset are set again before each read.
			ImageReadParam irp = reader.getDefaultReadParam();
			// 10485760 bytes (10 x 1024 x 1024) hold one reassembled PNG image; any part that
			// would overflow it marks the whole image as dropped.
			byte[] buffer = new byte[10485760];

			startTime = System.currentTimeMillis();
			// the number of seconds since startTime
			lastSecond = 0;

			// for recording
			ByteArrayOutputStream recordBAOS = new ByteArrayOutputStream();
			// recordBAOS is reset before each recorded packet, so each Recorder.write gets exactly
			// one rebuilt packet.
			DataOutputStream recordDOS = new DataOutputStream(recordBAOS);
			// used for the image data in record mode
			byte[] recordBuf = new byte[65536];
			// whether to Record the RTP packet being received:
			boolean isRecord = false;

			//client's packet counters for speed testing:
			boolean isSpeedTest=false;
            // While isSpeedTest is set, no packet is read: each pass only counts itself and prints
            // a line when more than a second separates two passes.
            int STnum=0;
            long STstartTime=0;
            long STfinishTime=0;
            long STsb=0;

			while (isRun) {
				if(isSpeedTest) {
					if(System.currentTimeMillis()-STfinishTime>1000) {	
						System.out.println(
							(STfinishTime-STstartTime)+" ms "+(STsb/1024)+" KB\t"+((STsb-STnum*83)/(1024))+" KB\t"+(STsb/(STnum+1))+" KB/p "+STnum);
						STstartTime=System.currentTimeMillis();
						STsb=0;
						STnum=0; 
					}
					STfinishTime=System.currentTimeMillis();
					STnum++;
					continue;
				}
				// read() may return null, and the loop then simply tries again.
				RTPMessage rtpMes = rs.read();
				if (rtpMes == null)
					continue;
				dis = new DataInputStream(new ByteArrayInputStream(
						rtpMes.data, 0, rtpMes.data.length));

				// This should have no affect on ordered packets
				if (rtpMes.seqNumber < lastRTPSeqNumber)
					System.out.println("OUT OF ORDER" + rtpMes.seqNumber + " "
							+ lastRTPSeqNumber);
				// The sequence number is used only for the out-of-order message; packets are
				// handled in arrival order either way.
				lastRTPSeqNumber = rtpMes.seqNumber;

				// Every first packet begins with these two ints; the fields after them depend on
				// the code.
				int code = dis.readInt();
				int id = dis.readInt();

				// A packet is accepted only if the id is in range and the code is 0 exactly when
				// the slot is empty. For example, code 0 for id 3 with windows[3] null passes, but
				// a second code 0 for id 3 falls to the else branch.
				if (id < MAX_WINDOW && id >= 0
						&& ((windows[id] != null) || code == 0)
						&& ((windows[id] == null) || code != 0)) {
					// set last Timestamp:

					if (windows[id] != null)
						windows[id].lastTS = rtpMes.timeStamp;

					// Record the packets being received in Streaming:
					isRecord = false;
					// rtpMes.length minus the 8 bytes of code and id gives the rest of the
					// payload. mark() lets dis.reset() return to just after the id, so the
					// handlers below read the same fields again. isRecord tells the code 3 loop to
					// record its follow-up packets too.
					if (windows[id] != null
							&& windows[id].RECORD_STATE == RECORD_STATE_RECORDING) {
						// write to file:
						recordBAOS.reset();
						// store position of the input stream for resetting
						// later:
						dis.mark(rtpMes.length - 8);

						// The recorded packet is rebuilt as RTP header, code, id and the remaining
						// payload, stamped with the timestamp cast to int.
						recordDOS.write(rtpMes.header, 0, rtpMes.header.length);
						recordDOS.writeInt(code); // type
						recordDOS.writeInt(id); // windowID
						// read 8 bytes less of data field
						dis.readFully(recordBuf, 0, rtpMes.length - 8);
						recordDOS.write(recordBuf, 0, rtpMes.length - 8);

						// Writing message to file:
						windows[id].r.write(recordBAOS.toByteArray(),
								(int) rtpMes.timeStamp);

						// set position back for writing to the window:
						dis.reset();
						isRecord = true;
					}

					// debug
					if (dl > 0)
						System.out.println("Code:" + code);

					// For event windows the BFCP_Client must be attached before initialize(),
					// because initialize() registers listeners taken from bfcpcli.getMyEvents().
					if (code == 0) { // Create new window.
						System.out.println("New Window id:" + id);
						windows[id] = new AppShareWindow(this, isEvent);

						// If it's a event window then create a BFCP_Client
						// socket:
						if (isEvent) {
							// The BFCP peer address comes from the stream in UDP mode and from the
							// RTP socket for accepted connections; otherwise the command-line
							// address is kept.
							if (isUDP)
								ip = rs.getRemoteAddress();
							else if (s != null)
								ip = s.getInetAddress();
							BFCP_Client bfcpcli = new BFCP_Client(ip, rs, this,
									windows[id]);
							windows[id].bfcpcli = bfcpcli;
						}

						// initialize() creates bi and label, which every later message for this id
						// uses.
						windows[id].initialize();

						windows[id].pack();
						windows[id].setVisible(true);

					} else if (code == 1) { // Close Window

						// Reads one int and only logs it; the window and its slot stay as they
						// are.
						System.out.println("Close Window " + dis.readInt());

					} else if (code == 2) { // New Window size
						// Payload after code and id: left, top, width and height.
						windows[id].left = dis.readInt();
						windows[id].top = dis.readInt();
						int w = dis.readInt();
						int h = dis.readInt();

						// Sizes that are not positive, or whose pixel count exceeds
						// Integer.MAX_VALUE, are rejected, and an unchanged size is ignored.
						// Otherwise a blank image of the new size keeps the old type, with
						// TYPE_CUSTOM replaced by TYPE_3BYTE_BGR. label.bi must be switched too
						// because DisplayComp paints its own reference, and pack() refits the
						// frame to the new preferred size.
						if (w <= 0 || h <= 0
								|| (long) w * h > Integer.MAX_VALUE)
							System.out.println("Invalid Size id:" + id + " w:"
									+ w + " h:" + h);
						else if (w == windows[id].bi.getWidth()
								&& h == windows[id].bi.getHeight())
							System.out.println("Same Size id:" + id + " w:" + w
									+ " h:" + h);
						else {
							int type = BufferedImage.TYPE_3BYTE_BGR;
							if (windows[id].bi.getType() != BufferedImage.TYPE_CUSTOM)
								type = windows[id].bi.getType();
							windows[id].bi = new BufferedImage(w, h, type);
							windows[id].label.bi = windows[id].bi;
							windows[id].pack();
						}

					} else if (code == 3) { // New Window image at position
						// l and t place the decoded PNG in the window image; w and h are used only
						// for the repaint. Later packets of the same image carry only PNG bytes,
						// with no code or id.
						int index = 0;
						int l = dis.readInt();
						int t = dis.readInt();
						int w = dis.readInt();
						int h = dis.readInt();

						boolean isFinished = false;
						// set when the image data does not fit into buffer
						boolean isDropped = false;

						totalImage++;

						try {
							// The first packet has 24 bytes of fields before the PNG data (code,
							// id and four ints), so a 1024-byte payload adds 1000 image bytes.
							int len = rtpMes.length - 24;
							if (len < 0 || len > buffer.length - index)
								isDropped = true;
							else {
								if (len > 0)
									dis.readFully(buffer, index, len);
								index += len;
							}

							// The marker bit flags the last packet of an image, so an image in a
							// single packet skips the loop below.
							if (rtpMes.markerBit)
								isFinished = true;

							// Once isDropped is set, packets are still read up to the marker but
							// not stored, so the next message starts on a fresh packet.
							while (!isFinished) {
								rtpMes = rs.read();
								if (rtpMes == null)
									continue;
								dis = new DataInputStream(
										new ByteArrayInputStream(rtpMes.data, 0,
												rtpMes.data.length));
								// This should have no affect on ordered
								// packets
								if (rtpMes.seqNumber < lastRTPSeqNumber)
									System.out
											.println("OUT OF ORDER"
													+ rtpMes.seqNumber + " "
													+ lastRTPSeqNumber);
								lastRTPSeqNumber = rtpMes.seqNumber;

								len = rtpMes.length;
								if (dl > 0)
									System.out.println("PNG READ index:"
											+ index + " len:" + len + " RTP"
											+ rtpMes);
								// Written as len > buffer.length - index so that index + len
								// cannot overflow int.
								if (len < 0 || len > buffer.length - index)
									isDropped = true;

								if (!isDropped) {
									if (len > 0)
										dis.readFully(buffer, index, len);

									// record:
									if (isRecord) {
										recordBAOS.reset();

										recordDOS.write(rtpMes.header, 0,
												rtpMes.header.length);
										recordDOS.write(buffer, index, len);
										windows[id].r
												.write(recordBAOS.toByteArray(),
														(int) rtpMes.timeStamp);
									}

									index += len;
								}
								if (rtpMes.markerBit)
									isFinished = true;
							}
							isRecord = false;

							if (index > 60000) {
								frame++;
								totalImageByte += index;
							}
							totalByte += index;

							// Statistics:
							if ((System.currentTimeMillis() - startTime) / 1000 != lastSecond) {
								lastSecond = (System.currentTimeMillis() - startTime)
										/ 1000;
								cal = new GregorianCalendar();

								lastByte = totalByte;

							}
						} catch (Exception e) {
							// Any exception while collecting image parts ends the process.
							e.printStackTrace();
							System.exit(0);
						}

						// write the image
						if (isDropped)
							System.out.println("Image data too large id:" + id);
						else try {
							// The reader decodes straight into the window image at offset (l, t)
							// instead of allocating a new image.
							irp.setDestination(windows[id].bi);
							irp.setDestinationOffset(new Point(l, t));

							ByteArrayInputStream bais = new ByteArrayInputStream(
									buffer, 0, index);
							ImageInputStream iis = new MemoryCacheImageInputStream(
									bais);
							reader.setInput(iis, false, true);
							try {
								// If the decoded image does not fit the destination, the fallback
								// decodes into a new image and copies it in.
								reader.read(0, irp);
							} catch (IllegalArgumentException iae) {
								// Buffered image may have changed size during a
								// drag operation, let alone, the client may have
								// resized the
								// Window before a New Window Size packet is
								// received.
								BufferedImage bf = reader.read(0);
								// A standard, non-indexed decoded type rebuilds the window image
								// in that type at the same size, then pastes the strip raster at
								// (l, t); indexed or custom types are converted pixel by pixel
								// through setRGB.
								if (bf.getType() != BufferedImage.TYPE_CUSTOM
										&& !(bf.getColorModel() instanceof IndexColorModel)) {
									windows[id].bi = new BufferedImage(
											windows[id].bi.getWidth(),
											windows[id].bi.getHeight(), bf
													.getType());
									// label.bi still refers to the previous image here, so its
									// content carries over before the new strip is pasted and
									// label.bi is switched.
									windows[id].bi.getGraphics().drawImage(
											windows[id].label.bi, 0, 0, null);
									windows[id].bi.getRaster().setRect(l, t,
											bf.getRaster());
									windows[id].label.bi = windows[id].bi;
									windows[id].pack();
								} else
									windows[id].bi.setRGB(l, t, bf.getWidth(),
											bf.getHeight(), bf.getRGB(0, 0, bf
													.getWidth(), bf.getHeight(),
													null, 0, bf.getWidth()), 0,
											bf.getWidth());
							}

							// Only the updated rectangle is repainted.
							windows[id].label.repaint(l, t, w, h);

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (code == 4) { // Move Window
						// Only stores the new position; the frame itself is not moved.
						windows[id].left = dis.readInt();
						windows[id].top = dis.readInt();
					} else if (code == 10) { // copyarea

						// Fields: source x and y, then destination left, right, top and bottom.
						// The size is (destr - destl) by (destb - destt). For example, src (0,100)
						// with l=0, r=200, t=0, b=100 copies a 200x100 block from y=100 up to y=0.
						int srcx = dis.readInt();
						int srcy = dis.readInt();
						int destl = dis.readInt();
						int destr = dis.readInt();
						int destt = dis.readInt();
						int destb = dis.readInt();

						// Pauses each copy for slowMotion milliseconds; 0 means no delay.
						Thread.sleep(slowMotion);

						Rectangle srcArea = new Rectangle(srcx, srcy, destr
								- destl, destb - destt);
						try {
							// A source area outside the image raises IllegalArgumentException, so
							// the copy is skipped and only logged.
							if (!windows[id].bi.getRaster().getBounds()
									.contains(srcArea))
								throw new IllegalArgumentException(
										"Copy area outside image: " + srcArea);
							// getData(srcArea) returns a raster positioned at srcx and srcy, and
							// setRect shifts it by the given offsets. Offsets of destl - srcx and
							// destt - srcy therefore land it at destl and destt.
							windows[id].bi
									.getRaster()
									.setRect(
											destl - srcx,
											destt - srcy,
											windows[id].bi
													.getData(srcArea));
						} catch (ArrayIndexOutOfBoundsException e) {
							System.out.println("----------\n" + e);
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							System.out.println("----------\n" + e);
							e.printStackTrace();
						}

						// Both the destination and the source areas are repainted.
						windows[id].label.repaint(destl, destt, destr - destl,
								destb - destt);
						// window we're copying from:
						windows[id].label.repaint(srcx, srcy, destr - destl,
								destb - destt);
					} else {
						// Any code not handled above ends the process.
						System.exit(0);
					}
				} else {// ID doesn't exist:
					// The rest of the rejected payload is read into buffer and discarded, with the
					// length clamped between 0 and the buffer size.
					dis.readFully(buffer, 0, Math.max(0,
							Math.min(rtpMes.length - 8, buffer.length)));
					// For an in-range id an unknown window is logged, and in multicast mode
					// rs.rtcp.sendFIR() is also called; a duplicate code 0 is only logged.
					if (id < MAX_WINDOW && id >= 0) {
						if (windows[id] == null) {
							System.out
									.println("There is no window with id:"
											+ id);
							if(isUDP)
								rs.rtcp.sendFIR();
						} else
							System.out
									.println("There is already a window with id:"
											+ id);

					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int x = 0; x < windows.length; x++)
			if (windows[x] != null)
				windows[x].status.setText("Connection Lost.");
		System.out.println("CONNECTION LOST.");
		// the stream's sockets close with the connection
		for (Closeable c : new Closeable[] { rs.rtpTcp, rs.rtcpTcp, rs.rtpUdp,
				rs.rtcpUdp })
			try {
				if (c != null)
					c.close();
			} catch (Exception e) {
			}
	}

	/**
	 * Synchronized on the client; windows[id] must already exist.
	 */
	public synchronized void refreshNow(int id, int x, int y, int w, int h) {
		System.out.println("Refresh at x:" + x + " y:" + y + " w:" + w + " h:"
				+ h);
		windows[id].label.repaint(x, y, w, h);
	}

	/**
	 * Paints the whole image at the origin. Its preferred size equals the image size, so pack()
	 * and the scroll pane fit the image. r keeps the clip bounds of the latest paint.
	 */
	static class DisplayComp extends Component {
		BufferedImage bi;
		Rectangle r;
		final AppShareClient client;

		public DisplayComp(AppShareClient client, BufferedImage bufferedimage) {
			this.client = client;
			r = new Rectangle();
			bi = bufferedimage;
		}

		public Dimension getPreferredSize() {
			return new Dimension(bi.getWidth(), bi.getHeight());
		}

		public void paint(Graphics g) {
			r = g.getClipBounds(r);
			g.drawImage(bi, 0, 0, null);
		}

	}

	/**
	 * Instance constants that each window's RECORD_STATE is compared against.
	 */
	int RECORD_STATE_STOPPED = 0;
	int RECORD_STATE_RECORDING = 1;
	int RECORD_STATE_PAUSED = 2;

	/**
	 * One frame per shared window, holding the image, the bottom control bar, the recording state
	 * and, for event windows, the BFCP client.
	 */
	static class AppShareWindow extends JFrame {
		int RECORD_STATE;
		BFCP_Client bfcpcli;
		BufferedImage bi;
		DisplayComp label;
		JLabel status;
		JButton control, decorate, fullScreen;
		JPanel bottom, bottomMiddle, recPanel;
		JButton record, stop;
		JPanel centre;
		int left, top;
		boolean decor, fs;
		/**
		 * Values for state, which setControlState switches between and the control button reads.
		 */
		final int NO_CONTROL = 0;
		final int REQUEST_CONTROL = 1;
		final int YES_CONTROL = 2;
		int state;
		boolean isEvent;
		JScrollPane scrollPane;
		/**
		 * Created on the first press of record and reused across pause and resume until stop
		 * closes it.
		 */
		Recorder r;
		/**
		 * Timestamp of the last accepted packet for this window; generateFullScreen stamps its
		 * packets 20 earlier.
		 */
		long lastTS;
		final AppShareClient client;

		public void myRequestFocus() {
			label.requestFocus();
		}

		/**
		 * NO_CONTROL changes only the icon and leaves the status text alone; the other two states
		 * also show info.
		 */
		public void setControlState(int newState, String info) {
			state = newState;
			if (state == NO_CONTROL) {
				control.setIcon(new ImageIcon("images/reds.png"));
			} else if (state == YES_CONTROL) {
				control.setIcon(new ImageIcon("images/greens.png"));
				status.setText(info);
			}

			else if (state == REQUEST_CONTROL) {
				control.setIcon(new ImageIcon("images/yellows.png"));
				status.setText(info);
			}
		}

		/**
		 * Writes to rfsi a sequence of packets that rebuild the current image: a code 0 create, a
		 * code 2 size, then code 3 PNG strips. Every packet uses window id 1 and timestamp lastTS
		 * - 20.
		 */
		public void generateFullScreen(RecordFullScreenInterface rfsi) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				RTPStream rsrecord = new RTPStream(110);

				// Window Start
				dos.write(rsrecord.getRTPHeader(lastTS - 20), 0, 12);
				dos.writeInt(0);
				dos.writeInt(1);
				rfsi.write(baos.toByteArray(), (int) lastTS-20);
				baos.reset();

				// Resize the Window to the current image size:
				dos.write(rsrecord.getRTPHeader(lastTS - 20), 0, 12);
				dos.writeInt(2);
				dos.writeInt(1);
				dos.writeInt(left);
				dos.writeInt(top);
				dos.writeInt(bi.getWidth());
				dos.writeInt(bi.getHeight());
				rfsi.write(baos.toByteArray(), (int) lastTS-20);
				baos.reset();

				// create the image in strips of scan lines
				int PacketLimit = 1000;
				int scanLineCount;
				
					//If PacketLimit==-1 then there is no limit on packet size 
					// and the picture will be one whole image
				if (PacketLimit == -1)
					scanLineCount = bi.getHeight();
				else
					scanLineCount = (PacketLimit / bi.getWidth()) + 1;
				//scanline count is always at least 1:

			
				int isSmaller = 0;

				int sl = 0;
				while (sl < bi.getHeight()){
				
					// After three strips in a row under the limit the strip grows by one line;
					// after a strip over the limit the next one shrinks by one line, but never
					// below 1. A strip of exactly PacketLimit bytes leaves the counter alone.
					if (isSmaller > 2) {
						scanLineCount++;
						isSmaller = 0;
					} else if (isSmaller == -1 && scanLineCount>1) {
						scanLineCount--;
						isSmaller = 0;
					}
					
					// Clips the last strip to the rows left in the image.
					if(sl+scanLineCount>bi.getHeight())
						scanLineCount=bi.getHeight()-sl;
					
					ImageIO.write(bi.getSubimage(0, sl, bi.getWidth(),
							scanLineCount), "PNG", baos);
					byte[] image = baos.toByteArray();
					if (image.length < PacketLimit)
						isSmaller++;
					else if (image.length > PacketLimit)
						isSmaller = -1;

					baos.reset();
					// Send the image,
					int offset = 0;
					int remaining = 0;

					// Each strip is sent in chunks of at most 64000 bytes. Only the last chunk's
					// header has the marker bit, and only the first chunk carries the code 3
					// fields: x 0, y sl, full width and strip height.
					while (offset < image.length) {
						// Break the image up into multiple packets
						// with a max size of 64000;
						remaining = image.length - offset;
						if (remaining > 64000)
							remaining = 64000;

						if (offset + remaining == image.length)
							rsrecord.isMarker(true);

						dos.write(rsrecord.getRTPHeader(), 0, 12);

						// Only send header for first packet:
						if (offset == 0) {
							dos.writeInt(3);
							dos.writeInt(1);
							dos.writeInt(0);
							dos.writeInt(sl);
							dos.writeInt(bi.getWidth());
							dos.writeInt(scanLineCount);
						}

						// Append Data:
						rsrecord.isMarker(false);
						dos.write(image, offset, remaining);

						// write to recorder transmission:
						offset += (rfsi.write(baos.toByteArray(),
								(int) lastTS-20) - 14);
						baos.reset();
					}
					sl+=scanLineCount;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Only builds the buttons and panels; the layout is assembled in initialize() once bfcpcli
		 * has been set.
		 */
		public AppShareWindow(AppShareClient client, boolean isEventWindow) {
			this.client = client;
			RECORD_STATE = client.RECORD_STATE_STOPPED;
			control = new JButton("Control");
			decorate = new JButton("Border");
			fullScreen = new JButton("Full Screen");
			bottom = new JPanel();
			// middle panel containing the status label.
			bottomMiddle = new JPanel();

			recPanel = new JPanel();
			record = new JButton(">");
			stop = new JButton("[]");
			centre = new JPanel();
			decor = true;
			fs = false;
			isEvent = isEventWindow;
		}

		public void initialize() {
			bottom.setLayout(new BorderLayout());
			bottomMiddle.setLayout(new BoxLayout(bottomMiddle,
					BoxLayout.LINE_AXIS));
			// Closing any window ends the whole process.
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

			// A 10x10 placeholder image stays until a code 2 message gives the real size.
			bi = new BufferedImage(10, 10, BufferedImage.TYPE_3BYTE_BGR);
			label = new DisplayComp(client, bi);
			// With focus traversal disabled, Tab reaches the key listener instead of moving focus.
			label.setFocusTraversalKeysEnabled(false);

			scrollPane = new JScrollPane(label);
			getContentPane().add(scrollPane, BorderLayout.CENTER);

			// initialize the bottom bar
			status = new JLabel("status");
			bottomMiddle.add(fullScreen);

			bottomMiddle.add(status);
			bottom.add(bottomMiddle, BorderLayout.CENTER);
			bottom.add(control, BorderLayout.EAST);
			control.setIcon(new ImageIcon("images/reds.png"));

			recPanel.add(record);
			recPanel.add(stop);
			bottomMiddle.add(recPanel);

			// Event windows forward mouse and key input to the BFCP client; other windows disable
			// the control button.
			if (isEvent) {
				label.addMouseListener(bfcpcli.getMyEvents());
				label.addKeyListener(bfcpcli.getMyEvents());
				label.addMouseMotionListener(bfcpcli.getMyEvents());
				label.addMouseWheelListener(bfcpcli.getMyEvents());
			} else {
				control.setEnabled(false);
			}

			bottom.add(decorate, BorderLayout.WEST);
			getContentPane().add(bottom, BorderLayout.SOUTH);

			// dispose() comes before setUndecorated because a frame's decoration can change only
			// while it is not displayable. Full screen puts label directly in the frame without
			// the scroll pane or bottom bar, and leaving full screen puts both back.
			fullScreen.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					if (fs) {
						dispose();

						GraphicsEnvironment ge = GraphicsEnvironment
								.getLocalGraphicsEnvironment();
						GraphicsDevice myDevice = ge
								.getDefaultScreenDevice();

						setResizable(true);
						myDevice.setFullScreenWindow(null);

						decorate.setEnabled(true);
						getContentPane().add(bottom, BorderLayout.SOUTH);
						getContentPane().remove(label);
						scrollPane.setViewportView(label);
						getContentPane().add(scrollPane, BorderLayout.CENTER);
						setUndecorated(false);
						pack();
						fs = false;
						setVisible(true);
					} else {
						dispose();

						getContentPane().remove(bottom);
						getContentPane().remove(scrollPane);
						getContentPane().add(label, BorderLayout.CENTER);

						setUndecorated(true);
						setResizable(false);
						decorate.setEnabled(false);

						GraphicsEnvironment ge = GraphicsEnvironment
								.getLocalGraphicsEnvironment();
						GraphicsDevice myDevice = ge
								.getDefaultScreenDevice();
						try {
							System.out.println(myDevice.isFullScreenSupported()
									+ " x ");
							myDevice.setFullScreenWindow(AppShareWindow.this);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							System.out.println(myDevice
									.isFullScreenSupported()
									+ " PROBLEM  ");
						}

						fs = true;
						validate();
					}
				}
			});

			// Toggling removes the border; non-event windows also lose the bottom bar, and
			// restoring the border does not add that bar back.
			decorate.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					if (decor) {
						dispose();

						if (!isEvent) {
							getContentPane().remove(bottom);
						}
						setUndecorated(true);
						pack();

						decor = false;
						setVisible(true);

					} else {
						dispose();
						setUndecorated(false);

						decor = true;
						pack();
						setVisible(true);
					}
				}
			});

			// From stopped, a new Recorder first gets the generateFullScreen snapshot and is then
			// added to the stream; pressing again toggles between recording and paused by removing
			// or re-adding the same recorder. The button shows ">" when not recording and "||"
			// while recording.
			record.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					if (RECORD_STATE == client.RECORD_STATE_RECORDING) {
						RECORD_STATE = client.RECORD_STATE_PAUSED;
						client.rs.removeRecorder(r);
						record.setText(">");
					} else {
						if (RECORD_STATE == client.RECORD_STATE_PAUSED) {
							RECORD_STATE = client.RECORD_STATE_RECORDING;
							client.rs.addRecorder(r);
							record.setText("||");
						} else if (RECORD_STATE == client.RECORD_STATE_STOPPED) {
							r = new Recorder();
							generateFullScreen(r);

							RECORD_STATE = client.RECORD_STATE_RECORDING;
							client.rs.addRecorder(r);
							record.setText("||");
							status.setText("Recording...");

						}
					}
				}
			});

			// Acts only while recording or paused; it detaches and closes the recorder, and the
			// next record press starts a new one.
			stop.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					if (RECORD_STATE == client.RECORD_STATE_RECORDING
							|| RECORD_STATE == client.RECORD_STATE_PAUSED) {
						RECORD_STATE = client.RECORD_STATE_STOPPED;

						client.rs.removeRecorder(r);
						record.setText(">");

						r.close();
						status.setText("Recording saved to file.");
					}
				}
			});

			// Requests the floor when no control is held, and releases it in both the requesting
			// and the granted state.
			control.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					if (state == NO_CONTROL) {
						bfcpcli.request();
					} else {
						bfcpcli.release();
					}
				}
			});
			validate();
		}

	}

	/**
	 * Accepts the RTP connection on port and the RTCP connection on port + 1; the port defaults to
	 * 6000.
	 */
	static class Listener extends Thread {
		int port = 6000;
		boolean isEvent;

		AppShareClient asc = null;

		public Listener(int rtpPort) {
			port = rtpPort;
		}

		public Listener() {
		}

		public Listener(boolean isEvent) {
			this.isEvent = isEvent;
		}

		/**
		 * Runs the client loop on its own thread and stores the client in the listener's asc
		 * field.
		 */
		static class Helper extends Thread {
			Socket socket1, socket2;
			final Listener listener;

			public Helper(Listener listener, Socket s1, Socket s2) {
				this.listener = listener;
				socket1 = s1;
				socket2 = s2;
			}

			public void run() {
				listener.asc = new AppShareClient(socket1, socket2);
				listener.asc.go(listener.isEvent);
			}
		}

		/**
		 * Both server sockets must open, or the process exits.
		 */
		public void run() {
			ServerSocket srv1 = null;
			ServerSocket srv2 = null;
			try {
				srv1 = new ServerSocket(port);
				srv2 = new ServerSocket(port + 1);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(0);
			}
			while (true) {
				try {
					// Accepts are made in order, RTP then RTCP, and each one blocks. TCP_NODELAY
					// sends small packets without waiting to coalesce them.
					Socket socket1 = srv1.accept();
					socket1.setTcpNoDelay(true);
					socket1.setKeepAlive(true);
					System.out.println("NEW CONNECTION " + socket1);
					Socket socket2 = srv2.accept();
					socket2.setTcpNoDelay(true);
					socket2.setKeepAlive(true);
					System.out.println("\n" + socket2);
					new Helper(this, socket1, socket2).start();
					// After starting one client the listener sleeps for Integer.MAX_VALUE
					// milliseconds, so it accepts no further pair unless interrupted.
					sleep(Integer.MAX_VALUE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * "-e" (case-sensitive) selects event mode, "-l" (any case) selects listener mode, and any
	 * other argument is split on "/" into host and port. A missing port stays 0, and a parse error
	 * is printed while earlier values are kept.
	 */
	public static void main(String[] args) {
		boolean isEvent = false;
		boolean isListener = false;
		InetAddress address = null;
		int port = 0;
		if (args.length > 0) {
			for (int x = 0; x < args.length; x++) {
				if (args[x].equals("-e"))
					isEvent = true;
				else if (args[x].equalsIgnoreCase("-l"))
					isListener = true;
				else {

					StringTokenizer st = new StringTokenizer(args[x], "/");
					try {
						if (st.hasMoreTokens())
							address = InetAddress.getByName(st.nextToken());
						if (st.hasMoreTokens())
							port = Integer.parseInt(st.nextToken());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			System.out
					.println("usage: java AppShareClient [-l] [-e] [adddress/port]");
		}

		System.out.println(isListener + " " + isEvent + " " + address + " "
				+ port);

		// Listener mode takes precedence over an address; with neither, nothing starts.
		if (isListener) {
			Listener l = new Listener(isEvent);
			l.start();
		} else if (address != null)
			new AppShareClient(address, port, isEvent);
	}
}
