/*
 * Sends and receives RTP media over TCP, where each packet is prefixed by a 16-bit length, or over
 * UDP, including multicast. For outgoing packets, getRTPHeader builds the 12-byte header and uses
 * up one sequence number per call. Incoming packets come through read. With no reliability level
 * set, read drops packets that do not move the sequence forward. With a level set, read holds
 * early packets in a circular buffer, asks for missing numbers with NACKs through the nested RTCP
 * thread, and releases packets in order or after a timeout. The RTCP thread passes control packets
 * to registered recorders and keeps the sender SSRC that FIR requests use.
 */
package ppt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Random;
import java.util.Vector;

public class RTPStream {
	static final int flagAllOff = 0;
	static final int flagbit1 = 1;
	static final int flagbit2 = 1 << 1;
	static final int flagbit3 = 1 << 2;
	static final int flagbit4 = 1 << 3;
	static final int flagbit5 = 1 << 4;
	static final int flagbit6 = 1 << 5;
	static final int flagbit7 = 1 << 6;
	static final int flagbit8 = 1 << 7;
	static final int flagbit31 = 1 << 30;

	static final int TCP_MODE = 1;
	static final int UDP_MODE = 2;
	
	static final int NO_RELIABILITY=0;
	static final int ONE_NACK=1;
	static final int FULL_RELIABILITY=2;

	/**
	 * Selects how read() treats gaps: NO_RELIABILITY drops late packets, and the other two levels
	 * buffer and NACK; only setReliabilityLevel allocates the arrays those levels need.
	 */
	int reliability=NO_RELIABILITY;
	int payload;
	
	long startTime;	

	int rtp_mode;
	int rtcp_mode;
	/**
	 * Next outgoing sequence number; it starts random, and only its low 16 bits reach the header.
	 */
	int seqNumber; 
	int ssrc;
	boolean debug = false;

	boolean useRTPFraming = false;
	
	//Reliability buffers
	RTPMessage[] reliableBuffer;
	/**
	 * Parallel to reliableBuffer, this holds the time each slot's NACKs were last sent; read()
	 * compares it with reliableTimeOutMillis to decide when to give up on missing packets.
	 */
	long[]       NACKSendTimes;
	int reliableTimeOutMillis=1000;
	int maximumRetryNumber=3;
	int reliableBufferSize=5000;
	/**
	 * Circular indices: the buffer counts as empty when end minus head is a multiple of
	 * reliableBufferSize, and slot head+k receives the packet numbered lastRTPSequenceNum+2+k.
	 */
	int reliableBufferHead=0;
	int reliableBufferEnd=0;
	long reliableNACKTime;
	/**
	 * Sequence number of the last packet read() handed out; it stays -1 until the first packet,
	 * which is then treated as next in order.
	 */
	int lastRTPSequenceNum=-1;
	boolean isMarker=false;
	
	/**
	 * Guarded by this object's monitor: add and remove are synchronized, and the RTCP thread
	 * iterates inside synchronized(outer).
	 */
	Vector recorders = new Vector();

	Socket rtpTcp;
	Socket rtcpTcp;
	DatagramSocket rtpUdp;
	DatagramSocket rtcpUdp;

	DataInputStream dis;
	DataOutputStream dos;
	
	RTCPStream rtcp;
	RTPMessage rtpMes;

	InetAddress remoteAddress;
	long lastNackTime=0;

	long totalPackets, lostPackets, dupPackets, initialNACKs, dupNACKs;
	long ltotalPackets, llostPackets, ldupPackets, linitialNACKs, ldupNACKs;
	
	/**
	 * Reused for every UDP datagram; readRTPMessage copies header and payload into new arrays
	 * before the next receive overwrites it.
	 */
	byte[] dpBuffer=new byte[65536];

	/**
	 * Debug level: above 0 logs buffer moves and NACK ranges, and above 1 also logs discards and
	 * every NACK sent.
	 */
	int dl=2;

	/**
	 * Compares with equals, so a recorder is added at most once; returns true whether or not it
	 * was added.
	 */
	public synchronized boolean addRecorder(Recorder r)
	{
		boolean isExist=false;
		int x;
		for (x=0; x<recorders.size(); x++){if(((Recorder)recorders.elementAt(x)).equals(r)){isExist=true;}}
		if(!isExist){recorders.add(r);}
	 return(true);
	}

	public synchronized boolean removeRecorder(Recorder r)
	{
		// Removes the recorder equal to r and reports whether one was found.
		for (int x=0; x<recorders.size(); x++){if(((Recorder)recorders.elementAt(x)).equals(r)){recorders.remove(r);return(true);}}
		return(false);
	}

	public void isMarker(boolean mark)
	{
		isMarker=mark;
	}
	
	public InetAddress getRemoteAddress()
	{
		return remoteAddress;
	}
	
	/**
	 * Returns false for unknown levels. Each accepted non-zero level allocates fresh arrays,
	 * dropping anything buffered, and FULL_RELIABILITY raises the give-up timeout to 5000 ms.
	 */
	public boolean setReliabilityLevel(int x)
	{
		//self check
		if(x!=NO_RELIABILITY && x!=ONE_NACK && x!=FULL_RELIABILITY) return false;
		
		//value setting
		reliability=x;
		
		//array setup
		if(x!=NO_RELIABILITY){reliableBuffer=new RTPMessage[reliableBufferSize]; NACKSendTimes=new long[reliableBufferSize];}
		
		//timeout setup
		if(x==FULL_RELIABILITY){reliableTimeOutMillis=5*1000;} //set it to 5 times the one second default
		
		return true;
	}

	/**
	 * The first line covers only the period since the previous call, because the snapshot fields
	 * are overwritten with the running totals before returning; the second line is cumulative.
	 */
	public String getStats()
	{
	  String lastSec=new StringBuffer("RTP Statistics Sec total:").append(totalPackets-ltotalPackets).append(" lost:").append(lostPackets-llostPackets).append(" dup:").append(dupPackets-ldupPackets).append(" iNack:").append(initialNACKs-linitialNACKs).append(" dNACK:").append(dupNACKs-ldupNACKs).toString();
	  String s=new StringBuffer("\nRTP Statistics All total:").append(totalPackets).append(" lost:").append(lostPackets).append(" dup:").append(dupPackets).append(" iNack:").append(initialNACKs).append(" dNACK:").append(dupNACKs).toString();
	  ltotalPackets=totalPackets; llostPackets=lostPackets; ldupPackets=dupPackets; linitialNACKs=initialNACKs; ldupNACKs=dupNACKs;
	 return new StringBuffer(lastSec).append(s).toString();
	}

	/**
	 * Without reliability, this returns one packet only if it moves the sequence forward,
	 * otherwise null. With reliability, it loops until it can return either the next packet in
	 * order or one whose wait has timed out, so in that mode it returns only non-null packets or
	 * throws.
	 */
	public RTPMessage read() throws IOException
	{
		RTPMessage last;
		if(reliability==NO_RELIABILITY)
		{
		  last=readRTPMessage(0);
		  if(last==null) return(null);
		  if(lastRTPSequenceNum==-1) lastRTPSequenceNum=last.seqNumber-1;
		  // Wrap rule: after 65000, a number below 1000 counts as newer, so last 65530 followed by
		  // 3 is accepted; any other number that is not greater, such as a repeat, is discarded.
		  if(last.seqNumber>lastRTPSequenceNum || (lastRTPSequenceNum>65000 && last.seqNumber<1000)) {lastRTPSequenceNum=last.seqNumber; return(last);}
		  else if(dl>1) System.out.println(new StringBuffer("DISCARD ").append(last.seqNumber).toString());
		 return(null);
		}
		else
		{
	 	 while(true)
		 {
		  //SCENARIO 1 - if regular case then return the packet
		  if((reliableBufferEnd-reliableBufferHead)%reliableBufferSize==0) //if reliableBuffer.length==0
		  {
		    last=readRTPMessage(0);
		    if(last==null) continue;
		    if(lastRTPSequenceNum==-1) lastRTPSequenceNum=last.seqNumber-1;
		    if(last.seqNumber==(lastRTPSequenceNum+1)%65536){lastRTPSequenceNum=last.seqNumber; return(last);}
		    else if(last.seqNumber==lastRTPSequenceNum){dupPackets++;}
		    else
		    {
		      int diff=last.seqNumber-lastRTPSequenceNum;
		      // A packet up to 5000 numbers behind is treated as an old duplicate; a larger
		      // negative difference is taken as wrap-around and made positive.
		      if(diff<0 && diff>-5000) dupPackets++;
		      else
		      {
		        if(diff<0) diff+=65536;
		        // Example: last 100 and arriving 103 give diff 3 and pos head+1, and NACKs then go
		        // out for 101 and 102.
		        int pos=(reliableBufferHead+diff-2)%reliableBufferSize;
		        reliableBuffer[pos]=last;
		        reliableBufferEnd=pos+1;
			if(dl>0) System.out.println(new StringBuffer("packet inserted to pos:").append(pos).append(" BufBegin").append(reliableBufferHead).append(" BufEnd").append(reliableBufferEnd).append(" nack:").append(lastRTPSequenceNum+1).append("-").append(last.seqNumber).toString());
		        for(int x=lastRTPSequenceNum+1; x<last.seqNumber; x=(x+1)%65536) {rtcp.sendNACK(x%65536); initialNACKs++;}
		        // Stamps every slot in the occupied range with the current time, so the timeout
		        // counts from this NACK round.
		        for(int x=reliableBufferHead; x!=(reliableBufferEnd)%reliableBufferSize; x=(x+1)%reliableBufferSize) NACKSendTimes[x]=System.currentTimeMillis();
		        lastNackTime=System.currentTimeMillis();
		   		//continue in while with head in correct position
		      }
		    }
		  }
		  else //buffer size is larger than zero
		  {
		    //SCENARIO 2 - if buffer has capacity then look for packets and send NACK if timed out
		    //TIMEOUT - determine if the first buffered packet has timed out, if so move head to it
		    int startingPos=reliableBufferHead;
		    while(reliableBuffer[startingPos]==null) startingPos=(startingPos+1)%reliableBufferSize;
		    if((System.currentTimeMillis()-NACKSendTimes[startingPos])>reliableTimeOutMillis) reliableBufferHead=startingPos;

		    //RETURN HEAD - return the head if it is next in sequence or has timed out. advance head to next, make head null
		    if(reliableBuffer[reliableBufferHead]!=null && (reliableBuffer[reliableBufferHead].seqNumber==(lastRTPSequenceNum+1)%65536 || (System.currentTimeMillis()-NACKSendTimes[reliableBufferHead])>reliableTimeOutMillis))
		    {
			if(dl>0 && reliableBuffer[reliableBufferHead].seqNumber!=(lastRTPSequenceNum+1)%65536)
			 System.out.println(new StringBuffer("RETURNING head ind:").append(reliableBufferHead).append(" seq:").append(reliableBuffer[reliableBufferHead].seqNumber).append(" ").append(" ").append(lastRTPSequenceNum).append(" len:").append(reliableBuffer[reliableBufferHead].length).append(" ").append(System.currentTimeMillis()-NACKSendTimes[reliableBufferHead]).append("ms").toString());
			// Counts the skipped gap as lost; for example, last 100 with the head holding 104 adds
			// 3.
			if(reliableBuffer[reliableBufferHead].seqNumber!=(lastRTPSequenceNum+1)%65536) lostPackets += (reliableBuffer[reliableBufferHead].seqNumber-lastRTPSequenceNum-1+65536)%65536;
		      // Clears the slot for reuse, advances the head and makes the returned number the new
		      // baseline.
		      RTPMessage temp=reliableBuffer[reliableBufferHead]; reliableBuffer[reliableBufferHead]=null; reliableBufferHead=(reliableBufferHead+1)%reliableBufferSize; lastRTPSequenceNum=temp.seqNumber;
		     return(temp);
		    }

		    //READ - read message 
		    //insert into correct position in the buffer. If next in sequence, then return that message
		    else
		    {
		      // In UDP mode this waits at most 500 ms, so timeouts and NACK resends are rechecked
		      // even when nothing arrives.
		      last=readRTPMessage(500);
		      if(last!=null)
		      {
			// The awaited packet is returned without entering the buffer. The head advances only
			// past an empty slot; otherwise the buffered head is next in order on the following
			// call.
			if(last.seqNumber==(lastRTPSequenceNum+1)%65536) {lastRTPSequenceNum=last.seqNumber; if(reliableBuffer[reliableBufferHead]==null) reliableBufferHead=(reliableBufferHead+1)%reliableBufferSize; return(last);}
			else
			{
			  //resend nacks at most every half second
			  if((System.currentTimeMillis()-lastNackTime)>500)
			  {
			    rtcp.sendNACK((lastRTPSequenceNum+1)%65536);
			    for(int X=reliableBufferHead; reliableBuffer[X]==null; X++, X%=reliableBufferSize){rtcp.sendNACK((lastRTPSequenceNum+2+X-reliableBufferHead)%65536); dupNACKs++;}
			    lastNackTime=System.currentTimeMillis();
			  }

			  if(last.seqNumber==lastRTPSequenceNum){dupPackets++;}
		          else
		          {
		            int diff=last.seqNumber-lastRTPSequenceNum;
		            if(diff<0 && diff>-5000) dupPackets++;
		            else
		            {
		              if(diff<0) diff+=65536;
		              int pos=(reliableBufferHead+diff-2)%reliableBufferSize;
		              reliableBuffer[pos]=last;
		              // Measures the distance from the current last buffered packet; under 4800,
		              // the new packet becomes the end, and the gap between the two is NACKed and
		              // stamped.
		              int diff2=last.seqNumber-reliableBuffer[reliableBufferEnd-1].seqNumber; if(diff2<0) diff2+=65536;
			      if(diff2<4800)
			      {
				int temp=reliableBuffer[reliableBufferEnd-1].seqNumber;
				if(dl>0 && temp+1!=last.seqNumber) System.out.println(new StringBuffer("end moved. Sending NACK:").append(temp+1).append("-").append(last.seqNumber).toString());
		        	for(int x=temp+1; x<last.seqNumber; x=(x+1)%65536) {rtcp.sendNACK(x%65536); initialNACKs++;}
		        	for(int x=reliableBufferEnd-1; x!=(pos+1)%reliableBufferSize; x=(x+1)%reliableBufferSize) NACKSendTimes[x]=System.currentTimeMillis();
				reliableBufferEnd=pos+1;
			      }
		            }
		          }
			}
		      }
		      else
		      {
		         // A timeout with nothing received resends NACKs for the expected number and for
		         // the empty slots at the head.
		         if(dl>0) System.out.println(new StringBuffer("read returned null sending NACK for ").append(lastRTPSequenceNum+1).append(" ").append(System.currentTimeMillis()).toString());
			 rtcp.sendNACK((lastRTPSequenceNum+1)%65536);
		    	 for(int X=reliableBufferHead; (reliableBuffer[X]==null); X=((X+1)%reliableBufferSize)){rtcp.sendNACK((lastRTPSequenceNum+2+X-reliableBufferHead)%65536); dupNACKs++;}
			 lastNackTime=System.currentTimeMillis();
		      }
		    }
		  }
		 }
		}
	}

	/**
	 * In TCP mode a 16-bit length precedes each packet; in UDP mode each datagram is one packet,
	 * the wait is up to timeout ms (0 meaning no limit), and a timeout yields null. Packets
	 * shorter than 12 bytes yield null; otherwise the first 12 bytes become the header and the
	 * rest the payload.
	 */
	public RTPMessage readRTPMessage(int timeout) throws IOException
	{
	  try
	  {
	   int rtpLen;
	   if(rtp_mode==TCP_MODE)
	   {
	     rtpLen=dis.readUnsignedShort();
	   }
	   else
	   {
	     DatagramPacket dp = new DatagramPacket(dpBuffer, dpBuffer.length);
	     rtpUdp.setSoTimeout(timeout); rtpUdp.receive(dp);
	     dis=new DataInputStream(new ByteArrayInputStream(dp.getData(), dp.getOffset(), dp.getLength()));
	     // The sender of the first datagram becomes the remote address.
	     if(remoteAddress==null){remoteAddress=dp.getAddress();}
	     rtpLen=dp.getLength();
	   }

	   if(rtpLen<12)
	   {
	     if(rtp_mode==TCP_MODE) dis.skipBytes(rtpLen);
	     return(null);
	   }

	   byte[] rtpHeader=new byte[12];
           dis.readFully(rtpHeader);
           byte[] dataX=new byte[rtpLen-12]; dis.readFully(dataX);
       
           rtpMes=new RTPMessage(rtpHeader, dataX);
	   totalPackets++;
	   return(rtpMes);
	  }
	  catch(SocketTimeoutException e){return(null);}
	}

	/**
	 * Switches both channels to TCP and wraps the RTP socket's streams in buffered data streams;
	 * the RTCP socket is only stored, and errors are printed rather than thrown.
	 */
	public void setSockets(Socket rtp, Socket rtcp)
	{
	  rtp_mode=TCP_MODE; rtcp_mode=TCP_MODE;
	  rtpTcp=rtp; rtcpTcp=rtcp;
	  try
	  {
	    rtpTcp.setReceiveBufferSize(262144);
	    rtpTcp.setTcpNoDelay(true);
	    rtpTcp.setKeepAlive(true);
	    dis=new DataInputStream(new BufferedInputStream(rtp.getInputStream()));
	    dos=new DataOutputStream(new BufferedOutputStream(rtp.getOutputStream()));
	  }
	  catch(Exception e){e.printStackTrace();}
	}

	public void setSockets(DatagramSocket rtp, DatagramSocket rtcp)
	{
	}

	/**
	 * For a multicast address, joins the group on port for RTP and port+1 for RTCP and starts the
	 * RTCP thread there; otherwise TCP connects to the address, and UDP binds local ports port and
	 * port+1.
	 */
	public void setRemoteAddress(InetAddress address, int port, int mode)
	{
	 try
	 {
    	  if(address.isMulticastAddress())
    	  {
            MulticastSocket msUdp=new MulticastSocket(port);
            // In the Java API, setLoopbackMode(true) asks to disable local loopback; TTL 255 is
            // the maximum hop count.
            msUdp.joinGroup(address); msUdp.setLoopbackMode(true);msUdp.setTimeToLive(255);
            MulticastSocket mscUdp=new MulticastSocket(port+1);
            mscUdp.joinGroup(address); mscUdp.setLoopbackMode(true); mscUdp.setTimeToLive(255);
	    rtp_mode=UDP_MODE; rtcp_mode=UDP_MODE;
	    rtpUdp=msUdp; rtcpUdp=mscUdp;
            createRTCPStream(rtcpUdp, address, port+1, false);
    	   System.out.println("Joined to Multicast Group "+address+".");
    	   System.out.println("LB Modes "+msUdp.getLoopbackMode()+" "+mscUdp.getLoopbackMode());
    	  }
    	  else if(mode==TCP_MODE)
    	  {
    	    rtpTcp=new Socket();
    	    rtpTcp.connect(new InetSocketAddress(address, port));
    	    setSockets(rtpTcp, rtcpTcp);
    	  }
    	  else if(mode==UDP_MODE)
    	  {
    	    rtpUdp=new DatagramSocket(port);
    	    rtcpUdp=new DatagramSocket(port+1);
	    rtp_mode=UDP_MODE; rtcp_mode=UDP_MODE;
    	  }
	 }
	 catch(Exception e){e.printStackTrace();}
	}

	public void enable_rtp_framing(boolean x)
	{
	 useRTPFraming=x;
	}

	/**
	 * Each stream gets a random sequence number and SSRC; timestamps count milliseconds from
	 * construction until resetTimer is called.
	 */
	public RTPStream(int payload)
	{
		Random random = new Random(); 
		this.payload = payload;
		seqNumber=random.nextInt();
		ssrc=random.nextInt();
		startTime = System.currentTimeMillis();
	}

	/**
	 * In this stream-pair mode, sendNACK and sendFIR build their packets but send them only when
	 * isUDP is set.
	 */
	public boolean createRTCPStream(InputStream is, OutputStream os, boolean isDebug)
	{
		rtcp = new RTCPStream(this, is, os, isDebug);
		rtcp.start();
	 return(true);
	}

	public boolean createRTCPStream(DatagramSocket dsctrl, InetAddress address, int port, boolean isDebug)
	{
		rtcp = new RTCPStream(this, dsctrl, address, port, isDebug);
		rtcp.start();
	 return(true);
	}

	public void resetTimer()
	{
	  startTime=System.currentTimeMillis();
	}
	
	public byte[] getRTPHeader()
	{
	 return(getRTPHeader(System.currentTimeMillis() - startTime));
	}

	/**
	 * Byte 0 carries version 2 in its top bits, and byte 1 carries the marker bit above the
	 * payload type. These are followed by the big-endian low 16 bits of the sequence, the low 32
	 * bits of the timestamp and the SSRC, and each call uses up one sequence number.
	 */
	public byte[] getRTPHeader(long timestamp)
	{
		byte[] header=new byte[12];
	    int verByte=0, payloadByte=payload;
	    verByte|=(1<<7);
		if(isMarker)
		{
			payloadByte		|= (1<<7);
		}
		
		header[0]=(byte)(0xFF & verByte);
		header[1]=(byte)(0xFF & payloadByte);
		header[2]=(byte)(0xFF & (seqNumber>>8));
		header[3]=(byte)(0xFF & (seqNumber));
		header[4]=(byte)(0xFF & (timestamp>>24));
		header[5]=(byte)(0xFF & (timestamp>>16));
		header[6]=(byte)(0xFF & (timestamp>>8));
		header[7]=(byte)(0xFF & (timestamp));
		header[8]=(byte)(0xFF & ssrc>>24);
		header[9]=(byte)(0xFF & ssrc>>16);
		header[10]=(byte)(0xFF & ssrc>>8);
		header[11]=(byte)(0xFF & ssrc);
		
		if(debug){System.out.println("payload:"+payload+" seq:"+seqNumber+" timeStamp:"+timestamp+" ssrc:"+ssrc+" mark:"+isMarker);}
		seqNumber++;
		return(header);
	}

	/**
	 * Background thread that reads RTCP packets and sends NACK and FIR packets to the port and
	 * address recorded by run from the first received datagram.
	 */
	static class RTCPStream extends Thread {
		DatagramSocket ds=null; DataInputStream dis; OutputStream os;
		byte[] buffer=new byte[1024], lenArray=new byte[2];
		int firstByte=0, secondByte=0, rtpLen=0;
		boolean print, isUDP=false;
		int ssrc=(new Random()).nextInt(), ssrc_ms;
		int port; InetAddress address;
		final RTPStream outer;
	
		public RTCPStream(RTPStream stream, InputStream is, OutputStream os, boolean isDebug)
		{
	                this.outer=stream;
			dis=new DataInputStream(new BufferedInputStream(is)); this.os=os;
    			print=isDebug;
		}

		public RTCPStream(RTPStream stream, DatagramSocket dsctrl, InetAddress address, int port, boolean isDebug)
		{
    	   		this.outer=stream;
			print = isDebug;
			this.port=port; ds=dsctrl; isUDP=true;
		}

		/**
		 * Builds an 8-byte feedback packet: 0x81, type 206, a length of 1 word, then the sequence
		 * number as 32 bits; it is synchronized so concurrent callers take turns.
		 */
		public synchronized void sendNACK(int seq_num)
		{
	         try
	         {
		  if(outer.dl>1) System.out.print(new StringBuffer(" NACK ").append(seq_num).append(" ").toString());
		  ByteArrayOutputStream baos=new ByteArrayOutputStream();
		  DataOutputStream dos=new DataOutputStream(baos);
		  dos.write((1<<7)|1); dos.write(206); dos.writeShort(1); //first byte is Version Flag . pad . subtype
		  dos.writeInt(seq_num);
		  byte[] NACK = baos.toByteArray();
		  if(isUDP)
		  {
		    DatagramPacket dp = new DatagramPacket(NACK, NACK.length, address, port);
		    ds.send(dp);
		  }
		 }
	  	 catch(Exception e){e.printStackTrace();}
		}

		/**
		 * Uses the same layout with a length of 2 words, carrying this thread's random SSRC and
		 * the sender SSRC last seen in a type 200 packet.
		 */
		public synchronized void sendFIR()
		{
	         try
	         {
		  System.out.println(new StringBuffer("Sending FIR to ").append(address).append(":").append(port).toString());
		  ByteArrayOutputStream baos=new ByteArrayOutputStream();
		  DataOutputStream dos=new DataOutputStream(baos);
		  dos.write((1<<7)|1); dos.write(206); dos.writeShort(2);
		  dos.writeInt(ssrc); dos.writeInt(ssrc_ms);
		  byte[] FIR = baos.toByteArray();
		  if(isUDP)
		  {
		    System.out.println();
		    DatagramPacket dp = new DatagramPacket(FIR, FIR.length, address, port);
		    ds.send(dp);
		  }
		 }
	  	 catch(Exception e){e.printStackTrace();}
		}

		public void run() 
 		{
			int version, type, len;
			long[] others=new long[200];
			byte[] buffer=new byte[4];
			ByteArrayOutputStream recordBAOS=new ByteArrayOutputStream(); //for recording RTCP packets
			DataOutputStream recordDOS=new DataOutputStream(recordBAOS);
			byte[] recordBuf=new byte[65535*4];
			byte[] dpBuffer=new byte[65536];		

			try
			{
			 while(true)
		  	 {
				if(isUDP){DatagramPacket dp = new DatagramPacket(dpBuffer, dpBuffer.length); 
					  ds.receive(dp); if(address==null){address=dp.getAddress();} dis=new DataInputStream(new ByteArrayInputStream(dp.getData(), dp.getOffset(), dp.getLength()));}
		    		// Reads the 4-byte common header; its length counts the 32-bit words that
		    		// follow it.
		    		version = dis.readUnsignedByte(); type = dis.readUnsignedByte(); len  = dis.readUnsignedShort();
				// When recorders exist, copies the header and body for them, then resets to the
				// mark so the body is parsed again below.
				if(outer.recorders.size()>0)
				{
					recordBAOS.reset(); dis.mark(len*4);
					recordDOS.write(version); recordDOS.write(type); recordDOS.writeShort(len);
					dis.readFully(recordBuf, 0, len*4); recordDOS.write(recordBuf, 0, len*4);
					synchronized(outer){for(int x=0; x<outer.recorders.size(); x++){((Recorder)outer.recorders.elementAt(x)).write(recordBAOS.toByteArray(), false);}}
					dis.reset();
				}
		    		if(print){System.out.println(new StringBuffer("RTCP packet: ").append(version).append(" ").append(type).append(" ").append(len).toString());}
		    		// Stores each word as an unsigned value, keeping at most the first 200.
		    		for(int x=0; x<len; x++){dis.read(buffer, 0, 4); if(x<others.length){others[x]=new BigInteger(1, buffer).longValue();}}
		    		// In a type 200 packet, the first word is the sender SSRC that sendFIR later
		    		// uses.
		    		if(type == 200){ssrc_ms=(int)others[0];}
		    		if(print){for(int x=0; x<len && x<others.length; x++){System.out.print(others[x]+" ");} System.out.println();}
		  	 }
			}
			catch(Exception e) 
			{
			 // Any exception, including a closed socket, ends the thread.
			 System.out.println(new StringBuffer("rtcpStream Error:").append(e).toString());
			 e.printStackTrace();
			}
		}
	}	
}
