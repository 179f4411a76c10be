package com.lorrivel.ccx509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrodor.security.G3411Hash;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;
import stubs.ca.CaStandIn;

class SignedDocumentTest {

	private static final byte[] DATA = "Договір № 1".getBytes(StandardCharsets.UTF_8);
	private static final byte[] CHANGED = "Договір № 2".getBytes(StandardCharsets.UTF_8);

	/** The signer's certificate travels with the signature, so the other party can verify it. */
	private static final SignatureCreateOptions OPTIONS = SignatureCreateOptions.getBuilder()
			.embedCertificates(SignatureCreateOptions.EmbedOption.SIGNER_ONLY_CERT).build();

	private static CaStandIn ca;
	private static CCX509Context alice;
	private static CCX509Context bob;

	@BeforeAll
	static void keys() throws Exception {
		ca = TestPki.ca();
		alice = TestPki.context(ca, TestPki.user(ca, "Alice"));
		bob = TestPki.context(ca, TestPki.user(ca, "Bob"));
	}

	@AfterAll
	static void close() {
		alice.close();
		bob.close();
	}

	private static ByteArrayInputStream stream(byte[] data) {
		return new ByteArrayInputStream(data);
	}

	@Test
	void attachedSignaturesOfTwoSignersAreListedAndVerified() throws Exception {
		SignedDocument doc = alice.create_signed_document(DATA);
		assertTrue(doc.sign(OPTIONS));
		SignedDocument second = bob.open_signed_document(doc.get_encoded());
		assertTrue(second.sign(OPTIONS));

		SignedDocument opened = alice.open_signed_document(second.get_encoded());
		assertArrayEquals(DATA, opened.get_content_data());
		List<String> signers = new ArrayList<>();
		for (Iterator<CCX509SignerInfo> it = opened.get_signers(); it.hasNext();) {
			CCX509SignerInfo signer = it.next();
			assertTrue(opened.verify_signature(signer));
			signers.add(signer.get_signing_certificate_info().getCN());
		}
		assertEquals(List.of("Alice", "Bob"), signers);
	}

	@Test
	void detachedSignatureOfDataAndOfItsHashVerifyOnlyOverTheSameData() throws Exception {
		SignedDocument doc = alice.create_signed_document(null);
		assertTrue(doc.sign(stream(DATA), OPTIONS));
		SignedDocument opened = bob.open_signed_document(doc.get_encoded());
		assertNull(opened.get_content_data());
		assertTrue(opened.verify_signature(0, stream(DATA)));
		assertFalse(opened.verify_signature(0, stream(CHANGED)));

		G3411Hash hash = new G3411Hash();
		hash.Update(DATA, 0, DATA.length);
		hash.Final();
		byte[] value = hash.GetHash();
		SignedDocument ofHash = bob.create_signed_document(null);
		assertTrue(ofHash.sign(algId -> new DigestInfo(new AlgorithmIdentifier(DSTUObjectIdentifiers.gost34311hash), value)
				.getDEREncoded(), OPTIONS));
		SignedDocument openedHash = alice.open_signed_document(ofHash.get_encoded());
		assertTrue(openedHash.verify_signature(0, stream(DATA)));
		assertFalse(openedHash.verify_signature(0, stream(CHANGED)));
	}

	@Test
	void changedContentOfAnAttachedSignatureFailsVerification() throws Exception {
		SignedDocument doc = alice.create_signed_document(DATA);
		assertTrue(doc.sign(OPTIONS));
		byte[] encoded = doc.get_encoded();
		byte[] tampered = encoded.clone();
		int at = indexOf(tampered, DATA);
		tampered[at + DATA.length - 1] ^= 1;
		assertFalse(bob.open_signed_document(tampered).verify_signature(0));
	}

	private static int indexOf(byte[] haystack, byte[] needle) {
		outer: for (int i = 0; i + needle.length <= haystack.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (haystack[i + j] != needle[j])
					continue outer;
			return i;
		}
		throw new AssertionError("not found");
	}
}
