/*
 * Sends an encoded OCSP request to a server over HTTP or HTTPS and parses the reply. transact
 * encodes the request and transact_http_ocsp_server hands the bytes to an HttpStream together with
 * an OcspStreamProcessor. The processor supplies the connection callbacks: disabling caches,
 * writing the request as a POST body, checking the reply's content type and reading the body back
 * as bytes. The returned bytes are then turned into a CCX509OCSPResponse. Each call builds its own
 * processor and stream, so only the configuration and timeout are shared between calls.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.utils.HttpStream;
import com.lorrivel.ccx509.core.utils.HttpStreamProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Даний клас - клієнт для протоколу HTTP. Реалізує команду транзакції HTTP клієнта
 * для запитів/відповідей OCSP по протоколу HTTP/HTTPS.
 */
public class CCX509HttpOcspProvider implements OcspTransport {
	/**
	 * Callbacks for one request; holds the request bytes and the set of content types accepted in
	 * the reply.
	 */
	static class OcspStreamProcessor implements HttpStreamProcessor {
		/**
		 * Shared defaults, filled once by the static block; configured extra types are merged into
		 * a copy so this set stays as it is.
		 */
		private static HashSet<String> defaultAcceptableContentTypes = new HashSet<>();
		private final Set<String> acceptableContentTypes;

		static {
			defaultAcceptableContentTypes.add("application/ocsp-response");
            defaultAcceptableContentTypes.add("application/octet-stream");
		}

	    private final byte[] requestBytes;

	    public OcspStreamProcessor(CCX509Config config, byte[] requestBytes) {
	    	this.requestBytes = requestBytes;
	    	Set<String> additionalContentTypes = config.getOcspAllowedContentTypes();
	    	if (additionalContentTypes.isEmpty()) {
	    		// With no extra types configured, the shared default set is used directly.
	    		this.acceptableContentTypes = defaultAcceptableContentTypes;
	    	} else {
	    		this.acceptableContentTypes = new HashSet<String>(defaultAcceptableContentTypes);
	    		this.acceptableContentTypes.addAll(additionalContentTypes);
	    	}
		}

	    @Override
	    public void setupConnection(HttpURLConnection connection) throws IOException {
	        // Caches are turned off so each request goes to the server instead of being answered
	        // from a cached response.
	        connection.setUseCaches(false);
	    }

	    @Override
	    public void sendRequest(HttpURLConnection connection) throws IOException {
	    	connection.setRequestMethod("POST");
	        connection.setRequestProperty("Content-Type", "application/ocsp-request");
	        // The length header matches the body written below, so a 120-byte request is announced
	        // as 120.
	        connection.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
	        connection.setDoInput(true);
	        // Output must be enabled before getOutputStream, which opens the request body.
	        connection.setDoOutput(true);

	        OutputStream os = connection.getOutputStream();
	        os.write(requestBytes);
	        os.flush();
	        os.close();
	    }
	    
		@Override
		public void validateResponseContentType(String contentType, String fileExtension) throws IOException {
			// The lookup is on the whole lowercased header value, so Application/OCSP-Response is
			// accepted, while a value with parameters after a semicolon is accepted only when
			// listed that way.
			if (!acceptableContentTypes.contains(contentType.toLowerCase())) {
                throw new IOException("Сервер OCSP повернув дані непідтримуваного типу: " + contentType);
			}
		}

	    @Override
	    public Object processResponse(HttpURLConnection connection, InputStream is) throws IOException {
	    	// The body is read through HttpStream.readFully on the connection; the passed stream
	    	// is not used here.
	    	byte[] responseBytes = HttpStream.readFully(connection);
			return responseBytes;
	    }
	}
	
    /**
     * The timeout is applied to the HttpStream created for each request.
     */
    public CCX509HttpOcspProvider(CCX509Config config, int timeout) {
		this.timeout = timeout;
		this.config = config;
	}
    
	protected final int timeout;
    private final CCX509Config config;
	/**
     * Надсилає запит (масив байтів request_bytes) на сервер OCSP методом HTTP POST
     * та повертає відповідь сервера.
     * @param server_url_str - адреса сервера OCSP
     * @param request_bytes - вміст запиту до сервера OCSP у вигляді масиву байтів.
     * @return response_bytes - повернутий сервером OCSP результат, перетворений у масив байтів.
     * @throws CCX509OCSPException 
     */
    protected byte[] transact_http_ocsp_server(final String server_url_str, final byte[] request_bytes) throws CCX509OCSPException {
        try {
        	OcspStreamProcessor ocspStreamProcessor = new OcspStreamProcessor(config, request_bytes); 
			HttpStream httpStream = new HttpStream(server_url_str);
			httpStream.setTimeout(timeout);
			// processResponse returns a byte array, which is why this cast holds.
			byte[] responseBytes = (byte[])httpStream.transact(ocspStreamProcessor);
			return responseBytes;
        } catch (MalformedURLException e) {
        	throw new CCX509OCSPException("Помилка у адресі сервера OCSP: " + e.getLocalizedMessage(), e);
        } catch (IOException e) {
            throw new CCX509OCSPException("Помилка взаємодії з сервером OCSP URL=" + server_url_str + ": " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Кодує запит, надсилає його на сервер OCSP та розбирає отриману відповідь.
     * @param ocsp_url - URL серверу OCSP
     * @param request - об'єкт запиту до OCSP
     * @return - відповідь сервера OCSP
     * @throws CCX509OCSPException
     */
    @Override
    public CCX509OCSPResponse transact(String ocsp_url, CCX509OCSPRequest request) throws CCX509OCSPException {
        byte[] request_bytes = null;

        try {
        	request_bytes = request.getEncoded();
        } catch (IOException e) {
        	throw new CCX509OCSPException(
        			"Помилка кодування запиту до серверу OCSP: " + e, e);
        }

        byte[] response_bytes = transact_http_ocsp_server(ocsp_url, request_bytes);
        // The raw reply bytes are parsed into the response object returned to the caller.
        CCX509OCSPResponse resp = CCX509OCSPResponse.getInstance(response_bytes);
        return resp;
    }

    @Override
	public void close() {
	}
}
