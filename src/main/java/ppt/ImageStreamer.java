/*
 * Streams a BufferedImage over an output stream as framed packets, splitting it into a grid of
 * tiles and sending only tiles whose PNG encoding changed since the last send. The constructor
 * opens a client window, showing a bundled banner when no image is given, and with an image builds
 * the grid and sends every tile; setImage then swaps in later frames, rebuilding the grid and
 * sending a resize packet when the size changes. Every header needs the RTPStream that
 * openWindowPacket creates, so that packet must be built first. I/O errors are logged, not thrown.
 */
package ppt;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class ImageStreamer {
  static Logger logger = Logger.getLogger(ImageStreamer.class);
  OutputStream out;

  boolean initialized = false;

  BufferedImage image;
  int imageWidth = 100;
  int imageHeight = 100;
  static int tileWidth = 32;
  static int tileHeight = 32;

  /**
   * Last PNG bytes sent for each tile, in row-major order; a null slot forces that tile to be
   * sent.
   */
  Object[] tiles = null;

  int numOfCols;
  int numOfRows;

  RTPStream rs;

  public ImageStreamer(OutputStream socketOutputStream, BufferedImage bufImage) {
    out = new BufferedOutputStream(socketOutputStream);
    image = bufImage;

    try {
      if (image == null) {
        openClientWindow(true);
      } else {
        initialize();
        openClientWindow(false);
        sendImage();
      }
    } catch (IOException e) {
      logger.error(e);
    }
  }

  public void setImage(BufferedImage bufImage) {
    // an image of another size needs a new tile grid and a resized window
    boolean resized = bufImage.getWidth() != imageWidth || bufImage.getHeight() != imageHeight;
    image = bufImage;
    this.imageWidth = image.getWidth();
    this.imageHeight = image.getHeight();

    try {
      // After a banner-only start initialized is false, so the grid is built even when the sizes
      // happen to match.
      if (!initialized || resized) {
        initialize();
        //Resizing window as well
        out.write(resizeWindowPacket());
      }
      sendImage();
    } catch (IOException e) {
      logger.error(e);
    }
  }

  private void initialize() {
    this.imageWidth = image.getWidth();
    this.imageHeight = image.getHeight();

    // Ceiling division: a width of 100 with 32-pixel tiles gives 3 full columns plus one for the 4
    // leftover pixels, so 4.
    numOfCols = imageWidth / tileWidth;
    if (imageWidth % tileWidth > 0)
      numOfCols++;
    numOfRows = imageHeight / tileHeight;
    if (imageHeight % tileHeight > 0)
      numOfRows++;

    // A new array empties the cache, so the next sendImage sends every tile.
    tiles = new Object[numOfCols * numOfRows];
    initialized = true;
  }

  private void openClientWindow(boolean withBanner) throws IOException {
    //open window
    BufferedImage bi = null;
    if (withBanner) {
      // The banner's own size replaces imageWidth and imageHeight so the resize packet below
      // matches it.
      InputStream is = this.getClass().getClassLoader().getResourceAsStream("banner.PNG");
      bi = ImageIO.read(is);
      is.close();
      imageWidth = bi.getWidth();
      imageHeight = bi.getHeight();
    }

    out.write(openWindowPacket());
    //resize window to the current width and height
    out.write(resizeWindowPacket());
    if (withBanner) {
      out.write(dataPacket(imageToByteArray(bi), 0, 0, imageWidth, imageHeight, true));
    }
    out.flush();
  }

  public void sendImage() throws IOException {
    int tilePointer = 0;
    int x = 0;
    int y = 0;

    int w = tileWidth;
    int h = tileHeight;

    // h stays tileHeight until the last row; with height 100 that row starts at y 96 and gets h 4.
    for (int r = 0; r < numOfRows; r++) {
      x = 0;

      w = tileWidth;
      if (r == numOfRows - 1)
        h = imageHeight - y; // adjust height for the last row

      if (h == 0 || y == imageHeight)
        break;

      // w restarts at tileWidth each row and only the last column is trimmed to the remaining
      // pixels.
      for (int c = 0; c < numOfCols; c++) {
        if (c == numOfCols - 1)
          w = imageWidth - x; // adjust width for the last column
        if (w == 0 || x == imageWidth)
          break;

        byte[] currTile = imageToByteArray(image.getSubimage(x, y, w, h));
        // tilePointer advances in the same row-major order used to size the array, so each tile is
        // compared with its own previous encoding.
        byte[] prevTile = (byte[]) tiles[tilePointer];
        // only send tiles that changed since the last frame
        if (prevTile == null || !equals(currTile, prevTile)) {
          byte[] packet = dataPacket(currTile, x, y, w, h, true);

          out.write(packet);

          tiles[tilePointer] = currTile;
        }
        tilePointer++;
        x += w;
      }
      y += h;
    }
    out.flush();
  }

  public byte[] openWindowPacket() {
    int length = 20;
    int code = 0x0;
    int id = 0x0001;

    // createPacketHeader reads rs, so this packet must be built before any other.
    rs = new RTPStream(101);

    byte[] b = createPacketHeader(code, id, length, false);

    return b;
  }

  public byte[] resizeWindowPacket() {
    int length = 36;
    int code = 0x2;
    int id = 0x0001;
    // Dimensions start right after the 22-byte header and take 16 bytes, so length 36 gives a
    // 38-byte packet.
    int x = 22;

    byte[] b = createPacketHeader(code, id, length, false);
    b = createWindowDimensions(b, 0, 0, imageWidth, imageHeight, x);

    return b;
  }

  public byte[] dataPacket(byte[] buffer, int l, int t, int w, int h, boolean isMarker) {
    int length = 36+buffer.length;
    int code = 0x3;
    int id = 0x0001;
    int x = 22;

    byte[] b= createPacketHeader(code, id, length, isMarker);
    b= createWindowDimensions(b, l, t, w, h, x);
    // Tile bytes follow the four dimension ints, from offset 38 to the end.
    x = 38;
    for (int i = 0 ; i < buffer.length;i++) {
      b[x+i] = buffer[i];
    }

    return b;
  }

  public byte[] createPacketHeader(int code, int id,int length, boolean isMarker) {
    // The stored length excludes its own two bytes, so the array is two longer; all fields are
    // big-endian.
    byte[] b = new byte[length+2];
    int x = 14;

    // The marker flag is passed to rs before its header is fetched, and only its first 12 bytes
    // are copied.
    rs.isMarker(isMarker);
    byte[] header = rs.getRTPHeader(0);
    //first two bytes are length
    b[0]= (byte)(0xff & length>>8);
    b[1]= (byte)(0xff & length);

    //two bytes length, 12 bytes header, 8bytes code/id
    System.arraycopy(header,0,b,2,12);
    b[x++]= (byte)(0xff & code>>24);
    b[x++]= (byte)(0xff & code>>16);
    b[x++]= (byte)(0xff & code>>8);
    b[x++]= (byte)(0xff & code);

    b[x++]= (byte)(0xff & id>>24);
    b[x++]= (byte)(0xff & id>>16);
    b[x++]= (byte)(0xff & id>>8);
    b[x++]= (byte)(0xff & id);

    return b;
  }

  /**
   * Writes four big-endian ints from offset x, filling b in place and returning it.
   */
  public byte[] createWindowDimensions(byte[]b, int left, int top, int width, int height, int x) {
    b[x++]= (byte)(0xff & left>>24);
    b[x++]= (byte)(0xff & left>>16);
    b[x++]= (byte)(0xff & left>>8);
    b[x++]= (byte)(0xff & left);

    b[x++]= (byte)(0xff & top>>24);
    b[x++]= (byte)(0xff & top>>16);
    b[x++]= (byte)(0xff & top>>8);
    b[x++]= (byte)(0xff & top);

    b[x++]= (byte)(0xff & width>>24);
    b[x++]= (byte)(0xff & width>>16);
    b[x++]= (byte)(0xff & width>>8);
    b[x++]= (byte)(0xff & width);

    b[x++]= (byte)(0xff & height>>24);
    b[x++]= (byte)(0xff & height>>16);
    b[x++]= (byte)(0xff & height>>8);
    b[x++]= (byte)(0xff & height);

    return b;
  }


  public byte[] imageToByteArray(BufferedImage bi) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream(10000);
    try {
      // On a write failure the error is logged and whatever bytes were written, possibly none, are
      // returned.
      ImageIO.write(bi, "PNG", baos);
    } catch (IOException e) {
      logger.error(e);
    }
    return baos.toByteArray();
  }

  // compares every byte
  public boolean equals(byte[] array1, byte[] array2) {
    if (array1.length != array2.length) return false;
    for (int i = 0; i < array1.length; i++) {
      if (array1[i] != array2[i]) return false;
    }
    return true;
  }

}
