/*
 * Manages a signer's keys and certificates by tying together a key media provider, a certificate
 * manager, TSA and OCSP access, and a set of trusted anchors. It builds and validates
 * certification paths, activates keys once their certificates arrive, and generates follow-up keys
 * with signed certification requests. It also produces certificate revocation requests and obtains
 * timestamps. The constructor stores the config, key media and certificate manager it is given and
 * creates its own TSA provider, OCSP provider and anchor manager. Path builders, validators and
 * revocation checkers are created fresh on each call from that shared state. close() releases the
 * key media and certificate manager and sets both fields to null, and only a few methods test for
 * that null afterwards.
 */
package com.lorrivel.ccx509.core;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.AddCertificateOptions;
import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509CertificateExpiredException;
import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509CertificateNotYetValidException;
import com.lorrivel.ccx509.CCX509CertificateRevokedException;
import com.lorrivel.ccx509.CCX509CertificationRequestInfo;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509CreateCertRequestException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509TimeStampRequest;
import com.lorrivel.ccx509.CCX509TimeStampResponse;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CertificateListType;
import com.lorrivel.ccx509.CertificateRevocationRequestFormat;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.AscmProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CCX509CertificateManager;
import com.lorrivel.ccx509.core.certs.CertificateStorageGetCertificateOptions;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.certs.RegisteredCertRequest;
import com.lorrivel.ccx509.core.certs.TrustedAnchorMgr;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPException;
import com.lorrivel.ccx509.core.ocsp.OcspProvider;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10Generator;
import com.lorrivel.ccx509.core.pkcs.pkcs7.CipherProprietaryPKCS7Signer;
import com.lorrivel.ccx509.core.pkix.CertificateListFactory;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationChecker;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckerParameters;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilderParameters;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidatorParameters;
import com.lorrivel.ccx509.core.pkix.CertificationPathVerifier;
import com.lorrivel.ccx509.core.pkix.X509KeyUsage;
import com.lorrivel.ccx509.core.pkix.cmp.IITCMPCertRequestor;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.tsa.TimestampRequestOptions;
import com.lorrivel.ccx509.core.tsa.TsaProvider;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.Utils;
import com.lorrivel.ccx509.core.utils.X509CertHelper;
import com.lorrivel.ccx509.core.utils.X509ExtensionsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.cmp.PKIFreeText;
import ply.bouncycastle.asn1.cmp.PKIStatusInfo;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.CRLReason;
import ply.bouncycastle.asn1.x509.DigestInfo;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.Time;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

import ua.lorrivel.scm.ScmMediaType;

/**
 * The shared fields have no locking. generateNewKey is the only synchronized method, so the other
 * key-changing methods are not serialized against it or against each other.
 */
public class X509Manager {


    /**
     * Not final because close() sets it to null. getPrivateKeys, selectPrivateKey, the media step
     * of addCertificate and the byte-array createTimestamp test it for null; the other methods use
     * it directly.
     */
    private KeyMediaProvider keyMediaProvider ;
    /**
     * Also set to null by close(). It supplies the certificate store to every path builder, and
     * revokeCertificate uses it to load the active certificates.
     */
    private CCX509CertificateManager certMgr ;
    /**
     * Created once from the config and the optional proxy. It is used only when createTimestamp
     * sends a request to the TSA servers.
     */
    private final TsaProvider tsaProvider ;
    private final CCX509Config config ;
    /**
     * This single instance is handed to every revocation checker made by getRevocationChecker, so
     * OCSP access shares one configuration and proxy.
     */
    private OcspProvider ocspProvider ;
    /**
     * One anchor manager is shared by every path builder, every verifier and isTrustedCert.
     * Anchors added through getTrustedAnchorMgr therefore affect path building done afterwards.
     */
    private TrustedAnchorMgr trustedAnchors ;

    /**
     * nullableProxy may be null and is passed to both the TSA provider and the OCSP provider. The
     * declared CCX509ConfigException can come only from creating the providers and the anchor
     * manager, because the other statements are plain field assignments.
     */
    public X509Manager( CCX509Config _config, KeyMediaProvider _keyMediaProvider ,
                        CCX509CertificateManager _certMgr ,
                        CCX509Proxy nullableProxy ) throws CCX509ConfigException {
        keyMediaProvider = _keyMediaProvider ;
        certMgr = _certMgr ;
        config = _config ;
        tsaProvider = TsaProvider.getInstance( _config, nullableProxy ) ;
        ocspProvider = new OcspProvider( config, nullableProxy ) ;
        trustedAnchors = new TrustedAnchorMgr() ;
    }


    public boolean isTrustedCert( CCX509Certificate cert ){
        return trustedAnchors.isTrustedCert(cert);
    }

    public TrustedAnchorMgr getTrustedAnchorMgr(){
        return trustedAnchors ;
    }


    public CCX509Config getConfig() {
        return config;
    }

    public KeyMediaProvider getKeyMedia(){
        return keyMediaProvider ;
    }

    public CCX509CertificateManager getCertManager( ) {
        return certMgr ;
    }


    /**
     * Returns a new builder with a new parameter set on every call. Callers such as
     * tryToFindNewCertificates and revokeCertificate therefore get a separate builder for each
     * path they build.
     */
    public CertificationPathBuilder getCertPathBuilder(){
        CertificationPathBuilderParameters buildParams = new CertificationPathBuilderParameters() ;
        buildParams.setKeyMedia( getKeyMedia() ) ;
        buildParams.setCertStore( certMgr.getCertStore() ) ;
        // The certificate store is given to the parameters here and again to the builder's
        // constructor below. Certificate caching is turned on, and following the issuer URL is
        // controlled by the config.
        buildParams.setEnableCertificateCaching( true ) ;
        buildParams.setUseIssuerCertUrl( config.getUseIssuerInfoAccess() ) ;
        buildParams.setTrustedAnchors( trustedAnchors ) ;

        CertificationPathBuilder pathBuilder = new CertificationPathBuilder(
                        certMgr.getCertStore(), buildParams ) ;

        return pathBuilder ;
    }

    public CertificationPathVerifier getCertPathVerifier(){
        return new CertificationPathVerifier( keyMediaProvider, trustedAnchors ) ;
    }

    /**
     * Decides whether revocation is checked from the operation the path is validated for. For
     * example, CERT_REQUEST_SIGN falls to the default branch, so the key-generation methods below
     * validate with revocation checking on, while SIGN_CREATE, KEY_AGREEMENT and OCSP skip it.
     */
    public CertificationPathValidator getCertPathValidator( CertificationPathValidator.ValidFor op ){
        boolean skipRevocationCheck  ;
        switch( op ){
            case SIGN_CREATE  :
            case KEY_AGREEMENT:
                skipRevocationCheck = true ;
                break ;
            case OCSP :
                skipRevocationCheck = true ;
                break ;
            default:
                skipRevocationCheck = false ;

        }
        CertificateRevocationCheckerParameters revParams = new CertificateRevocationCheckerParameters() ;
        // The ONLY_END_ENTITY option is set even when revocation checking is skipped, so the
        // parameters always carry the same option.
        revParams.setOption( CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY );

        CertificationPathValidatorParameters params = new CertificationPathValidatorParameters( skipRevocationCheck, revParams ) ;
        // The validator receives this manager along with the parameters built above.
        CertificationPathValidator validator = new CertificationPathValidator( this, params ) ;
        return validator ;
    }

    /**
     * Builds a new parameter object on each call, so a caller that changes the returned value does
     * not affect other checkers.
     */
    public CertificateRevocationCheckerParameters getDefaultRevocationCheckerParameters(){
        CertificateRevocationCheckerParameters revParams = new CertificateRevocationCheckerParameters() ;
        revParams.setOption( CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY );
        return revParams ;
    }

    /**
     * Every checker shares the manager's single OCSP provider. Only the revocation parameters
     * differ from one checker to another.
     */
    public CertificateRevocationChecker getRevocationChecker( CertificateRevocationCheckerParameters revParams ){
        CertificateRevocationChecker checker = new CertificateRevocationChecker( this, ocspProvider, revParams ) ;
        return checker ;
    }

    public CertificateRevocationChecker getRevocationChecker(){
        CertificateRevocationCheckerParameters revParams = getDefaultRevocationCheckerParameters() ;
        return getRevocationChecker(revParams) ;
    }


    /**
     * The certificate manager is closed before the key media. If certMgr.close() throws, the key
     * media is neither closed nor cleared.
     */
    public void close(){
        certMgr.close();
        keyMediaProvider.close();
        keyMediaProvider = null ;
        certMgr = null ;
    }

    /**
     * For each private key whose certificate on the media exists but is not valid now, looks in
     * the certificate store for a certificate with the same key id. If the first one found is
     * valid now, it replaces the old certificate on the media. Keys with no certificate, such as
     * pending keys, are left to tryToFindNewCertificates. Errors are only logged. The
     * LinkedHashMap keeps the replacements in the order the private key ids were iterated.
     */
    private Map<KeyIdentifier, CCX509Certificate> tryToRenewOutdatedCertificates(){
        String methodName = "tryToRenewOutdatedCertificates: " ;

        Map<KeyIdentifier, CCX509Certificate> replacedCertificates = new LinkedHashMap<KeyIdentifier, CCX509Certificate>() ;

        // The key id set is read once before the loop, which only changes the certificates
        // attached to those keys, not the set of keys.
        Set<KeyIdentifier> privateKeyIds = keyMediaProvider.getPrivateKeyIds() ;
        for( KeyIdentifier iKeyId : privateKeyIds ){
            CCX509Certificate privateKeyCert = this.keyMediaProvider.getCertificate(iKeyId) ;
            if( null == privateKeyCert ){
                continue ;
            }
            // A certificate that is still valid needs no replacement, so the store is searched
            // only for outdated ones.
            if( privateKeyCert.isValidNow() ){
                continue ;
            }
            CertificateSelector sel = new CertificateSelector( iKeyId ) ;
            CertificateStorageGetCertificateOptions options = new CertificateStorageGetCertificateOptions(true, true) ;
            CCX509CertificateManager certMgr = getCertManager() ;
            try {
                // Looks up the store by key id. A set with more than one match is reduced to its
                // first element in iteration order.
                Set<? extends CCX509Certificate> foundCerts = certMgr.getCertStore().getCertificates(sel, options);
                if( foundCerts.isEmpty() ){
                    continue ;
                }
                CCX509Certificate foundCert = foundCerts.iterator().next() ;
                // A store certificate that is also invalid now would not improve anything, so the
                // old certificate is kept.
                if( ! foundCert.isValidNow() ){
                    continue ;
                }

                try {
                    // The old certificate is removed before the new one is activated. If
                    // activateKey throws, the removal has already happened and no entry is
                    // recorded for this key.
                    keyMediaProvider.removeCertificate( iKeyId ) ;
                    keyMediaProvider.activateKey( foundCert ) ;
                    // Recorded under the key id used for the lookup. activatePendingKeys uses this
                    // map to decide whether the media was modified.
                    replacedCertificates.put( iKeyId , foundCert ) ;

                    if( DebugHelper.debugging() ){
                        DebugHelper.println(  String.format( methodName + "found reissued certificate for keyId=%s\n%s",
                                iKeyId.toString(), X509CertHelper.getCertNamesSerialKeyIdValidityText( foundCert ) )  ) ;
                    }
                } catch (Exception e) {
                    if( DebugHelper.debugging() ){
                        DebugHelper.println(methodName + "error updating certificate: " + e.getLocalizedMessage());
                        DebugHelper.println( e ) ;
                    }
                }

            } catch (CCX509CertificateLoadException e) {
                // A store failure for one key is logged and the loop moves on to the next key, so
                // one bad entry does not stop the renewals.
                if( DebugHelper.debugging() ){
                    DebugHelper.println(  String.format( methodName + "error loading certificate for keyId %s: %s", iKeyId.toString(), e.getLocalizedMessage() )) ;
                    DebugHelper.println( e ) ;
                }
            }

        }

        return replacedCertificates ;
    }

    /**
     * Runs in two phases. Phase one builds and validates certificate paths from the store for
     * stored requests whose key has no certificate yet. Phase two, if a CMP server URL is
     * configured and keys are still pending, downloads certificates and adds them to the media.
     * The result maps each subject key id to the certificate added for it. Nothing here is
     * flushed; activatePendingKeys does that.
     */
    public Map<KeyIdentifier, CCX509Certificate>  tryToFindNewCertificates(){
        String methodName = "X509Manager:tryToFindNewCertificates: " ;

        DebugHelper.println( "Trying to load certificates for pending keys." );

        // A HashMap, so the iteration order is unspecified. If both phases produce a certificate
        // for the same key id, the later phase-two entry replaces the phase-one entry.
        HashMap<KeyIdentifier, CCX509Certificate> addedCertificates = new HashMap<KeyIdentifier, CCX509Certificate>() ;

        Collection<CertificateRequestContainer> requestContainers =
                keyMediaProvider.getCertificationRequests() ;

        Iterator<CertificateRequestContainer> itContainers =
                requestContainers.iterator() ;

        if(  DebugHelper.debugging() ){
            DebugHelper.println(  String.format( "Pending certificate request count: %d", requestContainers.size() ) ) ;
        }

        while (itContainers.hasNext()) {
            CertificateRequestContainer requestContainer = itContainers.next() ;
            KeyIdentifier requestKeyId = requestContainer.getSubjectKeyId() ;
            // Only requests whose key has no certificate on the media go through path building. A
            // request whose key already has a certificate is skipped and left on the media.
            CCX509Certificate cert = keyMediaProvider.getCertificate( requestKeyId ) ;

            if( DebugHelper.debugging() ){
                DebugHelper.println(  String.format( "Pending key type=%s id=%s", requestContainer.getKeyType(), requestKeyId.toString() ) ) ;
                DebugHelper.println( String.format( "Pending key has cert: %s", ( cert == null ? "no" : "yes" ) ) ) ;
                if( cert != null ){
                    DebugHelper.println( String.format("Pending key cert notBefore: %s", X509CertHelper.getCertDateText( cert.getNotBefore() )) );
                }
            }


            // A failure to build or validate a path for one request is caught below. The loop then
            // continues with the next request.
            if( null == cert ){
                try {
                    CertificateSelector selector = new CertificateSelector( requestKeyId ) ;
                    CertificationPathBuilder  pathBuilder = this.getCertPathBuilder();
                    CertificationPath certPath = pathBuilder.buildPath( selector ) ;
                    // ValidFor.ANY falls to the default branch of getCertPathValidator, so the new
                    // certificate's path is validated with revocation checking on.
                    CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.ANY ;
                    CertificationPathValidator certPathValidator = this.getCertPathValidator(op) ;
                    certPathValidator.validate( op, certPath ) ;
                    cert = certPath.getUserCert();
                    // The certificate and its CA certificates are recorded only when activateKey
                    // returns true. A false result leaves this key pending for phase two.
                    if( keyMediaProvider.activateKey( cert ) ){
                        addedCertificates.put( requestKeyId , cert ) ;
                        List<? extends CCX509Certificate> caList = certPath.getCACertList();
                        for( CCX509Certificate caCert : caList ){
                            // CA certificates are added with the flag set to true, the same flag
                            // that addCertificate sets from SAVE_TO_KEYSTORE. The phase-two
                            // certificates below are added with false.
                            this.keyMediaProvider.addCertificate( caCert , true ) ;
                        }

                        if( DebugHelper.debugging() ){
                            DebugHelper.println(  "******* The following pending key certificate has been added to container. ******" );
                            DebugHelper.println(  "Issuer: " + cert.getIssuerX500Principal() );
                            DebugHelper.println(  "Serial: " + cert.getCertificate().getSerialNumber().toString() );
                            DebugHelper.println(  "KeyId:  " + requestKeyId );
                        }
                    }
                }
                catch( CCX509Exception certBuildException ){
                    // Logged rather than rethrown, so the other pending requests and the CMP phase
                    // still run.
                    DebugHelper.println( certBuildException );
                }
            }
        }

        // переполучаем список
        // для определения списка ключей для которых не удалось построить сертификат и считаем
        // сертификаты

        String cmpServerUrl = config.getCmpServerUrl() ;
        // Without a configured CMP server URL, the result holds only the certificates found by
        // phase one.
        if( null != cmpServerUrl ){

            // The pending key ids are copied into a HashSet, which gives the CMP requestor and the
            // debug cross-check their own collection.
            HashSet<KeyIdentifier> pendingKeyIdList = new HashSet<KeyIdentifier>(keyMediaProvider.getPendingKeyIds());

            if( DebugHelper.debugging() ){
                DebugHelper.println( "Pending key count: " + pendingKeyIdList.size() );
                int index = 0 ;
                for( KeyIdentifier keyId : pendingKeyIdList ){
                    DebugHelper.println(String.format("Pending key id[%d]: %s", index, keyId.toString()));
                    index++ ;
                }
            }

            // With no pending keys left, no request is sent to the server at all.
            if( ! pendingKeyIdList.isEmpty() ){
                DebugHelper.println( "Trying to acquire pending keys certificates via CMP server: " + cmpServerUrl );

                // пытаемся скачать сертификаты для ключей, у которых они еще не получены

                Set<? extends CCX509Certificate> certList ;

                try {

                    // "file" and "http" are compared ignoring case, while the last test is a
                    // case-sensitive suffix match. Any scheme that passes is read as a plain
                    // certificate list by URL; other schemes go to the CMP requestor.
                    String urlScheme = Utils.getUrlScheme( cmpServerUrl ) ;
                    if(      urlScheme.equalsIgnoreCase("file")
                            || urlScheme.equalsIgnoreCase("http")
                            || urlScheme.endsWith("https")
                            ){
                        URL url = new URL( cmpServerUrl ) ;

                        // try-with-resources closes the stream whether parsing succeeds or fails.
                        // The list type UNKNOWN is passed to the factory, so no single fixed
                        // format is named.
                        try (final InputStream is = url.openStream()) {
                            Collection<? extends CCX509Certificate> certColl = CertificateListFactory.getInstance( is, CertificateListType.UNKNOWN );
                            // The LinkedHashSet keeps the order the factory produced and drops
                            // duplicates according to the certificates' equals.
                            certList = new LinkedHashSet<>( certColl ) ;
                        }
                        catch( CertificateParsingException | IOException openStreamException ){

                            DebugHelper.println(  String.format("X509Manager:tryToFindNewCertificates: \u043f\u043e\u043c\u0438\u043b\u043a\u0430 \u0437\u0430\u0432\u0430\u043d\u0442\u0430\u0436\u0435\u043d\u043d\u044f \u0441\u043f\u0438\u0441\u043a\u0430 \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u0456\u0432 \u0437 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 %s: %s", cmpServerUrl, openStreamException.getLocalizedMessage() ) );
                            // A read or parse failure from the URL branch becomes an empty set.
                            // Nothing is then added, and the phase-one results are still returned.
                            certList = Collections.emptySet() ;
                        }
                    }
                    else {

                        // Only this branch passes the pending key ids to the server. The plain URL
                        // branch reads whatever list the URL returns.
                        certList = IITCMPCertRequestor.loadCertificates( cmpServerUrl, pendingKeyIdList );
                    }

                    // A debug-only cross-check that reports pending keys with no received
                    // certificate. It does not limit which certificates are added below.
                    if( DebugHelper.debugging() ){
                        DebugHelper.println( "Received certificates count: " + certList.size() );

                        for( KeyIdentifier pendingKeyId : pendingKeyIdList ){
                            boolean found = false ;
                            for( CCX509Certificate cert : certList ){
                                if( cert.getSubjectKeyId().equals( pendingKeyId ) ){
                                    found = true ;
                                    break ;
                                }
                            }
                            if( ! found ){
                                DebugHelper.println( "Certificate not found for keyId: " + pendingKeyId );
                            }
                        }
                    }

                    // добавляем найденые сертификаты
                    for( CCX509Certificate certificate : certList ){
                        // Every received certificate is added with the flag set to false. Unlike
                        // phase one, no certification path is built or validated for these
                        // certificates.
                        keyMediaProvider.addCertificate( certificate, false ) ;
                        if( DebugHelper.debugging() ){
                            DebugHelper.println(  "******* The following pending key certificate has been added to container. ******" );
                            DebugHelper.println( X509CertHelper.getCertNamesSerialAndKeyIdText( certificate ) );
                        }
                        // Keyed by the certificate's own subject key id, which is not checked
                        // against the pending list.
                        addedCertificates.put(certificate.getSubjectKeyId(), certificate);
                    }
                }
                catch( IOException certsLoadException ){
                    // An IOException stops the loop partway. Certificates already added stay on
                    // the media and in the returned map.
                    DebugHelper.println( "Error requesting CMP server for certificates: " + certsLoadException.getMessage() );
                    DebugHelper.println( certsLoadException );
                }
                catch( CCX509Exception certAddException ){
                    // The same applies when the key media rejects a certificate: the later
                    // certificates in the list are not attempted.
                    DebugHelper.println( "Error adding certificate to container: " + certAddException.getMessage() );
                    DebugHelper.println( certAddException );
                }

            }
        }

        return addedCertificates ;
    }


    /**
     * First renews outdated certificates when the config enables it, then collects new
     * certificates for pending keys. It then counts how many of the currently active signature and
     * key-agreement keys received one, removes temporary start keys once a non-temporary signature
     * certificate is active, and flushes the media if anything changed. It returns true only when
     * an active key got a certificate. For example, if a certificate arrives only for a non-active
     * key, the media is flushed but the result is false.
     */
    public  boolean activatePendingKeys() throws CCX509Exception {
        DebugHelper.println( "X509Manager:activatePendingKeys..." );
        boolean keyMediaModified = false ;
        int activatedKeysCount = 0 ;
        Map<KeyIdentifier, CCX509Certificate> addedCertificates = new LinkedHashMap<KeyIdentifier, CCX509Certificate>() ;

        // замена обновленных сертификатов
        if( config.getEnableRenewExpiredCertificates() ){
            // Renewals go in first, so a new certificate found later for the same key id
            // overwrites the renewal entry in this LinkedHashMap.
            addedCertificates.putAll( tryToRenewOutdatedCertificates() ) ;
        }

        Map<KeyIdentifier, CCX509Certificate>  foundNewCertificates = tryToFindNewCertificates() ;
        addedCertificates.putAll( foundNewCertificates ) ;

        // Any added certificate marks the media as modified, even if no active key is affected.
        if( ! addedCertificates.isEmpty() ){
            keyMediaModified = true ;
        }

        boolean headerPrinted = false;
        KeyIdentifier keyId ;

        // проверяем на сертификат цп

        keyId = keyMediaProvider.getActiveKeyId( KeyType.SIGNATURE ) ;
        // The active key is read after the activations above, so this counts a signature key whose
        // certificate was just added. At most two keys can be counted, one signature and one key
        // agreement.
        if(    null != keyId
            && addedCertificates.containsKey( keyId)
            ){
            activatedKeysCount++ ;
            if( DebugHelper.debugging() ){
                if( ! headerPrinted ){
                    DebugHelper.println(  "******* The following keys has been activated ******" );
                    headerPrinted = true ;
                }
                CCX509Certificate cert = addedCertificates.get(keyId) ;
                DebugHelper.println(  "Key type: signature" );
                DebugHelper.println( X509CertHelper.getCertNamesSerialKeyIdValidityText( cert ) );
            }
        }

        // проверяем на сертфикат ключа обмена

        keyId = keyMediaProvider.getActiveKeyId( KeyType.KEY_AGREEMENT ) ;
        // Shares headerPrinted with the signature check, so the debug header is printed at most
        // once.
        if(    null != keyId
            && addedCertificates.containsKey( keyId)
                ){
            activatedKeysCount++ ;
            if( DebugHelper.debugging() ){
                if( ! headerPrinted ){
                    DebugHelper.println(  "******* The following keys has been activated ******" );
                    headerPrinted = true ;
                }
                CCX509Certificate cert = addedCertificates.get(keyId) ;
                DebugHelper.println(  "Key type: keyAgreement" );
                DebugHelper.println( X509CertHelper.getCertNamesSerialKeyIdValidityText( cert ) );
            }
        }


        // очистка носителя от начального сертификата
        // если появился новый действительный сертификат подписи

        KeyIdentifier activeKeyId = keyMediaProvider.getActiveKeyId( KeyType.SIGNATURE ) ;
        // The active signature certificate is looked up again, independently of whether anything
        // was added during this call.
        CCX509Certificate activeKeyCert = null ;
        if( null != activeKeyId ){
            activeKeyCert = keyMediaProvider.getCertificate( activeKeyId ) ;
        }
        // Start keys are purged only when the active signature certificate exists and is not
        // temporary. A media whose active certificate is still temporary keeps all its start keys.
        if(    null != activeKeyCert
            && ! activeKeyCert.isTemporary()
                ){

            DebugHelper.println(  "Valid active certificate present, purging start certificates if any." );


            Set<KeyIdentifier> privateKeyIds = keyMediaProvider.getPrivateKeyIds() ;
            // The key ids are collected first, so that removal does not happen while the private
            // key id set is being iterated.
            ArrayList<KeyIdentifier> keysToDelete = new ArrayList<KeyIdentifier>() ;
            for( KeyIdentifier priKeyId : privateKeyIds ){
                CCX509Certificate cert = keyMediaProvider.getCertificate( priKeyId ) ;
                if(    null != cert
                    && cert.isTemporary()
                        ){
                    keysToDelete.add( cert.getSubjectKeyId() ) ;
                }
            }
            // Each purge sets keyMediaModified, so the media is flushed even when no certificate
            // was added during this call.
            if( ! keysToDelete.isEmpty() ){
                DebugHelper.println( String.format( "About to delete %d start keys and their certificates:", keysToDelete.size() ) );
                for( KeyIdentifier keyToDelete : keysToDelete ){
                    // раз у нас появился сертификат подписи, то начальные ключи нам не нужны
                    DebugHelper.println( "Deleting keyId: " + keyToDelete );
                    // For each start key, its certificate is removed before its private key.
                    keyMediaProvider.removeCertificate( keyToDelete );
                    keyMediaProvider.removePrivateKey( keyToDelete );
                    keyMediaModified = true ;
                }
                DebugHelper.println( "Start keys deletion completed." );
            }
        }


        DebugHelper.println( "Key media needs flushing: " +  keyMediaModified );
        if( keyMediaModified ){
            // On read-only media the changes are not flushed and no exception is raised. The
            // method still returns the activation result.
            if( ! keyMediaProvider.getFeatures().contains( KeyMediaProviderFeature.READ_ONLY) ){
                DebugHelper.println( "Flushing key media." );
                try {
                    this.keyMediaProvider.flush( false );
                }
                catch( Exception e ){
                    DebugHelper.println( "Exception flushing key media:" );
                    DebugHelper.println( e );
                    // A flush failure ends the method here with a key container exception wrapping
                    // the cause. The debug dump and the return value are skipped.
                    throw new CCX509KeyContainerException(  "\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0437\u0430\u043f\u0438\u0441\u0443 \u043a\u043b\u044e\u0447\u043e\u0432\u043e\u0433\u043e \u043a\u043e\u043d\u0442\u0435\u0439\u043d\u0435\u0440\u0430: " + e.getMessage(), e ) ;
                }
                DebugHelper.println( "Key media flushed successfully." );
            }
            else {
                DebugHelper.println( "Cannot flush media since it is read-only." );
            }
        }

        // A debug-only listing of every private key on the media, with its certificate or a note
        // that it has none.
        if( DebugHelper.debugging() ){
            Set<KeyIdentifier> privateKeyIds = keyMediaProvider.getPrivateKeyIds() ;
            DebugHelper.println( "Private keys and certificates on media: " + ( privateKeyIds.isEmpty() ? "none" : "" ) );
            if( ! privateKeyIds.isEmpty() ){
                DebugHelper.println( "Total private keys: " + privateKeyIds.size() );
                int index = 0 ;
                for( KeyIdentifier privateKeyId : privateKeyIds ){
                    CCX509Certificate cert = keyMediaProvider.getCertificate( privateKeyId ) ;
                    DebugHelper.println( String.format( "[%d]%s: %s", index, privateKeyId.toString(), ( cert == null ? "no certificate" : "" )) );
                    if( cert != null ){
                        DebugHelper.println( cert.toString() );
                    }
                    index++;
                }
            }
        }
        // Reflects only the activation of the active signature and key-agreement keys, not the
        // total number of certificates added.
        return(    activatedKeysCount > 0
        ) ;
    }



    /**
     * Copies the subject, extended key usage and extensions from baseCert. It generates a new key
     * pair on the media and builds a PKCS#10 request for it, then signs that request into a PKCS#7
     * structure with signingCert's key. Finally it parses the result and stores it as a request
     * container on the media. The container is stamped with the current time and returned. Nothing
     * is flushed here; generateNewKey flushes after its helpers return.
     */
    protected CertificateRequestContainer doGenerateNextKeyAndRequest(
                                                                    AsymKeyGenerationParameters keyGenParams,
                                                                    CCX509Certificate baseCert,
                                                                    CCX509Certificate signingCert )
            throws CCX509CreateCertRequestException {


        try {
            // These attributes come from the existing certificate, so the new request asks for the
            // same subject, extended key usage and extensions.
            X500Principal subject = baseCert.getSubjectX500Principal() ;
            List<String> requestedExtendedKeyUsage = baseCert.getCertificate().getExtendedKeyUsage() ;
            X509Extensions requestedExtensions =  baseCert.getCertificate().getTBSCert().getExtensions() ;

            KeyUsage keyUsage ;
            KeyType keyType = keyGenParams.getKeyType() ;

            // The key type sets the single key usage bit requested: digitalSignature for signature
            // keys and keyAgreement for key-agreement keys.
            switch( keyType ){
                case SIGNATURE:
                    keyUsage = new KeyUsage( KeyUsage.digitalSignature ) ;
                    break ;
                case KEY_AGREEMENT:
                    keyUsage = new KeyUsage( KeyUsage.keyAgreement ) ;
                    break ;
                default:
                    // An unchecked exception thrown before any key is generated, so the media
                    // needs no cleanup for an unsupported key type.
                    throw new CCX509RuntimeException( "\u041d\u0435\u043f\u0456\u0434\u0442\u0440\u0438\u043c\u0443\u0432\u0430\u043d\u0438\u0439 \u0442\u0438\u043f \u043a\u043b\u044e\u0447\u0430: " + keyType ) ;
            }


            KeyMediaProvider keyMedia = getKeyMedia() ;
            PublicKeyWithKeyId nextKey ;

            try {
                // If key generation fails, nothing has been added to the media yet, so the error
                // is only wrapped.
                nextKey = keyMedia.generateAsymKey( keyGenParams ) ;
            }
            catch( CCX509Exception e ){
                throw new CCX509CreateCertRequestException( "\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0432\u0438\u0440\u043e\u0431\u043b\u0435\u043d\u043d\u044f \u043d\u043e\u0432\u0438\u0445 \u043a\u043b\u044e\u0447\u0456\u0432 \u043f\u0440\u0438 \u0441\u0442\u0432\u043e\u0440\u0435\u043d\u043d\u0456 \u0437\u0430\u043f\u0438\u0442\u0443 \u043d\u0430 \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0446\u0456\u044e.", e ) ;
            }

            PublicKey newPubKey = nextKey.getPubKey() ;
            KeyIdentifier newKeyId = nextKey.getKeyId() ;

            try {

                // The signer's certificate is embedded in the PKCS#7 only when the signing
                // certificate is temporary.
                boolean embedSignerCert = signingCert.isTemporary() ;
                ASN1ObjectIdentifier keyGenAlgOid = keyGenParams.getAlgorithmId().getAlgorithm() ;

                // The request carries the new public key and its key id, together with the
                // algorithm OID taken from the key generation parameters.
                PKCS10CertificateRequest pkcs10Request =
                    PKCS10Generator.generateRequest(
                            keyMedia,
                            subject,
                            keyUsage,
                            requestedExtendedKeyUsage,
                            requestedExtensions,
                            newKeyId,
                            newPubKey,
                            keyGenAlgOid
                            ) ;

                // Signs with the key behind signingCert, not with the newly generated key.
                DEREncodable derReq = CipherProprietaryPKCS7Signer.sign(
                        keyMedia,
                        signingCert,
                        pkcs10Request,
                        embedSignerCert
                        );


                // Parsing the signed DER here means a malformed result fails before anything is
                // stored on the media.
                RegisteredCertRequest pkcs7Request = RegisteredCertRequest.getInstance(derReq) ;

                // The request container is timestamped with the current time when it is created.
                CertificateRequestContainer certRequestContainer =
                        new CertificateRequestContainer( pkcs7Request, new Date() ) ;

                //добавляем запрос на сертификат на носитель
                keyMedia.addCertificationRequest( certRequestContainer ) ;

                return certRequestContainer ;
            }
            catch(CCX509Exception e ){
                // Cleanup runs for any CCX509Exception raised after key generation, including a
                // failure to store the request. Swallowing a CCX509KeyContainerException from the
                // removal keeps the original failure as the cause of the exception thrown.
                try {
                    keyMedia.removePrivateKey( newKeyId ) ; // если не смогли записать запрос - удаляем вновь добавленный ключ
                }
                catch( CCX509KeyContainerException removeEx ){

                }
                throw new CCX509CreateCertRequestException( "\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0441\u0442\u0432\u043e\u0440\u0435\u043d\u043d\u044f \u0437\u0430\u0440\u0435\u0454\u0441\u0442\u0440\u043e\u0432\u0430\u043d\u043e\u0433\u043e \u0437\u0430\u043f\u0438\u0442\u0443 \u043d\u0430 \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0446\u0456\u044e \u043a\u043b\u044e\u0447\u0430.", e ) ;
            }


        } catch (CertificateParsingException e) {
            // Wraps a CertificateParsingException raised anywhere in the outer block, including
            // while reading baseCert's extended key usage.
            throw new CCX509CreateCertRequestException("\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0443 \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u0456.", e);
        }

    }



    /**
     * Returns null without any action on read-only or dummy media. It requires an active signature
     * key, whose path is built and validated for CERT_REQUEST_SIGN as of now, with revocation
     * checking on. That certificate is both the template for the new request and its signer. When
     * the certificate is temporary and carries the id_kp_cipher_generateDHKeys usage, a
     * key-agreement key and request may be generated as well. That second request is stored only
     * on the media; the returned value is the signature request.
     */
    public  CertificateRequestContainer  generateNewSignatureKeyAndRequest(
                                                            )
            throws  CCX509NoActiveKeyException,
                    CCX509CertificateLoadException,
                    CCX509CreateCertRequestException,
                    CCX509CertificateNotValidException,
                    CCX509OCSPException,
                    IllegalArgumentException,
                    CCX509UnsupportedAlgorithmException
    {



        // The null return here is not reached from generateNewKey, which rejects these media types
        // before calling this method.
        if(          keyMediaProvider.getFeatures().contains( KeyMediaProviderFeature.READ_ONLY)
                ||   keyMediaProvider.getFeatures().contains( KeyMediaProviderFeature.DUMMY )
                ){
            return null ;
        }


        // A signature key without an active key id cannot be renewed, so this case throws rather
        // than returning null.
        KeyIdentifier activeKeyId = keyMediaProvider.getActiveKeyId( KeyType.SIGNATURE ) ;
        if( null == activeKeyId ){
            throw new CCX509NoActiveKeyException("\u0412\u0456\u0434\u0441\u0443\u0442\u043d\u0456\u0439 \u0434\u0456\u044e\u0447\u0438\u0439 \u043a\u043b\u044e\u0447 \u0426\u041f." ) ;
        }

        Date today = new Date() ;
        CertificateSelector selector = new CertificateSelector( activeKeyId );
        CertificationPathBuilder  pathBuilder = this.getCertPathBuilder();
        // Path building or validation failures propagate to the caller. No key is generated unless
        // the active path validates.
        CertificationPath activeCertPath = pathBuilder.buildPath( selector ) ;
        CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.CERT_REQUEST_SIGN ;
        CertificationPathValidator certPathValidator = this.getCertPathValidator(op) ;
        certPathValidator.validate( op, activeCertPath, today ) ;

        // берем базовый сертификат, из которого возьмем атрибуты в добавляемый

        CCX509Certificate baseCert =  activeCertPath.getUserCert() ;
        // For signature keys the request is signed by the same certificate that supplies its
        // attributes.
        CCX509Certificate signingCert = baseCert ;


        // setAlgorithm(baseCert) makes the new key use the algorithm of the current signature
        // certificate.
        AsymKeyGenerationParameters keyGenParams =
                AsymKeyGenerationParameters.getBuilder()
                .setAlgorithm(baseCert)
                .setKeyType(KeyType.SIGNATURE)
                .build() ;

        CertificateRequestContainer requestContainer =
                doGenerateNextKeyAndRequest( keyGenParams, baseCert, signingCert ) ;


        // The extra key-agreement request is considered only when the base certificate is
        // temporary.
        if( baseCert.isTemporary() ) {
            // если начальный сертификат участвует, то пытаемся накинуть добавление и ключа ключелинии

            KeyIdentifier agreementActiveKey = keyMediaProvider.getActiveKeyId( KeyType.KEY_AGREEMENT );
            // This is skipped when an active key-agreement key already exists, or when the
            // certificate lacks the id_kp_cipher_generateDHKeys extended key usage.
            if (        null == agreementActiveKey
                    &&   baseCert.getCertificate().checkExtendedKeyUsage( DSTUObjectIdentifiers.id_kp_cipher_generateDHKeys )
                    ){


                // Stays null if the certificate has no extensions, lacks the
                // id_ext_cipher_DHParameters extension, or that extension does not parse as an
                // AlgorithmIdentifier. In those cases the builder below receives null.
                AlgorithmIdentifier agreementAlgId = null ;
                X509Extensions extensions = baseCert.getCertificate().getTBSCert().getExtensions() ;

                if( null != extensions ){
                    X509Extension ext = extensions.getExtension( DSTUObjectIdentifiers.id_ext_cipher_DHParameters ) ;
                    if( null != ext ){
                        try {
                            // AlgorithmIdentifier.getInstance throws IllegalArgumentException on a
                            // value of the wrong shape. That exception is caught below, and
                            // generation continues with a null algorithm.
                            ASN1Encodable obj = ext.getParsedValue() ;
                            agreementAlgId = AlgorithmIdentifier.getInstance( obj ) ;
                        }
                        catch( IllegalArgumentException e ){
                            DebugHelper.println("\u0412 \u0441\u0442\u0430\u0440\u0442\u043e\u0432\u043e\u043c \u0441\u0435\u0440\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u0435 \u0426\u041f \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u044e\u0442 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u0430\u043b\u0433\u043e\u0440\u0438\u0442\u043c\u0430 \u043a\u043b\u044e\u0447\u0435\u0439 \u0441\u0432\u044f\u0437\u0438." ) ;
                            DebugHelper.println(e);
                        }
                    }
                }

                AsymKeyGenerationParameters agreementKeyGenParams =
                        AsymKeyGenerationParameters.getBuilder()
                                .setAlgorithm(agreementAlgId)
                                .setKeyType(KeyType.KEY_AGREEMENT)
                                .build();

                // The returned container is discarded, so this request lives only on the media. If
                // this call throws, the signature request above has already been stored.
                doGenerateNextKeyAndRequest(agreementKeyGenParams, baseCert, signingCert);
            }

        }

        // Holds only the signature request, even when an agreement request was also generated.
        return requestContainer ;
    }



    /**
     * The base path comes from the active key-agreement key, or from the active signature key when
     * there is none; it supplies the attributes and the algorithm. The signing path comes from the
     * active signature key when its path builds and validates, and otherwise is the base path
     * itself. For example, with both keys active, the agreement certificate provides the template
     * and the signature certificate signs the request. With only an agreement key, that one
     * certificate does both.
     */
    public  CertificateRequestContainer  generateNewAgreementKeyAndRequest(
                                                            )
            throws  CCX509NoActiveKeyException,
                    CCX509CertificateLoadException,
                    CCX509CreateCertRequestException,
                    CCX509CertificateNotValidException,
                    CCX509OCSPException,
                    IllegalArgumentException,
                    CCX509UnsupportedAlgorithmException
    {

        // Returns null for read-only or dummy media, the same early exit as the signature method.
        if(          keyMediaProvider.getFeatures().contains( KeyMediaProviderFeature.READ_ONLY )
                ||   keyMediaProvider.getFeatures().contains( KeyMediaProviderFeature.DUMMY )
                ){
            return null ;
        }



        // A missing agreement key falls back to the signature key. The exception is thrown only
        // when neither key is active.
        KeyIdentifier activeKeyId = keyMediaProvider.getActiveKeyId( KeyType.KEY_AGREEMENT ) ;
        if( null == activeKeyId ){
            activeKeyId = keyMediaProvider.getActiveKeyId( KeyType.SIGNATURE );
            if (null == activeKeyId) {
                throw new CCX509NoActiveKeyException("\u0412\u0456\u0434\u0441\u0443\u0442\u043d\u0456\u0439 \u0434\u0456\u044e\u0447\u0438\u0439 \u043a\u043b\u044e\u0447 \u0437\u0432'\u044f\u0437\u043a\u0443.");
            }
        }

        Date today = new Date() ;
        CertificateSelector selector = new CertificateSelector( activeKeyId );
        CertificationPathBuilder  pathBuilder = this.getCertPathBuilder();
        CertificationPath baseCertPath = pathBuilder.buildPath( selector ) ;
        CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.CERT_REQUEST_SIGN ;
        CertificationPathValidator certPathValidator = this.getCertPathValidator(op) ;
        // Unlike the signing path below, a failure on the base path is not caught and ends the
        // method.
        certPathValidator.validate( op, baseCertPath, today ) ;



        // формируем путь подписи по активному ключу подписи, чтоб подписать новый запрос на ключ обмена

        KeyIdentifier signatureActiveKeyId = keyMediaProvider.getActiveKeyId( KeyType.SIGNATURE ) ;
        CertificationPath signingCertPath = null ;

        // When only the signature key is active, its path is built and validated a second time
        // here, because the base path was already built from that key.
        if( null != signatureActiveKeyId ){
            try {
                selector = new CertificateSelector( signatureActiveKeyId );
                pathBuilder = this.getCertPathBuilder();
                signingCertPath = pathBuilder.buildPath( selector );
                op = CertificationPathValidator.ValidFor.CERT_REQUEST_SIGN;
                certPathValidator = this.getCertPathValidator(op);
                certPathValidator.validate(op, signingCertPath, today);
            }
            catch (CCX509Exception e) {
                // Any failure on the signing path is logged and that path is discarded, so the
                // request is signed by the base certificate instead.
                DebugHelper.println("\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0441\u0435\u0440\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u0430 \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u044e\u0449\u0435\u0433\u043e \u043a\u043b\u044e\u0447\u0430 \u0426\u041f." ) ;
                DebugHelper.println(e);
                signingCertPath = null ;
            }
        }

        // Reached when there is no active signature key or its path failed; the base certificate
        // then signs the request itself.
        if( null == signingCertPath ){
            signingCertPath = baseCertPath ;
        }




        // берем базовый сертификат, из которого возьмем атрибуты в добавляемый
        CCX509Certificate baseCert =  baseCertPath.getUserCert() ;
        // May be the same certificate as the base certificate, depending on which paths were
        // available.
        CCX509Certificate signingCert = signingCertPath.getUserCert() ;

        // The new agreement key takes the algorithm of the base certificate, not of the signing
        // certificate.
        AsymKeyGenerationParameters agreementKeyGenParams =
                            AsymKeyGenerationParameters.getBuilder()
                                    .setAlgorithm(baseCert)
                                    .setKeyType(KeyType.KEY_AGREEMENT)
                                    .build();

        // The request container is stored on the media by the helper. It is not flushed until
        // generateNewKey does so.
        CertificateRequestContainer requestContainer =
                doGenerateNextKeyAndRequest( agreementKeyGenParams, baseCert, signingCert ) ;
        return requestContainer ;
    }

    /**
     * Synchronized on this manager. It checks media capabilities in a fixed order: a plastic card
     * on active media, then read-only or dummy media, then the keygen feature for the requested
     * type. It then generates one key and request and flushes the media. The list holds one
     * container, even when signature generation also stored an agreement request on the media.
     */
    public synchronized Collection<CertificateRequestContainer> generateNewKey( KeyType keyType )
            throws    CCX509NoActiveKeyException,
                      CCX509CertificateLoadException,
                      CCX509CreateCertRequestException,
                      CCX509CertificateNotYetValidException,
                      CCX509CertificateExpiredException,
                      CCX509ActionNotAllowedException,
                      CCX509Exception
    {

        // The returned list has one element when this method returns normally.
        ArrayList<CertificateRequestContainer> reqList = new ArrayList<CertificateRequestContainer>();

        // Media with the ACTIVE_MEDIA feature are cast to AscmProvider. A provider that reports
        // this feature must therefore be an AscmProvider.
        if( keyMediaProvider.getFeatures().contains( KeyMediaProviderFeature.ACTIVE_MEDIA ) ){

            AscmProvider ascm = (AscmProvider) keyMediaProvider ;
            ScmMediaType mediaType = ascm.get_media_type();
            if( mediaType == ScmMediaType.PLASTICCARD ){
               throw new CCX509ActionNotAllowedException("\u041d\u0435\u043c\u043e\u0436\u043b\u0438\u0432\u043e \u0432\u0438\u0440\u043e\u0431\u0438\u0442\u0438 \u043a\u043b\u044e\u0447, \u0442\u043e\u043c\u0443 \u0449\u043e \u043a\u043b\u044e\u0447\u043e\u0432\u0438\u0439 \u043d\u043e\u0441\u0456\u0439 \u043d\u0435 \u043f\u0456\u0434\u0442\u0440\u0438\u043c\u0443\u0454 \u0433\u0435\u043d\u0435\u0440\u0430\u0446\u0456\u044e \u043d\u0430\u0441\u0442\u0443\u043f\u043d\u0438\u0445 \u043a\u043b\u044e\u0447\u0456\u0432 \u0456\u0437 \u0437\u0431\u0435\u0440\u0435\u0436\u0435\u043d\u043d\u044f\u043c \u0434\u0456\u044e\u0447\u0438\u0445.") ;
            }
        }

        // Rejecting these media here means the helper methods' null returns for them are not
        // reached from this path.
        if(     keyMediaProvider.getFeatures().contains( KeyMediaProviderFeature.READ_ONLY )
            ||  keyMediaProvider.getFeatures().contains( KeyMediaProviderFeature.DUMMY)
                ){
            throw new CCX509ActionNotAllowedException("\u041d\u0435\u043c\u043e\u0436\u043b\u0438\u0432\u043e \u0432\u0438\u0440\u043e\u0431\u0438\u0442\u0438 \u043a\u043b\u044e\u0447, \u0442\u043e\u043c\u0443 \u0449\u043e \u043a\u043b\u044e\u0447\u043e\u0432\u0438\u0439 \u043a\u043e\u043d\u0442\u0435\u0439\u043d\u0435\u0440 \u043d\u0435 \u043f\u0456\u0434\u0442\u0440\u0438\u043c\u0443\u0454 \u0437\u0431\u0435\u0440\u0435\u0436\u0435\u043d\u043d\u044f \u0437\u043c\u0456\u043d.") ;
        }


        // Each case requires its own generation feature on the media. Any other key type throws
        // IllegalArgumentException before anything is generated.
        switch( keyType ){
            case SIGNATURE :
                if( keyMediaProvider.getFeatures().contains( KeyMediaProviderFeature.SIG_KEYGEN_SUPPORTED ) ){
                    // Exceptions from the helper propagate; by then its own cleanup has run or the
                    // request has already been stored.
                    CertificateRequestContainer reqCont = generateNewSignatureKeyAndRequest() ;
                    reqList.add(reqCont);
                }
                else {
                    throw new CCX509ActionNotAllowedException("\u041d\u0435 \u043f\u0456\u0434\u0442\u0440\u0438\u043c\u0443\u0454\u0442\u044c\u0441\u044f \u0432\u0438\u0440\u043e\u0431\u043b\u0435\u043d\u043d\u044f \u043a\u043b\u044e\u0447\u0456\u0432 \u0446\u0438\u0444\u0440\u043e\u0432\u043e\u0433\u043e \u043f\u0456\u0434\u043f\u0438\u0441\u0443." ) ;
                }
                break ;
            case KEY_AGREEMENT :
                // Requires DH_KEYGEN_SUPPORTED, the counterpart of SIG_KEYGEN_SUPPORTED used for
                // signature keys.
                if( keyMediaProvider.getFeatures().contains( KeyMediaProviderFeature.DH_KEYGEN_SUPPORTED ) ){
                    CertificateRequestContainer reqCont = generateNewAgreementKeyAndRequest() ;
                    reqList.add(reqCont);
                }
                else {
                    throw new CCX509ActionNotAllowedException("\u041d\u0435 \u043f\u0456\u0434\u0442\u0440\u0438\u043c\u0443\u0454\u0442\u044c\u0441\u044f \u0432\u0438\u0440\u043e\u0431\u043b\u0435\u043d\u043d\u044f \u043a\u043b\u044e\u0447\u0456\u0432 \u0437\u0432'\u044f\u0437\u043a\u0443." ) ;
                }
                break ;
            default: throw new IllegalArgumentException( "\u041d\u0435\u043f\u0456\u0434\u0442\u0440\u0438\u043c\u0443\u0432\u0430\u043d\u0438\u0439 \u0442\u0438\u043f \u043a\u043b\u044e\u0447\u0430: " + keyType ) ;
        }

        // flush(false) persists the new private key and request. A flush failure propagates,
        // although both may already sit on the media object.
        this.getKeyMedia().flush(false);
        return reqList ;
    }

    /**
     * Returns false for read-only, dummy or unsupported media, and when a request for the same
     * usage is already stored. Without an active certificate, only a key-agreement key can
     * qualify, via a temporary signature certificate that carries id_kp_cipher_generateDHKeys. A
     * temporary active certificate always qualifies. Otherwise the certificate qualifies when it
     * expires within maxDaysTillExpiration days from now.
     */
    public boolean isKeyGenerationRequired( KeyType keyType, int maxDaysTillExpiration ){

        KeyMediaProvider mediaProvider = getKeyMedia() ;

        // The same rejection rule that generateNewKey enforces with an exception is reported here
        // as false.
        if(     mediaProvider.getFeatures().contains( KeyMediaProviderFeature.READ_ONLY )
                ||   mediaProvider.getFeatures().contains( KeyMediaProviderFeature.DUMMY )
                ){
            return false ;
        }

        // Key types other than these two skip the feature check and go on to the request and
        // certificate tests.
        switch( keyType ){
            case SIGNATURE :
                if( ! mediaProvider.getFeatures().contains( KeyMediaProviderFeature.SIG_KEYGEN_SUPPORTED ) ){
                    return false ;
                }
                break ;
            case KEY_AGREEMENT :
                if( ! mediaProvider.getFeatures().contains( KeyMediaProviderFeature.DH_KEYGEN_SUPPORTED ) ){
                    return false ;
                }
                break ;
            default:
        }

        // если уже есть запрос, то еще один не делаем
        // (бит 0 - digitalSignature, бит 4 - keyAgreement)
        Collection<CertificateRequestContainer> requestList = mediaProvider.getCertificationRequests();
        Iterator<CertificateRequestContainer> itRequestList = requestList.iterator() ;
        while( itRequestList.hasNext() ){
            CertificateRequestContainer requestContainer = itRequestList.next() ;
            // A single request whose key usage has both bits set blocks new keys of both types.
            X509KeyUsage keyUsage = new X509KeyUsage( requestContainer.getKeyUsage() ) ;
            if(       (    keyType == KeyType.SIGNATURE
                    && keyUsage.enabled( 0 )
            )

                    ||
                    (    keyType == KeyType.KEY_AGREEMENT
                    && keyUsage.enabled( 4 )
            )
                    ){
                return  false ;
            }

        }


        // The active key and its certificate are both read from the media, not from the
        // certificate store.
        KeyIdentifier activeKeyId = mediaProvider.getActiveKeyId( keyType ) ;
        CCX509Certificate activeCert =  activeKeyId == null ? null : mediaProvider.getCertificate( activeKeyId ) ;


        // Without an active certificate, this branch decides the answer for every key type and
        // never reaches the expiry test.
        if( null == activeCert ){

            // ключ подписи без сертификата не генерируем
            if( keyType == KeyType.SIGNATURE ){
                return false ;
            }

            // ключ обмена можно выработать по начальному сертификату подписи с правом генерации ключей обмена
            else if( keyType == KeyType.KEY_AGREEMENT ){
                // Mirrors the condition in generateNewSignatureKeyAndRequest that adds an
                // agreement request to a temporary signature certificate.
                KeyIdentifier activeSignKeyId = mediaProvider.getActiveKeyId( KeyType.SIGNATURE ) ;
                CCX509Certificate activeSignCert = activeSignKeyId == null ? null : mediaProvider.getCertificate( activeSignKeyId ) ;

                if( null == activeSignCert ){
                    return false;
                }
                // A non-temporary signature certificate without an agreement certificate gives
                // false here.
                if(       activeSignCert.isTemporary()
                        && activeSignCert.getCertificate().checkExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_cipher_generateDHKeys )
                        ){
                    return true ;
                }
            }
            return false ;
        }
        // временный всегда требует пересоздания
        if( activeCert.isTemporary() ){
            // A temporary certificate counts as needing a new key whatever its validity dates are.
            return true ;
        }


        // Example: with maxDaysTillExpiration 30, the date checked is 30 days from now. A
        // certificate expiring in 20 days is not after that date, so the result is true. One
        // expiring in 45 days gives false. With 0, the result is true only for a certificate whose
        // notAfter is at or before now.
        Date notAfter = activeCert.getNotAfter();
        Calendar cal = Calendar.getInstance() ;
        cal.add( Calendar.DATE, maxDaysTillExpiration ) ;
        Date date = cal.getTime() ;
        if( ! date.before( notAfter ) ){
            return true ;
        }

        return false ;
    }


    /**
     * Returns the first stored request, in provider order, whose key usage matches the type using
     * the same bit test as isKeyGenerationRequired. Returns null if there is none. The container
     * is returned as the info type directly.
     */
    public CCX509CertificationRequestInfo getCertificationRequest( KeyType keyType ){
        KeyMediaProvider mediaProvider = getKeyMedia();
        Collection<CertificateRequestContainer> requestList = mediaProvider.getCertificationRequests();
        Iterator<CertificateRequestContainer> itRequestList = requestList.iterator() ;
        while (itRequestList.hasNext()) {
            CertificateRequestContainer requestContainer = itRequestList.next() ;
            X509KeyUsage keyUsage = new X509KeyUsage( requestContainer.getKeyUsage() ) ;
            // бит 0 - digitalSignature, бит 4 - keyAgreement
            if(       (    keyType == KeyType.SIGNATURE
                        && keyUsage.enabled( 0 )
                    )

                    ||
                     (    keyType == KeyType.KEY_AGREEMENT
                         && keyUsage.enabled( 4 )
                     )
                    ){
                // Later matching requests are ignored, so with several signature requests only the
                // first is seen.
                return  requestContainer ;
            }

        }
        return null ;
    }


    /**
     * Copies the provider's collection into a new list and wraps that list as unmodifiable. Later
     * media changes do not change the returned collection, but its elements are shared with the
     * media.
     */
    public Collection<CCX509CertificationRequestInfo> getCertificationRequests(){
        KeyMediaProvider mediaProvider = getKeyMedia();
        Collection<CertificateRequestContainer> requestList = mediaProvider.getCertificationRequests();
        ArrayList<CCX509CertificationRequestInfo> list = new ArrayList<>( requestList ) ;
        return Collections.unmodifiableCollection( list );
    }



    /**
     * Validates the arguments and chooses a signing certificate: the active certificate being
     * revoked, or else an active signature certificate with RA or certifyRevocationRequests
     * authority. It refuses a certificate already known to be revoked. It then encodes a CRL entry
     * with the serial, the current time and the revocation extensions. The result is either the
     * DER entry alone or that entry signed into a PKCS#7 with the signer's certificate embedded.
     */
    public byte[] revokeCertificate( CCX509Certificate certToRevoke, int revocationReasonCode, Date invalidityDate, CertificateRevocationRequestFormat returnFormat  )
            throws  CCX509NoActiveKeyException,
                    CCX509ActionNotAllowedException,
                    CCX509CertificateNotValidException,
                    CCX509Exception,
                    IllegalStateException
    {

        // returnFormat is not checked here. A null format reaches the final else and throws
        // IllegalArgumentException after the entry has been built.
        if( invalidityDate == null || certToRevoke == null ){
            throw new NullPointerException() ;
        }

        // коды причин 2 и 8 не допускаются
        switch( revocationReasonCode ){
            case 2:
            case 8:
                // In the CRLReason numbering, 2 is cACompromise and 8 is removeFromCRL.
                throw new IllegalArgumentException( "\u041d\u0435\u043f\u0440\u0438\u043f\u0443\u0441\u0442\u0438\u043c\u0438\u0439 \u043a\u043e\u0434 \u043f\u0440\u0438\u0447\u0438\u043d\u0438 \u0432\u0456\u0434\u043a\u043b\u0438\u043a\u0430\u043d\u043d\u044f \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u0430." ) ;
            default:
        }

        KeyMediaProvider mediaProvider = getKeyMedia();
        // Active keys are read from the media, but their certificates are loaded through the
        // certificate manager below.
        KeyIdentifier activeSigKeyId =   mediaProvider.getActiveKeyId( KeyType.SIGNATURE );
        KeyIdentifier activeAgreementKeyId =   mediaProvider.getActiveKeyId( KeyType.KEY_AGREEMENT );

        CCX509Certificate activeSigCert = activeSigKeyId == null ? null : certMgr.loadCertificate( activeSigKeyId ) ;
        CCX509Certificate activeAgreementCert = activeAgreementKeyId == null ? null : certMgr.loadCertificate( activeAgreementKeyId ) ;

        // At least one active certificate is needed even when the certificate to be revoked is a
        // third-party one.
        if( null == activeSigCert && null == activeAgreementCert ){
            throw new CCX509NoActiveKeyException( "\u0412\u0456\u0434\u0441\u0443\u0442\u043d\u0456\u0439 \u0434\u0456\u044e\u0447\u0438\u0439 \u043a\u043b\u044e\u0447." ) ;
        }

        CCX509Certificate signingCert = null ;
        // Depends on CCX509Certificate.equals. Revoking one's own active signature or agreement
        // certificate needs no extra authority.
        if( activeSigCert != null && certToRevoke.equals( activeSigCert ) ){
            signingCert = activeSigCert ;
        }
        else if( activeAgreementCert != null && certToRevoke.equals( activeAgreementCert ) ){
            signingCert = activeAgreementCert ;
        }
        else if( null == activeSigCert ){
            // Revoking another party's certificate while only the agreement key is active ends
            // here.
            throw new CCX509NoActiveKeyException( "\u0412\u0456\u0434\u0441\u0443\u0442\u043d\u0456\u0439 \u0434\u0456\u044e\u0447\u0438\u0439 \u043a\u043b\u044e\u0447." ) ;
        }
        else {
            // пытаемся попробовать полномочие
            signingCert = activeSigCert ;
            // Example: an active signature certificate with neither id_kp_RA nor
            // id_kp_certifyRevocationRequests cannot revoke someone else's certificate. This check
            // runs for both return formats.
            if(        ! signingCert.getCertificate().checkExtendedKeyUsage( DSTUObjectIdentifiers.id_kp_RA )
                    && ! signingCert.getCertificate().checkExtendedKeyUsage( DSTUObjectIdentifiers.id_kp_certifyRevocationRequests )
            ){
                throw new CCX509ActionNotAllowedException( "\u0412\u0456\u0434\u0441\u0443\u0442\u043d\u0456 \u043f\u043e\u0432\u043d\u043e\u0432\u0430\u0436\u0435\u043d\u043d\u044f \u0434\u043b\u044f \u0432\u0456\u0434\u043a\u043b\u0438\u043a\u0443 \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u0430." ) ;
            }

        }

        CCX509CertificateStatus certStatus = null ;
        // Path building is outside the try below, so a certificate whose path cannot be built
        // cannot be revoked.
        CertificationPath certPath = getCertPathBuilder().buildPath( certToRevoke )  ;
        CertificateRevocationChecker checker = getRevocationChecker() ;

        try {
            List<? extends CCX509Certificate> caList = certPath.getCACertList();
            CCX509Certificate issuerCert ;
            // With no CA certificates in the path, the certificate is treated as its own issuer.
            // Otherwise the first CA certificate in the list is taken as the issuer.
            if( caList.isEmpty() ){
                issuerCert = certPath.getUserCert() ;
            }
            else {
                issuerCert = caList.get(0) ;
            }
            Date today = new Date();
            // A failed status lookup leaves certStatus null, and the revocation request is still
            // produced.
            certStatus = checker.getCertStatus( certToRevoke, issuerCert, today );
        }
        catch( CCX509Exception e ){
            // ошибку проверки статуса игнорируем
        }

        // Only a positive revoked status stops the request. The revocation details are attached as
        // the cause of the IllegalStateException.
        if( null != certStatus && certStatus.is_revoked() ){
            throw new IllegalStateException( "\u0421\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0442 \u0432\u0436\u0435 \u0432\u0456\u0434\u043a\u043b\u0438\u043a\u0430\u043d\u0438\u0439.", new CCX509CertificateRevokedException( certToRevoke, certStatus.getRevokedInfo() ) ) ;
        }



        X509Extensions certToRevokeExtensions = certToRevoke.getCertificate().getTBSCert().getExtensions() ;


        // The CRL entry starts with the serial number of the certificate being revoked.
        DERInteger certSerial = new DERInteger( certToRevoke.getSerialNumber() ) ;
        // The reason code goes into a CRLReason value for the reasonCode extension.
        CRLReason reason = new CRLReason( revocationReasonCode );


        // The LinkedHashMap hands the extensions to generateExtensions in the order reason,
        // invalidity date, subject key identifier, then the optional alternative name.
        LinkedHashMap<ASN1ObjectIdentifier, X509Extension> crlEntryExtensionsMap = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>() ;
        crlEntryExtensionsMap.put(
                X509Extension.reasonCode,
                new X509Extension( false,   new DEROctetString( reason ) )
                );
        crlEntryExtensionsMap.put(
                X509Extension.invalidityDate,
                new X509Extension( false,   new DEROctetString( new DERGeneralizedTime(  invalidityDate  )  ) )
                );

        // The subject key identifier extension is copied unchanged from the certificate being
        // revoked.
        crlEntryExtensionsMap.put(
                X509Extension.subjectKeyIdentifier,
                certToRevokeExtensions.getExtension( X509Extension.subjectKeyIdentifier )
        );
        // The subject alternative name is included only when the certificate has one.
        X509Extension ext = certToRevokeExtensions.getExtension( X509Extension.subjectAlternativeName ) ;
        if( null != ext ){
            crlEntryExtensionsMap.put(
                    X509Extension.subjectAlternativeName,
                    ext
            );
        }

        // The map is turned into an X509Extensions value, which becomes the third element of the
        // CRL entry sequence.
        X509Extensions crlEntryExtensions =
                X509ExtensionsHelper.generateExtensions(crlEntryExtensionsMap) ;



        // The entry is a SEQUENCE of serial number, revocation time and extensions, in that order.
        ASN1EncodableVector crlEntryVector  = new ASN1EncodableVector() ;
        crlEntryVector.add(certSerial);
        // The revocation time is the current moment. The caller's invalidityDate goes only into
        // the extension above.
        crlEntryVector.add(new Time( new Date() ));
        crlEntryVector.add(crlEntryExtensions);


        ASN1Sequence crlEntrySeq = new DERSequence(crlEntryVector) ;
        // In CRL_ENTRY format the entry is returned unsigned, even though a signing certificate
        // was already selected and checked.
        if( returnFormat == CertificateRevocationRequestFormat.CRL_ENTRY ){
            return crlEntrySeq.getDEREncoded() ;
        }
        else if( returnFormat == CertificateRevocationRequestFormat.CIPHER_PKCS7 ){
            // Revocation requests embed the signer's certificate (the true argument). Key requests
            // embed it only for temporary signing certificates.
            DEREncodable request  = CipherProprietaryPKCS7Signer.sign( mediaProvider,signingCert,crlEntrySeq,true ) ;
            return request.getDERObject().getDEREncoded() ;
        }
        else {
            // Reached for any other format value, including null.
            throw new IllegalArgumentException("\u041d\u0435\u043f\u0456\u0434\u0442\u0440\u0438\u043c\u0443\u0432\u0430\u043d\u0438\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0437\u0430\u043f\u0438\u0442\u0443 \u043d\u0430 \u0432\u0456\u0434\u043a\u043b\u0438\u043a\u0430\u043d\u043d\u044f \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u0443.") ;
        }



    }



    /**
     * Collects servers in this order: the caller's list, then the TSA servers named in the
     * certificate, then the configured default server. The request-certificate setting is taken
     * from the config. Either argument may be null.
     */
    public TimestampRequestOptions creatTSARequestOptions( Collection<? extends String> serverList, CCX509Certificate cert ) {

        TimestampRequestOptions.Builder builder = TimestampRequestOptions.getBuilder() ;

        // A null list adds nothing, so the certificate and config servers still apply.
        if( null != serverList ){
            builder.addServerList(serverList);
        }

        if( null != cert ){

            // The certificate's TSA servers come after the caller's servers in the options.
            Collection<String> tsaServersFromCert = cert.getTSAServers() ;
            builder.addServerList(tsaServersFromCert);

        }
        // The configured default server is always added last.
        String defaultTSAServer = getConfig().getTsaServer() ;
        builder.addServer( defaultTSAServer ) ;


        // This sets the option explicitly, while createTimestamp with a DigestInfo falls back to
        // the config when the option is unset.
        builder.enableRequestServerCertificate( getConfig().getTsaRequestCertificates() );

        TimestampRequestOptions tsaRequestOptions = builder.build() ;
        return tsaRequestOptions ;
    }




    /**
     * Hashes the data with the digest chosen by the algorithm identifier. It packs the algorithm
     * and hash into a DigestInfo and requests a timestamp for it. An unsupported algorithm raises
     * the exception declared by DigestFactory.getInstance.
     */
    public TimestampImpl createTimestamp(TimestampRequestOptions options, AlgorithmIdentifier digestAlgId, byte[] data) throws CCX509TimeStampException, CCX509UnsupportedAlgorithmException {


        Hash digest  = DigestFactory.getInstance( digestAlgId ) ;
        digest.update(data);
        byte[] digestValue = digest.doFinal();

        // The algorithm identifier given by the caller is placed in the DigestInfo next to the
        // computed hash.
        DigestInfo digestInfo = new DigestInfo( digestAlgId, digestValue ) ;
        return createTimestamp( options, digestInfo );
    }

    /**
     * Chooses the digest algorithm from the config for the active signature certificate. It falls
     * back to G34311AlgorithmIdentifier when there is no key media, no active signature key, no
     * certificate, or the config returns null.
     */
    public TimestampImpl createTimestamp( TimestampRequestOptions options, byte[] data ) throws CCX509TimeStampException, CCX509UnsupportedAlgorithmException {

        CCX509Certificate cert = null ;
        AlgorithmIdentifier digestAlgId = null ;
        KeyMediaProvider keyProvider = getKeyMedia() ;
        // This null test lets the method be used after close(), with the default algorithm.
        if( null != keyProvider ){
            KeyIdentifier key_id  = keyProvider.getActiveKeyId( KeyType.SIGNATURE )  ;
            if( null != key_id ){
                cert =  keyProvider.getCertificate( key_id ) ;
                if( null != cert ){
                    // The config decides the digest from the certificate; the meaning of the true
                    // flag lies in that config method.
                    digestAlgId = getConfig().getCryptoConfig().getDigestAlgId( cert, true ) ;
                }

            }
        }

        // The default algorithm is used in every case where the config gave no digest algorithm.
        if( null == digestAlgId ){
            digestAlgId = new G34311AlgorithmIdentifier() ;
        }

       return createTimestamp( options, digestAlgId, data ) ;
    }

    /**
     * Sends the request to the option servers, or to the configured TSA server when that list is
     * empty. A non-zero status becomes a CCX509TimeStampException whose message carries the status
     * and the server's free text. A granted response is parsed, and when the request had a nonce
     * the token must carry the same one.
     */
    public TimestampImpl createTimestamp( TimestampRequestOptions options, CCX509TimeStampRequest tsRequest ) throws CCX509TimeStampException {


        Collection<? extends String> tsaServerList = options.getServerList() ;
        // The fallback list has one element: the configured server.
        if( tsaServerList.isEmpty() ){
                ArrayList<String> list = new ArrayList<String>() ;
                String server = config.getTsaServer() ;
                list.add( server );
                tsaServerList = list ;
        }

        // Debug-only logging of the servers used, joined with "; ", or "none" if the list is
        // empty.
        if( DebugHelper.debugging() ){


           StringBuilder sb = new StringBuilder() ;
           if( ! tsaServerList.isEmpty() ){
                boolean needPrefix  =false ;
                for( String serverUrl : tsaServerList ){
                   if( needPrefix ){
                       sb.append( "; "  ) ;
                   }
                   sb.append( serverUrl  ) ;
                   needPrefix = true ;
                }
            }
            else{
                sb.append("none") ;
            }
            DebugHelper.println( "TSA servers: " + sb.toString() );
        }


        // The TSA provider receives the whole server list.
        CCX509TimeStampResponse tsResponse = tsaProvider.getTimestamp( tsaServerList, tsRequest ) ;

        // 0 - granted
        if( tsResponse.getStatus() != 0 ){
            if( DebugHelper.debugging() ){
                DebugHelper.println( String.format("TSA marked response as unsuccessful with status=%d PKIStatusInfo: %s", tsResponse.getStatus(), DSTUUtils.toHex( tsResponse.getPKIStatusInfo().getDEREncoded() ) ) );
            }
            // The status strings are joined into one text for the exception message.
            PKIStatusInfo pkiStatus = tsResponse.getPKIStatusInfo() ;
            PKIFreeText pkiText = pkiStatus.getStatusString() ;
            String text ;
            if( null != pkiText ){
                StringBuilder sbText = new StringBuilder() ;

                // Example: status strings "a" and "b" give the text "a; b". With no status string,
                // the message contains an empty text.
                for( int index = 0; index < pkiText.size(); index++ ){
                    if( index != 0 ){
                        sbText.append( "; ") ;
                    }
                    sbText.append( pkiText.getStringAt(index).getString() );
                }
                text = sbText.toString() ;
            }
            else {
                text = "" ;
            }
            // The numeric status is put into the message alongside the joined free text.
            String msg = String.format( "\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u043e\u0442\u0440\u0438\u043c\u0430\u043d\u043d\u044f \u043f\u043e\u0437\u043d\u0430\u0447\u043a\u0438 \u0447\u0430\u0441\u0443. \u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u043e\u0432\u0435\u0440\u043d\u0443\u043b \u0441\u0442\u0430\u0442\u0443\u0441 %d (%s).", tsResponse.getStatus(), text ) ;
            throw new CCX509TimeStampException( msg ) ;
        }
        try {
            // Parses the token from the response's encoding. The parse is given this manager.
            TimestampImpl timestampToken = TimestampImpl.getInstance( this, tsResponse.getEncoded() ) ;
            BigInteger requestNonce = tsRequest.getNonce() ;
            // A request sent without a nonce skips both checks. With a nonce, a missing or
            // different nonce in the response is rejected.
            if( null != requestNonce ){
                BigInteger responseNonce = timestampToken.getNonce();
                if( null == responseNonce ) {
                    throw new CCX509TimeStampException("\u0423 \u043f\u043e\u0432\u0435\u0440\u043d\u0443\u0442\u0456\u0439 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c \u043f\u043e\u0437\u043d\u0430\u0447\u0446\u0456 \u0447\u0430\u0441\u0443 \u0432\u0456\u0434\u0441\u0443\u0442\u043d\u0456\u0439 \u0432\u0438\u043f\u0430\u0434\u043a\u043e\u0432\u0438\u0439 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440 'nonce'.");
                }
                // BigInteger.equals compares by value, so the same number matches even in a
                // different object.
                if( ! requestNonce.equals( responseNonce ) ){
                    throw new CCX509TimeStampException("\u041d\u0435\u0441\u043f\u0456\u0432\u043f\u0430\u0434\u0430\u043d\u043d\u044f \u0432\u0438\u043f\u0430\u0434\u043a\u043e\u0432\u043e\u0433\u043e \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u0430 'nonce' \u0443 \u0437\u0430\u043f\u0438\u0442\u044b \u0442\u0430 \u043f\u043e\u0432\u0435\u0440\u043d\u0443\u0442\u0456\u0439 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c \u043f\u043e\u0437\u043d\u0430\u0447\u0446\u0456 \u0447\u0430\u0441\u0443." );

                }
            }

            return timestampToken ;
        }
        catch( IllegalArgumentException e ){
            // Only an IllegalArgumentException from parsing or the nonce reads is converted here,
            // and the original exception is not kept as the cause. The nonce exceptions thrown
            // above pass through unchanged.
            throw new CCX509TimeStampException("\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0443 \u0444\u043e\u0440\u043c\u0430\u0442\u0456 \u043e\u0442\u0440\u0438\u043c\u0430\u043d\u043e\u0457 \u043f\u043e\u0437\u043d\u0430\u0447\u043a\u0438 \u0447\u0430\u0441\u0443.");
        }

    }

    /**
     * Builds a timestamp request from a precomputed digest. Whether server certificates are
     * requested comes from the option, resolved by asBoolean with the config setting as its
     * argument.
     */
    public TimestampImpl createTimestamp( TimestampRequestOptions options, DigestInfo digestInfo ) throws CCX509TimeStampException {

        boolean requestCertificates = options.getRequestServerCertificate().asBoolean( config.getTsaRequestCertificates() ) ;

        AlgorithmIdentifier digestAlgId = digestInfo.getAlgorithmId() ;
        byte[] digestValue = digestInfo.getDigest() ;

        // The digest algorithm and value are taken from the DigestInfo unchanged.
        CCX509TimeStampRequest tsRequest = new CCX509TimeStampRequest( digestAlgId, digestValue, requestCertificates ) ;
        return createTimestamp(options, tsRequest);
    }

    /**
     * Returns the certificates of the private keys on the media, not the keys, filtered by what
     * each certificate can do. Keys without a certificate are skipped. A certificate that can both
     * sign and agree keys appears in the results for both types. Other key types, and a closed
     * manager, give an empty set.
     */
    public Set<CCX509Certificate> getPrivateKeys( KeyType keyType ){

        // After close() this returns an empty immutable set instead of failing.
        if( null == keyMediaProvider ){
           return Collections.emptySet() ;
        }

        Set<KeyIdentifier> privateKeyIds = keyMediaProvider.getPrivateKeyIds() ;
        HashSet<CCX509Certificate> list = new HashSet<CCX509Certificate>() ;
        for( KeyIdentifier keyId : privateKeyIds ){

            CCX509Certificate cert = keyMediaProvider.getCertificate( keyId ) ;
            // Keys still waiting for a certificate are left out of the result.
            if( null == cert ){
                continue ;
            }
            else if( keyType == KeyType.SIGNATURE && cert.canSign() ){
                // Filtering uses the certificate's canSign and canKeyAgreement answers, not the
                // active-key selection on the media.
                list.add( cert ) ;
            }
            else if( keyType == KeyType.KEY_AGREEMENT && cert.canKeyAgreement() ){
                list.add(cert ) ;
            }

        }
        return list ;
    }

    /**
     * Does nothing after close(). Otherwise the selection is made by the media provider and is not
     * flushed here.
     */
    public void selectPrivateKey( KeyType keyType, KeyIdentifier keyId ){
        if( null != keyMediaProvider ){
             keyMediaProvider.selectKey( keyType, keyId );
        }
    }



   /**
    * Adds the certificate to the certificate manager with a false flag, then to the key media. The
    * media uses SAVE_TO_KEYSTORE from the options as its flag. The media is not flushed here.
    */
   public void addCertificate( CCX509Certificate cert, Set<AddCertificateOptions> options ) throws CCX509KeyContainerException {

       boolean trustedAnchor = false ;
       // Only SAVE_TO_KEYSTORE is read from the options, and only the key media receives it.
       boolean saveToKeyStore = options.contains( AddCertificateOptions.SAVE_TO_KEYSTORE ) ;
       if( DebugHelper.debugging()){
           StringBuilder sb = new StringBuilder() ;
           if( saveToKeyStore  ){
                sb.append( "saveToKeyStore" ) ;
           }
           DebugHelper.println( "Adding certificate: " + sb.toString());
           DebugHelper.println( X509CertHelper.getCertNamesSerialKeyIdValidityText(cert) );
       }
       // The certificate manager always receives false for its flag, whatever options are passed.
       certMgr.add_certificate( cert, false );
       if( null != keyMediaProvider ){
            // Skipped after close(), when the key media field is null.
            keyMediaProvider.addCertificate( cert, saveToKeyStore );
       }
   }

    /**
     * Adds the certificates one by one in the collection's order. A failure stops the loop and
     * leaves the earlier certificates already added.
     */
    public  void addCertificate( Collection<? extends CCX509CertificateInfo> certList, Set<AddCertificateOptions> options ) throws CCX509KeyContainerException {
        for( CCX509CertificateInfo cert : certList ){
            // Each element must be a CCX509Certificate; any other implementation of the info type
            // fails the cast.
            addCertificate( (CCX509Certificate)cert, options ) ;
        }
    }


}
