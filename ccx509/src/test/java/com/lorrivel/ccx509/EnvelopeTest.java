/*
 * Tests encryption to recipients' certificates in two forms. One is the CMS EnvelopedData form, in
 * a single-array variant and a streaming variant. The other is the older prefix/data/suffix stream
 * API. Alice, Bob and Carol are created once and shared; Alice encrypts, named recipients must get
 * the plain data back, and any other context must get CCX509CipherException. The tampering tests
 * find a wrapped key inside the DER encoding, or a byte of ciphertext, change one bit and expect
 * decryption to refuse it.
 */
package com.lorrivel.ccx509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import stubs.ca.CaStandIn;

/** Encryption to recipients' certificates: CMS EnvelopedData, and the older stream API. */
class EnvelopeTest {

	/** 57 bytes: seven whole GOST blocks and a partial one. */
	private static final byte[] DATA = "Конверт для одержувачів: 57 байт".getBytes(StandardCharsets.UTF_8);

	private static CaStandIn ca;
	/**
	 * Built once in keys() and closed in close(); Carol is never a recipient and serves as the
	 * outsider who must fail.
	 */
	private static CCX509Context alice, bob, carol;

	@BeforeAll
	static void keys() throws Exception {
		ca = TestPki.ca();
		alice = TestPki.context(ca, TestPki.user(ca, "Alice"));
		bob = TestPki.context(ca, TestPki.user(ca, "Bob"));
		carol = TestPki.context(ca, TestPki.user(ca, "Carol"));
		// The sender knows its recipients' certificates, and Bob the sender's.
		alice.addCertificate(bob.getActiveEncryptionCertInfo());
		bob.addCertificate(alice.getActiveEncryptionCertInfo());
	}

	@AfterAll
	static void close() {
		alice.close();
		bob.close();
		carol.close();
	}

	private static byte[] envelope(CCX509CertificateInfo... recipients) throws Exception {
		// The single-array form puts the encrypted content inside the returned envelope, so
		// decrypt(recipient, envelope) below needs nothing else.
		return alice.createEnvelopedDocument(null, DATA, List.of(recipients), true, false);
	}

	private static byte[] decrypt(CCX509Context recipient, byte[] envelope) throws Exception {
		return recipient.openEncryptedDocument(new ByteArrayInputStream(envelope)).decrypt();
	}

	/**
	 * The stream form: the encrypted data apart from the envelope, which carries no certificates.
	 * The data spans more than one 64 KiB buffer of the stream coder and ends in a partial block.
	 */
	@Test
	void oneRecipientDecryptsAndOthersCannot() throws Exception {
		// 100,003 bytes fill one 65,536-byte buffer and 34,467 bytes of a second; 100,003 mod 8 =
		// 3 leaves a partial last block of 3 bytes.
		byte[] data = new byte[100_003];
		// A fixed seed makes the random data the same on every run.
		new Random(1).nextBytes(data);
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// The streaming form writes the ciphertext to encrypted and returns only the envelope, so
		// decrypting needs both.
		byte[] envelope = alice.createEnvelopedDocument(null, new ByteArrayInputStream(data), encrypted,
				List.of(bob.getActiveEncryptionCertInfo()), false, false);

		assertArrayEquals(data, decrypt(bob, envelope, encrypted.toByteArray()));
		// The envelope has no entry for Carol's key, so she cannot recover the content key.
		assertThrows(CCX509CipherException.class, () -> decrypt(carol, envelope, encrypted.toByteArray()));
		// The sender holds the agreement key too, but is no recipient.
		assertThrows(CCX509CipherException.class, () -> decrypt(alice, envelope, encrypted.toByteArray()));
	}

	/** Data from a stream that reports nothing available, as a pipe or a socket may. */
	@Test
	void dataFromAStreamWithNothingReportedAvailable() throws Exception {
		// Wrapping the array stream in channels hides its available count, so the test shows the
		// encoder reads all 57 bytes even when available() gives nothing.
		InputStream plain = Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(DATA)));
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		byte[] envelope = alice.createEnvelopedDocument(null, plain, encrypted,
				List.of(bob.getActiveEncryptionCertInfo()), false, false);

		assertArrayEquals(DATA, decrypt(bob, envelope, encrypted.toByteArray()));
	}

	/**
	 * The streaming counterpart: the envelope supplies the key and the separate ciphertext is
	 * decrypted into memory.
	 */
	private static byte[] decrypt(CCX509Context recipient, byte[] envelope, byte[] encrypted) throws Exception {
		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		recipient.openEncryptedDocument(new ByteArrayInputStream(envelope))
				.decrypt(new ByteArrayInputStream(encrypted), decrypted);
		return decrypted.toByteArray();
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
		// The KeyAgreeRecipientInfo is implicitly tagged [1], hence false; its element 4 holds
		// recipientEncryptedKeys.
		ASN1Sequence kari = ASN1Sequence.getInstance(
				(ASN1TaggedObject) ((ASN1Set) enveloped.getObjectAt(2)).getObjectAt(0), false);
		ASN1Sequence rek = (ASN1Sequence) ((ASN1Sequence) kari.getObjectAt(4)).getObjectAt(0);
		byte[] wrapped = ((ASN1OctetString) rek.getObjectAt(1)).getOctets();
		// Finds the wrapped key's bytes in the raw encoding, so the flip at offset 20 falls inside
		// the key and leaves the DER structure unchanged.
		int at = indexOf(envelope, wrapped);
		// The key cannot start at offset 0, where the ContentInfo header is, so a match must lie
		// after it.
		assertTrue(at > 0);
		envelope[at + 20] ^= 1;

		assertThrows(CCX509CipherException.class, () -> decrypt(bob, envelope));
	}

	/**
	 * The older stream API: a prefix with the session key wrapped for each recipient, the data
	 * in gamma with feedback, a suffix with the MAC of the plain data. It needs users of the older
	 * container kind, whose certificates carry a Diffie-Hellman key.
	 */
	@Test
	void olderStreamApiRoundTripAndChangedByte() throws Exception {
		CCX509Context dave = TestPki.context(ca, TestPki.legacyUser(ca, "Dave"));
		CCX509Context erin = TestPki.context(ca, TestPki.legacyUser(ca, "Erin"));
		CCX509CertificateInfo erinCert = erin.getActiveCertInfo();
		dave.addCertificate(erinCert);
		erin.addCertificate(dave.getActiveCertInfo());

		byte[] prefix = dave.beginEncryption(new CCX509CertificateInfo[] { erinCert }).getEncoded();
		// The output has the same length as the input, 57 bytes, so one array of that size takes
		// it.
		byte[] encrypted = new byte[DATA.length];
		dave.updateCipher(DATA, 0, DATA.length, encrypted, 0);
		// Must come after all updateCipher calls; the suffix carries the MAC of the plain data.
		byte[] suffix = dave.finalizeEncryption().getEncoded();

		assertArrayEquals(DATA, streamDecrypt(erin, prefix, encrypted, suffix));
		// The changed ciphertext bit decrypts to changed plain data whose MAC no longer matches
		// the suffix, so finalizeDecryption refuses it.
		encrypted[10] ^= 1;
		assertThrows(CCX509CipherDataIntegrityException.class, () -> streamDecrypt(erin, prefix, encrypted, suffix));
		dave.close();
		erin.close();
	}

	private static byte[] streamDecrypt(CCX509Context recipient, byte[] prefix, byte[] encrypted, byte[] suffix)
			throws Exception {
		// The order is fixed: begin with the prefix to recover the session key, update with the
		// data, then finalize with the suffix's MAC.
		recipient.beginDecryption(new CCX509EncryptedDataPrefix(prefix));
		byte[] decrypted = new byte[encrypted.length];
		recipient.updateCipher(encrypted, 0, encrypted.length, decrypted, 0);
		recipient.finalizeDecryption(new CCX509EncryptedDataSuffix(new ByteArrayInputStream(suffix)));
		return decrypted;
	}

	/**
	 * Naive search that returns the first offset where part occurs, or -1; an empty part matches
	 * at 0.
	 */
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
