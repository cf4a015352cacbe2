/*
 * Sends one length-prefixed binary request held in a ByteBuffer to the TSDB server over a pooled
 * CavMainSocketClient and returns the reply as a little-endian ByteBuffer, LZ4-inflating the body
 * when bit 8 of the reply's flag byte is set. Each read builds a CavMainSocketHelper for the
 * configured host and for the port chosen by testRunNum, borrows a client, calls execute, then
 * returns the client to the pool and closes it. readData makes a single attempt. readData1 loops,
 * sleeping and retrying on broken connections (code 111) and on the server's recovery-mode reply
 * (opCode 999 carrying 5004/503).
 */
package com.dorrerio.tsdb.commons.pool.cavMainSocket;

import com.dorrerio.tsdb.exception.SocketClientException;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds one request buffer, which must start with the request's int size at position 0, because
 * both read methods read that size with getInt before resetting the position.
 */
public class CavMainDataRequestTask {
  private static final Logger log = LogManager.getLogger(CavMainDataRequestTask.class);
  
  /**
   * Request to send; its first int is the body length without the 4-byte prefix, read in whatever
   * byte order the caller gave the buffer.
   */
  ByteBuffer byteBuffer;
  /**
   * Selects the port through CavMainSocketConfiguration.getPort; stays -1 when the three-argument
   * constructor is used.
   */
  int testRunNum = -1;
  /**
   * Field initializers run before either constructor body, so the first constructor keeps these
   * configured defaults while the second overwrites them.
   */
  int maxRetry = CavMainSocketConfiguration.getMaxConnRetry();
  /**
   * Default recovery budget for readData1: with maxRetry 3 and a sleep of 1000 ms it is 3000 ms,
   * which allows three recovery-mode retries and gives up on the fourth 503 reply.
   */
  long recovery_timeout_msec = maxRetry * CavMainSocketConfiguration.getConnMaxthreadSleepMs();
  
  public CavMainDataRequestTask(ByteBuffer byteBuffer, int testRunNum) {
    this.byteBuffer = byteBuffer;
    this.testRunNum = testRunNum;
  }
  
  public CavMainDataRequestTask (ByteBuffer byteBuffer, int max_retry, long recovery_timeout) {
    this.byteBuffer = byteBuffer;
    this.maxRetry = max_retry;
    this.recovery_timeout_msec = recovery_timeout;
  }
  
  /**
   * Single attempt that returns repBuffer. It is still null if a SocketClientException was thrown
   * before the reply was wrapped, because that exception is logged and its connection invalidated
   * instead of being rethrown.
   */
  public ByteBuffer readData() {
    byte[] result = null;
    CavMainSocketHelper socketHelper = null;
    CavMainSocketClient clientSock = null;
    ByteBuffer repBuffer = null;
    
    if (log.isDebugEnabled())
      log.debug("readData method called...");

    try {
      // Every call creates a new helper and with it a new pool; a failure there is a
      // RuntimeException and ends up as code 110 below.
      socketHelper = CavMainSocketHelper.getInstance(CavMainSocketConfiguration.getHostAddress(), CavMainSocketConfiguration.getPort(testRunNum));
      System.out.println("11111wait for respose"+CavMainSocketConfiguration.getPort(testRunNum));
      clientSock = socketHelper.getSocket();
      System.out.println("2222222wait for respose");
      if (clientSock == null) {
        if (log.isDebugEnabled())
          log.debug("TSDB Connection not created.");
        throw new SocketClientException(500, 110, "Connection with TSDB could not be established.", "Client connection not created.");
      }
      // The stored size excludes its own 4-byte prefix, so a size of 60 means 64 bytes are sent.
      // getInt advances the position, so the position is reset to 0 before the whole message is
      // copied.
      int dataMessageSize = byteBuffer.getInt() + 4;//4 is added as we are adding 4 bytes to send request size
      
      if (log.isDebugEnabled())
        log.debug("Connection created with Request message data Size: {}..", dataMessageSize);
      
      byte[] bytes = new byte[dataMessageSize];
      byteBuffer.position(0);
      
      byteBuffer.get(bytes, 0, bytes.length);
      if (log.isDebugEnabled())
        log.debug("Bytebuffer Position after reading data from ByteBuffer before sending it to TSDB, position :{}", byteBuffer.position());
      System.out.println("33333333333wait for respose"+clientSock.getSocketAddressVal());
      // execute returns the 4 size bytes followed by exactly that many body bytes.
      result = clientSock.execute(bytes);
      System.out.println("wait for respose"+clientSock.getSocketAddressVal());
      repBuffer = ByteBuffer.wrap(result);
      
      if (log.isDebugEnabled())
        log.debug("ByteBuffer Size recieved Before Decompressiion: {}", repBuffer.limit());
      
      // Reply header fields are little-endian: the size at offset 0, the opCode at 4 and the flag
      // byte at absolute offset 7, a read that does not move the position.
      repBuffer.order(ByteOrder.LITTLE_ENDIAN);
      int respMessageSize = repBuffer.getInt();
      
      short opCode = repBuffer.getShort();
      
      byte respCompressFlag = repBuffer.get(7);
      
      // Rewinds so the compression branch and the caller both read from the start.
      repBuffer.position(0);
      
      if (log.isDebugEnabled())
        log.debug("respMessageSize: {}, respCompressFlag : {} , opCode:{}", respMessageSize, respCompressFlag, opCode);
      
      // Bit 8 marks an LZ4 body. A flag of 0x0C (12) is inflated, but because of the > 0 test a
      // flag with its top bit set, such as 0x88 read as -120, is left as is.
      if (respCompressFlag > 0 && (respCompressFlag & 8) == 8) {
        // The leading size counts only the bytes after it, so 4 is added to get the total: a size
        // of 96 gives 100 bytes, which is a 32-byte header and 68 compressed bytes.
        int responseMsgSize = repBuffer.getInt()+4; //As TSDB is not adding size(4 bytes) in first four bytes of response.
        repBuffer.position(0);
        byte[] messageHeader = new byte[32];
        repBuffer.get(messageHeader, 0, messageHeader.length);
        
        //size of datasize - header
        byte[] compressedArray = new byte[responseMsgSize-32];
        if (log.isDebugEnabled())
          log.debug("compressedArray:{}", compressedArray.length);
        
        repBuffer.get(compressedArray, 0, compressedArray.length);
        
        byte[] uncomressedLZ4ByteBuffer = TSDBUtils.uncomressedLZ4ByteBuffer(compressedArray);
        if (log.isDebugEnabled())
          log.debug("uncomressedLZ4ByteBuffer: {}", uncomressedLZ4ByteBuffer);
        
        // The result keeps the original 32-byte header, including its old size and flag values,
        // followed by the inflated body.
        byte[] finalArray = new byte[messageHeader.length + uncomressedLZ4ByteBuffer.length];
        System.arraycopy(messageHeader, 0, finalArray, 0, messageHeader.length);
        System.arraycopy(uncomressedLZ4ByteBuffer, 0, finalArray, messageHeader.length, uncomressedLZ4ByteBuffer.length);
        repBuffer = ByteBuffer.wrap(finalArray);
        repBuffer.order(ByteOrder.LITTLE_ENDIAN);
      }
    } catch (SocketClientException ioe) {
      // The connection is invalidated so the pool discards it. Control then passes to finally and
      // the method returns whatever repBuffer holds.
      log.error("Socket Error ", ioe);
      if(socketHelper != null)
        socketHelper.invalidateObject(clientSock);
      log.error("SocketClientException occured with Error code= " +ioe.getCode(),ioe);
    } catch (RuntimeException rte) {
      // Reached by pool creation or borrow failures, which the helper wraps in RuntimeException,
      // and by other unchecked errors such as buffer underflow while parsing.
      log.error("RuntimeException Error ", rte);
      throw new SocketClientException(500, 110, "Connection with TSDB could not be established.", "Test was not running.", rte);
    } catch (TSDBException ioe) {
      log.error("TSDBException Error ", ioe);
      throw new SocketClientException(ioe.getHttpCode(), ioe.getCode(), ioe.getMessage(), ioe.getDetailedMessage(), ioe);
    } catch (Exception e) {
      // Any other checked exception is reported as a parse error, code 113, after the connection
      // is invalidated.
      log.error("Exception Occured ...", e);
      if(socketHelper != null)
        socketHelper.invalidateObject(clientSock);
      throw new SocketClientException(500, 113, "TSDB response parse error", "error whlie reading data in thread: " + e.getMessage(), e);
    } finally {
      // Runs on every path once the helper exists. clientSock may be null here, and any exception
      // from returning or closing it is ignored.
      if(socketHelper != null) {
        socketHelper.logStatus();
        try {
          socketHelper.returnSocket(clientSock);
          System.out.println("going to sleep"+clientSock.getSocketAddressVal());
          clientSock.close();
        } catch (Exception e) {
        }
      }
		}
    return repBuffer;
  }


  /**
   * Retrying variant: the do-while repeats the whole borrow, send and parse cycle while reTry is
   * set, and byteBuffer is rewound to 0 before each retry so the size prefix is read again.
   */
  public ByteBuffer readData1() {
    byte[] result = null;
    CavMainSocketHelper socketHelper = null;
    CavMainSocketClient clientSock = null;
    ByteBuffer repBuffer = null;
    boolean reTry = false;
    int retryCount =0;
    long elapsed_msec = 0l;
    
    try {
    do {
    
    if (log.isDebugEnabled())
      log.debug("readData method called...");

    try {
      // Cleared at the top of each pass, so a retry only happens when a branch below sets it
      // again.
      reTry = false;
      socketHelper = CavMainSocketHelper.getInstance(CavMainSocketConfiguration.getHostAddress(), CavMainSocketConfiguration.getPort(testRunNum));
      System.out.println("11111wait for respose"+CavMainSocketConfiguration.getPort(testRunNum));
      clientSock = socketHelper.getSocket();
      System.out.println("2222222wait for respose");
      if (clientSock == null) {
        if (log.isDebugEnabled())
          log.debug("TSDB Connection not created.");
        throw new SocketClientException(500, 110, "Connection with TSDB could not be established.", "Client connection not created.");
      }
      int dataMessageSize = byteBuffer.getInt() + 4;//4 is added as we are adding 4 bytes to send request size
      
      if (log.isDebugEnabled())
        log.debug("Connection created with Request message data Size: {}..", dataMessageSize);
      
      byte[] bytes = new byte[dataMessageSize];
      byteBuffer.position(0);

      byteBuffer.get(bytes, 0, bytes.length);
      if (log.isDebugEnabled())
        log.debug("Bytebuffer Position after reading data from ByteBuffer before sending it to TSDB, position :{}", byteBuffer.position());
      System.out.println("33333333333wait for respose"+clientSock.getSocketAddressVal());
      result = clientSock.execute(bytes);
      System.out.println("wait for respose"+clientSock.getSocketAddressVal());
      repBuffer = ByteBuffer.wrap(result);

      if (log.isDebugEnabled())
        log.debug("ByteBuffer Size recieved Before Decompressiion: {}", repBuffer.limit());

      repBuffer.order(ByteOrder.LITTLE_ENDIAN);
      int respMessageSize = repBuffer.getInt();

      short opCode = repBuffer.getShort();

      byte respCompressFlag = repBuffer.get(7);

      repBuffer.position(0);

      if (log.isDebugEnabled())
        log.debug("respMessageSize: {}, respCompressFlag : {} , opCode:{}", respMessageSize, respCompressFlag, opCode);
      // opCode 999 is an error reply. Its int code sits at offset 40 and a short HTTP status at
      // 44, both counted from the position 0 set just above.
      if (opCode == 999) {
        int code;
        short httpCode;
        try {
          repBuffer.position(repBuffer.position() + 40);
          code = repBuffer.getInt();
          httpCode = repBuffer.getShort();
          repBuffer.position(0);
          // Only 5004 with 503 counts as recovery mode. Each such reply adds one sleep interval to
          // elapsed_msec, and retrying continues while that stays within recovery_timeout_msec.
          // Any other 999 reply falls through to the compression check and is returned.
          if (code == 5004 && httpCode == 503) {
            elapsed_msec += CavMainSocketConfiguration.getConnMaxthreadSleepMs();
            log.error("Error Occured from TSDB related to recovery mode  ," + opCode + " opcode sent by TSDB " +" and httpCode "+httpCode +" sleep time "+CavMainSocketConfiguration.getConnMaxthreadSleepMs()+" recovery_timeout_msec = "+recovery_timeout_msec + " elapsed_msec = "+ elapsed_msec+ " retryCount "+ retryCount+ " maxRetry "+maxRetry, "");
            if(elapsed_msec <= recovery_timeout_msec) {
              try {
                Thread.sleep(CavMainSocketConfiguration.getConnMaxthreadSleepMs());
              } catch (Exception e) {
              }
              reTry = true;
              // Rewound so the next pass reads the request size from the start again.
              byteBuffer.position(0);
            } else {
              reTry = false;
              log.error("Either Max Limit has been reached or no error related to Recovery progress with  code= " + code + "  Maxlimit="+maxRetry+" retrycount="+retryCount,"");
            }
          }
        } catch (Exception e) {
          // A failure while reading the error fields is only logged; processing continues with the
          // compression check.
          log.error("Exception occured during checking for Recovery progress  ", e);
        } finally {
          // The client is returned on every 999 reply and socketHelper is nulled, so the outer
          // finally does not return it a second time.
          if (socketHelper != null) {
            socketHelper.logStatus();
            try {
              socketHelper.returnSocket(clientSock);
            } catch (Exception e) {

            }
            socketHelper.logStatus();
            socketHelper = null;
          }
        }
      }

      if (respCompressFlag > 0 && (respCompressFlag & 8) == 8) {
        int responseMsgSize = repBuffer.getInt()+4; //As TSDB is not adding size(4 bytes) in first four bytes of response.
        repBuffer.position(0);
        byte[] messageHeader = new byte[32];
        repBuffer.get(messageHeader, 0, messageHeader.length);

        //size of datasize - header
        byte[] compressedArray = new byte[responseMsgSize-32];
        if (log.isDebugEnabled())
          log.debug("compressedArray:{}", compressedArray.length);

        repBuffer.get(compressedArray, 0, compressedArray.length);

        byte[] uncomressedLZ4ByteBuffer = TSDBUtils.uncomressedLZ4ByteBuffer(compressedArray);
        if (log.isDebugEnabled())
          log.debug("uncomressedLZ4ByteBuffer: {}", uncomressedLZ4ByteBuffer);

        byte[] finalArray = new byte[messageHeader.length + uncomressedLZ4ByteBuffer.length];
        System.arraycopy(messageHeader, 0, finalArray, 0, messageHeader.length);
        System.arraycopy(uncomressedLZ4ByteBuffer, 0, finalArray, messageHeader.length, uncomressedLZ4ByteBuffer.length);
        repBuffer = ByteBuffer.wrap(finalArray);
        repBuffer.order(ByteOrder.LITTLE_ENDIAN);
      }
    } catch (SocketClientException ioe) {

      log.error("Socket Error ", ioe);
      if (socketHelper != null)
        socketHelper.invalidateObject(clientSock);
      log.error("SocketClientException occured with Error code= " + ioe.getCode(), ioe);
      // a broken connection is retried until the retry limit is reached
      if (ioe.getCode() == 111 && retryCount < maxRetry) {
        // With maxRetry 3, failures seen at retryCount 0, 1 and 2 are retried and the fourth is
        // rethrown, so at most maxRetry + 1 attempts are made.
        try {
          log.error("Either connection broken error occuered or Recovery in progress with code= "+ ioe.getCode() +"  Maxlimit="+maxRetry+" retrycount="+retryCount,"");
          Thread.sleep(CavMainSocketConfiguration.getConnMaxthreadSleepMs());
        } catch (InterruptedException e) {
        }
        retryCount = retryCount + 1;
        reTry = true;
        byteBuffer.position(0);
      } else {
        log.error("Either Max Limit has been reached or no error related to connection broken and recovery with code= " + ioe.getCode() +"  Maxlimit="+maxRetry+" retrycount="+retryCount,"");
        reTry = false;
        // Rethrown from inside a catch clause, it bypasses the sibling catch clauses and leaves
        // the loop through the outer finally.
        throw ioe;
      }
    } catch (RuntimeException rte) {
      log.error("RuntimeException Error ", rte);
      // As in readData, unchecked failures, including pool setup and borrow errors, become code
      // 110 and end the loop.
      throw new SocketClientException(500, 110, "Connection with TSDB could not be established.", "Test was not running.", rte);
    } catch (TSDBException ioe) {
      log.error("TSDBException Error ", ioe);
      throw new SocketClientException(ioe.getHttpCode(), ioe.getCode(), ioe.getMessage(), ioe.getDetailedMessage(), ioe);
    } catch (Exception e) {
      log.error("Exception Occured ...", e);
      if (socketHelper != null)
        socketHelper.invalidateObject(clientSock);
      throw new SocketClientException(500, 113, "TSDB response parse error", "error whlie reading data in thread: " + e.getMessage(), e);
    }

    } while (reTry);
    } finally {
      // Acts only on the helper of the last pass, since a 999 reply nulls it. Exceptions from
      // returning, sleeping or closing are ignored.
      if(socketHelper != null) {
        socketHelper.logStatus();
        try {
          socketHelper.returnSocket(clientSock);
          Thread.sleep(10000);
          System.out.println("going to sleep"+clientSock.getSocketAddressVal());
          System.out.println("clientSock "+clientSock);
          clientSock.close();
        } catch (Exception e) {
        }
      }
    }
    // Holds the buffer of the final pass when the loop ends without an exception.
    return repBuffer;
  }
  
}
