package com.lorrivel.ccx509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrodor.security.G3411Hash;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathVerifier;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import ply.bouncycastle.asn1.x509.BasicConstraints;
import ply.bouncycastle.asn1.x509.DigestInfo;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.Time;
import ply.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import ply.bouncycastle.asn1.x509.X509Name;
import stubs.ca.CaStandIn;

class SignedDocumentTest {

	/**
	 * DATA and CHANGED differ only in their last byte ('1' against '2'), so a signature that
	 * verifies over one must fail over the other.
	 */
	private static final byte[] DATA = "Договір № 1".getBytes(StandardCharsets.UTF_8);
	private static final byte[] CHANGED = "Договір № 2".getBytes(StandardCharsets.UTF_8);

	/** The signer's certificate travels with the signature, so the other party can verify it. */
	private static final SignatureCreateOptions OPTIONS = SignatureCreateOptions.getBuilder()
			.embedCertificates(SignatureCreateOptions.EmbedOption.SIGNER_ONLY_CERT).build();

	/**
	 * ca, alice and bob are set once in keys() and shared by every test. The CA is TestPki's
	 * shared instance and is not closed here.
	 */
	private static CaStandIn ca;
	private static CCX509Context alice;
	private static CCX509Context bob;

	@BeforeAll
	static void keys() throws Exception {
		ca = TestPki.ca();
		// Each user gets a context over a PFX container that TestPki filled with the CA's
		// certificates; the context checks certificates at the CA's OCSP responder.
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
		// Passing the content to create_signed_document makes the signature attached: the content
		// travels inside the encoding.
		SignedDocument doc = alice.create_signed_document(DATA);
		assertTrue(doc.sign(OPTIONS));
		// Bob opens the encoding of Alice's signed document and adds his own signature to it, so
		// the second encoding carries both signers.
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
		// Signers are expected in signing order: Alice signed first, then Bob added his signature.
		assertEquals(List.of("Alice", "Bob"), signers);
	}

	@Test
	void detachedSignatureOfDataAndOfItsHashVerifyOnlyOverTheSameData() throws Exception {
		// A null content gives a detached signature: the data is given as a stream to sign, and it
		// must be given again to verify.
		SignedDocument doc = alice.create_signed_document(null);
		assertTrue(doc.sign(stream(DATA), OPTIONS));
		SignedDocument opened = bob.open_signed_document(doc.get_encoded());
		assertNull(opened.get_content_data());
		// Signer 0 is the only signer. The same bytes are streamed again, because the encoding
		// holds no content.
		assertTrue(opened.verify_signature(0, stream(DATA)));
		assertFalse(opened.verify_signature(0, stream(CHANGED)));

		// The GOST 34.311 hash of DATA is computed by hand; Final must run before GetHash.
		G3411Hash hash = new G3411Hash();
		hash.Update(DATA, 0, DATA.length);
		hash.Final();
		byte[] value = hash.GetHash();
		SignedDocument ofHash = bob.create_signed_document(null);
		// This sign overload takes a function that returns the bytes to be signed. The function
		// ignores the algorithm id it is given and returns a DER DigestInfo that holds the
		// hand-made hash. The assertions that follow show this verifies over DATA exactly as a
		// signature over the data itself does.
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
		// The attached content is found as a plain byte run inside the encoding.
		int at = indexOf(tampered, DATA);
		// Flipping the low bit of the content's last byte turns '1' (0x31) into '0' (0x30). Only
		// the content changes; the signature stays as it was.
		tampered[at + DATA.length - 1] ^= 1;
		assertFalse(bob.open_signed_document(tampered).verify_signature(0));
	}

	@Test
	void caThatWidensThePathLengthLimitOfAnIntermediateCaIsRejected() throws Exception {
		// Root -> CA 1 -> CA 2 (at most 2 CAs below it) -> CA 3 (claims 2 more) -> user.
		CCX509Certificate root = certificate(10, 10, new BasicConstraints(true));
		CCX509Certificate ca1 = certificate(1, 10, new BasicConstraints(true));
		CCX509Certificate ca2 = certificate(2, 1, new BasicConstraints(2));
		CCX509Certificate ca3 = certificate(3, 2, new BasicConstraints(2));
		// The path is built from the user's certificate and the candidate CAs. Certificates are
		// linked by their key identifiers: each one's authority key id names its issuer's subject
		// key id.
		CertificationPath path = new CertificationPath(certificate(4, 3, null), List.of(root, ca1, ca2, ca3));
		// The certificates carry dummy signatures, so the signatures are marked valid and only the
		// constraints are checked.
		path.setSignaturesAreValid(true);
		assertThrows(CCX509CertificateNotValidException.class, () -> new CertificationPathVerifier(null).verify(path));
	}

	@Test
	void twoCrossCertifiedCasWithoutARootGiveNoPath() throws Exception {
		// CA 1 is issued by CA 2 and CA 2 by CA 1. This forms a cycle with no self-issued root.
		List<CCX509Certificate> cas = List.of(certificate(1, 2, new BasicConstraints(true)),
				certificate(2, 1, new BasicConstraints(true)));
		CCX509Certificate user = certificate(3, 1, null);
		// The timeout stops the test if path building loops around the cycle. The expected outcome
		// is an IllegalArgumentException from the constructor.
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertThrows(IllegalArgumentException.class, () -> new CertificationPath(user, cas)));
	}

	/** An unsigned certificate with these key identifiers; a path of them is marked as signature-checked. */
	private static CCX509Certificate certificate(int keyId, int issuerKeyId, BasicConstraints constraints) throws Exception {
		// The key identifiers are single bytes cast from the ints, so values above 127 wrap; the
		// tests use only 1 to 10.
		X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
		extensions.addExtension(X509Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(new byte[] {(byte) keyId}));
		extensions.addExtension(X509Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(new byte[] {(byte) issuerKeyId}));
		// A null constraints argument gives an end-entity certificate, with no basicConstraints
		// extension and a subject named "User n". Otherwise the extension is marked critical.
		if (constraints != null)
			extensions.addExtension(X509Extension.basicConstraints, true, constraints);
		AlgorithmIdentifier algorithm = new AlgorithmIdentifier(DSTUObjectIdentifiers.dstu4145_pb_le);
		V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
		tbs.setSerialNumber(new DERInteger(keyId));
		tbs.setSignature(algorithm);
		// The names follow the ids, so "CA n" as a subject matches "CA n" as an issuer. For
		// example, certificate(1, 10, …) is "CA 1" issued by "CA 10", the root.
		tbs.setIssuer(new X509Name("CN=CA " + issuerKeyId));
		tbs.setSubject(new X509Name("CN=" + (constraints == null ? "User " : "CA ") + keyId));
		// Validity runs from the epoch to 2,000,000,000,000 ms after it, so the path check does
		// not fail on dates.
		tbs.setStartDate(new Time(new Date(0)));
		tbs.setEndDate(new Time(new Date(2000000000000L)));
		// The public key is a single byte, which is never used because no signature is checked.
		tbs.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo(algorithm, new byte[] {4}));
		tbs.setExtensions(extensions.generate());
		ASN1EncodableVector certificate = new ASN1EncodableVector();
		certificate.add(tbs.generateTBSCertificate());
		certificate.add(algorithm);
		// The signature is a one-byte bit string of zero. Nothing checks it, because the paths are
		// marked as signature-valid.
		certificate.add(new DERBitString(new byte[] {0}));
		return new CCX509Certificate(new DERSequence(certificate).getEncoded());
	}

	private static int indexOf(byte[] haystack, byte[] needle) {
		// A brute-force search that returns the first match. The bound on i keeps i + j inside the
		// haystack.
		outer: for (int i = 0; i + needle.length <= haystack.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (haystack[i + j] != needle[j])
					continue outer;
			return i;
		}
		// Throwing AssertionError fails the calling test when the content is not found in the
		// encoding.
		throw new AssertionError("not found");
	}
}
