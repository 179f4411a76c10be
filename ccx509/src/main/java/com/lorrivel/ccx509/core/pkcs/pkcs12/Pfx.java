package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import ply.bouncycastle.asn1.pkcs.ContentInfo;
import ply.bouncycastle.asn1.pkcs.MacData;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Типизированный класс - обертка для класса Pfx из bcprov.
 */
public class Pfx extends ASN1Encodable
{
    protected final AuthenticatedSafe authSafe;  // одна таблица содержимого в Pfx, записи SafeContents могут быть зашифрованы
    protected final MacData macData;  // данные MAC (проверка целостности PFX-контейнера)

    /**
     * Загружает PFX контейнер из InputStream.
     */
    public static Pfx getInstance(InputStream is) throws CCX509InvalidKeyContainerException
    {
        // Only the first DER object of the stream is read, and any bytes after it are ignored.
        // Closing aIs in the finally block also closes the caller's stream. A failure to close is
        // swallowed so it cannot replace the result or the original exception.
        ASN1InputStream aIs = new ASN1InputStream(is);
        try {
            DERObject obj = aIs.readObject();
            ASN1Sequence seq = ASN1Sequence.getInstance(obj);
            return new Pfx(seq);
        }
        catch (IOException ioe) {
            throw new CCX509InvalidKeyContainerException(5, "Неприпустимий формат контейнера Pfx.", ioe);
        }
        catch(IllegalArgumentException iae) {
            throw new CCX509InvalidKeyContainerException(5, "Неприпустимий формат контейнера Pfx.", iae);
        }
        finally {
            try { aIs.close(); } catch(IOException ioex) {}
        }
    }

    /**
     * Parses the array the same way as the stream form, so bytes after the first DER object are
     * ignored here too.
     */
    public static Pfx getInstance(byte[] bytes) throws CCX509InvalidKeyContainerException
    {
        return getInstance(new ByteArrayInputStream(bytes));
    }

    /**
     * Собственно конструктор, осуществляющий разбор.
     * Если в процессе разбора данных происходит ошибка,
     * вызов завершается исключением.
     */
    public Pfx(ASN1Sequence seq) throws CCX509InvalidKeyContainerException
    {
        try {
            final ply.bouncycastle.asn1.pkcs.Pfx pfx = new ply.bouncycastle.asn1.pkcs.Pfx(seq);
            // получить контент Pfx
            // в основной столбец могут попасть только данные типа id-data;
            // допускается только один такой столбец, заключенные в нем данные будут содержать
            // список обычных и зашифрованных SafeBags
            final ContentInfo content = pfx.getAuthSafe();
            // Null when the container carries no MAC; PfxLoader.verifyMac treats that as nothing
            // to check.
            macData = pfx.getMacData();

            // Only an id-data top-level content is accepted. Its octet string must hold a DER
            // SEQUENCE of ContentInfo entries, which becomes authSafe.
            if (!content.getContentType().equals(PKCSObjectIdentifiers.data))
                throw new CCX509InvalidKeyContainerException(5, "Непідтримуваний тип даних в Pfx: " + content.getContentType());

            final ASN1OctetString contentOctets = ASN1OctetString.getInstance(content.getContent());
            final ASN1InputStream aIs = new ASN1InputStream(contentOctets.getOctetStream());
            try {
                DERObject derObj = aIs.readObject();
                ASN1Sequence contentSeq = ASN1Sequence.getInstance(derObj);
                authSafe = new AuthenticatedSafe(contentSeq);
            }
            finally {
                aIs.close();
            }
        }
        catch(ClassCastException cce) {
            // Wrong ASN.1 types in the nesting surface as cast or argument errors. All of them are
            // reported as the same container-format error, code 5.
            throw new CCX509InvalidKeyContainerException(5, "Неприпустимий формат контейнера Pfx.", cce);
        }
        catch (IllegalArgumentException iae) {
            throw new CCX509InvalidKeyContainerException(5, "Неприпустимий формат контейнера Pfx.", iae);
        }
        catch (IOException ioe) {
            throw new CCX509InvalidKeyContainerException(5, "Неприпустимий формат контейнера Pfx.", ioe);
        }
    }

    /**
     * Конструктор, позволяющий создавать новый или модифицированный PFX из имеющегося.
     */
    public Pfx(AuthenticatedSafe authSafe, MacData macData)
    {
        this.authSafe = authSafe;
        this.macData = macData;
    }

    @Override
    public DERObject toASN1Object()
    {
        // This is the inverse of the parsing constructor: authSafe is wrapped back into an id-data
        // octet string. macData is written as given and is not recomputed, so after authSafe
        // changes, a matching MacData must be supplied for verifyMac to pass.
        final ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(authSafe));
        final ply.bouncycastle.asn1.pkcs.Pfx pfx = new ply.bouncycastle.asn1.pkcs.Pfx(contentInfo, macData);
        return pfx.getDERObject();
    }

    /**
     * Возвращает AuthenticatedSafe.
     */
    public AuthenticatedSafe getAuthSafe() {
        return authSafe;
    }

    /**
     * Возвращает MacData, при помощи которого проверяется целостность PFX.
     */
    public MacData getMacData() {
        return macData;
    }

}
