package com.lorrivel.ccx509.gen;

import com.lorrivel.ccx509.CCX509CertificationRequestInfo;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyMediaFactory;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.jce.CipherJCEProvider;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.KeyMediaBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.gen.RequestAndCertGenHelper;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10Generator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.X509Extension;

/**
 * A class contains methods for initial (bootstrap) key generation.  
 */
public class InitialKeyGenerator 
{
	/**
	 * Runs once when the class loads, so the Cipher Core JCE provider is registered before any
	 * generate method executes.
	 */
	static
	{
		CipherJCEProvider.init(); // initialize Cipher Core JCE provider
	}
	
	// helper method that actually does the work
	private static CCX509CertificationRequestInfo generate(KeyType keyType,
			                                               KeyMediaProvider subjectKeyMedia, 
		                                                   CertificateRequestParameters certRequestParams) throws IllegalArgumentException, CCX509UnsupportedAlgorithmException, CCX509Exception
	{
		X500Principal subject = certRequestParams.getSubject();
		// A copy is handed to generateKey, so any change it makes does not reach the set held by
		// certRequestParams.
		LinkedHashSet<KeyPurposeId> extendedKeyUsage = new LinkedHashSet<KeyPurposeId>(certRequestParams.getExtendedKeyUsage());
		
		// use helper to validate certificate request parameters and generate key pair for the key media
		RequestAndCertGenHelper genHelper = new RequestAndCertGenHelper(subjectKeyMedia, certRequestParams); 
		// May be null when keyType is not configured. It is passed on as is.
		KeyGenAlgorithm keyGenAlgorithm = certRequestParams.getKeyGenAlgorithm(keyType);
		genHelper.generateKey(keyType, extendedKeyUsage, keyGenAlgorithm);
		
		// prepare certification request parameters
		LinkedHashMap<ASN1ObjectIdentifier, X509Extension> extensions = genHelper.getExtensions();
		X509AttributeSet attributes = certRequestParams.getAttributes();
		// Dereferences the lookup result, so an algorithm must be configured for keyType by this
		// point.
		ASN1ObjectIdentifier keyGenAlgOid = certRequestParams.getKeyGenAlgorithm(keyType).getAlgorithmOid();
		// generate certification request
        PKCS10CertificateRequest p10Request = PKCS10Generator.generateRequest(subjectKeyMedia, subject, extensions, attributes, keyGenAlgOid);	
        // create certification request container and add it to the media
        CertificateRequestContainer requestContainer = new CertificateRequestContainer(p10Request, new Date());
        // The request is only added to the media here. It reaches storage when the public caller
        // flushes.
        subjectKeyMedia.addCertificationRequest(requestContainer);
		// The container is returned as the request info that ends up in the caller's result list.
		return requestContainer;
	}
	
	/**
	 * Generates one set (either 1 or 2) of initial keys. Make sure that <code>subjectKeyMedia</code> SCTP is not enabled i.e.
	 * <i>ccx509.ActiveTokenGUIEnabled</i> configuration property is set to false.
	 * @param cfg key container configuration in Properties format
	 * @param newKeyType type of key to generate, either signature or agreement
	 * @param subjectKeyMediaIo key container persistence object where new keys is to be stored. This call
	 *                        implies that generated keys is to be used for new End Entity.
	 * @param password password to initialize key container. If container is already initalized, this password
	 *                                should match existing password. Password policy applies only to new container.
	 * @param certRequestParams initial parameters where container is used for new End Entity keys. Parameters are ignored
	 *                          when container is used for RA key generation.
	 * @return collection of certification request object, that is usually single element list, possibly empty
	 * @throws CCX509Exception key generation exception occurred
	 * @throws CCX509UnsupportedAlgorithmException requested key algorithm or key size is not supported by Cipher X509 library
	 * @throws IllegalArgumentException illegal key type or parameter(s) requested
	 * @throws IOException key container IO exception occurred
	 */
	static public Collection<CCX509CertificationRequestInfo> generate(Properties cfg,
			                                                          NewKeyType newKeyType,
			                                                          CCX509KeyContainerIO subjectKeyMediaIo,
			                                                          String password,
			                                                          CertificateRequestParameters certRequestParams) throws IllegalArgumentException, CCX509UnsupportedAlgorithmException, CCX509Exception, IOException
	{
		ArrayList<CCX509CertificationRequestInfo> requestList = new ArrayList<CCX509CertificationRequestInfo>();
		
		// The factory result is cast to KeyMediaBase; any other media type throws
		// ClassCastException.
		KeyMediaBase subjectKeyMedia = (KeyMediaBase)KeyMediaFactory.createNewIfNotExistOrOpenExisting(cfg, subjectKeyMediaIo, password);
	    KeyMediaProvider subjectKeyMediaProvider = subjectKeyMedia.getKeyProvider();
	    
	    // Signature keys are handled before agreement keys. SIGNATURE_AND_AGREEMENT therefore
	    // yields two entries in that order. Any other value, including null, skips both blocks and
	    // returns an empty list after the flush.
	    if(newKeyType == NewKeyType.SIGNATURE || newKeyType == NewKeyType.SIGNATURE_AND_AGREEMENT)
    	{
	    	// Each key type is validated just before its own generation. A failure in the
	    	// agreement step comes after the signature key was already added, and skips the flush
	    	// below.
	    	RequestAndCertGenHelper.validateContainerForKeyGen(subjectKeyMediaProvider, KeyType.SIGNATURE);
	    	CCX509CertificationRequestInfo requestInfo = InitialKeyGenerator.generate(KeyType.SIGNATURE, subjectKeyMediaProvider, certRequestParams);
	    	requestList.add(requestInfo);
    	}
			
		if(newKeyType == NewKeyType.AGREEMENT || newKeyType == NewKeyType.SIGNATURE_AND_AGREEMENT)
	    {
			RequestAndCertGenHelper.validateContainerForKeyGen(subjectKeyMediaProvider, KeyType.KEY_AGREEMENT);
			CCX509CertificationRequestInfo requestInfo = InitialKeyGenerator.generate(KeyType.KEY_AGREEMENT, subjectKeyMediaProvider, certRequestParams);
			requestList.add(requestInfo);
		}
		
		// A single flush after all generation persists keys and requests together. This overload
		// passes true, the default-config overload false.
		subjectKeyMediaProvider.flush(true);
		
		return requestList;
	}

	/**
	 * Generates one set (either 1 or 2) of initial keys. Make sure that <code>subjectKeyMedia</code> SCTP is not enabled i.e.
	 * <i>ccx509.ActiveTokenGUIEnabled</i> configuration property is set to false.
	 * @param newKeyType type of key to generate, either signature or agreement
	 * @param subjectKeyMediaIo key container persistence object where new keys is to be stored. This call
	 *                        implies that generated keys is to be used for new End Entity.
	 * @param password password to initialize key container. If container is already initalized, this password
	 *                                should match existing password. Password policy applies only to new container.
	 * @param certRequestParams initial parameters where container is used for new End Entity keys. Parameters are ignored
	 *                          when container is used for RA key generation.
	 * @return collection of certification request object, that is usually single element list, possibly empty
	 * @throws CCX509Exception key generation exception occurred
	 * @throws CCX509UnsupportedAlgorithmException requested key algorithm or key size is not supported by Cipher X509 library
	 * @throws IllegalArgumentException illegal key type or parameter(s) requested
	 * @throws IOException key container IO exception occurred
	 */
	static public Collection<CCX509CertificationRequestInfo> generate(NewKeyType newKeyType,
			                                                          CCX509KeyContainerIO subjectKeyMediaIo,
			                                                          String password,
			                                                          CertificateRequestParameters certRequestParams) throws IllegalArgumentException, CCX509UnsupportedAlgorithmException, CCX509Exception, IOException
	{
		ArrayList<CCX509CertificationRequestInfo> requestList = new ArrayList<CCX509CertificationRequestInfo>();
		
		// Unlike the Properties overload, the media is opened with the default crypto
		// configuration.
		CryptoConfig cryptoConfig = CryptoConfig.getDefaultConfig();
		
		KeyMediaBase subjectKeyMedia = (KeyMediaBase)KeyMediaFactory.createNewIfNotExistOrOpenExisting(cryptoConfig, subjectKeyMediaIo, password);
	    KeyMediaProvider subjectKeyMediaProvider = subjectKeyMedia.getKeyProvider();
	    
	    // Same order and rules as the Properties overload: signature first, agreement second,
	    // empty list for other values.
	    if(newKeyType == NewKeyType.SIGNATURE || newKeyType == NewKeyType.SIGNATURE_AND_AGREEMENT)
    	{
	    	RequestAndCertGenHelper.validateContainerForKeyGen(subjectKeyMediaProvider, KeyType.SIGNATURE);
	    	CCX509CertificationRequestInfo requestInfo = InitialKeyGenerator.generate(KeyType.SIGNATURE, subjectKeyMediaProvider, certRequestParams);
	    	requestList.add(requestInfo);
    	}
			
		if(newKeyType == NewKeyType.AGREEMENT || newKeyType == NewKeyType.SIGNATURE_AND_AGREEMENT)
	    {
			RequestAndCertGenHelper.validateContainerForKeyGen(subjectKeyMediaProvider, KeyType.KEY_AGREEMENT);
			CCX509CertificationRequestInfo requestInfo = InitialKeyGenerator.generate(KeyType.KEY_AGREEMENT, subjectKeyMediaProvider, certRequestParams);
			requestList.add(requestInfo);
		}
		
		// Reached only if every requested key was generated; passes false where the Properties
		// overload passes true.
		subjectKeyMediaProvider.flush(false);
		
		return requestList;
	}
}
