/*
 * Pairs a certificate with its container private key and S-block, and turns the raw key bytes into
 * DSTU 4145 signing or Diffie-Hellman key objects on demand. Each getter takes the curve
 * parameters from the matching public key in the certificate and builds the private key from the
 * raw bytes. It checks that key against the public key and caches it only after the check passes.
 * The signing and Diffie-Hellman keys are cached in separate fields but built from the same
 * tc_priKey bytes.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDHPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUDomainParams;
import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.ixrodor.security.G28147Sblock;

import java.math.BigInteger;
import java.security.InvalidKeyException;

public class CertKeyPair {
	
	/**
	 * Сертификат{@link CCX509Certificate} 
	 */
    public CCX509Certificate cert;
    /**
     * Секретный ключ {@link TCPrivateKey}
     */
    public TCPrivateKey tc_priKey;
    /**
     * Соответствующий сертификату {@link CCX509Certificate} блок замен {@link G28147Sblock}
     */
    public G28147Sblock Sblock;
    
    /**
     * <p>Пара: сертификат {@link CCX509Certificate} и соответствующий ему секретный ключ
     * {@link TCPrivateKey}</p>
     * @param Certificate {@link CCX509Certificate}
     * @param СtxPriKey {@link TCPrivateKey}
     */
    public CertKeyPair(CCX509Certificate Certificate, TCPrivateKey СtxPriKey, G28147Sblock Sblock){
    	this.cert = Certificate;
    	this.tc_priKey = СtxPriKey;
    	this.Sblock = Sblock;
    }
    public  DSTUDomainParams getParams(){
    	DSTUPublicKey publicKey;
		// The parameters come from the certificate's signing public key, not from the container,
		// so the key is interpreted on the certificate's curve.
		publicKey = cert.getCertificate().getDSTUPublicKey();
		DSTUDomainParams params = publicKey.getParams();
		return params;    	
    }
    
    protected DSTUPrivateKey sig_private_key;
    public DSTUPrivateKey getPrivateKey() throws CCX509CertificateLoadException{
    	// Checked before the cache, so setting the public tc_priKey field to null later makes both
    	// getters throw even after a key was cached.
    	if(tc_priKey==null){
    		throw new CCX509CertificateLoadException("Секретный ключ отсутствует.");
    	}
    	if(sig_private_key == null){
    		// Throws ClassCastException if the certificate's parameters are not DSTUSignParams.
    		DSTUSignParams params= (DSTUSignParams) getParams();
            BigInteger bnPriKey;
            // Signum 1 reads the bytes as an unsigned big-endian integer, so a leading byte such
            // as 0xFF still gives a positive scalar.
            bnPriKey = new BigInteger(1, tc_priKey.getPriKey().getData());
            DSTUPrivateKey prikey;
			try {
				prikey = new DSTUPrivateKey(params, bnPriKey);
				// Nothing is cached on a mismatch, so each later call repeats the full
				// construction and check.
				if(!prikey.verify(cert.getCertificate().getDSTUPublicKey())) throw new CCX509CertificateLoadException("Секретный ключ не соответствует открытому");
				sig_private_key = prikey;
				return prikey;
			} catch (InvalidKeyException e) {
				throw new CCX509CertificateLoadException("Неверный секретный ключ: "+e,e);
			}
    	}else return sig_private_key;
    }
    
    protected DSTUDHPrivateKey dh_private_key;
    public DSTUDHPrivateKey getDHPrivateKey() throws CCX509CertificateLoadException{
    	if(tc_priKey==null){
    		throw new CCX509CertificateLoadException("Секретный ключ не установлен.");
    	}
    	if(dh_private_key == null){
    		try {
        		// Uses the certificate's encryption key rather than the signing key, so these
        		// parameters can differ from those returned by getParams.
        		DSTUDHPublicKey pubKey = cert.getCertificate().getEncryptionPublicKey();
				if(pubKey == null){
					throw new CCX509CertificateLoadException("У сертифікаті відсутній відкритий ключ Діффі-Геллмана.");	
				}

        		DSTUDHDomainParams params = pubKey.getParams();
                BigInteger bnPriKey = new BigInteger(1, tc_priKey.getPriKey().getData());
				DSTUDHPrivateKey prikey = new DSTUDHPrivateKey(params, bnPriKey);
				if(!prikey.verify(pubKey)) throw new CCX509CertificateLoadException("Секретный ключ ДХ не соответствует открытому");
				dh_private_key = prikey;
				return prikey;
			} catch (InvalidKeyException e) {
				throw new CCX509CertificateLoadException("Неверный секретный ключ ДХ: "+e,e);
			}
    	}else return dh_private_key;
    }
}
