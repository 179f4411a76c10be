/*
 * Pools SocketConnection objects for one server address. getConnection hands out an idle
 * connection or creates a new one, and freeConnection takes it back. Once closed, the pool refuses
 * new requests and closes any connection returned to it later.
 */
package com.lorrivel.ccx509.core.utils;

import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.LinkedList;

public class SocketConnectionPool {

	private final SocketConnection.AddressInfo address;
	private LinkedList<SocketConnection> inactiveConnections;
	private LinkedList<SocketConnection> activeConnections;
	private final String serverUrl;
	private final int threshold;
	private final int timeout;
	
	private boolean closed;

	public SocketConnectionPool(int thrshld, String servUrl, int tout) throws MalformedURLException {
		inactiveConnections = new LinkedList<>();
		activeConnections = new LinkedList<>();
		serverUrl = servUrl;
		threshold = thrshld;
		timeout = tout;
		address = new SocketConnection.AddressInfo(serverUrl);
		closed = false;
	}
	
	/**
	 * Because SocketConnection.equals compares addresses and every connection here shares one
	 * address, contains and remove match by address rather than by object. A threshold of 0 keeps
	 * any number of idle connections, and a connection not tracked as active is closed.
	 */
	public synchronized void freeConnection(SocketConnection conn) {
		if (activeConnections.contains(conn)) {
			activeConnections.remove(conn);
			int freeCount = inactiveConnections.size();
			if (((threshold == 0) || (freeCount < threshold)) && (!closed)) {
				// push and pop make the idle list LIFO, so the connection freed most recently is
				// reused first.
				inactiveConnections.push(conn);
			} else {
				conn.close();
			}
		} else {
			conn.close();
		}
	}

	public synchronized SocketConnection getConnection() {
		if (closed) {
			DebugHelper.println("Attempt it acquire connection from closed pool. Server: " + serverUrl);
			throw new IllegalStateException("Спроба відкрити з'єднання від закритого пула з'єднань. Сервер: " + serverUrl);
		}
		SocketConnection connection;
		if (inactiveConnections.isEmpty()) {
			// The new connection opens no socket until a stream is requested.
			connection = new SocketConnection(address, timeout);
		} else {
			connection = inactiveConnections.pop();
		}
		activeConnections.push(connection);
		return connection;
	}
	
	/**
	 * Only idle connections are closed here; active ones stay open until freeConnection sees the
	 * closed flag and closes them.
	 */
	public synchronized void close() {
		if (!closed) {
			for (Iterator<SocketConnection> sci = inactiveConnections.iterator(); sci.hasNext(); ) {
				SocketConnection connection = sci.next();
				connection.close();
				sci.remove();
			}
			if (DebugHelper.debugging() && !activeConnections.isEmpty()) {
				DebugHelper.println("*Warning* - closing connection pool with " + activeConnections.size() 
						+ " active connections: " + serverUrl);
			}
			closed = true;
		}
	}

}
