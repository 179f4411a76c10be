/*
 * Sends a DER-encoded time-stamp request to a TSA over HTTP or HTTPS and returns the raw response
 * bytes without parsing them. Each transact call builds a TspStreamProcessor that sets up the
 * connection, POSTs the request as application/timestamp-query, checks the reply's content type
 * and reads the body, and an HttpStream runs it with the configured timeout. URL and I/O failures
 * come back as CCX509TSAException carrying the URL. The content-type check is skipped while the
 * static IGNORE_CONTENT_TYPE flag is true, which it is by default.
 */
package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.HttpStream;
import com.lorrivel.ccx509.core.utils.HttpStreamProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;

public class TsaHttpTransport implements TsaTransport {

  // different TSA servers have different policy about TSP content type
  static class TspStreamProcessor implements HttpStreamProcessor {

    /**
     * One static set shared by every processor; matching is done on lowercased content types.
     */
    private static HashSet<String> defaultAcceptableContentTypes = new HashSet<String>();

    static {
      defaultAcceptableContentTypes.add("application/timestamp-reply");
      defaultAcceptableContentTypes.add("application/tsp-response");

      // accept "application/octet-stream" in case some TSPs send an incorrect content type
      defaultAcceptableContentTypes.add("application/octet-stream");
    }

    private final Set<String> acceptableContentTypes;
    private final byte[] requestBytes;
    private final boolean ignoreContentType;

    /**
     * The ignore flag is captured per processor, so changing IGNORE_CONTENT_TYPE affects only
     * later transactions.
     */
    public TspStreamProcessor(final byte[] requestBytes, final boolean ignoreContentType) {
      this.requestBytes = requestBytes;
      this.acceptableContentTypes = defaultAcceptableContentTypes;
      this.ignoreContentType = ignoreContentType;
    }

    @Override
    public void setupConnection(HttpURLConnection connection) throws IOException {
      connection.setUseCaches(false);
    }

    @Override
    public void sendRequest(HttpURLConnection connection) throws IOException {
      // Method and headers must be set before getOutputStream, because HttpURLConnection connects
      // there and rejects header changes afterwards.
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/timestamp-query");
      connection.setRequestProperty("Content-Length", Integer.toString(this.requestBytes.length));
      connection.setDoInput(true);
      connection.setDoOutput(true);
      OutputStream os = connection.getOutputStream();
      os.write(this.requestBytes);
      os.flush();
      os.close();
    }

    @Override
    public void validateResponseContentType(String contentType, String fileExtension) throws IOException {
      // When ignoring is enabled the content type is never examined; otherwise a match is
      // case-insensitive, so Application/TSP-Response is accepted.
      if(!this.ignoreContentType && !this.acceptableContentTypes.contains(contentType.toLowerCase())) {
        throw new IOException("Сервер TSA повернув дані непідтримуваного типу: " + contentType);
      }
    }

    @Override
    public Object processResponse(HttpURLConnection connection, InputStream is) throws IOException {
      // Returns the whole body as a byte array, which transact_server casts back.
      byte[] responseBytes = HttpStream.readFully(connection);
      return responseBytes;
    }

  };

  public static boolean IGNORE_CONTENT_TYPE = true; //Некоторые сервера не отдают правильный MIME тип.

	/**
	 * Passed unchanged to HttpStream.setTimeout for each request.
	 */
	protected final int timeout;

	public TsaHttpTransport(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public byte[] transact(String url, byte[] data) throws CCX509TSAException {
		final byte[] response = transact_server(url, data);
		return response;
	}

	@Override
	public void close() {
		// Nothing is held between calls, so closing has no effect.
		;
	}
	
	private byte[] transact_server(String tsaUrl, byte[] requestBytes) throws CCX509TSAException {
		try {

      final TspStreamProcessor tspStreamProcessor = new TspStreamProcessor(requestBytes, TsaHttpTransport.IGNORE_CONTENT_TYPE);
			final HttpStream httpStream = new HttpStream(tsaUrl);
			httpStream.setTimeout(timeout);
      // Timing is measured only while debugging, and the elapsed milliseconds are printed after
      // the response arrives.
      long startTime = 0L;
      if(DebugHelper.debugging()) {
        startTime = System.currentTimeMillis();
        DebugHelper.println(String.format("Requesting TSA %s: ", tsaUrl));
      }
			byte[] responseBytes = (byte[]) httpStream.transact(tspStreamProcessor);
      if(DebugHelper.debugging()) {
        long spentTime = System.currentTimeMillis() - startTime;
        DebugHelper.println(String.format("got TSA response in %d ms.", spentTime));
      }
      return responseBytes;
		} catch(MalformedURLException e) {
			throw new CCX509TSAException("Помилка у форматі адреси сервера позначок часу url=" + tsaUrl + ": " + e.getLocalizedMessage(), e);
		} catch(IOException e) {
			throw new CCX509TSAException("Помилка взаємодії з сервером TSA url=" + tsaUrl + ": " + e.getLocalizedMessage(), e);
		}
	}
	
	private static final String[] supportedSchemes = {"http", "https"};

	@Override
	public String[] getSupportedSchemes() {
		return supportedSchemes;
	}
	
	@Override
	public boolean isSchemeSupported(String scheme) {
		String[] schemes = getSupportedSchemes();
		for(int i = 0; i < schemes.length; i++) {
			if(schemes[i].equalsIgnoreCase(scheme)) {
				return true;
			}
		}
		return false;
	}

}
