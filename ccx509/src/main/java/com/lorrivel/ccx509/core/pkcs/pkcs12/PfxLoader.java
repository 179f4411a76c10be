/*
 * Parses a PKCS#12 PFX container into the Pfx wrapper, checks its password-based MAC, and turns
 * each ContentInfo of the authenticated safe into a SafeContentsInfo. getPfxInstance reads one DER
 * object and hands the sequence to the constructor, which fills the single pfx field that every
 * other method reads. loadAndDecrypt drives the whole path: load runs verifyMac, and only then is
 * decryptContent called for each ContentInfo in order. Parsing, MAC and decryption failures are
 * turned into CCX509 exceptions with numeric codes, and loadAndDecrypt keeps the inner code when
 * it wraps them.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.CCX509CipherDataIntegrityException;
import com.lorrivel.ccx509.CCX509CipherException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import ply.bouncycastle.asn1.pkcs.ContentInfo;
import ply.bouncycastle.asn1.pkcs.EncryptedData;
import ply.bouncycastle.asn1.pkcs.MacData;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;
import ply.bouncycastle.util.Arrays;

/**
 * Класс для загрузки PFX контейнера,
 * осуществляющий также проверку целостности и расшифровку данных. 
 *
 */
public class PfxLoader
{
    /**
     * Assigned only by the constructor, which either sets it or throws, so the other methods can
     * call it without a null check.
     */
    protected Pfx pfx;

    /**
     * Возвращает <code>true</code>, если для расшифровки данных в контейнере требуется пароль.
     */
    public boolean passwordRequired()
    {
        // A password is needed if any entry is encryptedData or a MAC is present. For example, two
        // id-data entries and no MacData give false.
        final ContentInfo[] ci = pfx.getAuthSafe().getContentInfo();
        for(int i=0; i<ci.length; i++) {
            if (ci[i].getContentType().equals(PKCSObjectIdentifiers.encryptedData))
                return true;
        }
        if (pfx.getMacData() != null)
            return true;
        // иначе - пароль не требуется для загрузки данной таблицы PFX
        return false;
    }

    /**
     * Загружает PFX контейнер из InputStream.
     */
    public static PfxLoader getPfxInstance(InputStream is) throws CCX509KeyContainerException
    {
        ASN1InputStream aIs = new ASN1InputStream(is);
        try {
            // Only the first DER object is read; any bytes after it are never consumed.
            DERObject obj = aIs.readObject();
            ASN1Sequence seq = ASN1Sequence.getInstance(obj);
            return new PfxLoader(seq);
        }
        catch (IOException ioe) {
            // Stream read errors map to the general container exception with code 3. Structural
            // errors caught below map to the invalid-container exception with code 5.
            CCX509KeyContainerException cckce = new CCX509KeyContainerException(3, "Помилка читання ключового контейнера або він має неприпустимий формат.", ioe);
            throw cckce;
        }
        catch(IllegalArgumentException iae) {
            throw new CCX509InvalidKeyContainerException(5, "Неприпустимий формат контейнера Pfx.", iae);
        }
        finally {
            // A failure while closing is swallowed, so it cannot replace the returned loader or
            // the exception already being thrown.
            try {aIs.close();} catch(IOException ioex) {}
        }
    }

    public static PfxLoader getPfxInstance(byte[] bytes) throws CCX509KeyContainerException
    {
        return getPfxInstance(new ByteArrayInputStream(bytes));
    }

    /**
     * Создает новый экземпляр на базе ASN1Sequence.
     */
    public PfxLoader(ASN1Sequence seq) throws CCX509InvalidKeyContainerException
    {
        // Failures in parsing the outer structure or the inner id-data sequence reach the caller
        // as the Pfx constructor's CCX509InvalidKeyContainerException.
        pfx = new Pfx(seq);
    }

    // методы:

    /**
     * Проверяет MAC таблицы PFX.
     *
     * Возвращает <code>true</code>, если MAC не указан или указан и соответствует расчетному.
     */
    public boolean verifyMac(final char[] password) throws CCX509UnsupportedAlgorithmException, CCX509InvalidKeyContainerException
    {
        final MacData macData = pfx.getMacData();
        // With no MAC, the check passes even for a null password, so unprotected containers load
        // without one.
        if (macData == null)
            return true;

        // A protected container with no password throws instead of returning false. Callers can
        // then tell a missing password from a wrong one.
        if (password == null)
            throw new CCX509InvalidKeyContainerException("Не вказан пароль до ключового контейнера, який захищено паролем.");

        DigestInfo digestInfo = macData.getMac();
        // Only the gost34311hash algorithm is accepted; any other OID raises the
        // unsupported-algorithm exception.
        AlgorithmIdentifier algId = digestInfo.getAlgorithmId();
        // для загрузки принимаем только поддерживаемые алгоритмы:
        if (!algId.getAlgorithm().equals(DSTUObjectIdentifiers.gost34311hash))
            throw new CCX509UnsupportedAlgorithmException(MessageFormat.format("Непідтримуваний алгоритм контролю цілісності ключового контейнера: {0}.", algId.getAlgorithm()));

        // для генерации datamac требуются соли и количество итераций:
        final int iterationCount = macData.getIterationCount().intValue();
        final byte[] salt = macData.getSalt();
        // The MAC input is the DER re-encoding of the parsed AuthenticatedSafe, combined with the
        // password, the stored salt and the iteration count.
        final byte[] data = pfx.getAuthSafe().getDEREncoded();

        final byte[] calculatedDigest = PKCS12Utils.calculatePBEMac(data, password, iterationCount, salt);
        // The stored digest is compared byte by byte with the computed one; digests of different
        // length compare as unequal.
        if (Arrays.areEqual(digestInfo.getDigest(), calculatedDigest))
            return true;
        else
            return false;
    }

    /**
     * Производит загрузку списка зашифрованных секций таблицы PFX.
     */
    public AuthenticatedSafe load(char[] password) throws CCX509InvalidKeyContainerException
    {
        try {
            // The AuthenticatedSafe is returned only after the MAC check passes. A mismatch
            // becomes code 4, and an unsupported MAC algorithm is rethrown as code 5.
            if (!verifyMac(password))
                throw new CCX509InvalidKeyContainerException(4, "Невірний пароль до ключового контейнера або порушено його цілісність.");
            return pfx.getAuthSafe();
        }
        catch(CCX509UnsupportedAlgorithmException caex) {
            throw new CCX509InvalidKeyContainerException(5, "Неприпустимий формат ключового контейнера." + caex);
        }
    }

    // метод, расшифровывающий таблицу SafeContents
    /**
     * Расшифровывает указанное ContentInfo, возвращает его содержимое в виде списка SafeBags.
     */
    public SafeContentsInfo decryptContent(final char[] password, ContentInfo contentInfo) throws CCX509InvalidFormatException, CCX509UnsupportedAlgorithmException, CCX509CipherException
    {
        // A missing content is rejected before the content type is checked, whatever that type is.
        if (contentInfo.getContent() == null) {
            throw new CCX509InvalidFormatException("Помилка у форматі зашифрованого SafeBag: відсутні зашифровані дані.");
        }
        else if (contentInfo.getContentType().equals(PKCSObjectIdentifiers.encryptedData)) {
            try {
            // сначала дешифруем данные, затем разбираем SafeBags
            final EncryptedData encryptedData = EncryptedData.getInstance(contentInfo.getContent());
            // The whole octet string of the encrypted content is passed as ciphertext to
            // decryptPBES2, together with the stored encryption algorithm and the password.
            final byte[] cipherText = encryptedData.getContent().getOctets();
            // При неверном ключе на выходе получаются случайные данные. Их разбор
            // чаще всего завершается ошибкой, по которой сообщаем о неправильной расшифровке.
            // Дополнительно проверяется, что первый байт расшифрованного содержимого - это байт начала SEQUENCE.
            final byte[] plainBytes = PKCS12Utils.decryptPBES2(encryptedData.getEncryptionAlgorithm(), cipherText, password);
            // A wrong password usually yields random bytes. Requiring the DER SEQUENCE tag as the
            // first byte rejects most of them before parsing.
            if (plainBytes[0] != (byte)0x30) // sequence - начало ASN1-объекта
                throw new CCX509CipherDataIntegrityException("Помилка розшифрування SafeBag в контейнері PFX.");

            try {
                ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(plainBytes));
                try {
                    DERObject obj = ais.readObject();
                    if (obj == null) // в расшифрованных данных нет ни одного объекта
                        throw new CCX509CipherDataIntegrityException("Помилка у форматі розшифрованого SafeBag в контейнері PFX.");
                    // The cast, the null-object check and SafeContents parsing are all inside the
                    // catch-all below. Any failure there, including a ClassCastException, is
                    // reported as a data-integrity error.
                    final SafeContents safeContents = SafeContents.getInstance((ASN1Sequence)obj);
                    // The true flag marks this table as one that was stored encrypted.
                    return new SafeContentsInfo(safeContents, true);
                }
                finally { ais.close(); }
            }
            catch(Exception ex) {
                throw new CCX509CipherDataIntegrityException("Помилка у форматі розшифрованого SafeBag в контейнері PFX.", ex);
            }
            }
            catch(IllegalArgumentException iae) {
                // IllegalArgumentException thrown while reading EncryptedData or while decrypting
                // is reported as a format error. Exceptions from the later parsing step are
                // already handled by the inner catch.
                throw new CCX509InvalidFormatException("Помилка у форматі при розшифруванні SafeBag в контейнері PFX.", iae);
            }
        }
        else if (contentInfo.getContentType().equals(PKCSObjectIdentifiers.data)) {
            try {
                // id-data entries are not encrypted: the octet string is unwrapped and parsed
                // directly, and the table is flagged false.
                final ASN1OctetString ostr = ASN1OctetString.getInstance(contentInfo.getContent());
                final ASN1InputStream ais = new ASN1InputStream(ostr.getOctetStream());
                final DERObject obj = ais.readObject(); ais.close();
                final SafeContents safeContents = SafeContents.getInstance(obj);
                return new SafeContentsInfo(safeContents, false);
            }
            catch(IllegalArgumentException iae) {
                throw new CCX509InvalidFormatException("Помилка у форматі SafeBag в контейнері PFX.", iae);
            }
            catch(IOException ioe) {
                throw new CCX509InvalidFormatException("Помилка у форматі SafeBag в контейнері PFX.", ioe);
            }
        }
        // Any content type other than encryptedData or data ends up here and is rejected.
        throw new CCX509InvalidFormatException("Помилка у форматі контейнера PFX: непідтримуваний тип даних ContentInfo: " + contentInfo.getContentType().toString());
    }

    /**
     * Производит загрузку и расшифрование всех содержащихся в контейнере таблиц SafeContents.
     */
    public List<SafeContentsInfo> loadAndDecrypt(final char[] password) throws CCX509InvalidKeyContainerException
    {
        // сначала проверка пароля (MAC)
        final AuthenticatedSafe authSafe = load(password);

        // расшифровать и распарсить таблицы (SafeContents)
        try {
            final ArrayList<SafeContentsInfo> safes = new ArrayList<SafeContentsInfo>();
            final ContentInfo[] contentInfo = authSafe.getContentInfo();
            // Produces one SafeContentsInfo per ContentInfo, in the same order. The first entry
            // that fails aborts the whole load, and no partial list is returned.
            for(int index=0; index<contentInfo.length; index++) {
                // информация о зашифрованности и собственно список из SafeBags
                final SafeContentsInfo safeContentsInfo = decryptContent(password, contentInfo[index]);
                safes.add(safeContentsInfo);   // добавить таблицу
            }
            return safes;
        }
        catch(CCX509Exception ccex) {
            // для всех таких ошибок возвращаем CCX509InvalidKeyContainerException с тем же кодом ошибки
            CCX509InvalidKeyContainerException cckcex = new CCX509InvalidKeyContainerException(ccex.get_error_code(), "Помилка завантаження ключового контейнера Pfx.", ccex);
            // Any CCX509 error from decryptContent is rewrapped with the same error code and kept
            // as the cause.
            throw cckcex;
        }
    }

}
