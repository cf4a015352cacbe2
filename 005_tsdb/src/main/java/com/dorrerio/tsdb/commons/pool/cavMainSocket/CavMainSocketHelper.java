/*
 * Wraps a Commons Pool 2 object pool of CavMainSocketClient connections and offers the request
 * task borrow, return and invalidate calls. Each getInstance call builds a CavMainSocketFactory
 * for the host and port, a config that sets only maxTotal, and a fresh pool. Setup and borrow
 * errors are wrapped in RuntimeException, while invalidation errors are only logged. logStatus and
 * getFeature expose the pool's counters.
 */
package com.dorrerio.tsdb.commons.pool.cavMainSocket;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CavMainSocketHelper {

	private static final Logger log = LogManager.getLogger(CavMainDataRequestTask.class);
    private final CavMainSocketPool socketPool;
    private CavMainSocketHelper(CavMainSocketPool socketPool) {
        this.socketPool = socketPool;
    }

    public static CavMainSocketHelper getInstance(String host, int port) {
        try {
            CavMainSocketFactory factory = new CavMainSocketFactory(host, port);
            GenericObjectPoolConfig<CavMainSocketClient> config = getDefaultConfig();
            CavMainSocketPool newPool = new CavMainSocketPool(factory, config);
            // preparePool tops the pool up to minIdle idle clients. With the default minIdle of
            // zero it opens none, so connections are made on the first borrow.
            newPool.preparePool();
            return new CavMainSocketHelper(newPool);
        } catch (Exception ex) {
            log.error("Error while trying to init the pool: Stack Trace" , ex.getCause() == null ? ex : ex.getCause());
            throw new RuntimeException("Error while trying to init the pool.", ex);
        }
    }

    private static GenericObjectPoolConfig<CavMainSocketClient> getDefaultConfig() {
        GenericObjectPoolConfig<CavMainSocketClient> defaultConfig = new GenericObjectPoolConfig<CavMainSocketClient>();
        // Only maxTotal is set; every other pool setting keeps the library default.
        defaultConfig.setMaxTotal(CavMainSocketConfiguration.getMaxConnections());
        return defaultConfig;
    }

    public CavMainSocketClient getSocket() {
        try {
            // Borrowing creates a new client when none is idle and maxTotal allows it; any
            // exception, including one from creating the client, is wrapped in RuntimeException.
            return socketPool.borrowObject();
        } catch (Exception ex) {
        	log.error("Exception while borrow Object from Socket Pool" , ex.getCause() == null ? ex : ex.getCause());
            throw new RuntimeException("exception while borrow Object:", ex);
        }
    }

    public void returnSocket(CavMainSocketClient socketClient) {
        // Unlike invalidateObject, exceptions here are not caught and reach the caller.
        socketPool.returnObject(socketClient);
    }
    
    
    /**
     * Removes the client from the pool and has it destroyed, so it is never handed out again.
     */
    public void invalidateObject(CavMainSocketClient socketClient) {
    	try {
			socketPool.invalidateObject(socketClient);
		} catch (Exception e) {
			log.error("Exception while invalidating Object in Socket Pool" , e.getCause() == null ? e : e.getCause());
		}
    }
    
    /**
     * The new settings apply to the existing pool, then preparePool refills it to the new minIdle.
     */
    public void setConfiguration(GenericObjectPoolConfig<CavMainSocketClient> config) {
        socketPool.setConfig(config);
        
        try {
            socketPool.preparePool();
        } catch (Exception ex) {
            log.error("Exception while reseting the pool" , ex.getCause() == null ? ex : ex.getCause());
            throw new RuntimeException("Error while reseting the pool:", ex);
        }
    }
    
    public void logStatus() {
		// The text is built only when debug logging is on; the total is idle plus active clients.
		if(log.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
            sb.append("\n-------------------------------------")
            .append("\n")
            .append("[Maximum Size:")
            .append(socketPool.getMaxTotal())
            .append("]")
            .append("[Minimun Size:")
		    .append(socketPool.getMinIdle())
		    .append("]")
		    .append("[Used instances:")
		    .append(socketPool.getNumActive())
		    .append("]")
		    .append("[Unused instances: ")
		    .append(socketPool.getNumIdle())
		    .append("]")
		    .append("[Total instances: ")
		    .append(socketPool.getNumIdle() + socketPool.getNumActive())
		    .append("]")
		    .append("[Requests in Queue: ")
		    .append(socketPool.getNumWaiters())
		    .append("]")
		    .append("\n-------------------------------------")
		    .append("\n");
			if (log.isDebugEnabled()) {
				log.debug(sb.toString());
			}
		}
        
    }
    public enum StatusPoolFeature {
        NUM_ACTIVE,
        NUM_IDLE,
        NUM_WAITERS,
        MAX_TOTAL;
    }
    
   /**
    * Maps each enum constant to the matching live pool counter; -1 is returned for anything the
    * switch does not match.
    */
   public int getFeature(StatusPoolFeature feature) {
        switch (feature) {
            case NUM_ACTIVE:
                return socketPool.getNumActive();
            case NUM_IDLE:
                return socketPool.getNumIdle();
            case NUM_WAITERS:
                return socketPool.getNumWaiters();
            case MAX_TOTAL:
                return socketPool.getMaxTotal();
            default:
                return -1;
        }
    }
    
}
