/*
 * Presents a PKCS#11 token, reached through an ScmPKCS11Session, as a key-media provider. The
 * constructor logs in, reads certificates, keys and public key infos through an AscmMediaCache,
 * finds or opens a key container, classifies where the media came from, pairs private keys with
 * public keys and then purges stale material. After that, signing, key generation, certificate
 * storage and certificate-request handling work against four KeyIdentifier-keyed maps that mirror
 * token objects, while the container holds requests and any certificates the token cannot keep.
 * Most public operations run under the inherited read/write lock, and changes reach the token
 * either directly through helper calls or when flush writes a modified container. Media whose
 * origin is not Cipher is switched to read-only, which makes flush, purge, key generation and
 * certificate removal skip or refuse.
 */
package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509ActiveMediaAccessException;
import com.lorrivel.ccx509.CCX509ActiveMediaIO;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyGenerationException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderInfo;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.FileNotFoundException;
import java.security.PublicKey;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmHelper;
import ua.lorrivel.scm.ScmMediaInfo;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmPKCS11Session;
import ua.lorrivel.scm.ScmProvider;
import ua.lorrivel.scm.ScmSlotId;

/**
 * Implements KeyMediaProviderInfo itself, so get_info returns this object and the descriptive
 * getters read the mediaInfo snapshot taken at construction.
 */
public class AscmGenericProvider
    extends KeyMediaProviderBase
    implements AscmProvider, KeyMediaProviderInfo
{
    /**
     * Prefix for debug messages, and for the message of the ScmException thrown by eraseMedia.
     */
    private static final String className = "AscmGenericProvider";

    /**
     * Age limit used by purgeMedia for certificate requests. A request created at or before now
     * minus this many days is purged. For example, if now is the 20th of a month, a request from
     * the 5th is purged and one from the 6th is kept.
     */
    public static final int CERTIFICATE_REQUEST_VALIDITY_DAYS = 15;

    /**
     * Certificates stored as separate token objects, keyed by subject key id. Certificates that
     * live only inside the container are not here. The constructor replaces this map with a copy
     * of the cache's certificates.
     */
    protected Map<KeyIdentifier, AscmCertificate>    mediaCertificates;
    /**
     * Public keys converted to usable form. getPublicKey fills this lazily from
     * mediaPublicKeyInfos, and generateAsymKey adds newly generated keys. The constructor never
     * fills it.
     */
    protected Map<KeyIdentifier, AscmPublicKey>      mediaPublicKeys;
    /**
     * Public key infos as read from the token. loadKeys replaces this with the cache's map itself,
     * not a copy.
     */
    protected Map<KeyIdentifier, AscmPublicKeyInfo>  mediaPublicKeyInfos;
    /**
     * Only private keys that loadKeys paired or kept, plus generated ones. Its key set is the set
     * of ids callers see through getPrivateKeyIds, and initSign looks keys up here only.
     */
    protected Map<KeyIdentifier, AscmPrivateKey>     mediaPrivateKeys;

    /**
     * Refers to the same HashSet the constructor keeps filling, so READ_ONLY added after the
     * assignment is still visible through this field and getFeatures.
     */
    protected Set<? extends KeyMediaProviderFeature> mediaFeatures;

    /**
     * Null between detachMedia and reattachMedia. getSession returns whatever is here, including
     * null.
     */
    private ScmPKCS11Session session;
    /**
     * Null when no container was found or opened and the blank-media rule did not create one, and
     * after close.
     */
    private AscmContainer container;
    /**
     * Read once in the constructor and never reassigned. reattachMedia compares against it and
     * fetches fresh info into a local variable only.
     */
    private ScmMediaInfo mediaInfo;
    /**
     * Non-null only after detachMedia has run. reattachMedia refuses when it is null.
     */
    private ScmSlotId    orgSlotId;   // Slot id before session is detached
    /**
     * Decides whether the media stays writable: only CIPHER avoids READ_ONLY, and purgeMedia acts
     * only for CIPHER.
     */
    private MediaOrigin  mediaOrigin;

    /* These are used in debug output only */
    private static final DateFormat     dfShortLong      = DateFormat.getDateTimeInstance(
                                                                 DateFormat.SHORT, DateFormat.LONG);

    /**
     * Maps known container names to an origin. Two names lead to CIPHER. Any name not listed, and
     * a null name, give UNKNOWN in predetectMedia.
     */
    private static final Map<AscmContainerName, MediaOrigin> containerNameToMediaOriginMap;
    static
    {
        // Built in a local map and assigned to the final field only when complete.
        Map<AscmContainerName, MediaOrigin> map = new HashMap<AscmContainerName, MediaOrigin>();

        map.put(AscmHelper.iitContainerName   , MediaOrigin.IIT   );
        map.put(AscmHelper.cipherContainerName, MediaOrigin.CIPHER);
        map.put(AscmHelper.cipherOldContainerName, MediaOrigin.CIPHER);

        containerNameToMediaOriginMap = map;
    }


    /**
     * Create a media provider.
     * @param cryptoConfig     crypto configuration context
     * @param media_io         active media IO provider
     * @param containerName    the desired container to use. If this parameter is <code>null</code>
     *                         an existing container found on the media will be used. If no container
     *                         is found on the media, an emtpy container will be maintained in memory.
     * @throws CCX509KeyContainerException
     * @throws CCX509InvalidPasswordException
     */
    public AscmGenericProvider(CryptoConfig cryptoConfig, CCX509ActiveMediaIO media_io, AscmContainerName containerName)
        throws CCX509KeyContainerException,
               CCX509InvalidPasswordException
    {
        // The base class receives the configuration first. Later methods use the inherited
        // cryptoConfig, rwLock and keyIdToHardwareKeyIdMap.
        super(cryptoConfig);

        final String methodName = className + ": ";

        // Maps start empty. mediaCertificates, mediaPrivateKeys and mediaPublicKeyInfos are
        // replaced later in this constructor, while mediaPublicKeys stays this empty map and fills
        // only on demand.
        mediaCertificates  = new HashMap<KeyIdentifier, AscmCertificate>();
        mediaPublicKeys    = new HashMap<KeyIdentifier, AscmPublicKey  >();
        mediaPublicKeyInfos= new HashMap<KeyIdentifier, AscmPublicKeyInfo>();
        mediaPrivateKeys   = new HashMap<KeyIdentifier, AscmPrivateKey >();


        // Kept as a local so READ_ONLY can still be added after it becomes mediaFeatures; both
        // names refer to the same set.
        Set<KeyMediaProviderFeature> features = new HashSet<KeyMediaProviderFeature>();

        // TODO: Consider a constructor which accepts a session rather than CCX509ActiveMediaIO. This way
        //        we can "reattach" the media if needed when opening provider.
        session = media_io.get_session();

        // Login comes before the cache is built, so the cache reads the media in an authenticated
        // session.
        media_io.login();

        AscmMediaCache mediaCache;
        try
        {
            // Must run before get_media_type() below, which reads this field.
            mediaInfo = media_io.get_provider().get_media_info(session.getSlotId());

            if (DebugHelper.debugging())
                DebugHelper.println(methodName + "retrieving media data...");

            // The cache reads the media once. Every later lookup in this constructor
            // (certificates, container search, origin detection, key pairing) uses this snapshot.
            mediaCache = new AscmMediaCache(cryptoConfig, session);
            if (DebugHelper.debugging())
                DebugHelper.println(methodName + "done.");
        }
        catch (ScmException pex)
        {
            // Any ScmException while reading media info or building the cache aborts construction
            // with an invalid-container exception.
            throw new CCX509InvalidKeyContainerException("Помилка зчитування інформації про носій.", pex);
        }

        features.add(KeyMediaProviderFeature.ACTIVE_MEDIA);
        features.add(KeyMediaProviderFeature.SIG_KEYGEN_SUPPORTED);
        features.add(KeyMediaProviderFeature.DH_KEYGEN_SUPPORTED);

        // Plastic cards get no container support and keep only key certificates. flush then skips
        // writing, and saveCertificateToMedia routes foreign certificates to the container.
        if (this.get_media_type() == ScmMediaType.PLASTICCARD)
        {
            features.add(KeyMediaProviderFeature.CONTAINER_NOT_SUPPORTED);
            features.add(KeyMediaProviderFeature.ONLY_KEY_CERTIFICATES);
        }
        mediaFeatures = features;

        try
        {
            // Copied into a new HashMap, so later puts and removes here do not touch the cache's
            // map.
            mediaCertificates = new HashMap<KeyIdentifier, AscmCertificate>(mediaCache.getCertificates());

            if (DebugHelper.debugging())
            {
                DebugHelper.println(methodName + "certificates on media:");

                int                 index         = 0;
                for (AscmCertificate ascmCert : mediaCertificates.values())
                {
                    CCX509Certificate cert = ascmCert.getCert();
                    DebugHelper.println(String.format("%s[%d]: keyId=%s Subject=%s Issuer=%s Serial=%s",
                                                      methodName, index,
                                                      cert.getSubjectKeyId(),
                                                      cert.getSubjectX500Principal().getName(),
                                                      cert.getIssuerX500Principal().getName(),
                                                      cert.getSerialNumber().toString()));

                    byte[] certBytes = cert.getDEREncoded();
                    DebugHelper.println(methodName + "cert body: " + DSTUUtils.toHex(certBytes));
                    index++;
                }
            }

            // With no name given, the known container names are searched on the media. The result
            // may still be null.
            if (null==containerName)
            {
                // Look for the container on the media.
                containerName = mediaCache.findContainer(session, AscmHelper.knownContainerNames);
            }

            // The origin comes from the container name if it is known; otherwise it comes from
            // private key labels, in predetectMedia.
            mediaOrigin = predetectMedia(mediaCache, containerName);

            if (DebugHelper.debugging())
            {
                DebugHelper.println(methodName + "container: " + containerName);
                DebugHelper.println(methodName + "media origin: " + mediaOrigin);
            }

            // A container that cannot be read because its object is missing (a
            // FileNotFoundException cause) leaves container null. Any other read failure aborts
            // construction.
            if (null!=containerName)
            {
                try
                {
                    container = AscmContainer.getInstance(cryptoConfig, mediaCache, containerName, mediaOrigin);
                }
                catch (ScmException pex)
                {
                    DebugHelper.println("Exception opening container: " + pex.getLocalizedMessage());
                    DebugHelper.println(pex);

                    Throwable cause = pex.getCause();
                    if ((null != cause) && (cause instanceof FileNotFoundException))
                    {
                        if (DebugHelper.debugging())
                            DebugHelper.println("Using empty container instead. This message may repeat until actual write occurs.");
                        // Just pass. We'll use an "empty" container
                        // unless the media is not of Cipher origin, in which case
                        // we'll set it to read-only
                        if (mediaOrigin != MediaOrigin.CIPHER)
                            features.add(KeyMediaProviderFeature.READ_ONLY);
                    }
                    else
                    {
                        throw new CCX509InvalidKeyContainerException("Помилка у форматі ключового контейнера на носії.", pex);
                    }
                }
            }

            if (null!=container)
            {
                if (DebugHelper.debugging())
                {
                    DebugHelper.println(methodName + "certificates in media container:");

                    Collection<CCX509Certificate> certList = container.getCertificateList();
                    for (CCX509Certificate cert : certList)
                    {
                        DebugHelper.println(String.format("%skeyId=%s Subject=%s Issuer=%s Serial=%s",
                                                          methodName,
                                                          cert.getSubjectKeyId().toString(),
                                                          cert.getSubjectX500Principal().getName(),
                                                          cert.getIssuerX500Principal().getName(),
                                                          cert.getSerialNumber().toString()));

                        byte[] certBytes = cert.getDEREncoded();
                        DebugHelper.println(methodName + DSTUUtils.toHex(certBytes));
                    }
                }
            }

            // Must run before the check below, which needs mediaPrivateKeys to be filled.
            loadKeys(mediaCache);

            // Blank writable media is adopted as Cipher media. For example, with no known
            // container, no READ_ONLY flag and no paired private keys, a fresh in-memory container
            // is created (not on plastic cards) and the origin becomes CIPHER. mediaPublicKeys is
            // always empty at this point, so only the private key map really decides.
            if ((mediaOrigin == MediaOrigin.UNKNOWN)
                    && (null == container)
                    && !mediaFeatures.contains(KeyMediaProviderFeature.READ_ONLY)
                    && mediaPrivateKeys.isEmpty()
                    && mediaPublicKeys.isEmpty())
            {
                // Writable media without container and keys is treated as Cipher format media.
                if (!mediaFeatures.contains(KeyMediaProviderFeature.CONTAINER_NOT_SUPPORTED))
                {
                    this.container = new AscmContainer(cryptoConfig);
                }
                mediaOrigin = MediaOrigin.CIPHER;
            }

            // IIT and UNKNOWN media end up read-only, so all writing paths that check READ_ONLY
            // skip or refuse.
            if (mediaOrigin != MediaOrigin. CIPHER)
            {
                if (DebugHelper.debugging())
                    DebugHelper.println(methodName + "non-Cipher media detected, switching to read-only mode.");
                features.add(KeyMediaProviderFeature.READ_ONLY);
            }

            // Runs last, once keys, certificates, container and features are final. It acts only
            // on writable Cipher media, and its exceptions propagate out of the constructor
            // uncaught by the handler below.
            purgeMedia();
        }
        catch (ScmException pex)
        {
            throw new CCX509InvalidKeyContainerException("Помилка отримання інформації про ключи та сертифікати на носії.", pex);
        }

    }

    /**
     * Flushes, remembers the slot, closes the session and clears it. Flush and close errors are
     * only logged, so the provider always ends detached. A second call without reattaching throws
     * IllegalStateException.
     */
    public void detachMedia()
        throws IllegalStateException
    {
        final String methodName = "AscmGenericProvider:detachMedia: ";

        if (null==session)
        throw new IllegalStateException("Носій вже був відключений.");

        try
        {
            // Pending container changes are written while the session is still open.
            this.flush(false);
        }
        catch (Exception e)
        {
            DebugHelper.println(methodName + "Error flushing media: " + e.getLocalizedMessage());
            DebugHelper.println(e);
        }

        try
        {
            // Read before close, because reattachMedia compares the new session's slot with this
            // value.
            orgSlotId = session.getSlotId();  // Used to reopen session on the same slot.
            session.close();
        }
        catch (Exception e)
        {
            DebugHelper.println(methodName + "Error closing media session: " + e.getLocalizedMessage());
            DebugHelper.println(e);
        }

        // Cleared even if closing failed, which marks the provider as detached for reattachMedia.
        session    = null;
    }

    /**
     * Accepts a new session only if it has the same media type, slot id and serial number as at
     * construction, in that order of checks. On success only the session field changes. The key
     * maps, certificates and container stay as they were and nothing is reread from the media.
     */
    public void reattachMedia(CCX509ActiveMediaIO io)
        throws IllegalStateException
    {
        // Refuses both when still attached and when never detached, since orgSlotId is set only by
        // detachMedia.
        if ((this.session!=null) || (orgSlotId==null))
            throw new IllegalStateException("Неможливо перепідключити носій оскільки він не був відключений.");

        // Local variable shadows the field. The field is assigned only after every check below
        // passes.
        ScmPKCS11Session session = io.get_session();
        ScmMediaType mediaType   = session.get_media_type();

        if (mediaType != this.mediaInfo.get_media_type())
        throw new IllegalArgumentException("Неможливо перепідключити носій оскільки його тип не співпадає.");

        if (!orgSlotId.equals(session.getSlotId()))
        throw new IllegalArgumentException("Неможливо перепідключити носій оскільки його номер слота не співпадає.");

        ScmProvider provider = session.get_provider();

        try
        {
            // Fresh media info is read just to compare serial numbers; this.mediaInfo keeps the
            // original snapshot.
            ScmMediaInfo mediaInfo = provider.get_media_info(session.getSlotId());
            String orgSerial = this.mediaInfo.get_serial_number();
            String serial    = mediaInfo.get_serial_number();

            if (!orgSerial.equals(serial))
                throw new IllegalArgumentException("Неможливо перепідключити носій оскільки його серійний номерне співпадає.");
        }
        catch (ScmException pre)
        {
            // Read failures are reported as IllegalArgumentException, the same type as a mismatch,
            // wrapping the ScmException.
            throw new IllegalArgumentException("Помилка отримання інформації про носій: " + pre.getLocalizedMessage(), pre);
        }

        this.session = session;

        return;
    }

    /**
     * Looks the container name up in containerNameToMediaOriginMap. If that gives UNKNOWN, it
     * scans private key labels and returns IIT on the first label starting with either prefix; any
     * label beginning with "KM " matches. For example, an unlisted container name and a key
     * labelled "KM 01" give IIT. Never returns null.
     */
    private MediaOrigin predetectMedia(AscmMediaCache cache, AscmContainerName containerName)
    {
        MediaOrigin mediaOrigin = null;

        if (null==containerName)
        {
            mediaOrigin = MediaOrigin.UNKNOWN;
        }
        else
        {
            mediaOrigin = containerNameToMediaOriginMap.get(containerName);
            if (null==mediaOrigin)
                mediaOrigin = MediaOrigin.UNKNOWN;
        }

        if (mediaOrigin == MediaOrigin.UNKNOWN)
        {
            // Reads the cache's private keys before loadKeys runs, so all keys are considered,
            // paired or not.
            List<AscmPrivateKey> privateKeyList = cache.getPrivateKeys();
            Iterator<AscmPrivateKey> it = privateKeyList.iterator();
            while (it.hasNext())
            {
                AscmPrivateKey privateKey = it.next();
                String label = privateKey.getLabel();

                if ((null!=label)
                  &&(label.startsWith("KM AFD") || label.startsWith("KM ")) )
                {
                    mediaOrigin = MediaOrigin.IIT;
                    break;
                }
            }
        }

        return mediaOrigin;
    }

    @Override
    public ScmPKCS11Session getSession()
    {
        return session;
    }

    /**
     * Pairs private keys with public key infos in two passes and stores the result in
     * mediaPrivateKeys. Each matched key is removed from the cache's list, so the second pass sees
     * only leftovers. For example, a key with id A and a public key with id A pair directly. A key
     * with id B and hardware id H, next to a public key with id C and hardware id H, is stored
     * under C. A key with no id, labelled "Sig", next to a public key labelled "SIG" with id D, is
     * stored under D.
     */
    private void loadKeys(AscmMediaCache cache)
        throws ScmException
    {
        String methodName = className  + ".loadKeys: ";

        List<AscmPrivateKey>             privateKeyList = cache.getPrivateKeys();  // List of private keys.
        // Public key infos keyed by key id. The second pass can also match entries whose id is
        // null.
        Map<KeyIdentifier, AscmPublicKeyInfo>  publicKeyMap   = cache.getPublicKeyInfos(); // Map of id->publicKey

        HashMap<KeyIdentifier, AscmPrivateKey> newPriKeyMap = new HashMap<KeyIdentifier, AscmPrivateKey>();

        Iterator<AscmPrivateKey> privateKeyListIt = privateKeyList.iterator();
        /*  Process keys with keyId first */

        while (privateKeyListIt.hasNext())
        {
            AscmPrivateKey privateKey = privateKeyListIt.next();

            KeyIdentifier keyId = privateKey.getKeyId();
            // First pass: keys with an id try an exact id match, then a hardware-id match. Keys
            // without an id try a case-insensitive label match. Unmatched keys stay in the list
            // for the second pass.
            if (null != keyId)
            {
                AscmPublicKeyInfo publicKey = publicKeyMap.get(keyId);
                if (null!=publicKey)
                {
                    newPriKeyMap.put(keyId, privateKey);
                    privateKeyListIt.remove();
                }
                else
                {
                    /*
                     * Check against the hwKeyIds
                     */
                    KeyIdentifier hwPriKeyId = privateKey.getHwKeyId();
                    // Compares hardware ids against every public key info because the map is keyed
                    // by key id, not hardware id. The first equal hardware id wins.
                    if (hwPriKeyId!=null)
                    {
                        for (AscmPublicKeyInfo pubKey : publicKeyMap.values())
                        {
                            KeyIdentifier hwPubKeyId = pubKey.getHwKeyId();
                            if ((null != hwPubKeyId) && pubKey.getHwKeyId().equals(hwPriKeyId))
                            {
                                // We found a mathing private key.
                                privateKey.setKeyId(pubKey.getKeyId());
                                // The private key is re-keyed to the public key's id before being
                                // stored, so both halves of the pair share one id.
                                newPriKeyMap.put(privateKey.getKeyId(), privateKey);
                                privateKeyListIt.remove();
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                /*
                 * Try to match private key without keyId to public key.
                 * The rules are:
                 *   - non-null label.
                 *   - both labels equal (requires both to have non-null labels)
                 * If these are matched then we write keyId to private key and mark it to be written.
                 */
                String privateKeyLabel = privateKey.getLabel();
                // Label matching needs a label on both sides and ignores case. Public keys without
                // an id are skipped here, so the private key gets a usable id.
                if (null!=privateKeyLabel)
                {
                    // Try to find a matching public key.
                    boolean foundMatch = false;
                    for (AscmPublicKeyInfo publicKey : publicKeyMap.values())
                    {
                        String    publicKeyLabel = publicKey.getLabel();

                        if ((null!=publicKeyLabel) && privateKeyLabel.equalsIgnoreCase(publicKeyLabel))
                        {
                            KeyIdentifier publicKeyId = publicKey.getKeyId();
                            if (null==publicKeyId)
                                // Ignore public keys without IDs...
                                continue;

                            privateKey.setKeyId(publicKeyId);
                            newPriKeyMap.put(publicKeyId, privateKey);
                            privateKeyListIt.remove();
                            foundMatch = true;
                            break;
                        }
                    }

                    // An unmatched key without an id is only logged here. It stays in the list and
                    // gets one more label attempt in the second pass.
                    if (!foundMatch)
                    {
                        if (DebugHelper.debugging())
                            DebugHelper.println(String.format("%scannot find a match for the IDless private key with label='%s'.",
                                                              methodName, privateKeyLabel));
                    }
                }
                else
                {
                    /*
                     * We have no label to rely upon. Leave this private key bound to nothing...
                     */
                    DebugHelper.println(methodName + "encountered private key without ID and label. Ignoring it.");
                }

            }
        }


        // Second pass over the remaining keys only. These are keys whose id had no public key
        // match, and id-less keys whose label had no match with an id-bearing public key.
        privateKeyListIt     = privateKeyList.iterator();

        /*
         *  Process remaining private keys by labels match.
         */
        while (privateKeyListIt.hasNext())
        {
            AscmPrivateKey privateKey = privateKeyListIt.next();
            KeyIdentifier  privateKeyId = privateKey.getKeyId();

            boolean foundMatch = false;
            String privateKeyLabel = privateKey.getLabel();

            if (null!=privateKeyLabel)
            {
                for (AscmPublicKeyInfo publicKey : publicKeyMap.values())
                {
                    String publicKeyLabel = publicKey.getLabel();

                    // The first case-insensitive label match wins, and the private key takes that
                    // public key's id.
                    if ((null!=publicKeyLabel) && privateKeyLabel.equalsIgnoreCase(publicKeyLabel))
                    {
                        KeyIdentifier publicKeyId = publicKey.getKeyId();
                        privateKey.setKeyId(publicKeyId);
                        newPriKeyMap.put(publicKeyId, privateKey);
                        privateKeyListIt.remove();
                        foundMatch = true;
                        break;
                    }
                }
            }

            // Without a label match, a key that has its own id is still kept under that id. A key
            // without an id is dropped and is left in privateKeyList, which the debug output lists
            // as unusable.
            if (!foundMatch)
            {
                if (null != privateKeyId)
                {
                    // Keys without a matching public key are still exposed
                    // so they can be selected for a certificate request.
                    newPriKeyMap.put(privateKeyId, privateKey);
                    privateKeyListIt.remove();
                }
                else
                {
                    if (DebugHelper.debugging())
                    {
                        if (null==privateKeyLabel)
                            DebugHelper.println(methodName + "encountered IDless private key "
                                                        + "which additionally has no label. Ignoring it.");
                        else
                            DebugHelper.println(String.format("%scannot find a match for the IDless private key with label='%s'. Ignoring it.",
                                                              methodName, privateKeyLabel));
                    }
                }
            }

        }


        // Both fields are replaced only after both passes finish, so nothing else reads the maps
        // half-filled during construction.
        this.mediaPrivateKeys   = newPriKeyMap;
        this.mediaPublicKeyInfos= publicKeyMap;

        if (DebugHelper.debugging())
        {
            int index = 0;

            DebugHelper.println(methodName + "Usable private keys: ");

            for (AscmPrivateKey privateKey : mediaPrivateKeys.values())
            {
                DebugHelper.println(String.format("[%d]: %s", index, privateKey));
                index++;
            }

            if(!privateKeyList.isEmpty())
            {
                index = 0;
                DebugHelper.println(methodName + "Unusable private keys: ");
                for (AscmPrivateKey privateKey : privateKeyList)
                {
                    DebugHelper.println(String.format("[%d]: %s", index, privateKey));
                    index++;
                }
            }
        }
    }

    @Override
    public Set<? extends KeyMediaProviderFeature> getFeatures()
    {
        // Returns the live feature set, not a copy.
        return mediaFeatures;
    }

    @Override
    public KeyMediaProviderInfo get_info()
    {
        // The provider is its own info object.
        return this;
    }

    @Override
    public ScmMediaType get_media_type()
    {
        return mediaInfo.get_media_type();
    }

    @Override
    public String get_manufacturer()
    {
        return  mediaInfo.get_manufacturer();
    }

    @Override
    public String get_serial()
    {
        return mediaInfo.get_serial_number();
    }

    @Override
    public long getFreePublicMemory()
    {
        // Reported from the construction-time snapshot, so it does not reflect writes made since.
        return mediaInfo.get_free_public_memory();
    }

    @Override
    public String getModel()
    {
        return mediaInfo.get_model();
    }

    /**
     * Looks up only mediaPrivateKeys, so keys held only in the container cannot sign here. The
     * returned provider gets this object, so it reaches the session through getSession when it
     * signs. An unknown id throws CCX509NoActiveKeyException.
     */
    @Override
    public SignatureProvider initSign(ASN1ObjectIdentifier sigAlgOid, KeyIdentifier keyId)
        throws CCX509NoActiveKeyException,
               CCX509UnsupportedAlgorithmException
    {
        rwLock.writeLock().lock();

        try
        {
            AscmPrivateKey privateKey = this.mediaPrivateKeys.get(keyId);
            if (null==privateKey)
                throw new CCX509NoActiveKeyException(String.format("Вироблення цифрового підпису неможливе, "
                                                                 + "тому що відсутній особистий ключ ЦП з keyId=%s.",
                                                                    keyId.toString()));

            SignatureProvider sigProvider = new PKCS11SignatureProvider(sigAlgOid, this, privateKey);

            return sigProvider;
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public void changePassword(String current_password, String new_password)
        throws CCX509KeyContainerException
    {
        rwLock.writeLock().lock();

        try
        {
            // Both PINs go to the token as char arrays. An ScmException, such as a wrong current
            // PIN, is rethrown as CCX509KeyContainerException.
            session.change_pin(current_password.toCharArray(), new_password.toCharArray());
        }
        catch (ScmException pkce)
        {
            throw new CCX509KeyContainerException("Помилка зміни ПІН-кода: " + pkce.getLocalizedMessage(), pkce);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Refuses on read-only media before taking the lock. On plastic cards it replaces the existing
     * key of the same purpose, reusing its id and removing its certificate, request and map
     * entries. The new pair is registered under the public key's id. For example, on a card with
     * signature key S and key-agreement key K, a SIGNATURE request selects S and passes S as
     * CKA_ID. The entries under S are then dropped and the new key is stored under its own id.
     */
    @Override
    public PublicKeyWithKeyId generateAsymKey(AsymKeyGenerationParameters keyGenParams)
            throws CCX509UnsupportedAlgorithmException,
                   CCX509InvalidFormatException,
                   CCX509KeyGenerationException
    {
        String methodName = className + ".generateSigKey: ";

        if (this.mediaFeatures.contains(KeyMediaProviderFeature.READ_ONLY))
        {
            if (DebugHelper.debugging())
                DebugHelper.println(methodName + " aborting since the media is read-only.");
            throw new CCX509KeyGenerationException("Вироблення ключів не підтримується для цього носія.");
        }

        rwLock.writeLock().lock();

        try
        {
            // Extra PKCS#11 attributes for generation. Only a CKA_ID with the previous key's id is
            // ever added, and only on plastic cards.
            ArrayList<CK_ATTRIBUTE> additionalAttributes = new ArrayList<CK_ATTRIBUTE>();
            KeyIdentifier prevKeyId = null;

            if (this.mediaInfo.get_media_type() == ScmMediaType.PLASTICCARD)
            {
                // Only one keypair supported for Plastic Card
                // We will try to extract keyId of the existing key and use it for the new key.
                Set<KeyIdentifier> privateKeyIds = mediaPrivateKeys.keySet();

                KeyType keyType = keyGenParams.getKeyType();
                // KEY_AGREEMENT asks for a derive-capable key, and any other type selects a key
                // that cannot derive. The first map entry with the matching capability is chosen,
                // and HashMap order decides if several match.
                boolean newKeyIsForDerive = keyType==KeyType.KEY_AGREEMENT;

                AscmPrivateKey orgPriKey = null;

                for (KeyIdentifier keyId : privateKeyIds)
                {
                    AscmPrivateKey ascmPriKey = mediaPrivateKeys.get(keyId);
                    if (ascmPriKey.canDerive() == newKeyIsForDerive)
                    {
                        orgPriKey = ascmPriKey;
                        break;
                    }
                }

                if (null!=orgPriKey)
                {
                    prevKeyId = orgPriKey.getKeyId();
                    // Giving the new key the old key's CKA_ID puts the generated pair under the
                    // same token id as the key it replaces.
                    CK_ATTRIBUTE attr = ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_ID, prevKeyId.getBytes());
                    additionalAttributes.add(attr);

                    // Try to delete the corresponding certificate.
                    try
                    {
                        // Certificate removal errors are logged and do not stop generation.
                        if (this.mediaCertificates.containsKey(prevKeyId))
                            this.removeCertificateFromMedia(prevKeyId);
                    }
                    catch(Exception e)
                    {
                        if (DebugHelper.debugging())
                        {
                            DebugHelper.println(String.format("Error removing current key certificate id=%s: %s", prevKeyId, e.getLocalizedMessage()));
                            DebugHelper.println(e);
                        }
                    }
                }
            }


            // Runs on every plastic card generation. When no previous key was chosen, prevKeyId is
            // null and normally no certificate is stored under it.
            if (this.mediaInfo.get_media_type() == ScmMediaType.PLASTICCARD)
            {
                // Try to delete the corresponding certificate.
                try
                {
                    if (this.mediaCertificates.containsKey(prevKeyId))
                        this.removeCertificateFromMedia(prevKeyId);
                }
                catch(Exception e)
                {
                    if (DebugHelper.debugging())
                    {
                        DebugHelper.println(String.format("Error removing current key certificate id=%s: %s", prevKeyId, e.getLocalizedMessage()));
                        DebugHelper.println(e);
                    }
                }
            }


            // ScmException from generation is rethrown as CCX509KeyGenerationException.
            AscmKeyPair         keyPair     = AscmKeyGen.generateKeyPair(cryptoConfig, session, keyGenParams, additionalAttributes);

            AscmPrivateKey      privateKey  = keyPair.getPrivateKey();
            AscmPublicKey       publicKey   = keyPair.getPublicKey();

            // The public key's id becomes the map key for both halves of the new pair.
            KeyIdentifier       keyId   = publicKey.getKeyId();

            // Discard the previous private key.
            if (    this.mediaInfo.get_media_type() == ScmMediaType.PLASTICCARD
                 && (null!=prevKeyId))
            {
                mediaPrivateKeys.remove(prevKeyId);
                mediaPublicKeys.remove(prevKeyId);

                try
                {
                    removeCertificationRequest(prevKeyId, false);
                }
                catch (Exception e)
                {
                   // Just pass. Error here does not necessitate any extra action.
                }
            }

            // Built before the maps are updated. The caller gets the JCE public key together with
            // the id used for storage.
            PublicKeyWithKeyId publicKeyWithId = new PublicKeyWithKeyId(publicKey.getPublicKey(), keyId);

            // The new public key goes into mediaPublicKeys directly, so getPublicKey needs no
            // conversion for it.
            mediaPrivateKeys.put(keyId, privateKey);
            mediaPublicKeys.put(keyId, publicKey);

            return publicKeyWithId;

        }
        catch(ScmException pkce)
        {
            throw new CCX509KeyGenerationException("Помилка вироблення нового ключа: " + pkce.getLocalizedMessage(), pkce);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Does nothing for an unknown id. On plastic cards the key object stays on the card and only
     * the in-memory entries go. On other media the token object is deleted first, and a deletion
     * failure leaves all maps untouched. The request is removed with deletePrivateKey false, so
     * removeCertificationRequest does not call back into this method.
     */
    @Override
    public void removePrivateKey(KeyIdentifier keyId)
            throws CCX509KeyContainerException
    {
        rwLock.writeLock().lock();

        try
        {
            AscmPrivateKey priKey = mediaPrivateKeys.get(keyId);
            if (null!=priKey)
            {
                if (get_media_type() != ScmMediaType.PLASTICCARD)
                {
                    try
                    {
                        AscmHelper.deletePrivateKey(session, priKey);
                    }
                    catch (ScmException pkce)
                    {
                        throw new CCX509KeyContainerException(String.format("Помилка видалення особистого ключа keyId=%s.",
                                                                            keyId.toString()), pkce);
                    }
                }

                mediaPrivateKeys.remove(keyId);
                mediaPublicKeyInfos.remove(keyId);

                // Inherited mapping, cleared so the removed id no longer resolves to a hardware
                // id.
                keyIdToHardwareKeyIdMap.remove(keyId);

                removeCertificationRequest(keyId, false);
                removeCertificate(keyId);
            }
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public CertificateRequestContainer getCertificationRequest(KeyType keyType)
    {
        rwLock.readLock().lock();

        try
        {
            // Media without a container has no requests, so null is returned rather than an
            // exception.
            if (null==container)
                return null;

            return this.container.getCertificationRequest(keyType);
        }
        finally
        {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public Collection<CertificateRequestContainer> getCertificationRequests()
    {
        rwLock.readLock().lock();

        try
        {
            if (null==container)
                return Collections.emptyList();

            return this.container.getCertificationRequests();
        }
        finally
        {
            rwLock.readLock().unlock();
        }
    }

    /**
     * Without a container it returns without doing anything, including not deleting the private
     * key when asked to. Otherwise it removes the request, optionally removes the private key
     * through removePrivateKey, and flushes. flush writes only if something changed and skips
     * read-only media.
     */
    @Override
    public void removeCertificationRequest(KeyIdentifier requestKeyId, boolean deletePrivateKey)
        throws CCX509KeyContainerException
    {
        rwLock.writeLock().lock();

        try
        {
            if (null==this.container)
                return;

            this.container.removeCertificationRequest(requestKeyId, deletePrivateKey);

            if (deletePrivateKey)
                removePrivateKey(requestKeyId);

            flush(false);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Keeps at most one request per key type with a different key id. Each older request of the
     * same type but another key id is removed, together with its private key when no certificate
     * exists for it. For example, adding a signature request for B removes a signature request for
     * A that has no certificate, and deletes key A as well. A key-agreement request for C is
     * untouched.
     */
    @Override
    public void addCertificationRequest(CertificateRequestContainer request)
        throws CCX509Exception
    {
        rwLock.writeLock().lock();

        try
        {
            // Plastic cards and other container-less media cannot hold requests, so adding one
            // fails.
            if (null==this.container)
                throw new CCX509KeyContainerException("Неможливо додати запит на сертифікат оскільки носій не містить ключовий контейнер.");

            KeyIdentifier keyId = request.getSubjectKeyId();

            // Candidates are collected into a separate list first, because removing requests
            // changes the container's request collection.
            Collection<CertificateRequestContainer> allCertRequests = getCertificationRequests();
            ArrayList<CertificateRequestContainer> requestsToBeDeleted = new ArrayList<CertificateRequestContainer>();

            for (CertificateRequestContainer reqCont : allCertRequests)
            {
                if (    (reqCont.getKeyType() == request.getKeyType())
                     && !reqCont.getSubjectKeyId().equals(keyId))
                    requestsToBeDeleted.add(reqCont);
            }


            for (CertificateRequestContainer certReq: requestsToBeDeleted)
            {
                KeyIdentifier deleteKeyId = certReq.getSubjectKeyId();

                CCX509Certificate cert = getCertificate(deleteKeyId);

                // A key that already has a certificate is kept; only its stale request goes.
                boolean removePrivateKey = (cert==null);

                removeCertificationRequest(deleteKeyId, removePrivateKey);
            }


            this.container.addCertificationRequest(request);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Adds the certificate through the inherited addCertificate, then drops the request with the
     * same subject key id while keeping the private key. Returns true whenever no exception is
     * thrown.
     */
    @Override
    public boolean activateKey(CCX509Certificate cert)
        throws CCX509Exception
    {
        final String methodName = className + ".activate_key: ";
        rwLock.writeLock().lock();
        try
        {
            addCertificate(cert, true);
            KeyIdentifier keyId = cert.getSubjectKeyId();

            Collection<CertificateRequestContainer> certRequests = getCertificationRequests();

            for (CertificateRequestContainer certRequestContainer : certRequests)
            {
                // Stops at the first match, so the loop never continues after the request
                // collection has changed.
                if (    certRequestContainer.getSubjectKeyId().equals(keyId))
                {
                    removeCertificationRequest(keyId, false);
                    if (DebugHelper.debugging())
                        DebugHelper.println(methodName + "activated key with id=" + keyId);
                    break;
                }
            }

            return true;
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public Set<KeyIdentifier> getPrivateKeyIds()
    {
        rwLock.readLock().lock();
        try
        {
            // An unmodifiable view of the live key set, not a copy, so later removals show through
            // it. purgeMedia copies it before deleting keys.
            Set<KeyIdentifier> privateKeyIds = Collections.unmodifiableSet(mediaPrivateKeys.keySet());
            return privateKeyIds;
        }
        finally
        {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public PrivateKeyWithId getPrivateKey(KeyIdentifier keyId)
    {
        rwLock.readLock().lock();

        try
        {
            // Token keys come first. The container is asked only when the token has no key with
            // this id.
            AscmPrivateKey  ascmPrivateKey = mediaPrivateKeys.get(keyId);

            if (null!=ascmPrivateKey)
            {
                return new PrivateKeyWithId(ascmPrivateKey, keyId);
            }

            if (null==container)
                return null;

            return container.getPrivateKey(keyId);
        }
        finally
        {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public PublicKey getPublicKey(KeyIdentifier keyId)
    {
        rwLock.readLock().lock();

        try
        {
            // Tries converted keys, then converts a stored public key info and caches the result
            // under the converted key's own id, then falls back to the base class. A conversion
            // failure is only logged, so the base class lookup still runs.
            AscmPublicKey pubKey = mediaPublicKeys.get(keyId);
            if (null==pubKey)
            {
                AscmPublicKeyInfo pubKeyInfo = mediaPublicKeyInfos.get(keyId);

                if (null!=pubKeyInfo)
                {
                    try
                    {
                        pubKey = new AscmPublicKey(this.cryptoConfig, pubKeyInfo);
                        mediaPublicKeys.put(pubKey.getKeyId(), pubKey);
                    }
                    catch (Exception e)
                    {
                        DebugHelper.println(className+ ".getPublicKey: "
                                          + "error converting public key info to PublicKey: "
                                          + e.getLocalizedMessage());
                    }
                }
            }

            if (null!=pubKey)
            {
                return pubKey.getPublicKey();
            }

            return super.getPublicKey(keyId);
        }
        finally
        {
            rwLock.readLock().unlock();
        }

    }

    @Override
    public SubjectPublicKeyInfo getPublicKeyInfo(KeyIdentifier keyId)
    {
        rwLock.readLock().lock();
        try
        {
            // Uses the stored info when present, otherwise the converted key's info, and otherwise
            // converts the base class's public key with JCEHelper.
            AscmPublicKeyInfo pubKeyInfo = mediaPublicKeyInfos.get(keyId);
            if (null!=pubKeyInfo)
                return pubKeyInfo.getPublicKeyInfo();

            PublicKey pubKey = null;
            AscmPublicKey ascmPubKey = mediaPublicKeys.get(keyId);
            if (null!=ascmPubKey)
            {
                return ascmPubKey.getPublicKeyInfo();
            }

            pubKey = super.getPublicKey(keyId);

            SubjectPublicKeyInfo spki = JCEHelper.getSpkiFromPublicKey(pubKey);
            return spki;
        }
        finally
        {
            rwLock.readLock().unlock();
        }
    }

    /**
     * Silently skips read-only media and media without container support. Otherwise it writes the
     * container only when forced or modified, so repeated calls without changes cost nothing. A
     * write failure becomes CCX509ActiveMediaAccessException.
     */
    @Override
    public void flush(boolean force)
        throws CCX509KeyContainerException
    {
        final String methodName = className + ".flush: ";

        if (DebugHelper.debugging())
            DebugHelper.println(methodName + "force=" + force);

        if (mediaFeatures.contains(KeyMediaProviderFeature.READ_ONLY))
        {
            if (DebugHelper.debugging())
                DebugHelper.println(methodName + "*WARNING* - skipping since the media is read-only.");
            return;
        }

        if (mediaFeatures.contains(KeyMediaProviderFeature.CONTAINER_NOT_SUPPORTED))
        {
            if (DebugHelper.debugging())
                DebugHelper.println(methodName + "*WARNING* - skipping since the media does not support containers.");
            return;
        }

        if (null!=this.container)
        {
            rwLock.writeLock().lock();
            try
            {
                if (force || this.container.isModified())
                {
                    if (DebugHelper.debugging())
                        DebugHelper.println(methodName + "writing container to media.");
                    this.container.write(session);
                }
            }
            catch (ScmException e)
            {
                throw new CCX509ActiveMediaAccessException("Помилка запису ключових даних на носій: " + e.getLocalizedMessage(), e);
            }
            finally
            {
                rwLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void close()
    {
        final String methodName = className + ".close: ";

        rwLock.writeLock().lock();

        try
        {
            // A second close only logs. A flush failure is logged and the session is still closed,
            // so close does not throw for media errors.
            if (!isClosed())
            {
                DebugHelper.println(methodName + "closing media.");

                try
                {
                    flush(false);
                }
                catch (CCX509KeyContainerException pkce1)
                {
                    DebugHelper.println(methodName + "Exception flushing media.");
                    DebugHelper.println(pkce1);
                }

                if (null!=session)
                try
                {
                    session.close();
                }
                catch(ScmException pkce)
                {
                    DebugHelper.println(methodName + "Exception closing session: " + pkce.getLocalizedMessage());
                    DebugHelper.println(pkce);
                }

                // Dropped before super.close(), so later lookups see no container even though the
                // provider object remains.
                this.container = null;
                super.close();
            }
            else
            {
                DebugHelper.println(methodName + "Key media is already closed.");
            }
        }
        finally
        {
            rwLock.writeLock().unlock();
        }

    }

    /**
     * Saving to the container and saving to the token are decided separately; a certificate can
     * end up in both. Returns false when a token object with this id already exists, and true
     * after writing a new one. For example, on a plastic card a certificate whose id has no local
     * private key is added to the container, if one exists, and is also written to the token
     * without a hardware id.
     */
    @Override
    public boolean saveCertificateToMedia(CCX509Certificate cert)
            throws CCX509KeyContainerException
    {
        String methodName = className + ".saveCertificateToMedia: ";

        rwLock.writeLock().lock();

        try
        {
            KeyIdentifier certKeyId = cert.getSubjectKeyId();

            boolean saveCertToContainer = false;

            // For MEDIA_AUTHOR media, only models whose name contains the substring "337" also get
            // certificates in the container.
            if (this.get_media_type() == ScmMediaType.MEDIA_AUTHOR)
            {
                String model = get_info().getModel();
                if (null != model && model.contains("337"))
                {
                    saveCertToContainer = true;
                }
            }
            else if (    this.getFeatures().contains(KeyMediaProviderFeature.ONLY_KEY_CERTIFICATES)
                      && (false==mediaPrivateKeys.containsKey(certKeyId)) )
            {
                // Write foreign certificates to container.
                saveCertToContainer = true;
            }

            if (saveCertToContainer)
            {
                if (DebugHelper.debugging())
                    DebugHelper.println(methodName + "*Warning* certificate will be saved to container since media has no proper certificate support.");
                if (this.container != null)
                    this.container.addCertificate(cert, true);
                else
                {
                    if (DebugHelper.debugging())
                        DebugHelper.println(methodName + "*Warning* media has no container where save certificate to.");
                }
            }


            // Checked after any container save, so a duplicate may still reach the container while
            // the token write is skipped.
            if (this.mediaCertificates.containsKey(certKeyId))
                return false;

            AscmPrivateKey priKey = mediaPrivateKeys.get(certKeyId);

            AscmCertificate ascmCert;
            // A certificate for a local key is written with that key's hardware id; other
            // certificates are written without one.
            if (null != priKey)
            {
                KeyIdentifier hwKeyId = priKey.getHwKeyId();
                ascmCert = AscmHelper.writeCert(session, cert, hwKeyId);
            }
            else
            {
                ascmCert = AscmHelper.writeCert(session, cert);
            }

            mediaCertificates.put(certKeyId, ascmCert);
            return true;

        }
        catch (ScmException pex)
        {
            throw new CCX509KeyContainerException("Помилка запису сертифіката на носій: " + pex.getLocalizedMessage(), pex);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    protected CCX509Certificate getMediaCertificate(KeyIdentifier keyId)
    {
        rwLock.readLock().lock();

        try
        {
            // Token certificates take precedence over container ones with the same id.
            AscmCertificate cert = mediaCertificates.get(keyId);

            if (null!=cert)
                return cert.getCert();
            else
            {
                if (null==container)
                    return null;
                else
                    return container.getCertificate(keyId);
            }
        }
        finally
        {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public Collection<? extends CCX509Certificate> getMediaCertificateList()
    {
        rwLock.readLock().lock();

        try
        {
            // Token certificates come first, then container certificates; a certificate stored in
            // both places appears twice.
            ArrayList<CCX509Certificate> certList = new ArrayList<CCX509Certificate>();

            for (AscmCertificate cert : mediaCertificates.values())
            {
                certList.add(cert.getCert());
            }

            if (null!=container)
                certList.addAll(container.getCertificateList());
            return certList;
        }
        finally
        {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public void removeCertificateFromMedia(KeyIdentifier keyId)
        throws CCX509KeyContainerException
    {
        // On read-only media it returns without error and without removing anything, before taking
        // the lock.
        if (this.getFeatures().contains(KeyMediaProviderFeature.READ_ONLY))
            return;

        rwLock.writeLock().lock();

        try
        {
            AscmCertificate cert = mediaCertificates.get(keyId);

            // Ids not stored as token objects are removed from the container instead, if there is
            // one.
            if (null==cert)
            {
                if (null!=container)
                    container.removeCertificate(keyId);
                return;
            }

            try
            {
                // The map entry is removed only after the token object was deleted, so a failure
                // keeps map and token consistent.
                AscmHelper.delete_object(session, cert);
                mediaCertificates.remove(keyId);
            }
            catch (ScmException skce)
            {
                throw new CCX509KeyContainerException("Помилка видалення сертифіката з носія: " + skce.getLocalizedMessage(), skce);
            }
        }
        finally
        {
            rwLock.writeLock().unlock();
        }

    }


    /**
     * Only on writable Cipher media. It marks requests, certificates and private keys for
     * deletion, then deletes private keys, then certificates, then requests, and flushes once at
     * the end. Private key and certificate failures do not stop the loop; the last one is
     * rethrown, wrapped, after the flush. A flush failure is rethrown at once.
     */
    public void purgeMedia()
        throws CCX509KeyContainerException
    {
        String methodName = className + ".purgeMedia: ";

        if (mediaOrigin != MediaOrigin.CIPHER)
        {
            if (DebugHelper.debugging())
                DebugHelper.println(methodName + " skipping since the media is not originated from Cipher.");
            return;
        }

        if (mediaFeatures.contains(KeyMediaProviderFeature.READ_ONLY))
        {
            if (DebugHelper.debugging())
                DebugHelper.println(methodName + " skipping since the media is read-only.");
            return;
        }

        if (DebugHelper.debugging())
            DebugHelper.println(methodName + "Purging key media:");

        rwLock.writeLock().lock();

        try
        {
            // Copied because removePrivateKey shrinks mediaPrivateKeys during deletion, and
            // getPrivateKeyIds returns a live view.
            Set<KeyIdentifier> privateKeyIds = new HashSet<KeyIdentifier>(this.getPrivateKeyIds());

            if (DebugHelper.debugging())
            {
                for (KeyIdentifier keyId : privateKeyIds)
                    DebugHelper.println(methodName + "Available private key id=" + keyId);

            }

            HashMap<KeyIdentifier, CCX509Certificate>       certCandidates = new HashMap<KeyIdentifier, CCX509Certificate>();
            Set<KeyIdentifier>                              priKeyCandidates = new HashSet<KeyIdentifier>();
            HashMap<KeyIdentifier, CertificateRequestContainer>requestCandidates  = new HashMap<KeyIdentifier, CertificateRequestContainer>();

            // Keyed by subject key id, so certificates sharing an id collapse into one entry, the
            // last one listed.
            HashMap<KeyIdentifier, CCX509Certificate> allCerts = new HashMap<KeyIdentifier, CCX509Certificate>();

            Collection<? extends CCX509Certificate> allCertList = getCertificateList();
            for (CCX509Certificate cert : allCertList)
            {
                allCerts.put(cert.getSubjectKeyId(), cert);
            }


            Collection<CertificateRequestContainer> requests = getCertificationRequests();

            // Cutoff is the current time minus CERTIFICATE_REQUEST_VALIDITY_DAYS days.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -CERTIFICATE_REQUEST_VALIDITY_DAYS);

            if (DebugHelper.debugging())
            {
                // DateFormat instances are not thread-safe and this formatter is static, so each
                // use is synchronized on it.
                synchronized(dfShortLong)
                {
                    DebugHelper.println(String.format("%sNB: cert request will be purged if it was generated at or before %s.",
                                                      methodName, dfShortLong.format(calendar.getTime())));
                }
            }

            if (DebugHelper.debugging())
            {
                synchronized(dfShortLong)
                {
                    DebugHelper.println(methodName + "processing cert requests.");
                }
            }

            for (CertificateRequestContainer request : requests)
            {
                KeyIdentifier keyId = request.getSubjectKeyId();

                Date requestCreationDate = request.get_date();
                if (DebugHelper.debugging())
                {
                    synchronized(dfShortLong)
                    {
                        DebugHelper.println(   methodName + "request date="
                                             + dfShortLong.format(requestCreationDate)
                                             + " keyType="
                                             + request.getKeyType()
                                             + " id="
                                             + keyId);
                    }
                }

                // An expired request is one not after the cutoff, that is, created at or before
                // it. Its private key, if present, is marked too, whether or not a certificate
                // exists.
                if (!requestCreationDate.after(calendar.getTime()))
                {
                    requestCandidates.put(keyId, request);

                    if (DebugHelper.debugging())
                        DebugHelper.println(methodName + "request expired. Marking as a deletion candidate.");

                    // The request is scheduled for deletion. Add the corresponding key as well.
                    if (privateKeyIds.contains(keyId))
                    {
                        priKeyCandidates.add(keyId);

                        if (DebugHelper.debugging())
                            DebugHelper.println(methodName + "also marking private key as a deletion candidate.");
                    }
                    continue;
                }

                // Not yet expired.
                if (!privateKeyIds.contains(keyId))
                {
                    // The private key has been deleted. It means the request is useless.
                    if (DebugHelper.debugging())
                        DebugHelper.println(methodName + "marking as a deletion candidate as it has no corresponding private key.");
                    requestCandidates.put(keyId, request);
                    continue;
                }

                // A recent request for a key that already has a certificate is no longer needed.
                // The key itself is kept.
                if (allCerts.containsKey(keyId))
                {
                    // We have the certificate so the request is useless. Mark it for deletion.
                    if (DebugHelper.debugging())
                        DebugHelper.println(methodName + "marking request for delete as certificate present.");

                    requestCandidates.put(keyId, request);
                }
            }

            Date now = new Date();

            for (CCX509Certificate cert : allCerts.values())
            {
                Date notAfter = cert.getNotAfter();

                // A certificate counts as expired only once the current time is strictly after
                // notAfter.
                if (now.after(notAfter))
                {
                    // The certificate is expired.

                    // Check if we have active key of the corresponding type...
                    KeyType certKeyType = null;
                    // Key agreement is checked before signing, so a certificate allowing both is
                    // treated as a key-agreement certificate.
                    if (cert.canKeyAgreement())
                        certKeyType = KeyType.KEY_AGREEMENT;
                    else if (cert.canSign())
                        certKeyType = KeyType.SIGNATURE;

                    KeyIdentifier activeKeyId = null;

                    if (null!=certKeyType)
                        activeKeyId = getActiveKeyId(certKeyType);

                    // An expired certificate and its private key are marked only if the inherited
                    // getActiveKeyId finds an active key of the same type. Otherwise the expired
                    // material is kept.
                    if (null!=activeKeyId)
                    {
                        // Yes. There's active key so we can safely delete the expired one.
                        KeyIdentifier keyId = cert.getSubjectKeyId();
                        certCandidates.put(keyId, cert);
                        if (privateKeyIds.contains(keyId))
                            priKeyCandidates.add(keyId);

                        if (DebugHelper.debugging())
                        {
                            synchronized(dfShortLong)
                            {
                                DebugHelper.println(   methodName + "certificate marked for deletion due to its expiration. "
                                                     + "notBefore="
                                                     + dfShortLong.format(cert.getNotBefore())
                                                     + " notAfter: "
                                                     + dfShortLong.format(cert.getNotAfter())
                                                     + cert
                                                     + " keyId="
                                                     + keyId
                                                  );
                            }
                        }
                    }
                    else
                    {
                        if (DebugHelper.debugging())
                            DebugHelper.println(String.format("%sno active key, no purging.", methodName));
                    }
                }
            }

            CCX509KeyContainerException lastMediaException = null;
            // Purging time

            for (KeyIdentifier keyId : priKeyCandidates)
            {
                if (DebugHelper.debugging())
                    DebugHelper.println(methodName + "Deleting private key with id=" + keyId);

                try
                {
                    // removePrivateKey also removes the request and certificate with the same id,
                    // so later steps for that id may find them already gone.
                    removePrivateKey(keyId);
                }
                catch (CCX509KeyContainerException e)
                {
                    if (DebugHelper.debugging())
                    {
                        DebugHelper.println(methodName + "Failed to delete private key: " + e.getLocalizedMessage());
                        DebugHelper.println(e);
                    }
                    lastMediaException = e;
                }
            }


            for (CCX509Certificate cert : certCandidates.values())
            {
                KeyIdentifier keyId = cert.getSubjectKeyId();
                if (DebugHelper.debugging())
                    DebugHelper.println(methodName + "Deleting certificate with id=" + keyId);

                try
                {
                    removeCertificate(keyId);
                }
                catch (CCX509KeyContainerException e)
                {
                    DebugHelper.println(methodName + "Failed to delete certificate keyId=" + keyId.toString() + ": " + e.getLocalizedMessage());
                    DebugHelper.println(e);
                    lastMediaException = e;
                }
            }

            for (CertificateRequestContainer request : requestCandidates.values())
            {
                KeyIdentifier keyId = request.getSubjectKeyId();

                if (DebugHelper.debugging())
                    DebugHelper.println(methodName + "Deleting certificate request with id=" + keyId);

                // The container is non-null here whenever any request was marked, since
                // getCertificationRequests returns an empty list without one. No flush happens per
                // request; the single flush below writes them all.
                this.container.removeCertificationRequest(keyId, false);
            }

            try
            {
                flush(false);
            }
            catch (CCX509KeyContainerException e)
            {
                DebugHelper.println(methodName + "Error writing container to media: " + e.getLocalizedMessage());
                DebugHelper.println(e);
                throw e;
            }

            if (lastMediaException != null)
                throw new CCX509ActiveMediaAccessException("Помилка при видаленні ключової інформації.", lastMediaException);
        }
        finally
        {
            rwLock.writeLock().unlock();
            // Logged in the finally block, so it appears even when the purge threw.
            DebugHelper.println(methodName + "Done.");
        }
    }



    /**
     * Deletes certificate and data objects on any media, and key objects only on media other than
     * plastic cards. A PKCS11Exception is wrapped in ScmException; other ScmExceptions from the
     * helpers pass through unchanged.
     */
    public static void eraseMedia(ScmPKCS11Session session)
        throws ScmException
    {
        String methodName = className + ".eraseMedia: ";

        try
        {
            if (session.get_media_type() != ScmMediaType.PLASTICCARD)
            {
                // Key objects are kept on plastic cards.
                AscmHelper.deleteAllObjectsOfType(session, PKCS11Constants.CKO_PRIVATE_KEY );
                AscmHelper.deleteAllObjectsOfType(session, PKCS11Constants.CKO_PUBLIC_KEY);
            }

            AscmHelper.deleteAllObjectsOfType(session, PKCS11Constants.CKO_CERTIFICATE);
            AscmHelper.deleteAllObjectsOfType(session, PKCS11Constants.CKO_DATA);
        }
        catch(PKCS11Exception pex)
        {
            throw new ScmException(className + ".eraseMedia: Помилка видалення даних.", pex);
        }
    }


    /**
     * Logs in, erases the media and builds a provider on it. Non-card media first gets an empty
     * container written, and the provider is told its name. Plastic cards get a provider with a
     * null name, so the constructor searches the media for a container itself. Any ScmException
     * becomes CCX509InvalidKeyContainerException.
     */
    public static AscmProvider initializeMedia(CryptoConfig cryptoConfig, CCX509ActiveMediaIO media_io)
        throws CCX509InvalidPasswordException,
               CCX509KeyContainerException
    {
        String methodName = className + ".initializeMedia: ";

        ScmPKCS11Session session = media_io.get_session();
        // Login must precede eraseMedia, since deleting objects needs the authenticated session.
        // The constructor calls login again on the same media_io.
        media_io.login();

        try
        {
            eraseMedia(session);

            if (session.get_media_type() != ScmMediaType.PLASTICCARD)
            {
                if (DebugHelper.debugging())
                    DebugHelper.println(methodName + ": Writing empty container...");
                AscmContainer container = new AscmContainer(cryptoConfig);
                container.write(session);

                if (DebugHelper.debugging())
                    DebugHelper.println(methodName + ": Creating provider...");
                return new AscmGenericProvider(cryptoConfig, media_io, container.getContainerName());
            }
            else
            {
                return new AscmGenericProvider(cryptoConfig, media_io, null);
            }

        }
        catch (ScmException pex)
        {
            throw new CCX509InvalidKeyContainerException("Помилка форматування ключового носія.", pex);
        }
    }


    @Override
    public void migrateToCipherFormat()
        throws CCX509KeyContainerException
    {
        String methodName = className + "migrateToCipherFormat: ";

        /*
         * To migrate to Cipher format we do the following:
         * (1) If the media has a container whose label is not "ascm", copy its certificates
         *     into a new container and write it to the media.
         * (2) Set hwKeyId for keys which have none by copying keyId.
         */

        Set<? extends KeyMediaProviderFeature> features = getFeatures();

        // Containers are copied only when the media supports them and the current container's
        // label differs from "ascm", ignoring case. The copy is written to the session and then
        // closed.
        if (!features.contains(KeyMediaProviderFeature.CONTAINER_NOT_SUPPORTED))
        {
            AscmContainer newContainer = new AscmContainer(cryptoConfig);

            if (null!=container && !container.getContainerName().getLabel().equalsIgnoreCase("ascm"))
            {
                Collection<? extends CCX509Certificate> certList = container.getCertificateList();

                for(CCX509Certificate cert : certList)
                {
                    newContainer.addCertificate(cert, true);
                }
                try
                {
                    newContainer.write(session);
                }
                catch (ScmException pex)
                {
                    throw new CCX509ActiveMediaAccessException("Помилка запису контейнера на носій при конвертуванні формату носія.", pex);
                }
                newContainer.close();
            }
        }


        // The raw PKCS#11 module and session handle are used directly, since setting an attribute
        // on an existing object needs C_SetAttributeValue. This method runs without taking rwLock
        // and does not check READ_ONLY.
        PKCS11     p11            = session.get_p11();
        long       session_handle = session.get_session_handle();

        for (KeyIdentifier keyId : mediaPrivateKeys.keySet())
        {
            AscmPrivateKey ascmPriKey = mediaPrivateKeys.get(keyId);
            KeyIdentifier  hwKeyId    = ascmPriKey.getHwKeyId();

            // Keys that already have a hardware id are left alone. Missing ones are filled by
            // writing the key id as the object's CKA_ID.
            if (null!=hwKeyId)
                continue;

            DebugHelper.println(String.format("%sSetting missing hwKeyId for private key with id=%s.", methodName, keyId));

            try
            {
                byte[] keyIdBytes = keyId.getBytes();

                CK_ATTRIBUTE[] keyIdAttrs = new CK_ATTRIBUTE[1];
                keyIdAttrs[0] = ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_ID, keyIdBytes);

                // Errors are logged per key and the loop goes on, so one failing object does not
                // stop the others.
                p11.C_SetAttributeValue(session_handle, ascmPriKey.getHandle(), keyIdAttrs, true);

            }
            catch(Exception e)
            {
                DebugHelper.println(String.format("%sError setting ID attribute to private key with id=%s.", methodName, keyId));
            }
        }

        // Covers only public keys converted or generated so far, because mediaPublicKeys fills on
        // demand. Stored public key infos that were never converted are not visited.
        for (KeyIdentifier keyId : mediaPublicKeys.keySet())
        {
            AscmPublicKey ascmPubKey = mediaPublicKeys.get(keyId);
            KeyIdentifier  hwKeyId    = ascmPubKey.getHwKeyId();

            if (null!=hwKeyId)
                continue;

            DebugHelper.println(String.format("%sSetting missing hwKeyId for public key with id=%s.", methodName, keyId));

            try
            {
                byte[] keyIdBytes = keyId.getBytes();

                CK_ATTRIBUTE[] keyIdAttrs = new CK_ATTRIBUTE[1];
                keyIdAttrs[0] = ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_ID, keyIdBytes);

                p11.C_SetAttributeValue(session_handle, ascmPubKey.getHandle(), keyIdAttrs, true);

            }
            catch(Exception e)
            {
                DebugHelper.println(String.format("%sError setting ID attribute to private key with id=%s.", methodName, keyId));
            }
        }
    }
}
