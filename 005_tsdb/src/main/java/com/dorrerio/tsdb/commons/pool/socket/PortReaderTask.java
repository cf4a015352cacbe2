/*
 * Re-reads the TSDB port from the .port file under the NS_WDIR directory and prints the port that
 * results; any failure is only logged, so running the task never throws.
 */
package com.dorrerio.tsdb.commons.pool.socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PortReaderTask implements Runnable{
	
	private static final Logger log = LogManager.getLogger(PortReaderTask.class);
	
	@Override
	public void run() {
	  //Reading the file port
		try {
                   if(log.isDebugEnabled()) log.debug("Reading the file port from file");

             String path =System.getenv().get("NS_WDIR");
			 // If the file is missing, empty or not a number, getPortFromFile keeps the previous
			 // port, so the printed port may be the old one.
			 TSDBSocketConfiguration.getPortFromFile(TSDBSocketConfiguration.getPortFilePath(path));
			 System.out.println("retrying to make the connection again with TSDB now TSDB port is "+TSDBSocketConfiguration.getPort());
		} catch (Exception ex) {
			log.error("Exception occurred - {}", ex);
		}	
	}
}
