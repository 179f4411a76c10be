package com.lorrivel.ccx509.core.utils;

import com.lorrivel.ccx509.CCX509RuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

public class SocketConnection {
    
    /**
     * One parsed server address; host and port are fixed once the constructor returns, while
     * retry_count is a public counter the class itself only resets to zero.
     */
    public static class AddressInfo {
        final String host;
        final int port;
        int hash;
        public int retry_count;
        /**
         * A default_port of 0 makes an explicit port mandatory; any other value is used when the
         * address has no ':' after the scheme.
         */
        public AddressInfo(String url, int default_port) throws MalformedURLException {
            int port_index;
            // Extract scheme
            int scheme_end_index = url.indexOf("://");
            // Only tcp, ocsp and tsa are accepted, in any letter case; an address without "://" is
            // parsed from its first character.
            if (scheme_end_index >= 0) {
                String scheme = url.substring(0, scheme_end_index);
                if (!scheme.equalsIgnoreCase("tcp") &&
                    !scheme.equalsIgnoreCase("ocsp") &&
                    !scheme.equalsIgnoreCase("tsa") ) {
                        throw new MalformedURLException("Неподдерживаемый протокол: '" + url + "'.");
                    }
                scheme_end_index += 3;
            } else {
                scheme_end_index = 0;
            }
            // Extract host name and port
            port_index = url.indexOf(':', scheme_end_index);
            if (port_index < 0) {
                if (0 == default_port) {
                    throw new MalformedURLException("Не указан номер порта в адресе сервера: '" + url + "'.");
                } else {
                    host = url.substring(scheme_end_index).trim();
                    port = default_port;
                }
            } else {
                // Unlike the branch without a port, this host is not trimmed, so surrounding
                // spaces stay part of it.
                host = url.substring(scheme_end_index, port_index);
                // Extract port number
                try {
                    // For "host:" the port string is empty, and parseInt rejects it with
                    // NumberFormatException, which becomes MalformedURLException.
                    String port_str = url.substring(port_index + 1);
                    port = Integer.parseInt(port_str);
                } catch (IndexOutOfBoundsException e) {
                    throw new MalformedURLException("Неверный формат номера порта в адресе: '" + url + "'.");
                } catch (NumberFormatException e) {
                    throw new MalformedURLException("Неверный формат номера порта в адресе: '" + url + "'.");
                }
            }
            // Validate host and port
            if ( host.length() == 0 )
                throw new MalformedURLException("Недопустимый адрес хоста: '" + url + "'.");
            // Port 0 and ports above 65535 are rejected after both branches, so an explicit ":0"
            // fails the same way a missing port does.
            if (0 == port || port > 65535)
                throw new MalformedURLException("Недопустимый номер порта в адресе: '" + url + "'.");
            // Success
            retry_count = 0;
            // The host is lower-cased before hashing so that addresses differing only in host case
            // hash alike, matching the case-insensitive equals below.
            hash = host.toLowerCase().hashCode() + port;
        }
        public AddressInfo(String url) throws MalformedURLException {
            this(url, 0);
        }
        public String get_host() {
            return host;
        }
        public int get_port() {
            return port;
        }
        public String get_address() {
            String address = host.toLowerCase();
            if (port > 0) {
                address += ":" + Integer.toString(port);
            }
            return address;
        }
        public String get_url_string() {
            return "tcp://" + get_address();
        }
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof String)
                return this.get_url_string().equalsIgnoreCase((String)obj);
            if (!(obj instanceof AddressInfo))
                return false;
            AddressInfo right = (AddressInfo)obj;
            if (host.equalsIgnoreCase(right.host) &&
                port == right.port)
                return true;
            return false;
        }
        @Override
        public int hashCode() {
            return hash;
        }
        @Override
        public String toString() {
            return get_url_string();
        }
    }

    /**
     * Filled only in the constructors; current_address_index selects the entry that connect()
     * uses.
     */
    final ArrayList<AddressInfo> address_list = new ArrayList<>();
    /**
     * In milliseconds; used both as the connect timeout and as the read timeout.
     */
    int socket_timeout = 30000;
    int current_address_index = 0;

    Socket socket = null;
    InputStream sock_is = null;
    OutputStream sock_os = null;
    /**
     * Computed once at construction from the address hashes and returned by hashCode().
     */
    protected final int hash_code;

    public static final int MAX_RETRY_COUNT_PER_HOST = 3;  // Допустимое количество переподключений к каждому серверу

    /**
     * A timeout below 1000 is taken as seconds and anything larger as milliseconds: 30 becomes
     * 30000 ms, 1500 stays 1500 ms, and a negative value keeps the 30000 ms default.
     */
    public SocketConnection(AddressInfo address, int timeout) {
        if (timeout >= 0) {
            if (timeout < 1000)
                socket_timeout = timeout * 1000;
            else
                socket_timeout = timeout;
        }
        address_list.add(address);
        hash_code = address.hashCode();
    }
    public SocketConnection(String servers, int default_port, boolean allow_default_port, int timeout) {
        if (timeout >= 0) {
            if (timeout < 1000)
                socket_timeout = timeout * 1000;
            else
                socket_timeout = timeout;
        }
        // Forcing the default to 0 makes every listed address carry its own port.
        if (!allow_default_port)
            default_port = 0;
        // Entries are separated by ';' and trimmed; an empty entry, as in "a:1;;b:2", yields an
        // empty host and aborts construction with CCX509RuntimeException.
        String[] servers_split = servers.split(";");
        for (int i = 0; i < servers_split.length; i++) {
            try {
                String url = servers_split[i].trim();
                AddressInfo address = new AddressInfo(url, default_port);
                address_list.add(address);
            } catch (MalformedURLException e) {
                throw new CCX509RuntimeException("Неверный формат адреса сервера '" + servers_split[i] + "'.", e);
            }
        }
        // Summing makes the hash independent of list order, in line with equals() comparing the
        // lists as sets.
        int hash_code = 0;
        for (AddressInfo address : address_list) {
            hash_code += address.hashCode();
        }
        this.hash_code = hash_code;
    }

    /**
     * Closes the current socket and returns false without reconnecting; the next stream request
     * reconnects to the current address.
     */
    public boolean retry() {
        close();
        return false;
    }

    /**
     * Advances round-robin, wrapping to the first address after the last; with a single address it
     * always returns that one.
     */
    public AddressInfo get_next_address() {
        current_address_index++;
        if (current_address_index >= address_list.size()) current_address_index = 0;
        return get_address();
    }

    public AddressInfo get_address() {
        return address_list.get(current_address_index);
    }

    public AddressInfo get_first_address() {
        return address_list.get(0);
    }

    /**
     * Socket fields are cleared in finally, so after any call connected() reports false even if
     * closing threw; close errors are only logged.
     */
    public void close() {
        try {
            if (null != socket && !socket.isClosed()) {
                socket.close();
            }
        } catch (IOException e) {
            DebugHelper.println("SocketConnection.close() exception occured on socket close.");
            DebugHelper.println(e);
        } finally {
            sock_is = null;
            sock_os = null;
            socket = null;
        }
    }

    /**
     * Any earlier socket is closed first, then a new one is opened to the address at
     * current_address_index.
     */
    public void connect() throws IOException {
        close();
        AddressInfo address = get_address();
        DebugHelper.print("Connecting to " + address.get_host() + ":" + address.get_port() + "...");
        socket = new Socket();
        try {
            SocketAddress socketAddress = new InetSocketAddress(address.get_host(), address.get_port());
            socket.connect(socketAddress, socket_timeout);
            // connection errors are logged, the socket is dropped and the error is passed to the caller
        } catch (IllegalArgumentException | IOException e) {
            if (DebugHelper.debugEnabled) {
                DebugHelper.println("Server connection exception: " + e.getLocalizedMessage());
                DebugHelper.println(e);
            }
            // On failure the half-built socket is dropped so connected() stays false and the next
            // call retries from scratch.
            close();
            throw e;
        }
        // The same value limits each blocking read, so a silent server causes a
        // SocketTimeoutException instead of an endless wait.
        socket.setSoTimeout(socket_timeout);
        socket.setKeepAlive(true);
        sock_is = socket.getInputStream();
        sock_os = socket.getOutputStream();
        DebugHelper.println("done.");
    }

    /**
     * Only checks that a socket object exists; a peer that has closed the link is not detected
     * here.
     */
    public boolean connected() {
        if (null != socket) return true;
        return false;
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
     * For example, three addresses give nine attempts in total.
     */
    public int get_max_retry_count() {
        return address_list.size() * MAX_RETRY_COUNT_PER_HOST;
    }

    @Override
    public boolean equals(Object obj) {
        // Two connections are equal when they hold the same set of addresses in any order; an
        // AddressInfo or a "host:port" string without scheme is compared with the first address
        // only.
        if (obj instanceof SocketConnection && ((SocketConnection)obj).hash_code == this.hash_code
                && address_list.containsAll(((SocketConnection)obj).address_list)
                && ((SocketConnection)obj).address_list.containsAll(address_list))
            return true;
        if (obj instanceof AddressInfo)
            return get_first_address().equals((AddressInfo)obj);
        if (obj instanceof String)
            return get_first_address().get_address().equals((String)obj);
        return false;
    }

    @Override
    public int hashCode() {
        return this.hash_code;
    }
    
}
