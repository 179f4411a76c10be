/*
 * Wraps a PKCS#11 session to store and read X.509 certificates, find and read DSTU4145 key
 * objects, generate key pairs, sign and verify, delete objects, and locate a named container data
 * object. Every public method takes an already opened ScmPKCS11Session and pulls the PKCS11
 * wrapper and session handle from it on each call. No state is kept between calls apart from the
 * constants and container names. Every object search runs the fixed sequence C_FindObjectsInit,
 * one C_FindObjects, then C_FindObjectsFinal. Certificates and key pairs are linked only through
 * the bytes stored in CKA_ID, and most methods rethrow PKCS11Exception as ScmException.
 */
package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.ixrodor.util.PLYUtils;

import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUCertificate;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_DATE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmPKCS11Session;

public class AscmHelper {

    /**
     * Simple class name used as the prefix of every methodName string, so log lines read like
     * "AscmHelper.read_certificates: ...".
     */
    private static final String className = AscmHelper.class.getSimpleName();
    // нестандартный код типа ключа, который использует АЦСМ
    static final long CKK_DSTU4145 = 0x80420131L;
    // нестандартный код алгоритма подписи, который использует АЦСМ
    static final long CKM_DSTU4145_WITH_GOST34311 = 0x80420031L;
    // нестандартный код механизма генерации ключевой пары DSTU4145, который использует АЦСМ
    static final long CKM_DSTU4145_KEY_PAIR_GEN = 0x80420042L;
    /* Именованные контейнеры ключей.
     Контейнер - это ассоциация объекта CKO_DATA с текстовой меткой CKA_LABEL и
     опционально с текстовым идентификатором продукта CKA_APPLICATION.
     */
    /**
     * Метка именованного контейнера cipher.
     */
    public static final String CONTAINER_LABEL_CIPHER = "ascm";
    /**
     * Метка именованного контейнера IIT.
     */
    public static final String CONTAINER_LABEL_IIT = "KM AFC6";
    /** Ключи IIT, которые можно использовать, получают метки, начинающиеся с этой строки. */
  public static final String IIT_ACTIVE_KEY_LABEL_PREFIX = "KM AFD";
    /**
     * Именованный контейнер cipher без CKA_APPLICATION.
     */
    public static AscmContainerName cipherContainerName = new AscmContainerName(CONTAINER_LABEL_CIPHER, null);
    /**
     * Именованный контейнер cipher с текстом "ccx509" в поле
     * CKA_APPLICATION.
     */
    public static AscmContainerName cipherOldContainerName = new AscmContainerName(CONTAINER_LABEL_CIPHER, "ccx509");
    /**
     * Именованный контейнер IIT.
     */
    public static AscmContainerName iitContainerName = new AscmContainerName(CONTAINER_LABEL_IIT, null);

    /**
     * Shared by the key readers and findContainer's callers so that a missing CKA_LABEL gives null
     * instead of failing in getCharArray.
     */
    public static final String safeCharAttrToString(CK_ATTRIBUTE attr) {
        // The token leaves pValue null when the attribute was read but holds no value; callers
        // then pass a null label on to AscmPrivateKey or AscmPublicKey.
        if (attr.pValue == null) {
            return null;
        }
        return new String(attr.getCharArray());
    }

    /**
     * Gives one Calendar field as exactly two characters, as CK_DATE needs for month and day;
     * values of 10 and above are used as they are.
     */
    private static char[] to_char(Calendar cal, int field) {
        int val = cal.get(field);
        // Calendar.MONTH is zero-based, so for example January reads 0, is raised to 1 and then
        // padded to "01".
        if (field == Calendar.MONTH) {
            val++;          // The first month is 0
        }
        // Single digits get a leading zero: day 5 becomes "05" and day 17 stays "17".
        String s = Integer.toString(val);
        if (s.length() < 2) {
            s = "0".concat(s);
        }
        return s.toCharArray();
    }

    /** Конвертирует Java-объект Date в структуру CK_DATE */
    public static CK_DATE to_CK_DATE(Date date) {
        // Calendar.getInstance() uses the default time zone and locale, so the day written to the
        // token depends on the JVM's zone settings, not on UTC.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        char[] day = to_char(cal, Calendar.DATE);
        char[] month = to_char(cal, Calendar.MONTH);
        // The year is not padded; a four-digit year fills the four characters CK_DATE expects.
        char[] year = Integer.toString(cal.get(Calendar.YEAR)).toCharArray();
        // Argument order is year, month, day, which is the order of the CK_DATE fields.
        CK_DATE the_date = new CK_DATE(year, month, day);
        return the_date;
    }

    /**
     * Produces the DER value stored in CKA_EC_PARAMS when verify_signature builds a temporary
     * public key object; generate_key_pair builds the same encoding inline.
     */
    private static byte[] get_der_ec_params_le(DSTUSignParams params) {
        // The second argument is passed as true here and also in generate_key_pair, so keys
        // created in both places get parameter encodings built the same way.
        DSTU4145AlgorithmIdentifier alg_id = DSTU4145AlgorithmIdentifier.getInstance(params, true);
        byte[] der_ec_params = alg_id.getParameters().getDERObject().getDEREncoded();
        return der_ec_params;
    }

    /**
     * Builds the CKA_EC_POINT value for a temporary public key object: the encoded key is wrapped
     * as a DER OCTET STRING after any byte reversal.
     */
    private static byte[] get_der_pub_key_le(DSTUPublicKey pub_key) {
        DSTUSignParams params = pub_key.getParams();
        byte[] pub_key_bytes = pub_key.getEncoded();
        // For big-endian parameters the whole encoded key is reversed before wrapping, so the
        // token always receives the little-endian order; little-endian keys are wrapped as they
        // are.
        if (params.is_big_endian()) {
            pub_key_bytes = DSTUUtils.reverseArray(pub_key_bytes);
        }
        // Wrapping adds the OCTET STRING tag and length in front of the key bytes; the reversal
        // above runs first, so the header is never reversed here.
        DEROctetString ostr = new DEROctetString(pub_key_bytes);
        byte[] der_pub_key_le = ostr.getDEREncoded();
        return der_pub_key_le;
    }

    /**
     * Читает список всех алгоритмов, поддерживаемых сессией.
     */
    public static long[] getAvailableMechs(ScmPKCS11Session session) throws ScmException {
        // Reports the mechanism codes of the session's slot, so a caller can check for
        // CKM_DSTU4145_KEY_PAIR_GEN or CKM_DSTU4145_WITH_GOST34311 before using them.
        try {
            PKCS11 p11 = session.get_p11();
            // The list is asked per slot, not per session, so every session on the same slot gets
            // the same answer.
            long slotId = session.getSlotId().get_id();
            long mechs[] = p11.C_GetMechanismList(slotId);
            return mechs;
        } catch (PKCS11Exception e) {
            throw new ScmException(e);
        }
    }

    /**
     * Записывает в анклав сертификат, чтоб он был доступен при чтении списка
     * объектов подключений.
     */
    public static AscmCertificate write_cert(ScmPKCS11Session session, CCX509Certificate certificate) throws ScmException {
        // Builds a certificate object template and creates it with C_CreateObject; the returned
        // AscmCertificate pairs the new handle with the given certificate object.
        try {
            final DSTUCertificate cert = certificate.getCertificate();
            PKCS11 p11 = session.get_p11();
            long session_handle = session.get_session_handle();
            // The subject key identifier becomes CKA_ID, the same attribute the key searches and
            // deletePrivateKey match on, so a certificate and keys with equal ID bytes can be
            // found together.
            byte[] keyIdBytes = cert.getSubjectKeyID();
            byte[] der_cert = cert.getDEREncoded();
            List<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CERTIFICATE_TYPE, PKCS11Constants.CKC_X_509));
            // Issuer and serial are stored in their DER forms; the serial is wrapped as a DER
            // INTEGER so the attribute holds a complete encoding, not bare number bytes.
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_ISSUER, cert.getIssuer().getDEREncoded()));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_SERIAL_NUMBER,
              new DERInteger(cert.getSerial()).getDEREncoded()));
            // CKA_TOKEN true makes the certificate persistent, so read_certificates in later
            // sessions will list it.
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, keyIdBytes));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE, der_cert));
            Date notBefore = cert.getNotBefore();
            Date notAfter = cert.getNotAfter();
            // Validity dates are turned into CK_DATE through the default time zone, so a notBefore
            // near midnight may be stored as the neighbouring day.
            CK_DATE start_date = AscmHelper.to_CK_DATE(notBefore);
            CK_DATE end_date = AscmHelper.to_CK_DATE(notAfter);
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_START_DATE, start_date));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_END_DATE, end_date));
            CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
            // создать объект класса Certificate - записать сертификат в АЦСМ
            long cert_handle = p11.C_CreateObject(session_handle, attrs);
            // If C_CreateObject fails, the PKCS11Exception becomes an ScmException and nothing is
            // returned.
            AscmCertificate ascm_cert = new AscmCertificate(cert_handle, certificate);
            return ascm_cert;
        } catch (PKCS11Exception e) {
            throw new ScmException(e);
        }
    }

    /** Читает из анклава список доступных сертификатов. */
    public static Map<KeyIdentifier, AscmCertificate> read_certificates(ScmPKCS11Session session) throws ScmException {
        // Lists X.509 certificate objects and parses each value; certificates are keyed by the key
        // ID taken from each parsed certificate.
        final String methodName = className + ".read_certificates: ";

        try {
            // A HashMap keyed by KeyIdentifier: two stored certificates with the same key ID leave
            // only the one read last.
            final Map<KeyIdentifier, AscmCertificate> cert_list
              = new HashMap<KeyIdentifier, AscmCertificate>();
            final PKCS11 p11 = session.get_p11();
            final long session_handle = session.get_session_handle();
            final List<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CERTIFICATE_TYPE, PKCS11Constants.CKC_X_509));
            CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
            // The search template has two attributes; a find operation has to be started before
            // C_FindObjects and closed before the session can start another search.
            p11.C_FindObjectsInit(session_handle, attrs);
            // Only one batch of at most 1000 handles is fetched, so certificates beyond the first
            // 1000 found are not listed.
            long[] objects = p11.C_FindObjects(session_handle, 1000);
            // The search is closed before any attribute reads, so later calls on the same session
            // can start their own searches.
            p11.C_FindObjectsFinal(session_handle);
            // Each handle is read on its own; a PKCS11Exception from any single read aborts the
            // whole listing with ScmException.
            for (int index = 0; index < objects.length; index++) {
                // считаем значение объекта (сертификат):
                CK_ATTRIBUTE[] value_attr = new CK_ATTRIBUTE[]{
                  new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE)
                };
                // The empty CK_ATTRIBUTE is filled in place by the token with the DER certificate
                // bytes.
                p11.C_GetAttributeValue(session_handle, objects[index], value_attr);
                // Objects whose CKA_VALUE comes back empty are skipped without a log line.
                if (value_attr[0].pValue != null) {
                    byte[] cert_bytes = value_attr[0].getByteArray();
                    if (DebugHelper.debugging()) {
                        DebugHelper.println(methodName + "certBytes: "
                          + DSTUUtils.toHex(cert_bytes));
                    }
                    try {
                        // The handle is kept with the parsed certificate so the object can later
                        // be addressed, for example by delete_object.
                        AscmCertificate cert = new AscmCertificate(objects[index], cert_bytes);
                        // The key returned by getKeyId decides which entry a certificate replaces
                        // when IDs repeat.
                        cert_list.put(cert.getKeyId(), cert);
                    } catch (CertificateParsingException e) {
                        // A certificate that fails to parse is logged and skipped, and the loop
                        // continues with the next handle.
                        DebugHelper.println(methodName
                          + "\u041e\u0448\u0438\u0431\u043a\u0430 \u0440\u0430\u0437\u0431\u043e\u0440\u0430 \u0441\u0435\u0440\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u0430, \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u043e\u0433\u043e \u043d\u0430 \u043d\u043e\u0441\u0438\u0442\u0435\u043b\u0435.");
                        DebugHelper.println(e);
                        // continue trying.
                    }
                }
            }

            // Empty when the token holds no certificates or none could be parsed.
            return cert_list;
        } catch (PKCS11Exception e) {
            throw new ScmException(e);
        }
    }
    
    private final static CK_ATTRIBUTE[] EMPTY_ATTR_ARRAY = new CK_ATTRIBUTE[0];
    /**
     * Находит объекты в анклаве подключения по заданному фильтру.
     *
     * @param session Сессия подключения к анклаву - владельцу искомых и всех
     * остальных объектов. <br>Сессию сначала нужно открыть, а потом закрыть
     * отдельно.
     * @param attrFilter Фильтр для поиска объектов в виде объектов
     * sun.security.pkcs11.wrapper.CK_ATTRIBUTE.
     */
    public static long[] findObjects(ScmPKCS11Session session,
      final CK_ATTRIBUTE ... attrFilter) throws ScmException {
        // The varargs filter goes unchanged into C_FindObjectsInit; under PKCS#11 an empty filter
        // matches every object the session can see.
        final String methodName = className + ".findObjects: ";
        List<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
        
        final PKCS11 p11 = session.get_p11();
        final long session_handle = session.get_session_handle();
        
        long[] objects;
        try{
            // A failure at any of the three find steps becomes ScmException; the search may then
            // be left open in the session.
            p11.C_FindObjectsInit(session_handle, attrFilter);
            // At most 1000 handles are returned; the method does not loop for more.
            objects = p11.C_FindObjects(session_handle, 1000);
            p11.C_FindObjectsFinal(session_handle);
        } catch(PKCS11Exception e){
            throw new ScmException(e);
        }
        // The count is printed after every successful search, including a count of zero.
        DebugHelper.println(String.format("%sdone. Found %d objects.", methodName, objects.length));
        return objects;
    }
    
    /**
     * Находит закрытые ключи DSTU4145 в анклаве подключения и возвращает дескрипторы
     * найденных объектов.
     *
     * @param session Сессия подключения к анклаву - владельцу искомых и всех
     * остальных объектов. <br>Сессию сначала нужно открыть, а потом закрыть
     * отдельно.
     */
    public static long[] findPrivateKeys(ScmPKCS11Session session) throws ScmException {
        // Same search as findObjects with a fixed filter: private key objects whose key type is
        // CKK_DSTU4145.
        final String methodName = className + ".findPrivateKeys: ";
        List<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
        
        final PKCS11 p11 = session.get_p11();
        final long session_handle = session.get_session_handle();
        
        long[] objects;
        try{
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS,
              PKCS11Constants.CKO_PRIVATE_KEY));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE,
              AscmHelper.CKK_DSTU4145));
            final CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
            // Returns handles only; read_private_keys and readRawPrivateKeys run the same filter
            // and then read attributes.
            p11.C_FindObjectsInit(session_handle, attrs);
            objects = p11.C_FindObjects(session_handle, 1000);
            p11.C_FindObjectsFinal(session_handle);
        } catch(PKCS11Exception e){
            throw new ScmException(e);
        }
        
        DebugHelper.println(String.format("%sdone. Found %d objects.", methodName, objects.length));
        return objects;
    }
    
    /**
     * Находит открытые ключи DSTU4145 в анклаве подключения и возвращает дескрипторы
     * найденных объектов.
     *
     * @param session Сессия подключения к анклаву - владельцу искомых и всех
     * остальных объектов. <br>Сессию сначала нужно открыть, а потом закрыть
     * отдельно.
     */
    public static long[] findPublicKeys(ScmPKCS11Session session) throws ScmException {
        // Same search as findPrivateKeys but for CKO_PUBLIC_KEY objects of type CKK_DSTU4145.
        final String methodName = className + ".findPublicKeys: ";
        List<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
        
        final PKCS11 p11 = session.get_p11();
        final long session_handle = session.get_session_handle();
        
        long[] objects;
        try{
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS,
              PKCS11Constants.CKO_PUBLIC_KEY));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE,
              AscmHelper.CKK_DSTU4145));
            final CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
            // One batch of up to 1000 handles, then the search is closed before returning.
            p11.C_FindObjectsInit(session_handle, attrs);
            objects = p11.C_FindObjects(session_handle, 1000);
            p11.C_FindObjectsFinal(session_handle);
        } catch(PKCS11Exception e){
            throw new ScmException(e);
        }
        
        DebugHelper.println(String.format("%sdone. Found %d objects.", methodName, objects.length));
        return objects;
    }
    
    /**
     * Читает из анклава список доступных закрытых ключей.
     * (Доступны только дескрипторы закрытых ключей.)
     */
    public static Map<KeyIdentifier, AscmPrivateKey> read_private_keys(ScmPKCS11Session session) throws ScmException {
        // Builds a map from key ID to AscmPrivateKey, leaving out keys with no CKA_ID and keys
        // whose AscmPrivateKey cannot be built.
        final String methodName = className + ".read_private_keys: ";
        
        final Map<KeyIdentifier, AscmPrivateKey> private_key_list = new HashMap<KeyIdentifier, AscmPrivateKey>();
        try {
            final PKCS11 p11 = session.get_p11();
            final long session_handle = session.get_session_handle();
            
            DebugHelper.println(methodName + "reading private keys.");
            
            // Search errors arrive already wrapped as ScmException from findObjects and pass
            // straight through.
            long[] objects = findObjects(session,
              new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY),
              new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, CKK_DSTU4145));
            
            // Each handle is read and turned into an entry on its own, so one bad key does not
            // stop the rest.
            for (int index = 0; index < objects.length; index++){
                CK_ATTRIBUTE[] value_attr = new CK_ATTRIBUTE[]{
                  // the key id:
                  new CK_ATTRIBUTE(PKCS11Constants.CKA_ID),
                  // the key params:
                  new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS),
                  // the key label:
                  new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL)
                };
                // The three empty attributes are filled in one call; the index order ID, params,
                // label is what the code below relies on.
                p11.C_GetAttributeValue(session_handle, objects[index], value_attr);
                // A label-less key gets a null label instead of an exception.
                final String label = safeCharAttrToString(value_attr[2]);
                // A missing CKA_ID leaves private_key_id null, which later sends the key to the
                // else branch.
                final KeyIdentifier private_key_id = (value_attr[0].pValue == null)
                  ? null : new KeyIdentifier(value_attr[0].getByteArray());
                
                // This debug line is printed before the ID check, so keys that are then skipped
                // still show up in the log.
                if (DebugHelper.debugging()) {
                    DebugHelper.println(String.format(
                      methodName + "private key[%d]: label='%s' keyId=%s CKA_EC_PARAMS=%s.",
                      index,
                      label,
                      ((private_key_id == null) ? "n/a" : private_key_id),
                      DSTUUtils.toHex(value_attr[1].getByteArray())
                    ));
                }
                // Only keys with an ID can be map entries, because the ID is the map key.
                if (private_key_id != null) {
                    try {
                        // The raw CKA_EC_PARAMS bytes go to the constructor; any exception it
                        // throws is caught below, and that key is left out.
                        AscmPrivateKey pri_key_info = new AscmPrivateKey(label,
                          private_key_id, objects[index], value_attr[1].getByteArray());
                        // A second key with the same ID replaces the first.
                        private_key_list.put(private_key_id, pri_key_info);
                        
                        if (DebugHelper.debugging()) {
                            DebugHelper.println(String.format(
                              methodName + "private key label='%s' keyId: %s CKA_EC_PARAMS=%s",
                              label,
                              private_key_id,
                              DSTUUtils.toHex(value_attr[1].getByteArray())));
                        }
                    } catch (Exception e) {
                        // Build failures are logged only when debugging is on; otherwise the key
                        // disappears from the result without a trace.
                        if (DebugHelper.debugging()) {
                            DebugHelper.println(
                              methodName + "Invalid key with id=" + private_key_id + " : " + e.getLocalizedMessage());
                            DebugHelper.println(e);
                        }
                    }
                } else {
                    // Keys without an identifier are reported but never returned;
                    // readRawPrivateKeys keeps them.
                    DebugHelper.println("\u041d\u0430 \u043d\u043e\u0441\u0438\u0442\u0435\u043b\u0435 \u043e\u0431\u043d\u0430\u0440\u0443\u0436\u0435\u043d \u043b\u0438\u0447\u043d\u044b\u0439 \u043a\u043b\u044e\u0447 \u0431\u0435\u0437 \u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440\u0430.");
                }
            }
            
            return private_key_list;
        } catch (PKCS11Exception e) {
            throw new ScmException(e);
        }
    }
    
    /**
     * Читает из анклава закрытые ключи DSTU4145 как есть, с минимальными проверками.
     * Ищет объекты класса CKO_PRIVATE_KEY с атрибутом CKA_KEY_TYPE == CKK_DSTU4145.
     */
    public static List<AscmPrivateKey> readRawPrivateKeys(ScmPKCS11Session session) throws ScmException {
        // Unlike read_private_keys, returns a list in token order and keeps keys without an ID,
        // with a null id.
        final String methodName = className + ".readRawPrivateKeys: ";
        
        // A list, not a map, so keys with repeated IDs are all kept.
        final List<AscmPrivateKey> private_key_list = new ArrayList<AscmPrivateKey>();
        try {
            final PKCS11 p11 = session.get_p11();
            final long session_handle = session.get_session_handle();
            
            DebugHelper.println(methodName + "reading private keys.");
            
            long[] objects = findObjects(session,
              new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY),
              new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, CKK_DSTU4145));
            
            // Each found handle becomes at most one list element.
            for (int index = 0; index < objects.length; index++){
                CK_ATTRIBUTE[] value_attr = new CK_ATTRIBUTE[]{
                  // the key id:
                  new CK_ATTRIBUTE(PKCS11Constants.CKA_ID),
                  // the key params:
                  new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS),
                  // the key label:
                  new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL)
                };
                // Fills ID, params and label in that order; a read failure ends the whole method
                // with ScmException.
                p11.C_GetAttributeValue(session_handle, objects[index], value_attr);
                KeyIdentifier private_key_id;
                // A null ID is logged and kept, so the caller has to handle AscmPrivateKey objects
                // whose id is null.
                if (value_attr[0].pValue != null) {
                    private_key_id = new KeyIdentifier(value_attr[0].getByteArray());
                } else {
                    DebugHelper.println(methodName + "found private key without"
                      + " identifier.");
                    private_key_id = null;
                }
                // Any exception from reading the label or building the key object skips only this
                // key.
                try {
                    final String label = safeCharAttrToString(value_attr[2]);
                    // The handle is passed in, so the list element can be used with
                    // generate_signature or delete_object.
                    AscmPrivateKey pri_key_info = new AscmPrivateKey(label,
                      private_key_id, objects[index], value_attr[1].getByteArray());
                    private_key_list.add(pri_key_info);
                    
                    if (DebugHelper.debugging()) {
                        DebugHelper.println(String.format(
                          methodName + "private key[%d]: label='%s' keyId=%s CKA_EC_PARAMS=%s.",
                          index,
                          label,
                          ((private_key_id == null) ? "n/a" : private_key_id),
                          DSTUUtils.toHex(value_attr[1].getByteArray())
                        ));
                    }
                } catch (Exception e) {
                    // Failures are logged only in debug mode; when there is no ID only the
                    // exception is printed, with no id line.
                    if (DebugHelper.debugging()) {
                        if (private_key_id != null) {
                            DebugHelper.println(
                              className + ".read_private_keys: Invalid key with id="
                              + ((private_key_id == null) ? "n/a" : private_key_id)
                              + " at index=" + index + " : "
                              + e.getLocalizedMessage());
                        }
                        DebugHelper.println(e);
                    }
                }
            }
            
            return private_key_list;
        } catch (PKCS11Exception e) {
            throw new ScmException(e);
        }
    }
    
    /**
     * Читает из анклава открытые ключи DSTU4145 как есть, с минимальными проверками.
     */
    public static List<AscmPublicKey> readRawPublicKeys(ScmPKCS11Session session) throws ScmException {
        // Lists DSTU4145 public keys in token order, keeping keys without an ID and skipping only
        // those whose AscmPublicKey cannot be built.
        final String methodName = className + ".readRawPublicKeys: ";
        
        final List<AscmPublicKey> pubKeyList = new ArrayList<AscmPublicKey>();
        try {
            final PKCS11 p11 = session.get_p11();
            final long session_handle = session.get_session_handle();
            
            DebugHelper.println(methodName + "reading public keys.");
            
            // The filter matches that of findPublicKeys; search errors come through as
            // ScmException.
            long[] objects = findObjects(session,
              new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY),
              new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, CKK_DSTU4145));
            
            for (int index = 0; index < objects.length; index++){
                // Four attributes are filled in one call, in the order ID, params, point, label,
                // which the index accesses below rely on.
                CK_ATTRIBUTE[] value_attr = new CK_ATTRIBUTE[]{
                  // the key id:
                  new CK_ATTRIBUTE(PKCS11Constants.CKA_ID),
                  // the key params:
                  new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS),
                  // value
                  new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_POINT),
                  // the key label:
                  new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL)

                };
                // A failure reading any object's attributes aborts the whole listing.
                p11.C_GetAttributeValue(session_handle, objects[index], value_attr);
                KeyIdentifier keyId;
                // A missing ID is logged with the key's index and kept as null.
                if (value_attr[0].pValue != null) {
                    keyId = new KeyIdentifier(value_attr[0].getByteArray());
                } else {
                    DebugHelper.println(String.format("%s[%d] found public key without"
                      + " identifier.", methodName, index));
                    keyId = null;
                }
                try {
                    // Reading the bytes inside the try means a problem with an empty value only
                    // skips this key.
                    final byte[] der_ec_params = value_attr[1].getByteArray();
                    final byte[] der_ec_point = value_attr[2].getByteArray();
                    final String label = safeCharAttrToString(value_attr[3]);
                    if(DebugHelper.debugging()) {
                        String msg = String.format("%s[%d]"
                          + " public key label='%s' id=%s CKA_EC_PARAMS=%s CKA_EC_POINT=%s",
                          methodName,
                          index,
                          label,
                          (keyId == null) ? "n/a" : keyId.toString(),
                          DSTUUtils.toHex(der_ec_params),
                          DSTUUtils.toHex(der_ec_point));
                        DebugHelper.println(msg);
                    }
                    
                    // The constructor takes the point before the params, the reverse of the order
                    // in which they were read.
                    AscmPublicKey pubKey = new AscmPublicKey(label, keyId, objects[index],
                      der_ec_point, der_ec_params);
                    pubKeyList.add(pubKey);
                } catch (Exception ex) {
                    // Debug mode adds the index and ID of the skipped key to the log; otherwise it
                    // is dropped without notice.
                    if (DebugHelper.debugging()) {
                        String msg = String.format(
                          "%s[%d] invalid public key. id=%s: %s",
                          methodName,
                          index,
                          ((keyId == null) ? "n/a" : keyId.toString()),
                          ex.getLocalizedMessage()
                        );
                        DebugHelper.println(msg);
                        DebugHelper.println(ex);
                    }
                }
            }
            
            return pubKeyList;
        } catch (PKCS11Exception e) {
            throw new ScmException(e);
        }
    }
    
    /** Возвращает открытый ключ по его id или null, если его нет в данном анклаве:
     */
    public static AscmPublicKey get_public_key(ScmPKCS11Session session,
      final KeyIdentifier keyId) throws ScmException {
        // keyId must not be null, because its bytes are read straight away for the CKA_ID filter.
        final String methodName = className + ".get_public_key: ";
        try {
            PKCS11 p11 = session.get_p11();
            long session_handle = session.get_session_handle();
            // The ID bytes are matched exactly against CKA_ID, together with the class and key
            // type.
            byte[] keyIdBytes = keyId.getBytes();
            
            DebugHelper.println(methodName + "reading public key.");
            
            // Three-attribute filter, so a public key of another type with the same ID is not
            // returned.
            long[] objects = findObjects(session,
              new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY),
              new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, CKK_DSTU4145),
              new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, keyIdBytes));
            
            // When several objects match, only the first handle the token returned is used.
            if (objects.length > 0) {
                CK_ATTRIBUTE[] value_attr = new CK_ATTRIBUTE[]{
                  // the key params:
                  new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS),
                  // value
                  new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_POINT),
                  // the key label:
                  new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL)
                };
                // The ID is not read back because it is already known from the filter.
                p11.C_GetAttributeValue(session_handle, objects[0], value_attr);
                try {
                    final byte[] der_ec_params = value_attr[0].getByteArray();
                    final byte[] der_ec_point = value_attr[1].getByteArray();

                    final String label = safeCharAttrToString(value_attr[2]);

                    if(DebugHelper.debugging()){
                    	 DebugHelper.println(String.format(
                      methodName + "public key label='%s' CKA_EC_PARAMS=%s CKA_EC_POINT=%s",
                      label,
                      DSTUUtils.toHex(der_ec_params),
                      DSTUUtils.toHex(der_ec_point)));
                    }
                   
                    
                    // The caller's keyId is reused instead of a copy read from the token.
                    final AscmPublicKey pub_key = new AscmPublicKey(label, keyId, objects[0], 
                                                                    der_ec_point, der_ec_params);
                    return pub_key;
                } catch (Exception e) {
                    if (DebugHelper.debugging()) {
                        DebugHelper.println(
                          methodName + "Invalid key with id=" + keyId + " : " + e.getLocalizedMessage());
                        DebugHelper.println(e);
                    }
                    // A key that cannot be built gives null, the same as a key that is missing.
                    return null;
                }
            }
        } catch (PKCS11Exception e) {
            throw new ScmException(e);
        }
        // Reached when the search found no matching object.
        return null;
    }
    
    /**
     * Генерирует ключевую пару.
     *
     * @param session Сессия устройства.
     * @param params Параметры кривой для генерации ключа, как
     * com.lorrivel.DSTU4145Core.DSTUSignParams.
     * @return Сгенерированные ключи.
     * @throws ScmException При обнаружении проблем.
     */
    public static AscmKeyPair generate_key_pair(ScmPKCS11Session session,
      final DSTUSignParams params) throws ScmException {
        
        // Asks the token to generate a persistent DSTU4145 pair, derives an ID from the public
        // point, writes that ID to both halves and returns handle-based wrappers.
        final String methodName = className + ".generate_key_pair: ";
        // -1 marks "not created"; both handles are assigned only after C_GenerateKeyPair returns,
        // and the cleanup in the catch block checks them.
        long pub_key_handle = -1;
        long pri_key_handle = -1;
        
        final PKCS11 p11 = session.get_p11();
        final long session_handle = session.get_session_handle();
        
        try {
            DebugHelper.println("generating new key pair.");
            List<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
            // The curve parameters go into both templates, so both halves of the pair store the
            // same CKA_EC_PARAMS bytes.
            DSTU4145AlgorithmIdentifier alg_id = DSTU4145AlgorithmIdentifier.getInstance(params, true);
            byte[] der_ec_params = alg_id.getParameters().getDERObject().getDEREncoded();
            
            temp.clear();
            // Закрытый ключ:
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, CKK_DSTU4145));
            // Private, sensitive and non-extractable: the key value cannot be read out and the key
            // is usable only through the token, here for signing.
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, true));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_EXTRACTABLE, false));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_SENSITIVE, true));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_SIGN, true));
            // CKA_DERIVE false on both halves limits the pair to signing and verifying.
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_DERIVE, false));
            // CKA_TOKEN true makes the key outlive the session, so later read_private_keys calls
            // will find it.
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true));
            // параметры кривой в DER-кодировке
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS, der_ec_params));
            CK_ATTRIBUTE[] pri_key_attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
            
            temp.clear();
            // Открытый ключ:
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY));
            // The public template has no CKA_PRIVATE, so whether it can be read without login is
            // left to the token's default.
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, CKK_DSTU4145));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_VERIFY, true));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_DERIVE, false));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true));
            // параметры кривой в DER-кодировке
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS, der_ec_params));
            CK_ATTRIBUTE[] pub_key_attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
            
            // The vendor key-pair mechanism is created with no parameter; the curve comes only
            // from CKA_EC_PARAMS in the templates.
            CK_MECHANISM mech = new CK_MECHANISM(CKM_DSTU4145_KEY_PAIR_GEN);
            // The public template is passed before the private one, matching the wrapper's
            // parameter order.
            long[] key_pair_handles = p11.C_GenerateKeyPair(
              session_handle,
              mech,
              pub_key_attrs,
              pri_key_attrs);
            // The wrapper returns the public handle first and the private handle second.
            pub_key_handle = key_pair_handles[0];
            pri_key_handle = key_pair_handles[1];
            
            // читаем значение сгенерированного открытого ключа:
            temp.clear();
            // Reads the generated public point back, because the ID is derived from it and the
            // returned AscmPublicKey needs it.
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_POINT));
            CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
            p11.C_GetAttributeValue(session_handle, pub_key_handle, attrs);
            byte[] der_pub_key = attrs[0].getByteArray();
            
            // записываем в open + private key id:
            KeyIdentifier pub_key_id;
            // For big-endian parameters the ID is computed on a reversed copy; the stored
            // der_pub_key itself stays in the order the token returned.
            if (params.is_big_endian()) {
                // The copy is needed so that der_pub_key, which goes into AscmPublicKey below, is
                // not changed.
                byte[] pubKeyBytes = new byte[der_pub_key.length];
                System.arraycopy(der_pub_key, 0, pubKeyBytes, 0, der_pub_key.length);
                // первые 2 байта (DER-заголовок) не переворачиваются
                PLYUtils.reverse_array(pubKeyBytes, 2, pubKeyBytes.length - 2);
                // Everything after the first two bytes is reversed: for example 04 03 A1 B2 C3
                // becomes 04 03 C3 B2 A1.
                pub_key_id = KeyIdentifier.getInstance(pubKeyBytes, params);
            } else {
                // Little-endian parameters use the token's bytes unchanged to derive the ID.
                pub_key_id = KeyIdentifier.getInstance(der_pub_key, params);
            }
            
            if(DebugHelper.debugging()){
                DebugHelper.println(methodName + "generated new DSTU4145"
                + " key pair: id=" + pub_key_id + " pubKeyBytes=" + DSTUUtils.toHex(der_pub_key));
            }
            // The same ID bytes are written to both objects, and this link is what get_public_key
            // and deletePrivateKey later rely on.
            byte[] pub_key_id_bytes = pub_key_id.getBytes();
            temp.clear();
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, pub_key_id_bytes));
            attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
            // Public key first, then private; a failure in either step reaches the catch block,
            // which destroys both objects.
            p11.C_SetAttributeValue(session_handle, pub_key_handle, attrs);
            p11.C_SetAttributeValue(session_handle, pri_key_handle, attrs);
            
            // create a new AscmPrivateKey:
            AscmPrivateKey pri_key = new AscmPrivateKey(null, pub_key_id, pri_key_handle, der_ec_params);
            // Both wrappers are built with a null label, because no CKA_LABEL was set on the
            // token.
            AscmPublicKey pub_key = new AscmPublicKey(null, pub_key_id, pub_key_handle, der_pub_key, der_ec_params);
            return new AscmKeyPair(pri_key, pub_key);
        } catch (PKCS11Exception e) {
            // Removes any half-created pair so a failed run does not leave orphaned keys; only
            // PKCS11Exception triggers this cleanup.
            try {
                if (pri_key_handle != -1) {
                    p11.C_DestroyObject(session_handle, pri_key_handle);
                }
                if (pub_key_handle != -1) {
                    p11.C_DestroyObject(session_handle, pub_key_handle);
                }
            } catch (Exception e2) {
                // ignore underlying error
            }
            
            // The original generation error is what the caller sees; errors during cleanup are
            // dropped.
            throw new ScmException(e);
        }
    }
    
    /** Удаляет объект, сертификат, ключ и т.п. */
    public static void delete_object(ScmPKCS11Session session,
      final AscmKeyInfo object) throws ScmException {
        // Works for any AscmKeyInfo, since only its handle is used; the token then refuses or
        // accepts the deletion according to its own rules.
        try {
            PKCS11 p11 = session.get_p11();
            long session_handle = session.get_session_handle();
            
            // The handle has to belong to this session's token, for example one returned by the
            // read methods on the same token.
            long object_handle = object.get_handle();
            p11.C_DestroyObject(session_handle, object_handle);
        } catch (PKCS11Exception e) {
            throw new ScmException(e);
        }
    }
    
    /**
     * Проверяет подпись на данных - по ключу из анклава.
     *
     * @param session Сессия доступа к данным анклава.
     * @param pub_key Открытый ключ (дескриптор) из анклава.
     * @param hash_le Хэш от данных в формате binary-little-endian
     *
     * @return true, если подпись верна.
     * @throws ScmException На непредвиденные сбои.
     */
    public static boolean verify_signature(
      ScmPKCS11Session session,
      final AscmPublicKey pub_key,
      byte[] hash_le,
      byte[] signature_le) throws ScmException {
        
        // Verifies with a key already on the token; false means the token rejected the signature,
        // and an exception means the check could not be done.
        try {
            final PKCS11 p11 = session.get_p11();
            final long session_handle = session.get_session_handle();
            
            final long pkey_handle = pub_key.get_handle();
            final CK_MECHANISM mech = new CK_MECHANISM(CKM_DSTU4145_WITH_GOST34311);
            
            // C_VerifyInit failures are not treated as a bad signature; they reach the outer catch
            // and become ScmException.
            p11.C_VerifyInit(session_handle, mech, pkey_handle);
            try {
                // Single-part verification: hash_le is the data given to the vendor mechanism, and
                // the signature must match its expected length.
                p11.C_Verify(session_handle, hash_le, signature_le);
            } catch (PKCS11Exception e) {
                final long ec = e.getErrorCode();
                // Only these two codes mean "signature does not match"; for example, a signature
                // of the wrong size gives CKR_SIGNATURE_LEN_RANGE and so false, not an exception.
                if (ec == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_SIGNATURE_LEN_RANGE
                  || ec == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_SIGNATURE_INVALID) {
                    return false; // verification failure
                } else {
                    // some other failure
                    throw new ScmException(e);
                }
            }
        } catch (PKCS11Exception e) {
            throw new ScmException(e);
        }
        // Reached only when C_Verify returned without an exception.
        return true;
    }
  
    public static boolean verify_signature(
      ScmPKCS11Session session,
      final DSTUPublicKey pub_key,
      byte[] hash_le,
      byte[] signature_le) throws ScmException {
        
        // -1 means no temporary object was created, so the finally block has nothing to destroy.
        long pkey_handle = -1;
        
        final PKCS11 p11 = session.get_p11();
        final long session_handle = session.get_session_handle();
        
        try {
            // The point is put into little-endian order and DER-wrapped before it is placed in the
            // template.
            final byte[] der_pub_key_le = get_der_pub_key_le(pub_key);
            final byte[] der_ec_params = get_der_ec_params_le(pub_key.getParams());
            
            // Открытый ключ:
            final List<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
            temp.clear();
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, CKK_DSTU4145));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS, der_ec_params));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_POINT, der_pub_key_le));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_VERIFY, true));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_DERIVE, false));
            // CKA_TOKEN false makes a session object, so even if the destroy below fails the key
            // does not persist on the token.
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, false));
            CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
            
            // создать объект класса PublicKey - записать открытый ключ в АЦСМ
            pkey_handle = p11.C_CreateObject(session_handle, attrs);

            // Same mechanism and same two-step verify as the handle-based overload, but against
            // the temporary object.
            final CK_MECHANISM mech = new CK_MECHANISM(CKM_DSTU4145_WITH_GOST34311);
            p11.C_VerifyInit(session_handle, mech, pkey_handle);
            
            try {
                p11.C_Verify(session_handle, hash_le, signature_le);
            } catch (PKCS11Exception e) {
                final long ec = e.getErrorCode();
                // The same two error codes map to false; the finally block still destroys the
                // temporary key before the method returns.
                if (ec == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_SIGNATURE_LEN_RANGE
                  || ec == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_SIGNATURE_INVALID) {
                    return false; // verification failure
                } else {
                    // some other failure
                    throw new ScmException(e);
                }
            }
        } catch (PKCS11Exception e) {
            // Covers failures in creating the object, starting verification, and the encoding
            // steps that can throw PKCS11Exception.
            throw new ScmException(e);
        } finally {
            // удаляем объект:
            if (pkey_handle != -1) {
                // A failed destroy is only logged, so it never hides the verification result or
                // the original exception.
                try {
                    p11.C_DestroyObject(session_handle, pkey_handle);
                } catch (PKCS11Exception e) {
                        DebugHelper.println("\u041e\u0448\u0438\u0431\u043a\u0430 \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u044f \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e\u0433\u043e \u043e\u0442\u043a\u0440\u044b\u0442\u043e\u0433\u043e \u043a\u043b\u044e\u0447\u0430: ");
                        DebugHelper.println(e);
                }
            }
        }
        // Reached only when creation, init and verification all succeeded.
        return true;
    }
    
    /**
     * Формирует электронную подпись под данными - используя закрытый ключ из анклава.
     *
     * @param session Сессия доступа к данным анклава.
     * @param pri_key Закрытый ключ (дескриптор) из анклава.
     * @param hash_le Хэш от данных в формате binary-little-endian
     *
     * @return Подпись.
     * @throws ScmException На непредвиденные сбои.
     */
    public static byte[] generate_signature(
      ScmPKCS11Session session,
      final AscmPrivateKey pri_key,
      byte[] hash_le) throws ScmException {
        
        // Signs hash_le with a token private key using the vendor mechanism and returns the
        // signature bytes exactly as the token produced them.
        try {
            final PKCS11 p11 = session.get_p11();
            final long session_handle = session.get_session_handle();
            final long pkey_handle = pri_key.get_handle();
            
            final CK_MECHANISM mech = new CK_MECHANISM(CKM_DSTU4145_WITH_GOST34311);
            
            // Init and sign must run back to back on the same session; a failure at either step
            // becomes ScmException.
            p11.C_SignInit(session_handle, mech, pkey_handle);
            // Single-part signing: the whole hash is passed in one call and the wrapper returns
            // the signature bytes.
            final byte[] signature_le = p11.C_Sign(session_handle, hash_le);
            return signature_le;
        } catch (PKCS11Exception e) {
            throw new ScmException(e);
        }
        
    }
    
    /**
     * Удаляет закрытые и открытые ключи с указанным id из анклава.
     */
    public static void deletePrivateKey(
      ScmPKCS11Session session,
      final AscmPrivateKey priKey) throws ScmException {
        
        // Both arguments are checked first, so nothing on the token is touched when either is
        // null.
        if(session == null || priKey == null){
            throw new NullPointerException();
        }
        // Deletion goes by the key's hardware ID instead of its handle, so every object carrying
        // those ID bytes is removed.
        final KeyIdentifier hwKeyId = priKey.getHwKeyId();
        final byte[] keyId_bytes = hwKeyId.getBytes();
        try {
            final PKCS11 p11 = session.get_p11();
            final long session_handle = session.get_session_handle();
            final List<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
            CK_ATTRIBUTE[] attrs;
            
            long[] objects;
            // найти открытый:
            temp.clear();
            // The filter has no key type, so a public key of any algorithm with the same CKA_ID is
            // deleted too.
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, keyId_bytes));
            attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
            
            // The search is closed before any destroy, so the session is not in the middle of a
            // find while objects are removed.
            p11.C_FindObjectsInit(session_handle, attrs);
            // At most 100 matches per class are fetched and deleted.
            objects = p11.C_FindObjects(session_handle, 100);
            p11.C_FindObjectsFinal(session_handle);
            
            // удаляем объекты:
            for (int index = 0; index < objects.length; index++) {
                // Public keys are removed before private keys; if a destroy fails, the
                // ScmException leaves the earlier deletions in place and the private key
                // untouched.
                p11.C_DestroyObject(session_handle, objects[index]);
            }

            // найти закрытый:
            temp.clear();
            // Same ID filter for private keys, again with no key type.
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY));
            temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, keyId_bytes));
            attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
            
            p11.C_FindObjectsInit(session_handle, attrs);
            objects = p11.C_FindObjects(session_handle, 100);
            p11.C_FindObjectsFinal(session_handle);
            
            // удаляем объекты:
            for (int index = 0; index < objects.length; index++) {
                // A failure here leaves the public keys already deleted while some private keys
                // remain.
                p11.C_DestroyObject(session_handle, objects[index]);
            }
        } catch (PKCS11Exception e) {
            throw new ScmException(e);
        }
    }
    
    /**
     * Удаляет все закрытые и открытые ключи DSTU4145 из анклава.
     */
    public static void deleteAllPrivateKeys(ScmPKCS11Session session) throws ScmException {
        // Deletes every DSTU4145 public key, then every private key; failures on single objects
        // are skipped, and a failed search ends the method.
        final String methodName = className + ":deleteAllPrivateKeys: ";
        
        final PKCS11 p11 = session.get_p11();
        final long session_handle = session.get_session_handle();
        
        DebugHelper.println(methodName + "reading public keys.");
        
        // удаляем открытые ключи:
        long[] objects = findObjects(session,
          new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY),
          new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, CKK_DSTU4145));
        // Each destroy is tried on its own, so objects the token refuses to delete do not stop the
        // rest.
        for (int index = 0; index < objects.length; index++) {
            try {
                // Handles come from a single findObjects batch, so at most 1000 public keys are
                // removed per call.
                p11.C_DestroyObject(session_handle, objects[index]);
            } catch (PKCS11Exception e) {
                // A failed deletion is skipped without any log line.
                continue;
            }
        }
        // The private keys are searched only after the public keys are gone; the order does not
        // depend on the first loop's results.
        DebugHelper.println(methodName + "reading private keys.");
        
        // удаляем закрытые ключи:
        objects = findObjects(session,
          new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY),
          new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, CKK_DSTU4145));
        // Same per-object handling as the public loop, limited to one batch of up to 1000 handles.
        for (int index = 0; index < objects.length; index++) {
            try {
                p11.C_DestroyObject(session_handle, objects[index]);
            } catch (PKCS11Exception e) {
                continue;
            }
        }
    }

    /** Известные именованные контейнеры, в порядке поиска. */
    static final AscmContainerName[] knownContainerNames = new AscmContainerName[]{
      cipherOldContainerName,
      cipherContainerName,
      iitContainerName
    };
    
    
  /**
   * Находит именованный контейнер среди перечисленных в <code>knownContainerNames</code>.
   * 
   * @param session
   */
    public static AscmContainerName findContainer(final ScmPKCS11Session session){
        // Uses the built-in list; the result is the first data object on the token whose label and
        // application match any entry, whatever that entry's place in the array.
        return findContainer(session, knownContainerNames);
    }
    
    /**
     * Находит на носителе именованный контейнер из заданного списка.
     * Возвращает null, если контейнер не найден или при ошибке доступа.
     * 
     * @param session
     * @param knownContainerNames Перечисление контейнеров, которые нужно поискать.
     */
    public static AscmContainerName findContainer(
      final ScmPKCS11Session session,
      final AscmContainerName[] knownContainerNames
    ){
        // Returns null both when nothing matches and when the token cannot be read, so the caller
        // cannot tell these cases apart.
        final String methodName = className + ":findContainer: ";
        try {
            // A set is used only for matching, so the array order has no effect on which container
            // is picked; matching relies on AscmContainerName's equals and hashCode.
            final Set<AscmContainerName> knownNamesSet = new HashSet<AscmContainerName>(Arrays.asList(knownContainerNames));
            final PKCS11 p11 = session.get_p11();
            final long session_handle = session.get_session_handle();
            
            DebugHelper.println(methodName + "looking for container.");
           
            // поиск токенных объектов данных:
            final long[] objects = findObjects(session
              ,new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_DATA)
              ,new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true)
            );

            // считываем их атрибуты метки и контейнера
            for(final long objHandle : objects){
                // Label and application are read together for each CKO_DATA token object, in the
                // order returned by findObjects.
                final List<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
                
                temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL));
                temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_APPLICATION));
                
                CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
                
                // A failure reading any single object ends the whole search through the catch
                // below, with the result null.
                p11.C_GetAttributeValue(session_handle, objHandle, attrs);
            
                // Data objects without a label cannot be containers and are skipped.
                if(attrs[0].pValue != null){
                    final String label = new String(attrs[0].getCharArray());
                    final String application;
                
                    // A missing CKA_APPLICATION gives a null application, which is how
                    // cipherContainerName and iitContainerName are defined.
                    if(attrs[1].pValue != null){
                        application =  new String(attrs[1].getCharArray());
                    } else {
                        application = null;
                    }
                    // The name is built from the token values as they are, so a label with extra
                    // characters or different case does not match.
                    final AscmContainerName containerName = new AscmContainerName(label, application);
                    // The first match is returned at once and later data objects are not checked.
                    if(knownNamesSet.contains(containerName)){
                        return containerName;
                    }
                }
            }
        } catch(final PKCS11Exception | ScmException e){
            // при ошибке считаем, что контейнер не найден
        }
        
        // Reached when no data object matched or when a PKCS11Exception or ScmException was
        // caught.
        return null;
    }
}
