/*
 * Builds streams of TCP-framed RTP packets with chosen sequence numbers and checks what read
 * returns for each under NO_RELIABILITY and FULL_RELIABILITY.
 */
package ppt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import org.junit.Test;

/** The sequence-number rules that RTPStream.read applies. */
public class RTPStreamTest {

	/** A stream reading, over TCP framing, packets with these sequence numbers. */
	static RTPStream stream(int reliability, int... seqs) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		RTPStream sender = new RTPStream(101);
		for (int seq : seqs) {
			// A frame of 4 zero bytes, shorter than the 12-byte RTP header.
			if (seq < 0) { // a packet shorter than the RTP header
				d.writeShort(4);
				d.writeInt(0);
				continue;
			}
			sender.seqNumber = seq;
			// 16 bytes: the 12-byte header and one int repeating the sequence number.
			d.writeShort(12 + 4);
			d.write(sender.getRTPHeader());
			d.writeInt(seq);
		}
		RTPStream rs = new RTPStream(101);
		rs.rtp_mode = RTPStream.TCP_MODE;
		rs.dis = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
		rs.setReliabilityLevel(reliability);
		// over TCP the NACKs go nowhere
		rs.rtcp = new RTPStream.RTCPStream(rs, new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), false);
		return rs;
	}

	@Test
	public void withoutReliabilityStaleAndDuplicatePacketsAreDiscarded() throws Exception {
		RTPStream rs = stream(RTPStream.NO_RELIABILITY, 10, 11, 11, 9, 12, 65535, 0);
		assertEquals(10, rs.read().seqNumber);
		assertEquals(11, rs.read().seqNumber);
		// The repeated 11 and then the older 9 each give null.
		assertNull(rs.read());
		assertNull(rs.read());
		assertEquals(12, rs.read().seqNumber);
		assertEquals(65535, rs.read().seqNumber);
		// After 65535 the number wraps, so 0 counts as newer, not stale.
		assertEquals(0, rs.read().seqNumber);
	}

	@Test
	public void withReliabilityOutOfOrderPacketsAreHandedOnInSequence() throws Exception {
		// 13 and 12 are held back until 11 fills the gap, then handed on in order.
		RTPStream rs = stream(RTPStream.FULL_RELIABILITY, 10, 13, 12, 11, 14);
		for (int seq = 10; seq <= 14; seq++)
			assertEquals(seq, rs.read().seqNumber);
		// a gap across the wrap of the 16-bit sequence number
		rs = stream(RTPStream.FULL_RELIABILITY, 65534, 0, 65535, 1);
		for (int seq : new int[] { 65534, 65535, 0, 1 })
			assertEquals(seq, rs.read().seqNumber);
	}

	@Test
	public void aShortPacketIsPassedOverAndTheStreamsEndIsAnError() throws Exception {
		RTPStream rs = stream(RTPStream.FULL_RELIABILITY, 10, -1, 11);
		assertEquals(10, rs.read().seqNumber);
		assertEquals(11, rs.read().seqNumber);
		rs = stream(RTPStream.NO_RELIABILITY, 10, -1, 11);
		assertEquals(10, rs.read().seqNumber);
		// Without reliability the short frame yields null; with full reliability read passed over
		// it.
		assertNull(rs.read());
		assertEquals(11, rs.read().seqNumber);
		try {
			// Past the last frame read throws EOFException rather than returning null.
			rs.read();
			fail("read past the end");
		} catch (EOFException e) {
		}
	}
}
