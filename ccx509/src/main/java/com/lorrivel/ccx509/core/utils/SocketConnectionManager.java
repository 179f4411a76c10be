/*
 * Keeps one shared SocketConnection for each distinct server address, created on first request and
 * reused after that. Keys are AddressInfo values, so hosts that differ only in case share one
 * connection, and URLs must name their port.
 */
package com.lorrivel.ccx509.core.utils;

import com.lorrivel.ccx509.core.utils.SocketConnection.AddressInfo;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;

public class SocketConnectionManager {
	protected Hashtable<AddressInfo, SocketConnection> connection_pool = new Hashtable<AddressInfo, SocketConnection>();
	
	protected final int timeout;
	
	public SocketConnectionManager() {
		timeout = 30000;
	}

	public SocketConnectionManager(int tout) {
		timeout = tout;
	}

	public void add(String url) throws MalformedURLException {
		this.get_connection(url);
	}
	
	/**
	 * Synchronized so that two threads asking for the same new address do not each create and
	 * store a connection.
	 */
	public synchronized SocketConnection get_connection(String url) throws MalformedURLException {
		AddressInfo addr = new AddressInfo(url);
		
		SocketConnection conn = connection_pool.get(addr);
		if (conn == null) {
			conn = new SocketConnection(addr, timeout);
			connection_pool.put(addr, conn);
		}
		
		return conn;
	}
	
	public void close() {
		for (Enumeration<SocketConnection> e = connection_pool.elements(); e.hasMoreElements();) {
			SocketConnection conn = e.nextElement();
			conn.close();
		}
		
		connection_pool.clear();
	}
	
	/**
	 * Builds a connection outside the pool, so closing this manager does not close it.
	 */
	public static SocketConnection newConnection(String url, int timeout) throws MalformedURLException {
		AddressInfo	addr = new AddressInfo(url);
		return new SocketConnection(addr, timeout);
	}
}
