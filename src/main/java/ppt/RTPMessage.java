/*
 * Parses a 12-byte RTP fixed header into marker bit, payload type, sequence number, timestamp and
 * SSRC, keeping the raw header and payload bytes.
 */
package ppt;

public class RTPMessage {
    int seqNumber;
    long timeStamp;
    long ssrc;
    byte[] data;
    boolean markerBit;
    int payload;
    byte[] header;
    int length;

    public RTPMessage(byte[] headerX, byte[] dataX) {
	header=headerX;
	data=dataX;
	length=data.length;
	int firstByte=0;
	int secondByte=0;
	int thirdByte=0;
	int fourthByte=0;
	payload = header[1] & 0xff;
	// The marker is the high bit of byte 1: a byte of 229 gives marker true and payload 101.
	if (payload > 127) {
	    payload -= 128;
	    markerBit=true;
	}
	else {
	    markerBit=false;
	}
	firstByte=header[2] & 0xff;
	secondByte=header[3] & 0xff;
	seqNumber = (firstByte<<8) | secondByte;

	firstByte=header[4] & 0xff;
	secondByte=header[5] & 0xff;
	thirdByte=header[6] & 0xff;
	fourthByte=header[7] & 0xff;
	// Masking the sign-extended int keeps the 32-bit value unsigned in the long.
	timeStamp = ((firstByte<<24) | (secondByte<<16) | (thirdByte<<8) | fourthByte) &0xffffffffL;
	
	firstByte=header[8] & 0xff;
	secondByte=header[9] & 0xff;
	thirdByte=header[10] & 0xff;
	fourthByte=header[11] & 0xff;
	ssrc = ((firstByte<<24) | (secondByte<<16) | (thirdByte<<8) | fourthByte) &0xffffffffL;
    }

    public RTPMessage(byte[] headerX) {
	this(headerX, new byte[0]);
    }

    public String toString() {
	return new StringBuffer("marker:").append(markerBit).append(" seqNumber:").append(seqNumber).append(" timeStamp:").append(timeStamp).append(" payload:").append(payload).toString();
    }

}
