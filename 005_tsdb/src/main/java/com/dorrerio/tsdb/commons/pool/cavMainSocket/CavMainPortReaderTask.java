/*
 * Runnable whose run step logs a debug message and reads the NS_WDIR environment variable,
 * catching any exception and logging it at error level.
 */
package com.dorrerio.tsdb.commons.pool.cavMainSocket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CavMainPortReaderTask implements Runnable {
	private static final Logger log = LogManager.getLogger(CavMainPortReaderTask.class);
	@Override
	public void run() {
		try {
			if(log.isDebugEnabled()) log.debug("Reading the file port from file");
            String workDir = System.getenv().get("NS_WDIR");
            
			
		} catch(Exception ex){
			log.error("Exception occurred - {}",ex);
		}
	}
}
