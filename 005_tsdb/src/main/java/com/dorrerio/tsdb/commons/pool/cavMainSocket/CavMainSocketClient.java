/*
 * Wraps one blocking TCP connection to the TSDB server and exchanges one request and one reply per
 * execute call. The host/port constructor connects with the configured timeout, uses the same
 * value as the read timeout, and opens the buffered data streams that execute writes and reads.
 * Replies are framed by a 4-byte little-endian size. I/O problems map to SocketClientException
 * codes 111 (broken), 112 (timeout) or 113 (bad size).
 */
package com.dorrerio.tsdb.commons.pool.cavMainSocket;

import com.dorrerio.tsdb.exception.SocketClientException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CavMainSocketClient {

    private final Logger log = LogManager.getLogger(CavMainSocketClient.class);
	private Socket client;
	DataInputStream input;
	DataOutputStream output;
	/**
	 * Remote port after connecting, -1 before that; the request task prints it in its diagnostics.
	 */
	private int socketAddressVal = -1;

    /**
     * Creates an unconnected client; execute needs the streams that only the host/port constructor
     * opens.
     */
    public CavMainSocketClient() {
    	
    }
    
    
    public CavMainSocketClient(String host, int port) {
        create(host, port);
    }

    /**
     * Any IOException while connecting or opening the streams is rethrown as code 110, so the
     * two-argument constructor either returns a connected client or throws.
     */
    private void create(String host, int port) {
    	boolean connectionCreated = true;
        try {
        	SocketAddress socketAddress = new InetSocketAddress(host, port);
        	client = new Socket();
        	client.connect(socketAddress, CavMainSocketConfiguration.getTimeoutInMS());
        	socketAddressVal = client.getPort();
            // The same timeout bounds each blocking read, so a silent server makes execute raise
            // SocketTimeoutException; Nagle is turned off so small requests go out at once.
            client.setSoTimeout(CavMainSocketConfiguration.getTimeoutInMS());
            client.setTcpNoDelay(true);
            client.setKeepAlive(true);
            input = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            output = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
            output.flush();
        } catch (IOException ex)  {
        	connectionCreated =  false;
        	log.error("The new socket connection couldnt be created at Host {} for port {} due to exception {} " , host , port , ex);
          throw new SocketClientException(500, 110, "Connection with TSDB could not be established.","The new socket connection couldnt be created. Host:" + host+", Port:" + port , ex); 
        }
    }

    public int getSocketAddressVal() {
		return socketAddressVal;
	}


	public void setSocketAddressVal(int socketAddressVal) {
		this.socketAddressVal = socketAddressVal;
	}


	/**
	 * Returns the reply as its 4 size bytes followed by messageSize body bytes: a header of 100
	 * yields a 104-byte array, read in chunks of at most 8192 bytes.
	 */
	public byte[] execute(byte[] message){
    	try {
            output.write(message, 0, message.length);
            // The output stream is buffered, so this flush is what puts the request on the wire
            // before the reply is awaited.
            output.flush();
         
         byte[] headerPartOfResp = new byte[4];
         // readFully waits for all 4 bytes, which may arrive in separate segments.
         input.readFully(headerPartOfResp);
         int readBytes = headerPartOfResp.length;
         
         ByteBuffer wrapped = ByteBuffer.wrap(headerPartOfResp);
         wrapped.order(ByteOrder.LITTLE_ENDIAN);
         int messageSize = wrapped.getInt();
         // A zero or negative size is treated as a broken connection (111), which readData1 in
         // CavMainDataRequestTask retries.
         if (messageSize <= 0) {
           log.info("Message Size recieved from TSDB in Response: {}, read bytes : {}, connection details :{}", messageSize,readBytes,client.toString());
           
           throw new SocketClientException(500, 111, "TSDB Broken Connection", "Connection is broken to TSDB.");
         }
         // Keeps the body size plus the 4 header bytes within int range.
         if (messageSize > Integer.MAX_VALUE - 4) {
           log.info("Message Size recieved from TSDB in Response: {}, read bytes : {}, connection details :{}", messageSize,readBytes,client.toString());
           throw new SocketClientException(500, 113, "TSDB response parse error", "Invalid message size received from TSDB: " + messageSize);
         }
         
         byte[] messageRec = null; 
         if(messageSize > 0){
           byte[] chunk = new byte[Math.min(messageSize, 8192)];
           ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length + 4);
           received.write(headerPartOfResp, 0, 4); // 4 extra bytes keep the size header at the start
           int read = 0 ;
           int numberOfReads = 0;
           // A read may return fewer bytes than asked for, so the loop runs until the whole body
           // has arrived; -1 means the peer closed the connection in the middle of a reply.
           while(read < messageSize) {
             int count = input.read(chunk, 0, Math.min(chunk.length, messageSize - read));
             if (count < 0)
               throw new SocketClientException(500, 111, "TSDB Broken Connection", "Connection is broken to TSDB.");
             received.write(chunk, 0, count);
             read += count;
             numberOfReads++;
           }
           messageRec = received.toByteArray();
           if(log.isDebugEnabled())
             log.debug("Number of message read -- {}", numberOfReads);
         }
         
        return messageRec;
    	} catch (SocketClientException e) {
    		throw e;
    	} catch(SocketTimeoutException ioex){
    	    log.error("Exception message - {} , socekt exception - {}",ioex.getMessage(), ioex);
    		throw new SocketClientException(504, 112, "TSDB connection timeout", "Connection timeout received from TSDB.", ioex); 
		} catch(IOException  ioex){
            log.error("Exception message - {} , I/O exception - {}",ioex.getMessage(), ioex);
			throw new SocketClientException(500, 111, "TSDB Broken Connection", "Exception in sending the message to the socket.", ioex);
		}
    }

    
	/**
	 * Nulls client even if closing fails, so a second call does nothing.
	 */
	public void close() {
		if (client != null) {
			try {
				client.close();
			} catch (IOException ioex) {
				log.error("The socket client couldnt be close " , ioex);
			} finally {
				client = null;
			}
		}
	}
    
    /**
     * Probes the remote host with isReachable for up to 1000 ms instead of checking the socket
     * itself; any IOException counts as invalid.
     */
    public boolean isValid(){
    	if (client != null){
    		try {
    			long startTime = System.currentTimeMillis();
    			boolean reachable = client.getInetAddress().isReachable(1000);
    			log.info("socket.getInetAddress().isReachable : {}, time taken: {}", reachable, (System.currentTimeMillis() - startTime));
				return reachable;
			} catch (IOException e) {
				return false;
			}
        } else {
        	return false;
        }
    }
    
    /**
     * Pool lifecycle hooks that only write a debug log.
     */
    public void activate(){
    	if(log.isDebugEnabled())
    		log.debug("... Activating socket ...");
    }
    
    public void desactivate(){
    	if(log.isDebugEnabled())
    		log.debug("... Deactivating socket ...");
    }

}
