/*
 * Requests certificates by key identifier from a CMP server over HTTP or HTTPS. The public entry
 * points turn an iitcmp or iitcmps URL into an http or https one and DER-encode an
 * IITCMPCertRequest. They hand the bytes to the byte-array overload, which posts them through
 * HttpStream using IITCMPResponseProcessor and reads the reply as an IITCMPCertListResponse. A
 * failed result code yields an empty set, while transport or format errors propagate as
 * IOException.
 */
package com.lorrivel.ccx509.core.pkix.cmp;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.HttpStream;
import com.lorrivel.ccx509.core.utils.HttpStreamProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class IITCMPCertRequestor
{
  private IITCMPCertRequestor() {}

  private static class IITCMPResponseProcessor implements HttpStreamProcessor
  {
    /**
     * The DER-encoded request body, sent unchanged as the POST payload.
     */
    private byte [] requestBytes;

    public IITCMPResponseProcessor(byte [] requestBytes)
    {
      this.requestBytes = requestBytes;
    }

    @Override
    public void setupConnection(HttpURLConnection c)
            throws IOException
    {
      c.setUseCaches(false);
      c.setInstanceFollowRedirects(true);
    }

    @Override
    public void sendRequest(HttpURLConnection c)
            throws IOException
    {
      byte [] encoded = requestBytes;
      c.setRequestMethod("POST");
      c.setRequestProperty("Content-Type", "application/cmp-request");
      // Content-Length is set from the array length, so requestBytes must be the complete encoded
      // request.
      c.setRequestProperty("Content-Length", Integer.toString(encoded.length));
      c.setDoInput(true);
      c.setDoOutput(true);

      OutputStream os = c.getOutputStream();
      os.write(encoded);
      os.flush();
      os.close();
    }

    @Override
    public void validateResponseContentType(String responseType, String fileExtension)
            throws IOException
    {
      // any response content type is accepted
    }

    @Override
    public Object processResponse(HttpURLConnection c, InputStream is)
            throws IOException
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte [] bytes = new byte[16384];
      int bytesRead;

      // Reads until read reports end of stream, collecting the whole body before any parsing
      // starts.
      while ((bytesRead = is.read(bytes)) > 0)
      {
        bos.write(bytes, 0, bytesRead);
      }
      is.close();

      byte [] responseBytes = bos.toByteArray();
      DebugHelper.println(String.format("CMP-server response(%d):", responseBytes.length));

      ByteArrayInputStream bis = new ByteArrayInputStream(responseBytes);
      try {
        return new IITCMPCertListResponse(bis);
      } catch (IllegalArgumentException aex) {
        // Format errors from the parser become IOException, so callers of the HttpStream
        // transaction see one checked exception type.
        throw new IOException(aex.getMessage(), aex);
      }
    }
  }

  private static final String preprocessUrl(String url)
  {
    int scheme_end_index = url.indexOf("://");
    String serverUrl;
    if (scheme_end_index > 0)
    {
      String scheme = url.substring(0, scheme_end_index).toLowerCase();
      if (scheme.equalsIgnoreCase("iitcmp"))
      {
        scheme = "http";
      }
      else if (scheme.equalsIgnoreCase("iitcmps"))
      {
        scheme = "https";
      }
      serverUrl = scheme + url.substring(scheme_end_index);
    }
    else
    {
      serverUrl = "http://" + url;
    }
    return serverUrl;
  }

  public static Set<? extends CCX509Certificate> loadCertificates(String url, Set<? extends KeyIdentifier> keyIdList)
    throws IOException
  {
    String serverUrl = preprocessUrl(url);

    Set<CCX509Certificate> certificates = new HashSet<CCX509Certificate>();
    Set<KeyIdentifier> reqKeyIds = new HashSet<KeyIdentifier>();
    for (Iterator<? extends KeyIdentifier> it = keyIdList.iterator(); it.hasNext(); )
    {
      reqKeyIds.add(it.next());

      // After the add the set holds at least one id, so this never skips, and each key identifier
      // goes to the server in its own request.
      if (reqKeyIds.size() < 1 && it.hasNext())
        continue;

      IITCMPCertRequest request = new IITCMPCertRequest(reqKeyIds);
      byte [] requestBytes = request.getDEREncoded();
      // An IOException from any request ends the loop and discards certificates already found.
      Set<? extends CCX509Certificate> foundCerts = loadCertificates(serverUrl, requestBytes);

      certificates.addAll(foundCerts);

      // Cleared so the next request carries only the next key identifier.
      reqKeyIds.clear();
    }

    return certificates;
  }

  public static Set<? extends CCX509Certificate> loadCertificates(String url, KeyIdentifier keyId)
          throws IOException
  {
    String serverUrl = preprocessUrl(url);

    IITCMPCertRequest request = new IITCMPCertRequest(keyId);
    byte [] requestBytes = request.getDEREncoded();

    return loadCertificates(serverUrl, requestBytes);
  }

  /**
   * Uses url unchanged; the other overloads pass it through preprocessUrl before calling here.
   */
  public static Set<? extends CCX509Certificate> loadCertificates(String url, byte [] requestBytes)
        throws IOException
  {
    if (DebugHelper.debugging())
    {
      DebugHelper.println(String.format("Loading certificates via CMP-server. url=%s.", url));
    }

    IITCMPResponseProcessor respHandler = new IITCMPResponseProcessor(requestBytes);

    HttpStream http = new HttpStream(url);
    // The cast relies on IITCMPResponseProcessor.processResponse returning an
    // IITCMPCertListResponse.
    IITCMPCertListResponse response = (IITCMPCertListResponse)http.transact(respHandler);

    if (response.failed())
    {
      DebugHelper.println("CMP-server returned failure.");
      // Collections.emptySet is immutable, so callers must not add to a failed result.
      return Collections.emptySet();
    }

    return response.getCertificates();
  }
}
