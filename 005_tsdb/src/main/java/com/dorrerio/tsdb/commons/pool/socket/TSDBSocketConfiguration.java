/*
 * Holds the TSDB socket client settings as static state, filled once by the static initializer
 * when the class is first used. The initializer loads the "application" resource bundle, first
 * from NS_WDIR/webapps/sys/ and otherwise from the classpath. It parses each setting with its own
 * fallback and then reads the port from NS_WDIR/QueryHead/.port. Callers read the values through
 * static getters. getPortFromFile can be called again later to pick up a new port, and a few
 * setters change retry, sleep, buffer and dump settings at run time.
 */
package com.dorrerio.tsdb.commons.pool.socket;

import com.dorrerio.tsdb.commons.pool.cavMainSocket.CavMainSocketClient;
import com.dorrerio.tsdb.util.TSDBConstant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TSDBSocketConfiguration {

	private static final Logger log = LogManager.getLogger(CavMainSocketClient.class);
	/**
	 * Fixed pool of one thread, so submitted tasks run one at a time, in submission order, on the
	 * same worker.
	 */
	public static ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);

	private static ResourceBundle rb;
	/**
	 * Private and assigned only here, so getHostAddress always returns the loopback address.
	 */
	private static String hostAddress = "127.0.0.1";

	/**
	 * Stays 0 until a .port file is read successfully; getPortFromFile may replace it later at run
	 * time.
	 */
	private static int port;
	/**
	 * This field, maxConnections and timeoutInMS have no fallback, so a missing or unparsable key
	 * leaves them at 0.
	 */
	private static int totalExecutorThreads;
	private static int maxConnections;
	private static int timeoutInMS;
	private static int maxConnRetry;	
	private static long connMaxthreadSleepMs;
	public static int sMetaNameVersion;
	private static int bufferSize;
	private static int dumpReqOnError;
	private static int bufferSizeDivider = TSDBConstant.BUFFER_SIZE_DIVIDER_DEFAULT_VALUE;

	/**
	 * Loads the settings from application.properties and reads the port number from the .port file in query head
	 */
	static {		
             //to get the NS_WDIR path in case of Netstorm
             String path =System.getenv().get("NS_WDIR");
	     if(log.isDebugEnabled()) log.debug("application path :{}", path);

	     // application.properties is looked up in the sys folder first
		 String pathname = path + "/" + "webapps/sys/";
		 File file = new File(pathname);
		 URL url = null;

		 try {
			url = file.toURI().toURL();
			URL[] urls = new URL[1];
			urls[0] = url;

			// The loader is given a null parent, so it searches only this directory and the
			// bootstrap classes, not the application classpath.
			ClassLoader loader = new URLClassLoader(urls, null);
			// If no application properties file exists in that directory, getBundle throws
			// MissingResourceException, the catch below logs it and rb stays null.
			rb = ResourceBundle.getBundle("application", Locale.getDefault(), loader);
			if(log.isDebugEnabled()) log.debug("config file finds in {}", pathname);
		 } catch (Exception e) {
			log.error("Exception in finding config file in "+ pathname+ " so loading it from TSDB: ", e.getCause() == null ? e : e.getCause());
		 }

		 if(rb == null)
		 {
	 	    log.info("config file not find in {} so loading it from TSDB.", pathname);
		 	// This call is not wrapped in try: if the classpath has no application bundle either,
		 	// the MissingResourceException propagates and class initialization fails with
		 	// ExceptionInInitializerError.
		 	rb = ResourceBundle.getBundle("application");
		 }

  	     // Each setting is parsed in its own try so one bad key does not affect the rest.
  	     // getString throws MissingResourceException for an absent key, and parseInt throws on
  	     // text with surrounding spaces; both land in the catch.
  	     try {
	    	// getting maximum allowed connect
			maxConnections = Integer.parseInt(rb.getString("tsdb.server.maxcon"));
 		 } catch (Exception e) {
 			log.error("TSDB max connection keyword tsdb.server.maxcon  not found in application.properties file");
 		 }

	     try {
		    totalExecutorThreads = Integer.parseInt(rb.getString("tsdb.executor.maxthreads"));
	     } catch (Exception e) {
  	        log.error("TSDB totalExecutorThreads keyword tsdb.executor.maxthreads  not found in application.properties file");
	     }
		   
	     try {
		    // The field initializer is always replaced, either by the property or by
		    // TSDBConstant.BUFFER_SIZE_DIVIDER_DEFAULT_VALUE.
		    setBufferSizeDivider(Integer.parseInt(rb.getString("bufferSizeDivider")));
		} catch (Exception e) {
			log.error("TSDB bufferSizeDivider keyword not found in application.properties file");
			setBufferSizeDivider(TSDBConstant.BUFFER_SIZE_DIVIDER_DEFAULT_VALUE);
		}
	     
	     try {
			timeoutInMS = Integer.parseInt(rb.getString("tsdb.server.timeoutinms"));
 		 } catch (Exception e) {
  			log.error("TSDB timeoutInMS keyword tsdb.server.timeoutinms  not found in application.properties file");
  		 }
	    
	     try {
	        // getting connection thread sleep time(IN ms)
		    connMaxthreadSleepMs = Long.parseLong(rb.getString("tsdb.server.con.sleep_ms"));
	     } catch (Exception e) {
	        log.error("TSDB connMaxthreadSleepMs keyword tsdb.server.con.sleep_ms not found in application.properties file");
	        // Fallback sleep of 1000 ms between connection attempts when the key is absent or not
	        // a number.
	        connMaxthreadSleepMs = 1000;
	     }

	     try {
	        // getting max permanent thread retry 
		    maxConnRetry = Integer.parseInt(rb.getString("tsdb.server.con.maxconn.retry"));
		 } catch (Exception e) {
			log.error("TSDB maxConnRetry keyword tsdb.server.con.maxconn.retry not found in application.properties file");
			// Fallback of 10 retries when the key is absent or not a number.
			maxConnRetry = 10;				  
		 }

		 try 
		 {
		    sMetaNameVersion = Integer.parseInt(rb.getString("S_META_NAME_VERSION"));
		 } catch(Exception e) {
		    log.error("TSDB sMetaNameVersion keyword S_META_NAME_VERSION not found in application.properties file so setting its default value which is 2");
		    sMetaNameVersion = 2;
		}

		// representing dump the msgs on error or not
		try {
		    dumpReqOnError = Integer.parseInt(rb.getString("tsdb.server.dumpReqOnError"));
		} catch(Exception e) {
		    log.error("TSDB dumpReqOnError keyword tsdb.server.dumpReqOnError not found in application.properties file so setting its default value which is 0");
		    dumpReqOnError = 0;
		}
		
		try {
  		   // Unlike the other keys, this value is trimmed before parsing and raised to at least
  		   // 64000. For example "32768" becomes 64000, " 128000 " becomes 128000, and "abc" goes
  		   // to the catch and also gives 64000.
  		   String keyValue = rb.getString("tsdb.server.buffersize");
  		   if(keyValue != null) {
  			 bufferSize = Integer.parseInt(keyValue.trim());
  			   if(bufferSize < 64000)
  				 bufferSize = 64000; 
  		   } else {
    		    log.error("TSDB bufferSize keyword TSDB_SERVER_BUFFER_SIZE(tsdb.server.buffersize) not found in application.properties file");
    		    bufferSize = 64000;
  		   }
  		  
  		} catch(Exception e) {
  			log.error("TSDB bufferSize keyword TSDB_SERVER_BUFFER_SIZE(tsdb.server.buffersize) not found in application.properties file");
  			bufferSize = 64000;		   
  		}
		
		// The port is read last, after all bundle settings, from the same NS_WDIR root.
		String pathNameForPort = getPortFilePath(path);
		if (log.isDebugEnabled()) log.debug("TSDB port file path  :{}", pathNameForPort);
		getPortFromFile(pathNameForPort);
		if(log.isDebugEnabled()) log.debug("hostAddress: {}, port:{}, maxConnections:{}, totalExecutorThreads:{}, timeoutInMS:{}", hostAddress, port, maxConnections, totalExecutorThreads, timeoutInMS);
  }
	
	/**
	 * Throws so that even reflective construction fails; the class is used only through its static
	 * members.
	 */
	private TSDBSocketConfiguration(){
		throw new IllegalAccessError("TSDBSocketConfiguration class cannot be instantiated.");
	}
	
	/**
	 * This method returns the file path,from where port number can be read
	 * @param path netstorm path
	 * @return String 
	 */
	static String getPortFilePath(String path) {
		
		// Plain concatenation: "/opt/ns" gives "/opt/ns/QueryHead/.port", and a trailing slash in
		// the input gives a double slash.
		return path + "/" + "QueryHead/" + ".port";
	}

	/**
	 * This method reads the port number from .port file in query head
	 * @param path netstorm wdir path
	 */
	public static void getPortFromFile(String path) {

		// Only the first line is used, after trimming. On an empty file or any caught failure the
		// previous port is kept.
		Integer port = null;
		File file = new File(path);
		// A missing file is only logged and the current port is kept.
		if (file.exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(file)))
			{
				String line = br.readLine();
				if (line == null) {
					log.error("port file is empty at path - {}", path);
					return;
				}
				String val = line.trim();
				log.info("TSDB port  from TR file - {}", val);
				if(log.isDebugEnabled()) log.debug("TSDB port  from query head .port file - {}", val);
				// For example a first line of " 8080 " is trimmed and parsed to 8080, while
				// "8080x" throws NumberFormatException, which is caught below.
				port = Integer.parseInt(val);
				if (port != null) {
					// The local variable shadows the field, so the class name is needed to assign
					// the static port.
					TSDBSocketConfiguration.port = port;
					if (log.isDebugEnabled())
						log.debug("Final TSDB port  - {}", port);
				}
				
			} catch (FileNotFoundException e1) {
				log.error("file not found at path - {}", path);
				e1.printStackTrace();
			} catch (IOException e) {
				log.error("Exception occurred for input and output.");
				e.printStackTrace();
			} catch(NumberFormatException nE){
				log.error("not able to parse port -", nE);
				nE.printStackTrace();
			}
		}
		else{
			log.error("file doesnt exist at path - {}", path);
		}
	}
	
	/* Read test run number from config file */
	public static String getTestRunNumber(String path) {
	  try {
    	Properties configProp = new Properties();
    	// For path "/opt/ns" this reads "/opt/ns/webapps/sys/config.ini".
    	String configPath = path + "/" + "webapps/sys/" + "config.ini";
	    File configFile = new File(configPath);
	    try (FileInputStream configStream = new FileInputStream(configFile)) {
	      configProp.load(configStream);
	    }
	    // Returns null when the file loads but has no nde.testRunNum key; "-1" comes only from
	    // exceptions such as a missing or unreadable file.
	    return configProp.getProperty("nde.testRunNum");
	  } catch (Exception ex) {
	    log.error("exception in getting test run number - {}", ex);
	    return "-1";
	  }
	}

	public static String getHostAddress() {
		return hostAddress;
	}
	public static int getPort() {
		return port;
	}
	public static int getTotalExecutorThreads() {
		return totalExecutorThreads;
	}
	public static int getMaxConnections() {
		return maxConnections;
	}
	public static int getTimeoutInMS() {
		return timeoutInMS;
	}
	public static int getMaxConnRetry() {
		return maxConnRetry;
	}
	/**
	 * Setters change shared static state that every later getter call sees, and they apply no
	 * range checks.
	 */
	public static void setMaxConnRetry(int maxConnRetry) {
		TSDBSocketConfiguration.maxConnRetry = maxConnRetry;
	}
	public static long getConnMaxthreadSleepMs() {
		return connMaxthreadSleepMs;
	}
	public static void setConnMaxthreadSleepMs(long connMaxthreadSleepMs) {
		TSDBSocketConfiguration.connMaxthreadSleepMs = connMaxthreadSleepMs;
	} 
	public static int getBufferSize() {
		return bufferSize;
	}
	public static void setBufferSize(int bufferSize) {
		TSDBSocketConfiguration.bufferSize = bufferSize;
	}
	
	/**
	 * returns 1 or 0 to represent dump on error or not. 1 represent dump on error.
	 * @return the dump on error flag
	 */
	public static int getDumpReqOnError() {
	    return dumpReqOnError;
	}
	/**
	 * set dump on error or not. 1 means dump on error.
	 * @param dumpReqOnError
	 */
	public static void setDumpReqOnError(int dumpReqOnError) {
	    TSDBSocketConfiguration.dumpReqOnError = dumpReqOnError;
	}
	/**
	 * @return the bufferSizeDivider
	 */
	public static int getBufferSizeDivider() {
		return bufferSizeDivider;
	}
	/**
	 * @param bufferSizeDivider the bufferSizeDivider to set
	 */
	public static void setBufferSizeDivider(int bufferSizeDivider) {
		TSDBSocketConfiguration.bufferSizeDivider = bufferSizeDivider;
	}
}
