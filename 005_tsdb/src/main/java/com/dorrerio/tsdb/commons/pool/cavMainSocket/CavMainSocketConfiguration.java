/*
 * Loads TSDB socket settings once, in a static initializer, from an "application" resource bundle
 * and exposes them through static getters and setters. The bundle is looked up first under
 * $NS_WDIR/webapps/sys/ and then on the classpath, and missing numeric keys mostly fall back to
 * defaults. Ports and test run numbers are not cached: getPort and getTestRunNumber read their
 * files under the work directory on each call.
 */
package com.dorrerio.tsdb.commons.pool.cavMainSocket;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CavMainSocketConfiguration {
    private static final Logger log = LogManager.getLogger(CavMainSocketClient.class);
    private static ResourceBundle rb;

    private static String hostAddress;
   
    /**
     * Fixed at 1; no key or setter changes it.
     */
    private static int maxConnections = 1;
    /**
     * Has no fallback, so it stays 0 when the key is missing or cannot be parsed.
     */
    private static int timeoutInMS;
    private static int maxConnRetry;
    private static long connMaxthreadSleepMs;
    public static int sMetaNameVersion;
    private static int bufferSize;
    private static String workDir;


    static {
        String path = System.getenv().get("NS_WDIR");
        if (log.isDebugEnabled()) log.debug("application path :{}", path);
        // Kept for getPort, which builds port-file paths from it; if NS_WDIR is unset this is null
        // and those paths start with "null/".
        workDir = path;

        String pathname = path+"/"+"webapps/sys/";
        File file = new File(pathname);
     URL url = null;
	 try {
	   url = file.toURI().toURL();
   	   URL[] urls = new URL[]{url};
	   // A null parent means the loader searches only this directory (plus bootstrap classes), so
	   // a bundle on the application classpath is not picked up here.
	   ClassLoader loader = new URLClassLoader(urls, null);
	   rb = ResourceBundle.getBundle("application",Locale.getDefault() ,loader); 
	   if(log.isDebugEnabled()) log.debug("config file finds in {}", pathname);
	 }catch(Exception e){
	  log.error("Exception in finding config file in " + pathname + " so loading it from TSDB: ", e.getCause() == null ? e : e.getCause());
	 }
	 // getBundle throws MissingResourceException when nothing is found, which leaves rb null, so
	 // the classpath bundle is tried instead.
	 if(rb == null) {
	    log.info("config file not find in {} so loading it from TSDB.", pathname);
	    rb =  ResourceBundle.getBundle("application");
	 }
    
        // Not guarded: a missing tsdb.server.host key throws out of the initializer and the class
        // fails to load.
        hostAddress = rb.getString("tsdb.server.host");
        try {
          timeoutInMS   = Integer.parseInt(rb.getString("tsdb.server.timeoutinms"));
        }catch (Exception e){
          log.error("TSDB timeoutInMS keyword tsdb.server.timeoutinms  not found in application.properties file");
        }

        try {
        connMaxthreadSleepMs = Long.parseLong(rb.getString("tsdb.server.con.sleep_ms"));
        }catch (Exception e) {
           log.error("TSDB connMaxthreadSleepMs keyword tsdb.server.con.sleep_ms not found in application.properties file"); 
           connMaxthreadSleepMs = 1000;
        }

        try {
            maxConnRetry = Integer.parseInt(rb.getString("tsdb.server.con.maxconn.retry"));
        }catch (Exception e) {
          log.error("TSDB maxConnRetry keyword tsdb.server.con.maxconn.retry not found in application.properties file");
          maxConnRetry = 10;
        }
		 try {
			String keyValue = rb.getString("tsdb.server.buffersize");
			if (keyValue != null) {
				bufferSize = Integer.parseInt(keyValue.trim());
				// Values are raised to at least 64000, e.g. 32768 becomes 64000 while 100000 is
				// kept.
				if (bufferSize < 64000) { // Setting a minimum of 64k
					bufferSize = 64000;
				}
			} else {
				log.error("TSDB bufferSize keyword TSDB_SERVER_BUFFER_SIZE(tsdb.server.buffersize) not found in application.properties file");
				bufferSize = 64000;
			}
		} 
		catch (Exception e) {
			log.error("TSDB bufferSize keyword TSDB_SERVER_BUFFER_SIZE(tsdb.server.buffersize) not found in application.properties file");
			bufferSize = 64000;
		}

        if(log.isDebugEnabled()) log.debug("hostAddress: {}, port:{}, maxConnections:{}, timeoutInMS:{}", hostAddress,maxConnections,timeoutInMS);
    }

    private CavMainSocketConfiguration() {
        // Throwing even when reached by reflection keeps the class purely static.
        throw new IllegalAccessError("CavMainSocketConfiguration class cannot be instantiated.");
    }


    /**
     * reads the port from tr file and returns the same
     */
    private static int getPortFromFile(String path){
    	// -1 is returned for a missing or empty file and for any read or parse failure.
    	int port = -1;
    	
    	 File file = new File(path);
    
    	 System.out.println("@@@@@@@@@@@getPortFromFile@@@@@@@@@@@@ path"+path);
    	 if (file.exists()){
    		 try (BufferedReader br = new BufferedReader(new FileReader(file))) {
        	  String line = br.readLine();
        	  if (line == null) {
        		  log.error("port file is empty at path - {}",path);
        		  return port;
        	  }
        	  // Only the first line counts; trimming lets " 9012 " parse to 9012.
        	  String val = line.trim();
        	  log.info("TSDB port  from TR file - {}",val);
        	  if(log.isDebugEnabled()) log.debug("TSDB port  from query head .port file - {}",val);
        	  port = Integer.parseInt(val);
    		 } catch (FileNotFoundException e1){
    			 log.error("file not found at path - {}",path);
    			 e1.printStackTrace();
    		 }catch (IOException e){
    			 log.error("Exception occurred for input and output.");
    			 e.printStackTrace();
    		 }catch(NumberFormatException nE){
    			 log.error("not able to parse port -",nE);
    			 nE.printStackTrace();
    		 }
    	} else {
    		 log.error("file doesnt exist at path - {}",path);
    	 }
        	 
		return port;
    }

    public static String getTestRunNumber(String path) {
        try {
          Properties configProp = new Properties();
          // path is the work directory, e.g. /opt/ns gives /opt/ns/webapps/sys/config.ini.
          String configPath = path+"/"+"webapps/sys/"+"config.ini";
          File configFile = new File(configPath);
          try (FileInputStream configStream = new FileInputStream(configFile)) {
            configProp.load(configStream);
          }
          String value = configProp.getProperty("nde.testRunNum");
          System.out.println("@@@@@@@@@getTestRunNumber@@@@@@@@@@@@@@ value"+value);
          // Null when the file lacks nde.testRunNum; "-1" is returned only when reading the file
          // throws.
          return value;
        }catch (Exception ex){
           log.error("exception in getting test run number - {}",ex);
        }
        return "-1";
    }
  
    public static String getHostAddress() {
        return hostAddress;
    }

    public static int getPort(int testRunNum) {
       // For testRunNum 1234 this reads <workDir>/webapps/logs/TR1234/.ports/CavMainQueryPort,
       // re-reading the file on each call.
       return getPortFromFile(workDir + "/webapps/logs/TR"+testRunNum+ "/.ports/CavMainQueryPort");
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
     * Setters overwrite static state shared by every caller of this class.
     */
    public static void setMaxConnRetry(int maxConnRetry) {
        CavMainSocketConfiguration.maxConnRetry = maxConnRetry;
    }

    public static long getConnMaxthreadSleepMs() {
        return connMaxthreadSleepMs;
    }

    public static void setConnMaxthreadSleepMs(long connMaxthreadSleepMs) {
        CavMainSocketConfiguration.connMaxthreadSleepMs = connMaxthreadSleepMs;
    }

	public static int getBufferSize() {
		return bufferSize;
	}

	public static void setBufferSize(int bufferSize) {
		CavMainSocketConfiguration.bufferSize = bufferSize;
	}
}
