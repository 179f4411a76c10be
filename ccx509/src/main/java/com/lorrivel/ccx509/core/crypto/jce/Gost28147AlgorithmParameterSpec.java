/*
 * Lets the provider's GOST 28147-89 classes take an S-box and a two-word IV under the provider's
 * own type name while staying a G28147ParameterSpec. It adds no state or behaviour of its own.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.core.crypto.ciphers.g28147.G28147ParameterSpec;
import com.ixrodor.security.G28147Sblock;

/**
 * Параметри шифрування ГОСТ 28147-89 провайдера CipherJCE: блок підстановок і синхропосилка
 * (два 32-бітні слова). It is a G28147ParameterSpec, so G28147CipherSpi and G28147MacSpi take it
 * as it is.
 */
public class Gost28147AlgorithmParameterSpec extends G28147ParameterSpec {

	/**
	 * Стандартний блок підстановок, без синхропосилки.
	 */
	public Gost28147AlgorithmParameterSpec() {
		super();
	}

	/**
	 * @param sblock блок підстановок.
	 * @param nIV синхропосилка (два слова) або null.
	 */
	public Gost28147AlgorithmParameterSpec(G28147Sblock sblock, int[] nIV) {
		super(sblock, nIV);
	}
}
