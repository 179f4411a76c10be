/*
 * Parses a CMP certificate-list response: a ContentInfo whose content type must match
 * id_iit_cmp_response and whose content is an octet string. That string holds a magic integer, a
 * result code and, on success, the certificates that PKCS7c.parse reads from the remaining bytes.
 * Every format problem, including I/O errors while reading, surfaces as IllegalArgumentException
 * from the constructor.
 */
package com.lorrivel.ccx509.core.pkix.cmp;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkcs.pkcs7.PKCS7c;
import com.lorrivel.ccx509.core.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.cms.ContentInfo;

public class IITCMPCertListResponse
{
  public static final ASN1ObjectIdentifier id_iit_cmp_response = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1");

  /**
   * 1 means success; any other value makes failed() true.
   */
  private int resultCode;		// status

  /**
   * Stays null when the result code reports failure, because parsing stops before the certificate
   * part.
   */
  private Set<? extends CCX509Certificate> certList;

  public IITCMPCertListResponse(InputStream is)
  {
    try {
      ByteArrayInputStream bis;
      ContentInfo ci;
      int magic;

      ASN1InputStream ais = new ASN1InputStream(is);
      try {
        DERObject obj = ais.readObject();
        if (null == obj)
          throw new IllegalArgumentException("Помилка у форматі відповіді сервера CMP ІІТ.");

        try {
          ci = ContentInfo.getInstance(obj);
          if (null == ci)
            throw new IllegalArgumentException("Помилка у форматі відповіді сервера CMP ІІТ. Помилка у ContentInfo.");
        } catch (IllegalArgumentException aex) {
          throw new IllegalArgumentException("Помилка у форматі відповіді сервера CMP ІІТ.", aex);
        }
      } finally {
        // Only the first ASN.1 object is read; anything after it in the stream is ignored.
        ais.close();
      }

      if (!ci.getContentType().equals(id_iit_cmp_response))
        throw new IllegalArgumentException("Непідтримуваний тип відповіді сервера CMP ІІТ: " + ci.getContentType().getId());

      ASN1OctetString ostr;
      try {
        ostr = ASN1OctetString.getInstance(ci.getContent());
        if (null == ostr)
          throw new IllegalArgumentException("Помилка у форматі відповіді сервера CMP ІІТ. Неприпустиме значення content.");
      } catch (IllegalArgumentException aex) {
        throw new IllegalArgumentException("Непідтримуваний тип даних у відповіді сервера CMP ІІТ: " + ci.getContent().getClass().getName());
      }

      bis = new ByteArrayInputStream(ostr.getOctets());

      // The value 13 at the start of the payload is checked before the result code is read; any
      // other value rejects the response.
      magic = Utils.readInt(bis);
      if (magic != 13)
        throw new IllegalArgumentException("Помилка у форматі відповіді сервера CMP ІІТ.");

      resultCode = Utils.readInt(bis);

      if (!failed())
        certList = PKCS7c.parse(bis);

    } catch (IOException ex) {
      throw new IllegalArgumentException("Помилка у форматі відповіді сервера CMP ІІТ.", ex);
    }
  }

  public IITCMPCertListResponse(byte [] responseBytes)
  {
    this(new ByteArrayInputStream(responseBytes));
  }

  public boolean failed()
  {
    return resultCode != 1;
  }

  public Set<? extends CCX509Certificate> getCertificates()
  {
    // Callers should check failed() first, as a failed response leaves this null.
    return certList;
  }
}
