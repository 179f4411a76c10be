package com.lorrivel.ccx509.core.pkcs.pkcs7;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.digests.MessageDigestFunctionHelper;
import com.lorrivel.ccx509.core.utils.MessageDigestFunctionImpl;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

public class SignedDocumentImpl implements SignedDocument {

    private X509Manager x509Mgr;
    
    
    protected byte[] encap_content_data;
    protected ASN1ObjectIdentifier encap_content_type;
    protected ArrayList<AlgorithmIdentifier> digest_algorithms;
    protected ArrayList<CCX509Certificate> certificates;
    protected ArrayList<DSTUCrl> crls;
    protected ArrayList<SignerInfo> signer_infos;
    
    /**
     * volatile makes a close done in one thread visible to others. transient keeps the flag out of
     * serialized state.
     */
    protected transient volatile boolean closed = false;
    
    public static SignedDocumentImpl open(
            X509Manager x509Mgr,
            SignedData signed_data) 
    throws
            CCX509InvalidSignatureFormatException
    {
        // Only IllegalArgumentException is mapped to a format error here. A
        // CCX509InvalidSignatureFormatException from the constructor passes through as is, and
        // other runtime exceptions propagate.
        try {
                    
            ArrayList<AlgorithmIdentifier> digest_algorithms = 
                parse_digests(signed_data.getDigestAlgorithms());

            ArrayList<CCX509Certificate> certificates = 
                parse_certificates(signed_data.getCertificates());

            ArrayList<DSTUCrl> crls = 
                parse_crls(signed_data.getCRLs());

            ContentInfo content =
                    signed_data.getEncapContentInfo();

            return new SignedDocumentImpl(
                    x509Mgr,
                    digest_algorithms, 
                    content, 
                    certificates, 
                    crls, 
                    signed_data.getSignerInfos());
        }
        catch (IllegalArgumentException e) {
            throw new CCX509InvalidSignatureFormatException(
                    "Неприпустимий формат підписаних даних.", e);
        }
    }
    
    public static SignedDocumentImpl create(
            X509Manager x509Mgr,
            byte[] encap_content) 
    {
        // The content type defaults to PKCS#7 data.
        return create(x509Mgr, PKCSObjectIdentifiers.data, encap_content);
    }
    
    public static SignedDocumentImpl create(
            X509Manager x509Mgr,
            ASN1ObjectIdentifier encap_content_type,
            byte[] encap_content_data) 
    {
        // Null data leaves the ContentInfo without content.
        DEROctetString encap_content_ostr = (
                encap_content_data == null ? 
                        null : new DEROctetString(encap_content_data));
        
        ContentInfo encap_content_info = new ContentInfo(
                encap_content_type, 
                encap_content_ostr);
        
        ArrayList<AlgorithmIdentifier> digest_algorithms = new ArrayList<AlgorithmIdentifier>();
        ArrayList<CCX509Certificate> certificates = new ArrayList<CCX509Certificate>();
        ArrayList<DSTUCrl> crls = new ArrayList<DSTUCrl>();
        
        // Wrapped as a runtime exception because create declares no checked exceptions.
        try {
            return new SignedDocumentImpl(
                    x509Mgr,
                    digest_algorithms, 
                    encap_content_info, 
                    certificates, 
                    crls, 
                    null);
        }
        catch (CCX509Exception e) {
            throw new CCX509RuntimeException("Помилка при створенні підписаного документа.", e);
        }
    }
    
    protected SignedDocumentImpl(
            X509Manager x509Mgr,
            ArrayList<AlgorithmIdentifier> digest_algorithms, 
            ContentInfo encap_content, 
            ArrayList<CCX509Certificate> certificates, 
            ArrayList<DSTUCrl> crls, 
            ASN1Set signers) 
    throws
            CCX509InvalidSignatureFormatException {
                
        // The encapsulated content must be an octet string or absent. Any other type fails this
        // cast with ClassCastException.
        ASN1OctetString encap_content_octets = (ASN1OctetString)encap_content.getContent();
        
        this.x509Mgr = x509Mgr;
        this.digest_algorithms = digest_algorithms;
        // Null means no content is encapsulated, so the signed data has to be supplied separately.
        this.encap_content_data = (encap_content_octets == null ? null : encap_content_octets.getOctets());
        this.encap_content_type = encap_content.getContentType();
        this.certificates = certificates;
        this.crls = crls;
        this.signer_infos = parse_signer_infos(signers);
    }
    
    @Override
    public int get_signers_count() {
        return signer_infos.size();
    }
    
    @Override
    public CCX509SignerInfo get_signer_info(int index) {
        // Checked explicitly so that a bad index, negative or at least the signer count, surfaces
        // as IllegalArgumentException carrying the index.
        if (index < 0 || index >= signer_infos.size()) {
            throw new IllegalArgumentException(
                    "Неприпустиме значення індексу цифрового підпису: " + index);
        }
        return signer_infos.get(index);
    }
    
    @Override
    public Iterator<CCX509SignerInfo> get_signers() {
        return new SignerInfoIterator();
    }
    
    @Override
    public byte[] get_content_data() {
        return encap_content_data;
    }
    
    @Override
    public String get_encap_content_type() {
        // Dotted-decimal string form of the content type identifier.
        return getEncapContentType().getId();
    }
    
    public ASN1ObjectIdentifier getEncapContentType() {
        return encap_content_type;
    }
    
    /**
     * Read-only view over the live list, so later additions through addDigestAlgId show through
     * it.
     */
    public List<AlgorithmIdentifier> getDigestAlgorithms() {
        return Collections.unmodifiableList(digest_algorithms);
    }
    
    @Override
    public void remove_signer(int index) {
        if (index < 0 || index >= signer_infos.size()) {
            throw new IllegalArgumentException(
                    "Неприпустиме значення індексу цифрового підпису: " + index);
        }
        // Removal shifts every later signer down by one index. The digest algorithm list is left
        // unchanged.
        signer_infos.remove(index);
    }
    
    protected boolean equalsAlgIds(AlgorithmIdentifier lh, AlgorithmIdentifier rh)
    {
        ASN1ObjectIdentifier lhAlgId = lh.getAlgorithm();
        ASN1ObjectIdentifier rhAlgId = rh.getAlgorithm();
        
        if (!lhAlgId.equals(rhAlgId)) {
            return false;
        }
        
        DEREncodable lhParams = lh.getParameters();
        DEREncodable rhParams = rh.getParameters();
        
        if (lhParams == null && rhParams == null) {
            return true;
        }
        
        // for GOST 34.311 absent parameters and NULL parameters are treated as equal
        if (lhAlgId.equals(CryptoOids.id_gost34311))
        {
            if ((lhParams == null && rhParams != null && rhParams instanceof DERNull)
                    || (rhParams == null && lhParams != null && lhParams instanceof DERNull))
            {
                return true;
            }
        }
        
        // Reached only when at least one side has parameters. Here absence on one side means
        // unequal, including absent versus NULL for algorithms other than GOST 34.311.
        if ((lhParams == null && rhParams != null)
                || (lhParams != null && rhParams == null)) {
            return false;
        }
        
        // Both sides are non-null at this point.
        if (!lhParams.equals(rhParams)) {
            return false;
        }
        
        return true;
    }

    
    /**
     * Keeps the digest algorithm list free of duplicates under equalsAlgIds. When two encodings
     * are equal, the one added first is kept and the order of first insertion is preserved.
     */
    protected void addDigestAlgId(AlgorithmIdentifier new_alg_id)
    {
        // check equality with contained values
        for (AlgorithmIdentifier algId : digest_algorithms)
        {
            if (equalsAlgIds(algId, new_alg_id))
            {
                return;
            }
        }
        
        digest_algorithms.add(new_alg_id);
    }

    private static DigestInfo calculateMessageDigestFunction(
            AlgorithmIdentifier digestAlgId, 
            MessageDigestFunction digestFunction)
    throws
            CCX509InvalidFormatException,
            IOException, 
            CCX509UnsupportedAlgorithmException
    {
        byte[] encodedDigestAlgIds = MessageDigestFunctionHelper.getEncodedAlgIds(digestAlgId);
        
        // The function takes the encoded algorithm identifiers and returns an encoded list of
        // DigestInfo values, keyed below by algorithm.
        byte[] encodedDigestInfoList = digestFunction.digest(encodedDigestAlgIds);
        
        Map<AlgorithmIdentifier, DigestInfo> digestInfos = 
            MessageDigestFunctionHelper.parseDigestInfoList(encodedDigestInfoList);

        // Exactly one algorithm was requested, so any other count is rejected before the lookup.
        // That includes an empty result.
        if (digestInfos.size() != 1)
        {
            throw new CCX509InvalidFormatException(
                    "Неприпустима кількість повернутих значень геш-функції: " + digestInfos.size());
        }
        
        // The lookup relies on AlgorithmIdentifier equality. A returned identifier that encodes
        // absent parameters as NULL, or the reverse, misses here and is picked up by the fallback
        // below.
        DigestInfo digestInfo = digestInfos.get(digestAlgId);
        if (null == digestInfo)
        {
            // the single returned value is used when its algorithm identifier
            // differs from the requested one only in the encoding of absent parameters
            Map.Entry<AlgorithmIdentifier, DigestInfo> entry = digestInfos.entrySet().iterator().next();
            if (sameDigestAlgorithm(digestAlgId, entry.getKey()))
            {
                digestInfo = entry.getValue();
            }
        }
        
        if (null == digestInfo)
        {
            throw new CCX509InvalidFormatException(
                    "Функція обчислення гешу не повернула геш для для запитуваного алгоритма: "
                    + digestAlgId.getAlgorithm());
        }
        return digestInfo;
    }
    
    /**
     * Absent and NULL parameters count as the same here for any algorithm. This is wider than
     * equalsAlgIds, which allows it only for GOST 34.311. A null returned identifier never
     * matches.
     */
    private static boolean sameDigestAlgorithm(AlgorithmIdentifier requested, AlgorithmIdentifier returned)
    {
        if (returned == null || !requested.getAlgorithm().equals(returned.getAlgorithm())) {
            return false;
        }
        DEREncodable reqParams = requested.getParameters();
        DEREncodable retParams = returned.getParameters();
        boolean reqAbsent = reqParams == null || reqParams instanceof DERNull;
        boolean retAbsent = retParams == null || retParams instanceof DERNull;
        if (reqAbsent && retAbsent) {
            return true;
        }
        return reqParams != null && reqParams.equals(retParams);
    }
    
    /**
     * Passes only while the document is open and throws IllegalStateException once closed is set.
     */
    protected void assertClosed() {
        if (closed) {
            throw new IllegalStateException("Підписаний документ було закрито.");
        }
    }
    
    @Override
    public boolean sign(
            InputStream detached_data,
            boolean force)
            throws
            CCX509Exception,
            CCX509CertificateNotValidException,
            CCX509CertificateLoadException,
            IOException {
        // force only enables duplicate signers. All other options keep the builder defaults.
        SignatureCreateOptions options = new SignatureCreateOptions.Builder().
                enableDuplicateSigners(force).build();
        return sign(detached_data, options);
    }
    
    @Override
    public boolean sign(
            InputStream detached_data,
            SignatureCreateOptions options)
            throws
            CCX509Exception,
            CCX509CertificateNotValidException,
            CCX509CertificateLoadException,
            CCX509NoActiveKeyException,
            CCX509TimeStampException,
            IOException
    {
        final MessageDigestFunction digestFunction = new MessageDigestFunctionImpl(detached_data);
        return sign(digestFunction, options);
    }

}
