/*
 * Downloads a certificate list over HTTP and parses it into certificates. load creates a new
 * CertificateListStreamProcessor and hands it to HttpStream.transact. The processor adds nothing
 * to the request and picks the list format from the response Content-Type or, failing that, the
 * file extension. It then passes the body stream and that format to CertificateListFactory. The
 * format is stored in the processor by validateResponseContentType and read later by
 * processResponse.
 */
package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.CertificateListType;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.HttpStream;
import com.lorrivel.ccx509.core.utils.HttpStreamProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashMap;

public class HttpCertificateListLoader {
  /**
   * Holds only static members, so it is not instantiated.
   */
  private HttpCertificateListLoader() {
  }

  static class CertificateListStreamProcessor implements HttpStreamProcessor {
    private CertificateListType listType;

    /**
     * Maps exact Content-Type strings to list formats; several MIME names share one format.
     */
    private static HashMap<String, CertificateListType> contentTypeToListType = new HashMap<String, CertificateListType>();

    static {
      contentTypeToListType.put("application/pkcs7-mime", CertificateListType.PKCS7c);
      contentTypeToListType.put("application/x-pkcs7-certificates", CertificateListType.PKCS7c);
      contentTypeToListType.put("application/pkix-pkipath", CertificateListType.PkiCertPath);
      contentTypeToListType.put("application/pkix-cert", CertificateListType.CER);
      contentTypeToListType.put("application/x-x509-ca-cert", CertificateListType.CER);
      contentTypeToListType.put("application/x-x509-user-cert", CertificateListType.CER);
    }

    public CertificateListStreamProcessor() {
      listType = CertificateListType.UNKNOWN;
    }

    /**
     * Adds nothing to the connection setup.
     */
    @Override
    public void setupConnection(HttpURLConnection connection) throws IOException {
    }

    /**
     * Writes no request body.
     */
    @Override
    public void sendRequest(HttpURLConnection connection) throws IOException {
    }

    @Override
    public void validateResponseContentType(String contentType, String fileExtension) throws IOException {
      // Reset first so a format from an earlier response does not carry over. The lookup is an
      // exact, case-sensitive match on the whole string, so a value with extra parameters or
      // different case is not found and falls through to the extension.
      listType = CertificateListType.UNKNOWN;
      if (contentType != null) {
        listType = contentTypeToListType.get(contentType);
        if (listType == null)
          listType = CertificateListType.UNKNOWN;
      }
      // The file extension is consulted only when the Content-Type gave no known format, and a
      // null guess is turned back into UNKNOWN.
      if ((listType == CertificateListType.UNKNOWN) && (fileExtension != null)) {
        listType = CertificateListFactory.guessTypeFromFileExtension(fileExtension);
        if (listType == null)
          listType = CertificateListType.UNKNOWN;
      }
      // The type stays UNKNOWN and is passed as is to the factory; this note is printed only in
      // debug mode.
      if ((listType == CertificateListType.UNKNOWN) && DebugHelper.debugging()) {
        DebugHelper.println("HttpCertificateListLoader: cannot guess certificate list type from Content-Type and disposition. Defaulting to PKCS7c: Content-Type: "
                + contentType + ", file extension: " + fileExtension);
      }
    }

    @Override
    public Object processResponse(HttpURLConnection connection, InputStream is) throws IOException {
      // Uses the format set in validateResponseContentType, or UNKNOWN from the constructor if
      // that method was never called.
      Collection<?extends CCX509Certificate> certList = CertificateListFactory.getInstance(is, listType);
      return certList;
    }
  }

  /**
   * Завантаження списку сертифікатів за URL.
   *
   * @param url URL ресурсу.
   * @return Список сертифікатів.
   *
   * @throws IOException При помилці введення-виведення.
   */
  public static Collection<?extends CCX509Certificate> load(String url) throws IOException {
    HttpStream http = new HttpStream(url);
    CertificateListStreamProcessor processor = new CertificateListStreamProcessor();
    @SuppressWarnings("unchecked")
    Collection<?extends CCX509Certificate> certList = (Collection<?extends CCX509Certificate>) http.transact(processor);
    return certList;
  }
}
