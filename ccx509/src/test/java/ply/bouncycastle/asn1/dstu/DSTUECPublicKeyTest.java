/*
 * Round-trips a DSTU 4145 public key on curve parameters given explicitly rather than by name,
 * through a DER SubjectPublicKeyInfo. It checks the little-endian algorithm OID, the byte order of
 * the key, the forced S-box flag and the absence of a named-curve OID.
 */
package ply.bouncycastle.asn1.dstu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.DSTU4145Core.DSTUKeyPairGenerator;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import java.security.SecureRandom;
import org.junit.jupiter.api.Test;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

class DSTUECPublicKeyTest {

	@Test
	void explicitParametersAndKeyRoundTripLittleEndian() throws Exception {
		DSTUSignParams named = DSTUSignParams.getNamedInstance(6);
		// the same curve given by its values, so that it is written as ECBinary
		DSTUSignParams params = new DSTUSignParams(named.getField(), named.getA(), named.getB(),
				named.getBasePointOrder(), named.getBasePoint(true), named.getSblock(), 0, true);
		// A fresh random key each run. The checks compare the key with itself, so no fixed value
		// is needed.
		DSTUPublicKey key = (DSTUPublicKey) new DSTUKeyPairGenerator(new SecureRandom()).generate(params).getPublic();

		byte[] der = DSTUECPublicKey.getInstance(key).get_subject_pki().getDEREncoded();

		SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(der));
		assertEquals(DSTUObjectIdentifiers.dstu4145_pb_le, spki.getAlgorithmId().getAlgorithm());
		// The stored octets are the key's encoding in reversed byte order, which matches the
		// little-endian OID checked just above.
		assertArrayEquals(DSTUUtils.reverseArray(key.getEncoded()),
				ASN1OctetString.getInstance(spki.getPublicKey()).getOctets());
		DSTU4145AlgorithmIdentifier algId = DSTU4145AlgorithmIdentifier.getInstance(spki.getAlgorithmId());
		assertTrue(algId.is_sbox_forced());
		// No curve OID is written because the parameters were built from values, not from a name.
		assertNull(algId.get_name_curve_oid());

		DSTUECPublicKey read = new DSTUECPublicKey(spki);
		// The read key must equal the generated one, yet its parameters no longer count as a named
		// curve.
		assertEquals(key, read);
		assertFalse(read.getParams().isNamedCurve());
		// The comparison ignores the S-box because only the curve values are expected to match the
		// named instance.
		assertTrue(read.getParams().equalsIgnoreSbox(named));
	}
}
