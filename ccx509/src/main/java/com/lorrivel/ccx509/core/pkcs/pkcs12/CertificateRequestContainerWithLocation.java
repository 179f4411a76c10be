/*
 * Pairs a certificate request container with the SafeContents and SafeBag it was found in. The
 * subject key identifier is read once at construction, and the request's public key is decoded
 * only when first asked for.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;

import ply.bouncycastle.asn1.dstu.DSTUECPublicKey;

public class CertificateRequestContainerWithLocation extends PfxObjectLocation {

    /**
     * Контейнер запиту на сертифікат.
     */
    protected CertificateRequestContainer certRequestContainer;
    
    /**
     * Ідентифікатор відкритого ключа, про який йдеться в запиті на сертифікат. 
     */
    protected KeyIdentifier subjectKeyId;
    
    /**
     * Відкритий ключ з запиту на сертифікат. 
     */
    protected DSTUECPublicKey publicKey;
    
    
    public CertificateRequestContainerWithLocation(
    		CertificateRequestContainer request,
    		SafeContents owningSafeContents,
    		SafeBag owningSafeBag) {
    	
		super(owningSafeContents, owningSafeBag);
		
		this.certRequestContainer = request;
		// Read once here, so getKeyId keeps returning the container's key identifier as it was at
		// construction.
		this.subjectKeyId = certRequestContainer.getSubjectKeyId();
		this.publicKey = null;
    }
    
	public CertificateRequestContainer getRequestContainer() {
		return certRequestContainer;
	}

	public KeyIdentifier getKeyId() {
		return subjectKeyId;
	}

	/**
	 * Decodes the key from the request's SubjectPublicKeyInfo on the first call and returns the
	 * stored object on later calls. The second null check inside the lock stops a thread that
	 * waited on the lock from decoding again.
	 */
	public DSTUECPublicKey getPublicKey()
	{
		if (this.publicKey == null)
		{
			synchronized (this)
			{
				if (this.publicKey == null)
				{
					this.publicKey = DSTUECPublicKey.getInstance(
							this.certRequestContainer.get_request_info().
							getSubjectPublicKeyInfo());
				}
			}
		}
		
		return this.publicKey;
	}
    
}
