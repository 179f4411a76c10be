/*
 * Keeps a PKCS#12 container in an in-memory byte buffer and uses it as a password-protected
 * envelope for certification requests. createNew or open binds a PfxContainer to a
 * ByteArrayContainerIO. addCertificateRequest stores PKCS#10 requests in that container, and
 * getEncoded flushes it and returns the buffer's bytes. close releases the container and drops
 * both references, after which the other instance methods fail with NullPointerException.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class PasswordProtectedEnvelope {
  private ByteArrayContainerIO io;
  private PfxContainer pfx;

  private PasswordProtectedEnvelope(ByteArrayContainerIO io, PfxContainer pfx) {
    this.io = io;
    this.pfx = pfx;
  }

  /**
   * Викликається для звільнення ресурсів.
   */
  public void close() {
    if (pfx != null) {
      pfx.close();
    }
    io = null;
    pfx = null;
  }

  public byte[] getEncoded() throws CCX509Exception {
    try {
      // flush runs first so the bytes read from io below include the container's current content.
      // A failure is logged and rethrown as a generic CCX509Exception that does not carry the
      // cause's text.
      pfx.flush(true);
    } catch (CCX509Exception e) {
      DebugHelper.println("Помилка створення конверта: " + e.getLocalizedMessage());
      DebugHelper.println(e);
      throw new CCX509Exception("Помилка створення конверта.");
    }
    byte[] bytes = io.getBytes();
    return bytes;
  }

  public void addCertificateRequest(CCX509CertificationRequestInfo reqInfo) {
    // Any get_type other than 0 is rejected before the bytes are parsed with
    // PKCS10CertificateRequest.getInstance.
    if (reqInfo.get_type() != 0) {
      throw new IllegalArgumentException("Неприпустимий тип запиту на сертифікацію.");
    }

    byte[] reqBytes = reqInfo.get_bytes();
    PKCS10CertificateRequest request = PKCS10CertificateRequest.getInstance(reqBytes);
    CertificateRequestContainer reqContainer =
        new CertificateRequestContainer(request, new Date());
    pfx.add_certification_request(reqContainer);
  }

  public Collection<? extends CCX509CertificationRequestInfo> getCertificateRequests() {
    Collection<CertificateRequestContainer> requestContainerList = pfx.getCertificationRequests();
    // Callers cannot modify the result. It wraps, without copying, whatever collection the
    // container returns.
    return Collections.unmodifiableCollection(requestContainerList);
  }

  public static PasswordProtectedEnvelope createNew(char[] password) {
    // A null password is rejected before any buffer or container is created.
    if (password == null) {
      throw new NullPointerException("password");
    }

    ByteArrayContainerIO io = new ByteArrayContainerIO();
    PfxContainer pfx = PfxContainer.createNew(io, password);
    return new PasswordProtectedEnvelope(io, pfx);
  }

  public static PasswordProtectedEnvelope open(byte[] envelopeBytes, char[] password)
      throws CCX509InvalidPasswordException, CCX509InvalidFormatException {
    ByteArrayContainerIO io = new ByteArrayContainerIO(envelopeBytes);
    try {
      PfxContainer pfx = PfxContainer.loadFrom(io, password);
      return new PasswordProtectedEnvelope(io, pfx);
    } catch (IOException e) {
      throw new CCX509InvalidFormatException(
          "Помилка у форматі конверта с запитом на сертифікацію.");
    } catch (CCX509KeyContainerException e) {
      throw new CCX509InvalidFormatException(
          "Помилка у форматі конверта с запитом на сертифікацію.");
    }
  }
}
