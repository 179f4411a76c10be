/*
 * Tests DSTU 4145 signing and the Diffie-Hellman agreement on the same curves. The cases are a
 * round trip on two named curves, the worked example of the standard with a fixed random value,
 * refusal of bad domain parameters, and agreement of the shared key from both sides.
 * DSTUSignEngine is set up by init, with true and a private key for signing or false and a public
 * key for checking.
 */
package com.lorrivel.DSTU4145Core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrodor.security.G28147Key;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DSTUSignEngineTest {

	private static final byte[] MESSAGE = "Підписаний документ".getBytes(StandardCharsets.UTF_8);

	/**
	 * Builds a fresh engine for every check, so no state from an earlier update or verify carries
	 * over. The tests expect a false result, not an exception, when the signature does not match.
	 */
	private static boolean verify(DSTUPublicKey key, byte[] message, byte[] signature) throws Exception {
		DSTUSignEngine engine = new DSTUSignEngine(new SecureRandom());
		engine.init(false, key);
		engine.update(message);
		return engine.verify(signature);
	}

	/** Named curves 0 (m = 163) and 6 (m = 257). */
	@ParameterizedTest
	@ValueSource(ints = { 0, 6 })
	void signatureVerifiesAndChangesAreRefused(int curve) throws Exception {
		KeyPair pair = new DSTUKeyPairGenerator(new SecureRandom()).generate(DSTUSignParams.getNamedInstance(curve));
		DSTUSignEngine signer = new DSTUSignEngine(new SecureRandom());
		signer.init(true, (DSTUPrivateKey) pair.getPrivate());
		signer.update(MESSAGE);
		byte[] signature = signer.sign();
		DSTUPublicKey pub = (DSTUPublicKey) pair.getPublic();

		assertTrue(verify(pub, MESSAGE, signature));
		byte[] changed = MESSAGE.clone();
		// Flipping one bit of the first byte changes the message, so the unchanged signature must
		// no longer verify.
		changed[0] ^= 1;
		assertFalse(verify(pub, changed, signature));
		// The signature array is altered in place after the earlier checks, so this case pairs the
		// original message with a damaged signature.
		signature[signature.length - 1] ^= 1;
		assertFalse(verify(pub, MESSAGE, signature));
	}

	/** The worked example of DSTU 4145-2002 (m = 163, its base point, d, e and hash). */
	@Test
	void knownAnswerOfTheStandard() throws Exception {
		// The field arguments follow the pattern of the reducible case below, so (163, 7, 6, 3)
		// means x^163 + x^7 + x^6 + x^3 + 1. The next arguments are A = 1, B, the order n and the
		// base point, in the order the invalid-parameter test uses.
		DSTUSignParams params = new DSTUSignParams(new DSTUField(163, 7, 6, 3, true), BigInteger.ONE,
				new BigInteger("5ff6108462a2dc8210ab403925e638a19c1455d21", 16),
				new BigInteger("400000000000000000002bec12be2262d39bcf14d", 16),
				new DSTUPoint(new BigInteger("72d867f93a93ac27df9ff01affe74885c8c540420", 16),
						new BigInteger("224a9c3947852b97c5599d5f4ab81122adc3fd9b", 16)),
				null, 0, true);
		DSTUPrivateKey key = new DSTUPrivateKey(params, new BigInteger("18bcbd59dae657c705ed7187cb2b0cd588217aa92", 16));
		byte[] hash = DSTUUtils.hexToByteArray("09c9c44277910c9aaee486883a2eb95b7180166ddf73532eeb76edaef52247ff");

		DSTUSignEngine signer = new DSTUSignEngine(new SecureRandom());
		signer.init(true, key);
		// enableDebugMode fixes the per-signature random value to the standard's e, so r and s are
		// deterministic and can be compared with the expected values below.
		signer.enableDebugMode(new BigInteger("1025e40bd97db012b7a1d79de8e12932d247f61c6", 16));
		DSTUSignature signature = signer.generateSignature(hash);
		assertEquals(new BigInteger("274ea2c0caa014a0d80a424f59ade7a93068d08a7", 16), signature.getR());
		assertEquals(new BigInteger("2100d86957331832b8e8c230f5bd6a332b3615aca", 16), signature.getS());

		DSTUSignEngine verifier = new DSTUSignEngine(new SecureRandom());
		// Checks the signature with the public key derived from d, so a fault in key derivation
		// would also make this fail.
		verifier.init(false, key.getPublicKey());
		assertTrue(verifier.verifySignature(hash, signature));
	}

	@Test
	void invalidParametersAreRefused() throws Exception {
		DSTUSignParams named = DSTUSignParams.getNamedInstance(0);
		DSTUField field = named.getField();
		BigInteger a = named.getA(), b = named.getB(), n = named.getBasePointOrder();
		DSTUPoint bp = named.getBasePoint(false);

		// Keeps x but flips the lowest bit of y, which gives a point the constructor must refuse.
		DSTUPoint offCurve = new DSTUPoint(bp.getX(), bp.getY().flipBit(0));
		assertThrows(DSTUInvalidDomainParamsException.class,
				() -> new DSTUSignParams(field, a, b, n, offCurve, null, 0, true));
		// The next probable prime above n is a wrong order for this base point, so the parameters
		// must be refused as well.
		assertThrows(DSTUInvalidDomainParamsException.class,
				() -> new DSTUSignParams(field, a, b, n.nextProbablePrime(), bp, null, 0, true));

		// x^163 + x^4 + x^2 + x + 1 = (x^2 + x + 1) * ...: taken unchecked, refused by the check
		DSTUField reducible = new DSTUField(163, 4, 2, 1, false);
		// A bad polynomial raises DSTUInvalidPolyException, a different type from the two cases
		// above.
		assertThrows(DSTUInvalidPolyException.class,
				() -> new DSTUSignParams(reducible, a, b, n, bp, null, 0, true));
	}

	@Test
	void bothPartiesAgreeOnTheSameKey() throws Exception {
		// Both key pairs use named parameter set 0; the two sides must share the same parameters
		// for the agreement to work.
		DSTUDHDomainParams params = DSTUDHDomainParams.getNamedInstance(0);
		DSTUDHKeyPairGenerator generator = new DSTUDHKeyPairGenerator(new SecureRandom());
		KeyPair alice = generator.generate(params);
		KeyPair bob = generator.generate(params);

		// Each side combines its own private key with the other side's public key, and the two
		// resulting G28147Key values must be equal.
		G28147Key aliceKey = new DSTUDHProtocol((DSTUDHPrivateKey) alice.getPrivate()).getSharedKey((DSTUDHPublicKey) bob.getPublic());
		G28147Key bobKey = new DSTUDHProtocol((DSTUDHPrivateKey) bob.getPrivate()).getSharedKey((DSTUDHPublicKey) alice.getPublic());
		assertEquals(aliceKey, bobKey);
	}
}
