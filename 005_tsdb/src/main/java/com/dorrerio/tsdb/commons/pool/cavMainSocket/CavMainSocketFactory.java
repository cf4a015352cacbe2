/*
 * Supplies the pool's lifecycle hooks, each delegating to CavMainSocketClient. create opens a new
 * client to the stored host and port, destroy closes it, and validate asks isValid. activate and
 * desactivate run when commons-pool hands a client out and takes it back.
 */
package com.dorrerio.tsdb.commons.pool.cavMainSocket;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Makes the pool's sockets: each is a new connection to host and port.
 */
public class CavMainSocketFactory extends BasePooledObjectFactory<CavMainSocketClient> {
	/**
	 * Host and port are fixed at construction, so every pooled client connects to the same
	 * endpoint.
	 */
	private final String host;
	private final int port;

	public CavMainSocketFactory(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public CavMainSocketClient create() {
		return new CavMainSocketClient(host, port);
	}

	@Override
	public PooledObject<CavMainSocketClient> wrap(CavMainSocketClient client) {
		return new DefaultPooledObject<>(client);
	}

	@Override
	public void destroyObject(PooledObject<CavMainSocketClient> pooled) {
		pooled.getObject().close();
	}

	@Override
	public boolean validateObject(PooledObject<CavMainSocketClient> pooled) {
		return pooled.getObject().isValid();
	}

	@Override
	public void activateObject(PooledObject<CavMainSocketClient> pooled) {
		pooled.getObject().activate();
	}

	@Override
	public void passivateObject(PooledObject<CavMainSocketClient> pooled) {
		pooled.getObject().desactivate();
	}
}
