/*
 * Connects to a server over two TCP sockets, one for control messages on port 6004 and one for
 * input events on port 6002. The control side sends 16-byte floor request and release messages,
 * while a background thread running run() reads replies and updates the shared state field and the
 * window's status text. MyEvents, running on the AWT thread, sends mouse and key frames only while
 * state is YES_CONTROL. Each frame is a 2-byte big-endian length from writeUnsignedShort, then the
 * RTP header from rs, a type byte and one to four ints.
 */
package ppt;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

//*******  BFCP_Client class  ****************
public class BFCP_Client implements Runnable{
     DataOutputStream eventStream,controlOutputStream;
     DataInputStream controlInputStream;
     AppShareClient asc;
     AppShareClient.AppShareWindow w;
     MyEvents myEvents;
     RTPStream rs;
     /**
      * These four codes are compared only against KMcode in a Granted reply and change only the
      * status text, not what is sent.
      */
     final int STATE_KEYBOARD_ALLOWED=1;
     final int STATE_MOUSE_ALLOWED=2;
     final int STATE_ALL_ALLOWED=3;
     final int STATE_NOT_ALLOWED=0;
     final int NO_CONTROL=0;
     final int REQUEST_CONTROL=1;
     final int YES_CONTROL=2;
     /**
      * Volatile because run() writes it on the reader thread while the listener methods read it on
      * the AWT event thread.
      */
     volatile int state=NO_CONTROL;
     /**
      * When dl is above zero, the handlers print each event. It starts at 0 and no code here
      * changes it.
      */
     int dl=0;
     /**
      * transID stays 0 and userID stays 12. Both go out as the low byte of a 16-bit field, so a
      * value of 300 would be sent as 44.
      */
     int transID;
     int userID;

    public MyEvents getMyEvents(){
		return myEvents;
	}
    

    
     /**
      * Opens the control socket before the event socket. If either connection fails, the exception
      * is printed, myEvents stays null and the reader thread is never started. TCP_NODELAY is set
      * so small frames go out without waiting to be merged.
      */
     public BFCP_Client(InetAddress ip, RTPStream rtpStream, AppShareClient ascCB, AppShareClient.AppShareWindow window){
          asc=ascCB;
          rs=rtpStream;
          w=window;
          transID=0;
          userID=12;

        try{
             Socket sControl=new Socket(ip,6004);
             sControl.setTcpNoDelay(true);
             controlInputStream=new DataInputStream(sControl.getInputStream());
             controlOutputStream=new DataOutputStream(sControl.getOutputStream());

             Socket sEvent=new Socket(ip,6002);
             sEvent.setTcpNoDelay(true);

             eventStream=new DataOutputStream(sEvent.getOutputStream());

             myEvents=new MyEvents(window);
             (new Thread(this)).start();
          }catch(Exception e){
               System.out.println("555 "+e);
               e.printStackTrace();
          }

     }

     /**
      * Sets the window to REQUEST_CONTROL before writing, so the text appears even if the write
      * fails. state is left unchanged until run() reads the server's reply.
      */
     public void request(){
          try{
               byte[] message=new byte[16]; 

          w.setControlState(REQUEST_CONTROL,"Sending Request.");
          //request FLOOR
          message[0]=1 << 5; //version 001 + reserved 0 + Primitive: 0 0 0 0 0
          message[1]=1; //FloorRequest
          message[2]=0; //padding
          // A length of 1 counts one 4-byte word after the 12-byte header, which matches the
          // attribute in bytes 12 to 15. run() reads replies by the same rule.
          message[3]=1; //bit 0-4 count  * bit 5-8 (=0)  * bit 9-15 padding
          message[4]=0; //conference id 4 bytes
          message[5]=0;
          message[6]=0;
          message[7]=0;
          message[8]=0; //transaction ID
          message[9]=(byte) transID;
          message[10]=0; //user id
          message[11]=(byte) userID;
          message[12]=4; //BENEFICIARY_ID bit0-7
          message[13]=4;
          message[14]=0;//pading
          message[15]=0;
          controlOutputStream.write(message,0,message.length);

	  }catch(SocketException se){
		   System.out.println("111 "+se);
		   System.exit(0);
	  }catch(Exception e){
	       System.out.println("1134 "+e);
           e.printStackTrace();
	  }
     }
     /**
      * Builds the same layout as request() with primitive 2, and updates the window only after the
      * write succeeds. state is not changed here, so the handlers keep sending until the server's
      * Released reply reaches run().
      */
     public void release(){
          try{
               byte[] message=new byte[16]; 
          //release FLOOR
          message[0]=1 << 5; //version 001 + reserved 0 + Primitive: 0 0 0 0 0
          message[1]=2; //FloorRelease
          message[2]=0; //padding
          message[3]=1; //0-4 count  bit 5-8 (=0)  bit 9-15 padding
          message[4]=0; //conference id 4 bytes
          message[5]=0;
          message[6]=0;
          message[7]=0;
          message[8]=0; //transaction ID
          message[9]=(byte) transID;
          message[10]=0; //user id
          message[11]=(byte) userID;
          message[12]=4; //BENEFICIARY_ID bit0-7
          message[13]=4;
          message[14]=0;//pading
          message[15]=0;

          controlOutputStream.write(message,0,message.length);
         w.setControlState(NO_CONTROL,"Control released.");

	  }catch(SocketException se){
		   System.out.println("1521 "+se);
		   System.exit(0);
	  }catch(Exception e){
	       System.out.println("23452 "+e);
	  }
     }

     /**
      * Reads each reply as a fixed 12-byte header followed by header[3]*4 attribute bytes. Only
      * primitive 4 is acted on, with the status in other[10] and the queue position in other[11].
      */
     public void run(){
          byte[] header=new byte[12];
          // Kept across iterations, so a reply whose header[3] is 0 leaves the previous message's
          // bytes in place. Before any attributes arrive, indexing it throws a
          // NullPointerException, which the generic catch absorbs.
          byte[] other=null;

          while(true){
              try{
                  controlInputStream.readFully(header,0,12);
                  System.out.println("\n\n\n\nNEW MESSAGE FROM SERVER");

                  //Read the other attributes depending on header byte 3 (length in 4-byte words)
                  if(header[3]>0){
                      // header[3] is a signed byte, so values from 128 to 255 read as negative and
                      // no attributes are read. For example, header[3]=4 reads 16 bytes.
                      other=new byte[header[3]*4];
                      controlInputStream.readFully(other,0,header[3]*4);
                  }
                  // The check comes after the attributes are read, so skipped messages still leave
                  // the stream aligned on the next header.
                  if(header[1]!=4){
                       System.out.println("BFCP Primitive "+header[1]+" is not supported.");
                       continue;
                  }
                  if(other[10]==2){ //queued
                      state=REQUEST_CONTROL;
                      // Read as a signed byte, so positions above 127 show as negative numbers.
                      int queue=other[11];
                      w.setControlState(REQUEST_CONTROL,"Queue Position:" + queue);
                      continue;
                  }

                  if(other[10]==3){ //Granted
                      // YES_CONTROL is the value every mouse and key handler checks, so a grant
                      // enables sending both kinds of events. KMcode changes only the text shown.
                      state=YES_CONTROL;
                      // KMcode is set only when the attributes total exactly 16 bytes and byte 12
                      // is 60. For example, other[12]=60 with other[15]=1 shows the keyboard-only
                      // text, and any other shape falls back to "Control granted.".
                      int KMcode=-1;
                      if(other.length==16&&other[12]==60)
                          KMcode=other[15];
                      if(other.length>15)
                          System.out.println("other[15]"+other[15]);

                      if (KMcode==STATE_ALL_ALLOWED) w.setControlState(YES_CONTROL,"Mouse and keyboard actions are allowed.");
                      else if (KMcode==STATE_KEYBOARD_ALLOWED) w.setControlState(YES_CONTROL,"Only keyboard actions are allowed.");
                      else if (KMcode==STATE_MOUSE_ALLOWED) w.setControlState(YES_CONTROL,"Only Mouse actions are allowed.");
                      else if (KMcode==STATE_NOT_ALLOWED)  w.setControlState(YES_CONTROL,"Mouse and keyboard actions are temprorarily disabled.");
                      else w.setControlState(YES_CONTROL,"Control granted.");
                      continue;
                  }
              
                  // Status values other than 2, 3 and 6 reach the end of the loop body with no
                  // change to state.
                  if(other[10]==6){ //Released
                      state=NO_CONTROL;
                      w.setControlState(NO_CONTROL,"Control released.");
                      continue;
                  }
                } catch (java.net.SocketException se){
                  System.out.println("333 " + se);
                  break;
                }catch(java.io.EOFException eof){
                  System.out.println("555 " + eof);
                  break;
                }catch(Exception e){
                  System.out.println("444 " + e);
                  continue;
              }//end catch statement
          }//end while
     }//end run

    /**
     * Turns local input into length-prefixed frames on eventStream. Nothing is sent unless state
     * is YES_CONTROL.
     */
    class MyEvents implements MouseListener, MouseMotionListener,KeyListener, MouseWheelListener{
	   /**
	    * This field shadows the outer w, and the handlers take focus and the left and top offsets
	    * from it.
	    */
	   AppShareClient.AppShareWindow w;

	   public MyEvents(AppShareClient.AppShareWindow window){
            w=window;
	   }

	   //MOUSE CLICKED
	   public void mouseClicked(MouseEvent e){
	        try{
                   if(dl>0)
		        System.out.println(e+"\n");
	        }catch(Exception ioe){
		        System.out.println(ioe+"\n");
            }
	   }

    //MOUSE ENTERED
	   public void mouseEntered(MouseEvent e){
         if(dl>0)
		           System.out.println(e+"\n");
	   }

    	//MOUSE EXITED
	   public void mouseExited(MouseEvent e){
         if(dl>0)
		           System.out.println(e+"\n");
	   }

	   //MOUSE PRESSED
	   public void mousePressed(MouseEvent e){
           try{
            if(dl>0)
			           System.out.println(e+"\n");
               // Focus is requested on every press, whether or not control is held.
               w.myRequestFocus();
               if(state==YES_CONTROL) {
                   // The length excludes the 2-byte prefix: 12 header bytes, plus 1 type byte,
                   // plus four ints (x, y, modifiers and click count) at 4 bytes each, gives 29.
                   writeUnsignedShort(29);
                   eventStream.write(rs.getRTPHeader());//12
                   eventStream.writeByte(0);//1
                   // Each coordinate is shifted by the window's left or top field before it is
                   // sent.
                   eventStream.writeInt(e.getX()+w.left);//4
                   eventStream.writeInt(e.getY()+w.top);//4;
                   eventStream.writeInt(e.getModifiers());
                   eventStream.writeInt(e.getClickCount());
				   // Each frame is flushed at once so the event goes out without waiting for later
				   // input.
				   eventStream.flush();
			   }

	        } catch (java.io.IOException ioe){
              if (dl>0)
                  System.out.println(ioe+"\n");
          }
	   }

	   //MOUSE RELEASED
	   public void mouseReleased(MouseEvent e){
	        try{
                   if(dl>0)
		        System.out.println(e+"\n");
		        if(state==YES_CONTROL) {
                   // 12 + 1 + 3 ints (x, y, modifiers) = 25. Type byte 1 marks a release, against
                   // 0 for a press.
                   writeUnsignedShort(25);
                   eventStream.write(rs.getRTPHeader());//12
                   eventStream.writeByte(1);//1
                   eventStream.writeInt(e.getX()+w.left);//4
                   eventStream.writeInt(e.getY()+w.top);//4;
                   eventStream.writeInt(e.getModifiers());
                   eventStream.flush();}
	        }catch(IOException ioe){
		        System.out.println(ioe+"\n");
            }
	   }//end mouseReleased

	   //MOUSE MOVED
	   public void mouseMoved(MouseEvent e){
	        try{
                   if(dl>0)
		        System.out.println(e+"\n");
                    if(state==YES_CONTROL) {
                        // 12 + 1 + 2 ints (x, y) = 21. Type byte 2 marks a move.
                        writeUnsignedShort(21);
                        eventStream.write(rs.getRTPHeader());//12
                        eventStream.writeByte(2);//1
                        eventStream.writeInt(e.getX()+w.left);//4
                        eventStream.writeInt(e.getY()+w.top);//4
                        eventStream.flush();
                    }
		        }catch(IOException ioe){
		        System.out.println(ioe+"\n");
            }
	   }

	   //MOUSE DRAGGED
	   public void mouseDragged(MouseEvent e){
	    try{
            if(dl>0)
		        System.out.println(e+"\n");

                        if(state==YES_CONTROL) {
                        writeUnsignedShort(21);
                        eventStream.write(rs.getRTPHeader());//12
                        // A drag uses the same 21-byte layout as a move, with type byte 3.
                        eventStream.writeByte(3);//1
                        eventStream.writeInt(e.getX()+w.left);//4
                        eventStream.writeInt(e.getY()+w.top);//4;
                        eventStream.flush();}
                    }catch(IOException ioe){
                    System.out.println(ioe+"\n");
                }
	   }

       public void mouseWheelMoved(MouseWheelEvent e){
           try{
               if(dl>0)
                      System.out.println(e+"-123-\n") ;
                   if(state==YES_CONTROL) {
                   // 12 + 1 + 3 ints (x, y, wheel rotation) = 25, with type byte 4.
                   writeUnsignedShort(25);
                   eventStream.write(rs.getRTPHeader());//12                         
                   eventStream.writeByte(4);//1
                   eventStream.writeInt(e.getX()+w.left);//4
                   eventStream.writeInt(e.getY()+w.top);//4;                        
                   eventStream.writeInt(e.getWheelRotation());                         
                   eventStream.flush();
               }
	        }catch(IOException ioe){
		        System.out.println(ioe+"\n");
             }
        }

	   //KEY PRESSED
	   public void keyPressed(KeyEvent e){
            try{
                // Unlike the other handlers, this prints every key press whatever dl is.
                System.out.println(e+"\n");
		        if(state==YES_CONTROL) {
                   if(dl>0)
		                System.out.println(e+"\n");
                        // 12 + 1 + 1 int key code = 17. Type byte 10 marks a press and 11 a
                        // release.
                        writeUnsignedShort(17);
                        eventStream.write(rs.getRTPHeader());//12
                        eventStream.writeByte(10);//1
                        eventStream.writeInt(e.getKeyCode());//4
                        eventStream.flush();
                    }
                }catch(IOException ioe){
		        System.out.println(ioe+"\n");
            }
    }

	public void keyReleased(KeyEvent e){
	        try{
                   
                        if(dl>0)
		                System.out.println(e+"\n");
		        if(state==YES_CONTROL) {
                if(dl>0)
		                System.out.println(e+"\n");
                        writeUnsignedShort(17);
                        eventStream.write(rs.getRTPHeader());//12
                        eventStream.writeByte(11);//1
                        eventStream.writeInt(e.getKeyCode());//4
                        eventStream.flush();
		}
	        }catch(IOException ioe){
		        System.out.println(ioe+"\n");
            }
            }  
	
	/**
	 * Typed characters are never sent, so only key codes from press and release reach the server.
	 */
	public void keyTyped(KeyEvent e){
	       try{
		        if(dl>0)
		                System.out.println(e+"\n");
                   }catch(Exception ioe){
		        System.out.println(ioe+"\n");
            }
    }
	   } 
	//**********end of Myevents class

public void writeUnsignedShort(int v){
			// Writes the high byte and then the low byte, so 29 becomes 0x00 0x1D and values above
			// 65535 lose their upper bits. Errors are caught here, so the caller still writes the
			// rest of the frame after a failed prefix.
			try{
	        //assume it is unsigned short ie, takes only 2 bytes
		    eventStream.write(0xff & (v >> 8));
		    eventStream.write(0xff & v);
			}catch(Exception ioe){
				System.out.println(ioe+"\n");
		}
	}
}
