package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.core.crypto.ciphers.g28147.G28147MacSpi;
import com.ixrodor.security.G28147Key;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

/**
 * Mac "GOST28147" провайдера CipherJCE: імітовставка ГОСТ 28147-89 над {@link G28147MacSpi}.
 * The value is the whole 8-byte state of G28147.Imit; a short last block is zero-padded.
 */
public class Gost28147Mac extends MacSpi {

	/** Довжина значення в байтах. */
	public static final int MAC_LENGTH = 8;

	protected final G28147MacSpi mac = new G28147MacSpi();

	public Gost28147Mac() {
	}

	@Override
	protected int engineGetMacLength() {
		return MAC_LENGTH;
	}

	/**
	 * @param key G28147Key або інший RAW-ключ довжиною 32 байти.
	 * @param params Gost28147AlgorithmParameterSpec (блок підстановок) або null для стандартного.
	 */
	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (!(key instanceof G28147Key)) {
			if (key == null || !"RAW".equalsIgnoreCase(key.getFormat()) || key.getEncoded() == null)
				throw new InvalidKeyException("Неприпустимий ключ ГОСТ 28147-89.");
			key = new Gost28147SecretKey(key.getEncoded());
		}
		mac.initialize(key, params);
	}

	@Override
	protected void engineUpdate(byte input) {
		mac.engineUpdate(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		mac.engineUpdate(input, offset, len);
	}

	@Override
	protected byte[] engineDoFinal() {
		byte[] result = mac.engineDoFinal();
		mac.reset();
		return result;
	}

	@Override
	protected void engineReset() {
		mac.reset();
	}
}
