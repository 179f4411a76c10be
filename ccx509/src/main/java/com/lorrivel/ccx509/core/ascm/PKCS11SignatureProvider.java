/*
 * Signs or verifies DSTU 4145 signatures. Data is hashed locally with a G3411Hash engine, and the
 * signature operation itself is passed to the PKCS#11 session through AscmHelper. Each constructor
 * fixes one role: the private-key constructor enables signing, and the two public-key constructors
 * enable verification; calling the other operation throws IllegalStateException. Bytes fed through
 * update build up in the single hash engine. The no-hash overloads of generate_signature and
 * verify_signature finalize that engine, and reset restarts it.
 */
package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.DSTU4145Core.DSTUDomainParams;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.ixrodor.security.G3411Hash;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmPKCS11Session;

/**
 * Контекст ЭЦП, использующий PKCS#11 носитель.
 */
public class PKCS11SignatureProvider
    implements SignatureProvider {

    /**
     * Only one of private_key and public_key is set, depending on the constructor; the one left
     * null marks the operation this instance cannot do.
     */
    protected AscmPrivateKey private_key; // для выработки ЭЦП
    protected DSTUPublicKey public_key; // для проверки ЭЦП
    protected KeyIdentifier key_id;
    protected ScmPKCS11Session session;
    protected DSTUDomainParams domain_params;
    protected G3411Hash hash_engine;

    /**
     * Конструктор для выработки подписи.
     */
    public PKCS11SignatureProvider(
            ScmPKCS11Session session, AscmPrivateKey private_key) {
        this.private_key = private_key;
        this.key_id = private_key.getKeyId();
        // Parameters are requested little-endian, matching the little-endian hashes and signatures
        // this class passes to AscmHelper.
        domain_params = private_key.get_params(true);
        this.session = session;
        // The hash engine is built from the S-block in the key's domain parameters, so the hash
        // follows the key's parameter set.
        hash_engine = new G3411Hash(domain_params.getSblock());
    }

    /**
     * Конструктор для проверки подписи.
     */
    public PKCS11SignatureProvider(
            ScmPKCS11Session session, DSTUPublicKey public_key,
            KeyIdentifier key_id) {
        this.public_key = public_key;
        this.key_id = key_id;
        domain_params = public_key.getParams();
        this.session = session;
        hash_engine = new G3411Hash(domain_params.getSblock());
    }

    /**
     * Конструктор для проверки подписи открытым ключом сертификата.
     */
    public PKCS11SignatureProvider(
            ScmPKCS11Session session, CCX509Certificate cert) {
        // The cast requires the certificate to carry a DSTU public key; any other key type raises
        // ClassCastException.
        public_key = (DSTUPublicKey) cert.getPublicKey();
        key_id = cert.getSubjectKeyId();
        domain_params = public_key.getParams();
        this.session = session;
        hash_engine = new G3411Hash(domain_params.getSblock());
    }

    @Override
    public KeyIdentifier get_key_id() {
        return key_id;
    }

    @Override
    public void update(byte[] data, int offset, int size) {
        hash_engine.Update(data, offset, size);
    }

    @Override
    public void update(byte[] data) {
        hash_engine.Update(data, 0, data.length);
    }

    @Override
    public void update(byte data) {
        hash_engine.Update(data);
    }

    @Override
    public byte[] generate_signature() throws CCX509Exception {
        // получить хэш
        hash_engine.Final();
        // This method does not call Begin itself; only reset does, so a new message should start
        // with reset.
        byte[] hash_le = hash_engine.GetHash();
        // получить подпись
        return generate_signature(hash_le);
    }

    @Override
    public byte[] generate_signature(byte[] hash_le) throws CCX509Exception {
        // Callers can use this overload directly to sign a hash computed elsewhere; the hash must
        // be little-endian, like the one GetHash returns.
        if (private_key == null)
            throw new IllegalStateException(
                    "PKCS11SignatureProvider: Контекст ЦП " +
                    "не был инициализирован для выработки подписи.");
        // выработать подпись
        try {
            byte[] signature_le = AscmHelper.generate_signature(
                    session, private_key, hash_le);
            // вернуть результат
            return signature_le;
        } catch (ScmException err) {
            // Token errors are wrapped in CCX509Exception, which keeps ScmException out of the
            // SignatureProvider interface.
            throw new CCX509Exception("Ошибка выработки ЦП.", err);
        }
    }

    @Override
    public boolean verify_signature(byte[] signature)
            throws CCX509Exception {
        // получить хэш
        hash_engine.Final();
        byte[] hash_le = hash_engine.GetHash();
        // выполнить проверку
        return verify_signature(signature, hash_le);
    }

    @Override
    public boolean verify_signature(byte[] signature, byte[] hash_le)
            throws CCX509Exception {
        if (public_key == null)
            throw new IllegalStateException(
                    "PKCS11SignatureProvider: " +
                    "Контекст ЦП " +
                    "не был инициализирован для проверки подписи.");

        // проверить подпись
        try {
            boolean signature_valid = AscmHelper.verify_signature(
                    session, public_key, hash_le, signature);
            return signature_valid;
        } catch (ScmException err) {
            throw new CCX509Exception("Ошибка проверки ЦП.", err);
        }
    }

    @Override
    public void reset() {
        hash_engine.Begin();
    }

    @Override
    public ASN1ObjectIdentifier getAlgorithmOID() {
        // The little-endian DSTU 4145 OID is reported whichever constructor was used.
        return DSTUObjectIdentifiers.dstu4145_pb_le;
    }

}
