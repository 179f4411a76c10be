/*
 * Parses a CMP server reply. The reply is a DER ContentInfo whose content type must match the
 * request's identifier and whose content is an octet string holding two integers, followed on
 * success by a PKCS#7 certificate bundle. Every format problem is reported as
 * IllegalArgumentException, including IOException raised while reading. On a non-success result
 * code the certificate set is left null.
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

public class IITCMPCertListResponse {
    /**
     * Holds the same identifier value as IITCMPCertRequest, so a reply is accepted only under the
     * content type the client itself sends.
     */
    public static final ASN1ObjectIdentifier id_iit_cmp_response = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1");
    private int resultCode;
    /**
     * Stays null when the server reports failure, so callers check failed() before
     * getCertificates().
     */
    private Set<? extends CCX509Certificate> certList;

    public IITCMPCertListResponse(InputStream is) {
        try {
            // спробуємо коректно розпарсити отриману відповідь.
            ASN1InputStream ais = new ASN1InputStream(is);
            DERObject obj;
            try {
                obj = ais.readObject();
                if (obj==null) throw new IllegalArgumentException("Помилка у форматі відповіді сервера CMP ІІТ.");
            } finally {
                // The stream is closed even when reading fails; only the first DER object is used,
                // and any bytes after it are ignored.
                ais.close();
            }
            ContentInfo ci;
            // 1. перевіримо, чи object є коректним ContentInfo.
            try {
                ci = ContentInfo.getInstance(obj);
                if (ci == null) throw new IllegalArgumentException("Помилка у форматі відповіді сервера CMP ІІТ. "
                        + "Помилка у ContentInfo.");
            } catch (IllegalArgumentException e) {
                // Both a null result and a parser rejection end up here, so the caller always sees
                // the same top-level message, with the detail kept in the cause.
                throw new IllegalArgumentException("Помилка у форматі відповіді сервера CMP ІІТ.", e);
            }
            // 2. ContentInfo.contentType=id_iit_cmp_response
            if (!ci.getContentType()
                    .equals(id_iit_cmp_response)) {
                throw new IllegalArgumentException("Непідтримуваний тип відповіді сервера CMP ІІТ: " +
                        ci.getContentType().getId()
                );
            }
            // 3. ContentInfo.content=ASN1OctetString
            ASN1OctetString ostr;
            try {
                ostr = ASN1OctetString.getInstance(ci.getContent());
                if (ostr==null) throw new IllegalArgumentException("Помилка у форматі відповіді сервера CMP ІІТ. "
                        + "Неприпустиме значення content.");
            } catch (IllegalArgumentException e) {
                // Any content that is not an octet string is reported with its Java class name.
                throw new IllegalArgumentException("Непідтримуваний тип даних у відповіді сервера CMP ІІТ: " +
                        ci.getContent().getClass().getName()
                );
            }

            // ASN1OctetString містить дані відповіді як масив байтів.
            ByteArrayInputStream bis = new ByteArrayInputStream(ostr.getOctets());
            // перші 4 байти повинні дорівнювати 13.
            int two = Utils.readInt(bis);
            // The first integer must be 13, the same value IITCMPCertRequest writes as its first
            // field; any other value rejects the reply before the result code is read.
            if (two != 13)
                throw new IllegalArgumentException("Помилка у форматі відповіді сервера CMP ІІТ.");
            // код результату роботи сервера.
            this.resultCode = Utils.readInt(bis);
            // якщо операція не вдалася, далі не читаємо.
            if (failed())
                return;

            // решта даних - сертифікати у форматі PKCS#7.
            this.certList = PKCS7c.parse(bis);

        } catch (IOException e) {
            // I/O errors from ASN.1 reading, integer reading or PKCS#7 parsing are converted here
            // so that all format errors share one exception type.
            throw new IllegalArgumentException("Помилка у форматі відповіді сервера CMP ІІТ.", e);
        }
    }

    public IITCMPCertListResponse(byte[] responseBytes) {
        // Convenience overload for a reply already held in memory.
        this(new ByteArrayInputStream(responseBytes));
    }

    public boolean failed() {
        // якщо код результату "1", то усе пройшло успішно,
        // тоді повертаємо false=успіх. Якщо ні, повертаємо true=провал.
        if (resultCode != 1 )
            return true;
        return false;
    }

    public Set<? extends CCX509Certificate> getCertificates() {
        return certList;
    }
}
