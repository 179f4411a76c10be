/*
 * Runs one signing or verification pass over a SignatureProvider: the constructor feeds the
 * encoded signature prefix into the provider, callers stream data through update, and one finalize
 * call matching the signing flag closes the pass. After a successful finalize, update and both
 * finalize methods throw IllegalStateException. getSignInfo pairs the certificate with the
 * prefix's sign date.
 */
package com.lorrivel.ccx509;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.util.Date;

public class SignatureContext {

	protected boolean					signing;
	protected boolean 					finalized;
	protected CCX509SignaturePrefix		signature_prefix;
	protected SignatureProvider			sign_engine;
	protected CCX509Certificate			certificate;

	SignatureContext(				boolean signing,
									CCX509Certificate cert,
									SignatureProvider provider,
									CCX509SignaturePrefix signature_prefix ) throws CCX509Exception {
		this.signing = signing;
		this.finalized = false;
		this.signature_prefix = signature_prefix;
		this.certificate = cert;
		this.sign_engine = provider;
		byte[] prefix = signature_prefix.getEncoded();
		// The prefix is hashed before any caller data, so the signature always covers it.
		this.sign_engine.update( prefix, 0, prefix.length );
	}

	public CCX509SignaturePrefix get_prefix() {
		return this.signature_prefix;
	}

	public void update( byte[] data, int offset, int length ) {
		if ( this.finalized ) throw new IllegalStateException( "Гешування даних неможливе після завершення вироблення/перевірки цифрового підпису." );
		this.sign_engine.update( data, offset, length );
	}

	public void update( byte[] data ) {
		this.update( data, 0, data.length );
	}

	public CCX509SignatureSuffix finalize_produce() throws IllegalStateException, CCX509Exception {
		if ( this.finalized ) throw new IllegalStateException( "Спроба двічі завершити вироблення цифрового підпису." );
		if ( !this.signing ) throw new IllegalStateException( "Спроба вироблення цифрового підпису під час перевірки ЦП." );
		byte[] sign = this.sign_engine.generate_signature();
		// The provider's byte order is reversed before it is wrapped in a suffix. finalize_verify
		// reverses it back, so the two steps must stay in step.
		sign = DSTUUtils.reverseArray(sign);
		CCX509SignatureSuffix suffix = CCX509SignatureSuffix.from_signature( sign );
		// Set only after the suffix is built, so if generation throws, the context stays open.
		this.finalized = true;
		return suffix;
	}

	public boolean finalize_verify( CCX509SignatureSuffix suffix ) throws CCX509Exception {
		if ( this.finalized ) throw new IllegalStateException( "Спроба двічі завершити вироблення цифрового підпису." );
		if ( this.signing ) throw new IllegalStateException( "Спроба завершити перевірку цифрового підпису під час вироблення ЦП" );
		byte[] signature = suffix.getSignature();
		// Undoes the reversal applied in finalize_produce before the provider checks the bytes.
		signature = DSTUUtils.reverseArray(signature);
		boolean result = this.sign_engine.verify_signature( signature );
		this.finalized = true;
		return result;
	}

	/**
	 * Certificate view whose sign date is read from the signature prefix.
	 */
	static class SignatureInfo extends CCX509Certificate implements CCX509SignatureInfo {

		CCX509SignaturePrefix prefix;

		public SignatureInfo( CCX509Certificate cert, CCX509SignaturePrefix prefix ) {
			super(cert.getCertificate());
			this.prefix = prefix;
		}

		public Date getSignDate() {
			return this.prefix.getSignDate();
		}

	}

	public CCX509SignatureInfo getSignInfo() {
		return new SignatureInfo(this.certificate, this.signature_prefix);
	}

}
