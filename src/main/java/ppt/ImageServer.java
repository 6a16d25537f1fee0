package ppt;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;
import net.contentobjects.jnotify.JNotifyListener;

import org.apache.log4j.Logger;

/**
 * Watches an image directory and streams each newly created image to the connected clients
 */

public class ImageServer extends Thread implements JNotifyListener {
    /**
     * Logger shared by the static main and the server thread.
     */
    static Logger logger = Logger.getLogger(ImageServer.class);
    static int port;

    /**
     * Filled in run(). fileCreated walks this list to push each new image, so it is synchronized.
     */
    static List clients = Collections.synchronizedList(new ArrayList());
    BufferedImage currentImage;

    public static void main(String[] args) {
        if(args.length!=2){
                System.out.println("Image dirctory and port must be specified. Exiting...");
                return;
        }

        String  imgDir =args[0];
        port = Integer.parseInt(args[1]);
        File dir = new File(imgDir);

        
        //********DELETE EXISTING FILES*************
		if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                // Only files whose names start with `Img' are returned.
                FilenameFilter filter = new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.startsWith("Img");
                    }
                };
                children = dir.list(filter);

                //e.g. Img0001.jpg removed.

                for (int i=0; i<children.length; i++) {
                    File delFile = new File(imgDir + "/" + children[i]);
                    if (delFile.exists()){
                    	logger.info("Before presentation Img deleted " + delFile.getAbsolutePath());
                    	delFile.delete();
                    	logger.info("File deleted " + delFile.getAbsoluteFile());
                    }
                }
            }
        }
      //***************************************************
        
        ImageServer server= new ImageServer();
        // The accept thread starts before the watch is added. Files created before addWatch
        // returns produce no event.
        server.start();
		// Only creation events in imgDir itself are watched, not subdirectories.
		int mask = JNotify.FILE_CREATED;
		boolean watchSubtree = false;

		// add actual watch
		try {
			JNotify.addWatch(imgDir, mask, watchSubtree, server);
		} catch (JNotifyException e) {
			logger.error(e,e);
			// Without the watch no image would ever be sent, so the process exits.
			System.exit(1);
		}
	}


    public void run(){
        ServerSocket srvr = null;
        try {
            srvr = new ServerSocket(port);
        }  catch (Exception e) {
            logger.error("Socket Exception",e);
            // Without a listening socket the server cannot work, so the process exits.
            System.exit(0);
        }

        while (true){
            try {
                Socket skt = srvr.accept();
                skt.setTcpNoDelay(true);
                skt.setKeepAlive(true);
                logger.debug("NEW CONNECTION " + skt);
                // A new client is handed the latest image so it does not wait for the next file.
                // Before any file arrives, that image is null.
                clients.add(new ImageStreamer(skt.getOutputStream(), currentImage));
            }  catch (Exception e) {
                logger.error("Socket Exception",e);
            }
        }
    }


	public void fileCreated(int wd, String rootPath, String name) {
        logger.info("New file: " + rootPath + "/" + name);
        //create a BufferedImage, set it to be the currentImage, tell the ImageStreamer to send it.

        BufferedImage bi = null;
        int timeoutCount = 0;
        File fileImage = new File(rootPath+"/"+name);
        // Retries every 100 ms, for at most 31 reads (about 3 s). A null result from
        // ImageIO.read, such as a file still being written, is retried the same way as an
        // IOException.
        while (bi == null && timeoutCount <=30) {
            try{
                if (timeoutCount > 0)
                    Thread.sleep(100);
                timeoutCount +=1;
                bi = ImageIO.read(fileImage);
            }
            catch(IOException e){
                logger.warn("File "+name+" is not available, waiting...");
                bi = null;
            }
            catch(InterruptedException e){
                break;
            }
        }
        if (bi==null){
            logger.error("Unable to read file " + rootPath+"/"+name);
            return;
        }

        logger.info("Got new image: " + rootPath+"/"+name);
        // The image is stored before it is pushed, so later connections also receive it.
        this.currentImage = bi;
        for (int i=0; i< clients.size(); i++){
            ImageStreamer streamer = (ImageStreamer) clients.get(i);
            streamer.setImage(bi);
        }
	}

	/**
	 * Only creation events matter. Deleting, modifying or renaming a file leaves the current image
	 * unchanged.
	 */
	public void fileDeleted(int wd, String rootPath, String name) {

	}

	public void fileModified(int wd, String rootPath, String name) {

	}

	public void fileRenamed(int wd, String rootPath, String oldName,
			String newName) {

	}
}
