/*
 * Holds GOST 28147-89 parameters for the JCA AlgorithmParameters API and converts them to and from
 * their ASN.1 form. Both init methods set the single spec field. One takes a
 * Gost28147AlgorithmParameterSpec; the other parses DER through
 * ciphers.Gost28147AlgorithmParameters, which keeps the IV as bytes while the spec holds it as
 * ints. engineGetEncoded rebuilds the ASN.1 object from the current spec on every call, so an init
 * must come first.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.ixrodor.util.PLYUtils;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * AlgorithmParameters "GOST28147" провайдера CipherJCE. The encoding is the DKE parameter
 * sequence {IV, S-box} of ciphers.Gost28147AlgorithmParameters.
 */
public class Gost28147AlgorithmParameters extends AlgorithmParametersSpi {

	protected Gost28147AlgorithmParameterSpec spec;

	public Gost28147AlgorithmParameters() {
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		if (!(paramSpec instanceof Gost28147AlgorithmParameterSpec))
			throw new InvalidParameterSpecException("Очікується Gost28147AlgorithmParameterSpec.");
		spec = (Gost28147AlgorithmParameterSpec) paramSpec;
	}

	@Override
	protected void engineInit(byte[] encoded) throws IOException {
		try {
			com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameterSpec asn1Spec =
					com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameters.getInstance(encoded).get_spec();
			byte[] iv = asn1Spec.get_IV();
			// PLYUtils.bytesToInts turns the IV bytes into words, for example 8 bytes into the two
			// ints of the spec; a missing IV stays null.
			spec = new Gost28147AlgorithmParameterSpec(asn1Spec.get_sbox(),
					iv != null ? PLYUtils.bytesToInts(iv, 0, iv.length) : null);
		} catch (IllegalArgumentException e) {
			throw new IOException("Помилка у форматі параметрів ГОСТ 28147-89: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	protected void engineInit(byte[] encoded, String format) throws IOException {
		// The format name is ignored: only the one DER encoding is read, and
		// engineGetEncoded(String) writes the same encoding.
		engineInit(encoded);
	}

	@Override
	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
		// Any class the spec can be assigned to is accepted, such as G28147ParameterSpec or
		// AlgorithmParameterSpec, and the stored object itself is returned.
		if (!paramSpec.isAssignableFrom(Gost28147AlgorithmParameterSpec.class))
			throw new InvalidParameterSpecException("Непідтримувана специфікація параметрів: " + paramSpec.getName());
		return paramSpec.cast(spec);
	}

	@Override
	protected byte[] engineGetEncoded() throws IOException {
		com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameterSpec asn1Spec =
				new com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameterSpec(spec.getSblock(), spec.getIV());
		return new com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameters(asn1Spec).getDEREncoded();
	}

	@Override
	protected byte[] engineGetEncoded(String format) throws IOException {
		return engineGetEncoded();
	}

	@Override
	protected String engineToString() {
		return "GOST 28147-89 parameters";
	}
}
