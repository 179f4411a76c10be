package com.lorrivel.ccx509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.ASN1TaggedObject;

/** CMS EnvelopedData to recipients' key-agreement certificates. */
class EnvelopeTest {

	/** 57 bytes: seven whole GOST blocks and a partial one. */
	private static final byte[] DATA = "Конверт для одержувачів: 57 байт".getBytes(StandardCharsets.UTF_8);

	private static TestPki.Ca ca;
	private static CCX509Context alice, bob, carol;

	@BeforeAll
	static void keys() throws Exception {
		ca = new TestPki.Ca("Test CA");
		alice = TestPki.context(ca, TestPki.user(ca, "Alice"));
		bob = TestPki.context(ca, TestPki.user(ca, "Bob"));
		carol = TestPki.context(ca, TestPki.user(ca, "Carol"));
		// The sender knows its recipients' certificates.
		alice.addCertificate(bob.getActiveEncryptionCertInfo());
	}

	@AfterAll
	static void close() {
		alice.close();
		bob.close();
		carol.close();
	}

	private static byte[] envelope(CCX509CertificateInfo... recipients) throws Exception {
		return alice.createEnvelopedDocument(null, DATA, List.of(recipients), true, false);
	}

	private static byte[] decrypt(CCX509Context recipient, byte[] envelope) throws Exception {
		return recipient.openEncryptedDocument(new ByteArrayInputStream(envelope)).decrypt();
	}

	@Test
	void oneRecipientDecryptsAndOthersCannot() throws Exception {
		byte[] envelope = envelope(bob.getActiveEncryptionCertInfo());

		assertArrayEquals(DATA, decrypt(bob, envelope));
		assertThrows(CCX509CipherException.class, () -> decrypt(carol, envelope));
		// The sender holds the agreement key too, but is no recipient.
		assertThrows(CCX509CipherException.class, () -> decrypt(alice, envelope));
	}

	@Test
	void eachOfTwoRecipientsDecrypts() throws Exception {
		// Bob's entry comes second, so his search passes over Alice's.
		byte[] envelope = envelope(alice.getActiveEncryptionCertInfo(), bob.getActiveEncryptionCertInfo());

		assertArrayEquals(DATA, decrypt(alice, envelope));
		assertArrayEquals(DATA, decrypt(bob, envelope));
		assertThrows(CCX509CipherException.class, () -> decrypt(carol, envelope));
	}

	@Test
	void changedWrappedKeyIsRefused() throws Exception {
		byte[] envelope = envelope(bob.getActiveEncryptionCertInfo());
		// ContentInfo [0] EnvelopedData { version, [0] originatorInfo, recipientInfos, ... };
		// the RecipientInfo [1] KeyAgreeRecipientInfo { version, [0] originator, [1] ukm, alg,
		// recipientEncryptedKeys { { rid, encryptedKey } } }.
		ASN1Sequence enveloped = ASN1Sequence.getInstance(
				(ASN1TaggedObject) ASN1Sequence.getInstance(ASN1Object.fromByteArray(envelope)).getObjectAt(1), true);
		ASN1Sequence kari = ASN1Sequence.getInstance(
				(ASN1TaggedObject) ((ASN1Set) enveloped.getObjectAt(2)).getObjectAt(0), false);
		ASN1Sequence rek = (ASN1Sequence) ((ASN1Sequence) kari.getObjectAt(4)).getObjectAt(0);
		byte[] wrapped = ((ASN1OctetString) rek.getObjectAt(1)).getOctets();
		int at = indexOf(envelope, wrapped);
		assertTrue(at > 0);
		envelope[at + 20] ^= 1;

		assertThrows(CCX509CipherException.class, () -> decrypt(bob, envelope));
	}

	private static int indexOf(byte[] data, byte[] part) {
		outer: for (int i = 0; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
