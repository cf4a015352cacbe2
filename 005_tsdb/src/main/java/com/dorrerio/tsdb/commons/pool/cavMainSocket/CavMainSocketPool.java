/*
 * A GenericObjectPool of CavMainSocketClient whose borrowing, returning and eviction come from the
 * given factory and config.
 */
package com.dorrerio.tsdb.commons.pool.cavMainSocket;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Pool of connections to TSDB.
 */
public class CavMainSocketPool extends GenericObjectPool<CavMainSocketClient> {

	public CavMainSocketPool(CavMainSocketFactory factory, GenericObjectPoolConfig<CavMainSocketClient> config) {
		super(factory, config);
	}
}
