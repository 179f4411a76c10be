package com.lorrivel.ccx509.core.utils;

import com.lorrivel.ccx509.CCX509RuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

public class SocketConnection {
	
	/**
	 * One parsed server endpoint. hash is fixed at construction from the lowercased host plus the
	 * port, so it agrees with equals, which ignores host case.
	 */
	public static class AddressInfo {
		final String host;
		final int port;
		public int retry_count;
		int hash; 
		
		public AddressInfo(String url) 
		throws MalformedURLException {
			this(url, 0);
		}

		public AddressInfo(String url, int default_port) 
		throws MalformedURLException {
			int pos = url.indexOf("://");
			int start_pos = 0;
			
			if (pos >= 0) {
				String proto = url.substring(0, pos);
				if ((!proto.equalsIgnoreCase("tcp")) &&
					(!proto.equalsIgnoreCase("ocsp")) &&
					(!proto.equalsIgnoreCase("tsa")))
					throw new MalformedURLException("Неподдерживаемый протокол: '"+url+"'.");
				start_pos = pos + "://".length();
			}
			
			int port_pos = url.indexOf(':', start_pos);
			if (port_pos < 0) {
				if (default_port == 0) 
					throw new MalformedURLException("Не указан номер порта в адресе сервера: '"+url+"'.");
				// Only this branch trims the host; with an explicit port the text between the
				// scheme and ':' is kept as written.
				host = url.substring(start_pos).trim();
				port = default_port;
			} else {
				host = url.substring(start_pos, port_pos);
				try {
					
					// A trailing ':' leaves an empty string here, which fails parseInt; any parse
					// failure is reported as MalformedURLException.
					String port_str = url.substring(port_pos+1);
					port = Integer.parseInt(port_str);
					
				} catch (IndexOutOfBoundsException ex) {
					throw new MalformedURLException("Неверный формат номера порта в адресе: '"+url+"'.");
				} catch (NumberFormatException ex) {
					throw new MalformedURLException("Неверный формат номера порта в адресе: '"+url+"'.");
				}
			}
			
			if (host.length() == 0) 
				throw new MalformedURLException("Недопустимый адрес хоста: '"+url+"'.");
			
			if ((port == 0) || (port > 65535))
				throw new MalformedURLException("Недопустимый номер порта в адресе: '"+url+"'.");
			
			retry_count = 0;
			hash = host.toLowerCase().hashCode() + port;
		}
		
		public String get_host() {
			return host;
		}
		
		public int get_port() {
			return port;
		}
		
		public String get_address() {
			String retval = host.toLowerCase();
			if (port > 0) retval += ":" + Integer.toString(port);
			return retval;
		}
		
		public String get_url_string() {
			return "tcp://" + get_address();
		}
		
		public boolean equals(Object obj) {
			if (obj instanceof String) {
				String str = (String)obj;
				return get_url_string().equalsIgnoreCase(str);
			}
			
			if (!(obj instanceof AddressInfo)) return false;
			
			AddressInfo addr = (AddressInfo)obj;
			return (host.equalsIgnoreCase(addr.host) && (port == addr.port));
		}
		
		public int hashCode() {
			return hash;
		}

	}
	
	public static final int MAX_RETRY_COUNT_PER_HOST = 3; 
	
	final ArrayList<AddressInfo> address_list = new ArrayList<AddressInfo>();
	final protected int hash_code;
	
	int current_address_index = 0;
	int socket_timeout = 30000;
	
	Socket socket = null;
	InputStream sock_is = null;
	OutputStream sock_os = null;
	
	/**
	 * A timeout of 45 becomes 45000 ms and 5000 stays 5000 ms, a negative value keeps the 30000 ms
	 * default, and 0 stays 0, which the socket treats as no read timeout.
	 */
	public SocketConnection(String servers, int default_port, boolean allow_default_port, int timeout) {
		// timeouts below 1000 are given in seconds, otherwise in milliseconds
		if (timeout >= 0) {
			if (timeout < 1000) socket_timeout = timeout * 1000;
			else socket_timeout = timeout;
		}
		
		// With default ports disallowed, every entry in the list must name its own port.
		if (!allow_default_port) default_port = 0;
		// "a:1; b:2" gives two addresses. An empty segment, such as one from a trailing ';', ends
		// with an empty host or no port, so it throws.
		String[] servers_split = servers.split(";");
		for (int i=0; i<servers_split.length; i++) {
			try {
				String url = servers_split[i].trim();
				AddressInfo addr = new AddressInfo(url, default_port);
				address_list.add(addr);
			} catch (MalformedURLException ex) {
				throw new CCX509RuntimeException("Неверный формат адреса сервера '"+servers_split[i]+"'.", ex);
			}
		}
		
		// A sum does not depend on order, which matches equals comparing address sets with
		// containsAll in both directions.
		int hash = 0;
		for (Iterator<AddressInfo> e = address_list.iterator(); e.hasNext();) {
			AddressInfo addr = e.next();
			hash += addr.hashCode();
		}
		hash_code = hash;
	}
	
	public SocketConnection(AddressInfo addr, int timeout) {
		// timeouts below 1000 are given in seconds, otherwise in milliseconds
		if (timeout >= 0) {
			if (timeout < 1000) socket_timeout = timeout * 1000;
			else socket_timeout = timeout;
		}
		address_list.add(addr);
		hash_code = addr.hashCode();
	}
	
	/**
	 * Drops the current socket and reports false, so callers stop retrying at this level.
	 */
	public boolean retry() {
		close();
		return false;
	}
	
	/**
	 * Round-robin: with three addresses the index goes 0, 1, 2, 0.
	 */
	public AddressInfo get_next_address() {
		current_address_index++;
		if (current_address_index >= address_list.size()) {
			current_address_index = 0;
		}
		
		return get_address();
	}
	
	public AddressInfo get_address() {
		return address_list.get(current_address_index);
	}
	
	public AddressInfo get_first_address() {
		return address_list.get(0);
	}

	
	/**
	 * The fields are cleared in finally, so connected() reports false even when closing the socket
	 * throws.
	 */
	public void close() {
		try {
			if (socket != null) {
				if (!socket.isClosed()) socket.close();
			}
		} catch (IOException ex) {
			DebugHelper.println("SocketConnection.close() exception occured on socket close.");
			DebugHelper.println(ex);
		} finally {
			sock_is = null;
			sock_os = null;
			socket = null;
		}
	}
	
	/**
	 * Any earlier socket is released first, and the connection goes to the address at
	 * current_address_index.
	 */
	public void connect() throws IOException {
		close();
		AddressInfo addr = get_address();
		DebugHelper.print("Connecting to "+addr.get_host()+":"+addr.get_port()+"...");
		socket = new Socket(addr.get_host(), addr.get_port());
		socket.setSoTimeout(socket_timeout);
		socket.setKeepAlive(true);
		sock_is = socket.getInputStream();
		sock_os = socket.getOutputStream();
		DebugHelper.println("done.");
	}
	
	/**
	 * This only checks whether a socket is held; it does not check whether the remote side is
	 * still open.
	 */
	public boolean connected() {
		return (socket != null);
	}
	
	public void ensure_connected() throws IOException {
		if (connected()) return;
		connect();
	}
	
	public InputStream getInputStream() throws IOException {
		ensure_connected();
		return sock_is;
	}
	
	public OutputStream getOutputStream() throws IOException {
		ensure_connected();
		return sock_os;
	}
	
	/**
	 * Three attempts per address, so two addresses allow 6.
	 */
	public int get_max_retry_count() {
		return address_list.size() * MAX_RETRY_COUNT_PER_HOST;
	}

	/**
	 * Two connections count as equal when their hash sums match and they hold the same addresses.
	 * A String is compared against the lowercased "host:port" without a scheme.
	 */
	public boolean equals(Object obj) {
		if ((obj instanceof SocketConnection) && (((SocketConnection)obj).hash_code == hash_code)
				&& address_list.containsAll(((SocketConnection)obj).address_list)
				&& ((SocketConnection)obj).address_list.containsAll(address_list)) 
			return true;
		if (obj instanceof AddressInfo) 
			return get_first_address().equals((AddressInfo)obj);
		if (obj instanceof String) 
			return get_first_address().get_address().equals((String)obj);
		return false;
	}
	
	public int hashCode() {
		return hash_code;
	}

}
