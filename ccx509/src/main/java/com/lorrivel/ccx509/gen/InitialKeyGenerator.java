/*
 * Creates or opens a key medium, generates signature and/or key-agreement keys on it, and forms a
 * PKCS#10 certificate request for each new key. The public generate maps NewKeyType to one or both
 * KeyType values, checks the container before each key, and calls the private generate. The
 * private generate converts the subject name, has RequestAndCertGenHelper generate the key and
 * supply the extensions, builds the request and stores it on the medium. All requests are written
 * through one key provider, which is flushed once at the end.
 */
package com.lorrivel.ccx509.gen;

import com.lorrivel.ccx509.CCX509CertificationRequestInfo;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyMediaFactory;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.KeyMediaBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.gen.RequestAndCertGenHelper;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10Generator;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Клас, що генерує ключі на носії та формує запити на сертифікати до них.
 */
public class InitialKeyGenerator {

	/**
	 * Produces one key and one stored request for the given key type; the caller must have checked
	 * the container for that key type first.
	 */
	private static CCX509CertificationRequestInfo generate(
			KeyType keyType, final KeyMediaProvider subjectKeyMedia,
			final CertificateRequestParameters certRequestParams)
					throws IllegalArgumentException, CCX509UnsupportedAlgorithmException, CCX509Exception
	{
		// Ідентифікаційна інформація щодо суб'єкта ключів підпису, представлена у форматі розрізненого найменування ідентифікатора X.500.
		final X509Name subject = X509NameUtils.toX509Name (certRequestParams.getSubject());
		// A fresh copy, so anything generateKey does to the set leaves the set held by
		// certRequestParams unchanged.
		LinkedHashSet<KeyPurposeId> extendedKeyUsage = new LinkedHashSet<KeyPurposeId>(certRequestParams.getExtendedKeyUsage ());

		RequestAndCertGenHelper genHelper = new RequestAndCertGenHelper (subjectKeyMedia, certRequestParams);
		genHelper.generateKey (keyType, extendedKeyUsage);
		// Extensions are read from the helper after generateKey, not from certRequestParams, so
		// this call must stay after the key is generated.
		LinkedHashMap<ASN1ObjectIdentifier, X509Extension> extensions = genHelper.getExtensions();
		X509AttributeSet attributes = certRequestParams.getAttributes ();

		// Формуємо запит на сертифікат.
		PKCS10CertificateRequest p10Request = PKCS10Generator.generateRequest (subjectKeyMedia, subject, extensions, attributes);

		// Зберігаємо запит на сертифікат на носії ключів.
		CertificateRequestContainer requestContainer = new CertificateRequestContainer (p10Request, new Date());
		subjectKeyMedia.add_certification_request (requestContainer);

		// The stored container is also the request info returned to the caller.
		return requestContainer;
	}

	public static Collection<CCX509CertificationRequestInfo> generate(
			NewKeyType newKeyType, final CCX509KeyContainerIO subjectKeyMediaIo,
			final String password, final CertificateRequestParameters certRequestParams)
					throws IllegalArgumentException, CCX509UnsupportedAlgorithmException, CCX509Exception, IOException
	{
		ArrayList<CCX509CertificationRequestInfo> requestList = new ArrayList<CCX509CertificationRequestInfo>();
		// The cast throws ClassCastException if the factory returns some other medium type.
		final KeyMediaBase subjectKeyMedia = (KeyMediaBase) KeyMediaFactory.createNewIfNotExistOrOpenExisting (subjectKeyMediaIo, password);
		final KeyMediaProvider subjectKeyMediaProvider = subjectKeyMedia.getKeyProvider ();

		// SIGNATURE_AND_AGREEMENT passes both checks, giving two requests in the order signature
		// then agreement; a value matching neither check leaves the list empty.
		if (newKeyType == NewKeyType.SIGNATURE || newKeyType == NewKeyType.SIGNATURE_AND_AGREEMENT) {
			RequestAndCertGenHelper.validateContainerForKeyGen (subjectKeyMediaProvider, KeyType.SIGNATURE);
			CCX509CertificationRequestInfo requestInfo = generate(KeyType.SIGNATURE, subjectKeyMediaProvider, certRequestParams);
			requestList.add (requestInfo);
		}
		if (newKeyType == NewKeyType.AGREEMENT || newKeyType == NewKeyType.SIGNATURE_AND_AGREEMENT) {
			RequestAndCertGenHelper.validateContainerForKeyGen (subjectKeyMediaProvider, KeyType.KEY_AGREEMENT);
			CCX509CertificationRequestInfo requestInfo = generate(KeyType.KEY_AGREEMENT, subjectKeyMediaProvider, certRequestParams);
			requestList.add (requestInfo);
		}

		// Runs only after every requested key succeeded; an exception in either branch skips this
		// flush.
		subjectKeyMediaProvider.flush (true);

        // Повертаємо сформовані запити на сертифікати.
        return requestList;
	}
}
