/*
 * Drives the library's calls to a certificate authority's network services against a CaStandIn:
 * time-stamping, OCSP and CRL revocation, CMP certificate retrieval and LDAP certificate lookup. A
 * shared CA and Bob's context are built once before all tests. Each test then builds its own
 * signer context with extra settings, signs, and has Bob's context open and verify the result. A
 * test usually checks the passing case first and then one change that must fail: a foreign
 * timestamp, a revoked serial, a missing certificate or a wrong verification key.
 */
package com.lorrivel.ccx509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crl.CCX509CRLProvider;
import com.lorrivel.ccx509.core.crl.CRLFactory;
import com.lorrivel.ccx509.core.crl.CRLVerifier;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.OcspProvider;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import com.lorrivel.ccx509.gen.InitialKeyGenerator;
import com.lorrivel.ccx509.gen.NewKeyType;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.CRLReason;
import stubs.ca.CaStandIn;

/** The library's calls to a CA's services (TSA, OCSP, CRL, CMP, LDAP), answered by the CA stand-in. */
class CaServicesTest {

	/**
	 * UTF-8 bytes of Cyrillic text, so the signed content is multi-byte and not plain ASCII.
	 */
	private static final byte[] DATA = "Договір № 1".getBytes(StandardCharsets.UTF_8);

	/**
	 * Embeds only the signer's own certificate, so a verifier needs no directory lookup to find
	 * it.
	 */
	private static final SignatureCreateOptions WITH_CERTIFICATE = SignatureCreateOptions.getBuilder()
			.embedCertificates(SignatureCreateOptions.EmbedOption.SIGNER_ONLY_CERT).build();

	/**
	 * Set once in keys() and shared by every test; the tests that revoke or issue certificates all
	 * do it through this one CA.
	 */
	private static CaStandIn ca;
	private static ByteArrayContainerIO bobKeys;
	private static CCX509Context bob;

	@BeforeAll
	static void keys() throws Exception {
		ca = TestPki.ca();
		bobKeys = TestPki.user(ca, "Bob");
		// Bob's context is the verifier for most tests; its settings hold only the OCSP and CRL
		// addresses.
		bob = context(bobKeys);
	}

	/** A context over keys whose settings point at the stand-in's OCSP responder, and these settings. */
	private static CCX509Context context(ByteArrayContainerIO keys, String... settings) throws Exception {
		Properties cfg = new Properties();
		cfg.setProperty(CCX509Context.PROP_OCSP_SERVER, ca.ocspUrl());
		cfg.setProperty(CCX509Context.PROP_CRL_URL, ca.crlUrl());
		// Extra settings come as key/value pairs; an odd count makes settings[i + 1] run past the
		// end and throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < settings.length; i += 2)
			cfg.setProperty(settings[i], settings[i + 1]);
		return new CCX509Context(cfg, keys, TestPki.PASSWORD);
	}

	private static SignedDocumentImpl.SignerInfo signer(SignedDocument doc) {
		// The cast reaches the implementation's unauthenticated attributes, which the public
		// signer-info type does not expose; index 0 is the first and only signer.
		return (SignedDocumentImpl.SignerInfo) doc.get_signer_info(0);
	}

	@Test
	void signatureAndContentTimestampsVerifyAndATimestampOverOtherDataFails() throws Exception {
		// Asking the TSA to return its certificates puts the TSA's certificate in the token, which
		// the CN check below reads through getContentTimestamp().
		CCX509Context alice = context(TestPki.user(ca, "Alice"), CCX509Context.PROP_TSA_SERVER, ca.tsaUrl(),
				CCX509Context.PROP_TSA_REQUEST_CERTIFICATES, "true");
		SignatureCreateOptions stamped = SignatureCreateOptions.getBuilder()
				.embedCertificates(SignatureCreateOptions.EmbedOption.SIGNER_ONLY_CERT)
				.enableSignatureTimestamp(true).enableContentTimestamp(true).build();
		SignedDocument doc = alice.create_signed_document(DATA);
		assertTrue(doc.sign(stamped));

		// Both options fail when a timestamp is absent, so a signature without either one cannot
		// pass this verify.
		SignatureVerifyOptions bothTimestamps = SignatureVerifyOptions.getBuilder()
				.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT)
				.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT).build();
		SignedDocument opened = bob.open_signed_document(doc.get_encoded());
		CCX509SignerInfo signed = opened.get_signer_info(0);
		assertTrue(signed.verify(bothTimestamps));
		assertEquals(1, signed.getSignatureTimestamps().size());
		assertEquals("Stand-in TSA", signed.getContentTimestamp().getSignerInfo().get_signing_certificate_info().getCN());

		// The same signer's second signature carries the first one's signature timestamp.
		SignedDocument other = alice.create_signed_document("Договір № 2".getBytes(StandardCharsets.UTF_8));
		assertTrue(other.sign(WITH_CERTIFICATE));
		// The copied token was issued over the first document's signature value, so it does not
		// match the second document's signature.
		signer(other).getUnauthAttributes().add(
				signer(doc).getUnauthAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
		// Marks the signer info as changed after the attribute was added behind its back; the
		// encoding taken next must include the copied token for the verify below to see it.
		signer(other).setModified();
		CCX509SignerInfo mismatched = bob.open_signed_document(other.get_encoded()).get_signer_info(0);
		assertThrows(CCX509TimeStampException.class, () -> mismatched.verify(bothTimestamps));
		alice.close();
	}

	@Test
	void timestampReplyWithoutContentLengthIsReadWhole() throws Exception {
		// Passes the stand-in's TSA reply on chunked, its body sent a moment after the headers.
		HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		relay.createContext("/tsa", exchange -> {
			// The relay forwards the request body to the real TSA and reads its whole reply before
			// it answers the library.
			HttpURLConnection tsa = (HttpURLConnection) new URL(ca.tsaUrl()).openConnection();
			tsa.setDoOutput(true);
			try (OutputStream os = tsa.getOutputStream()) {
				os.write(exchange.getRequestBody().readAllBytes());
			}
			byte[] reply = tsa.getInputStream().readAllBytes();
			exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			// A length of 0 tells HttpServer to send the body chunked, so the reply carries no
			// Content-Length header.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream os = exchange.getResponseBody()) {
				// The pause sends the body well after the headers, so a client that reads only
				// what has already arrived gets nothing.
				Thread.sleep(300);
				os.write(reply);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that Thread.sleep cleared on being interrupted.
				Thread.currentThread().interrupt();
			}
		});
		relay.start();
		try {
			CCX509Context stamping = context(bobKeys, CCX509Context.PROP_TSA_SERVER, "http://"
					+ InetAddress.getLoopbackAddress().getHostAddress() + ":" + relay.getAddress().getPort() + "/tsa");
			SignedDocument doc = stamping.create_signed_document(DATA);
			assertTrue(doc.sign(SignatureCreateOptions.getBuilder()
					.embedCertificates(SignatureCreateOptions.EmbedOption.SIGNER_ONLY_CERT)
					.enableSignatureTimestamp(true).build()));
			// One signature timestamp parsed from the signed document shows the library read the
			// chunked reply through to its end.
			assertEquals(1, bob.open_signed_document(doc.get_encoded()).get_signer_info(0).getSignatureTimestamps().size());
			stamping.close();
		} finally {
			// Runs in finally, so the relay's server thread stops even when an assertion fails.
			relay.stop(0);
		}
	}

	@Test
	void revokedSignerIsRefusedAtTheOcspResponderAndListedInTheCrl() throws Exception {
		CCX509Context carol = context(TestPki.user(ca, "Carol"));
		CCX509Certificate carolCert = (CCX509Certificate) carol.getActiveCertInfo();
		SignedDocument doc = carol.create_signed_document(DATA);
		assertTrue(doc.sign(WITH_CERTIFICATE));
		// The signature passes while Carol's certificate is still good; the refusal that follows
		// comes only from the revocation.
		assertTrue(bob.open_signed_document(doc.get_encoded()).verify_signature(0));

		// Revoking changes only the CA's state; the same signed bytes are verified again, and this
		// time the OCSP answer refuses them.
		ca.revoke(carolCert.getSerialNumber());
		CCX509CertificateRevokedException refused = assertThrows(CCX509CertificateRevokedException.class,
				() -> bob.open_signed_document(doc.get_encoded()).verify_signature(0));
		assertArrayEquals(carolCert.getSubjectKeyID(), refused.get_certificate_info().getSubjectKeyID());
		assertEquals(CRLReason.keyCompromise, refused.get_reason_code());

		// Fetches the CRL from the address in Bob's configuration and checks its signature against
		// the CA known to Bob's certificate manager before trusting any entry.
		DSTUCrl crl = CRLFactory.getInstance(bob.getX509Mgr().getConfig().getCrlUrl());
		new CRLVerifier(bob.getX509Mgr()).verify(crl);
		CCX509CRLProvider revocations = new CCX509CRLProvider(crl);
		assertEquals(CRLReason.keyCompromise, revocations.checkCertificate(carolCert, new Date()).getRevocationReason());
		// A certificate that is not on the list gives null rather than a revocation entry.
		assertNull(revocations.checkCertificate((CCX509Certificate) bob.getActiveCertInfo(), new Date()));
		carol.close();
	}

	@Test
	void signerWithoutACertificateFetchesItByCmp() throws Exception {
		ByteArrayContainerIO keys = new ByteArrayContainerIO();
		byte[] signatureCertId = null;
		// Generates a signature key and an agreement key into an empty container, each with its
		// own certification request.
		for (CCX509CertificationRequestInfo request : InitialKeyGenerator.generate(NewKeyType.SIGNATURE_AND_AGREEMENT,
				keys, TestPki.PASSWORD, TestPki.requestParameters("Dan"))) {
			// The CA issues each certificate, but the certificates are never written into keys, so
			// the container holds keys without certificates.
			CCX509Certificate cert = ca.issue(request.get_bytes());
			if (request.getKeyType() == KeyType.SIGNATURE)
				signatureCertId = cert.getSubjectKeyID();
		}
		// Only the CMP address lets this context find its certificate; the check below proves that
		// the signature certificate fetched is the one issued.
		CCX509Context dan = context(keys, CCX509Context.PROP_CMP_SERVER_URL, ca.cmpUrl());
		assertArrayEquals(signatureCertId, dan.getActiveCertInfo().getSubjectKeyID());
		SignedDocument doc = dan.create_signed_document(DATA);
		assertTrue(doc.sign(WITH_CERTIFICATE));
		assertTrue(bob.open_signed_document(doc.get_encoded()).verify_signature(0));
		dan.close();
	}

	@Test
	void signatureWithoutItsSignersCertificateIsVerifiedWithOneFoundInLdap() throws Exception {
		CCX509Context erin = context(TestPki.user(ca, "Erin"));
		SignedDocument doc = erin.create_signed_document(DATA);
		// NONE leaves the signer's certificate out of the signature, so a verifier must find it by
		// some other route.
		assertTrue(doc.sign(SignatureCreateOptions.getBuilder().embedCertificates(SignatureCreateOptions.EmbedOption.NONE).build()));
		// Erin's context is closed before any verification, so the checks below get no help from
		// the signer's side.
		erin.close();
		assertThrows(CCX509CertificateNotFoundException.class,
				() -> bob.open_signed_document(doc.get_encoded()).verify_signature(0));

		// The same keys as Bob's, plus the LDAP address and base DN to search for certificates
		// that are missing.
		CCX509Context bobWithLdap = context(bobKeys, CCX509Context.PROP_LDAP_SERVER, ca.ldapUrl(),
				CCX509Context.PROP_LDAP_BASEDN, ca.ldapBaseDn());
		SignedDocument opened = bobWithLdap.open_signed_document(doc.get_encoded());
		assertTrue(opened.verify_signature(0));
		assertEquals("Erin", opened.get_signer_info(0).get_signing_certificate_info().getCN());
		bobWithLdap.close();
	}

	@Test
	void anOcspResponseVerifiedWithItsRespondersKeyDoesNotVerifyWithAnotherKey() throws Exception {
		CCX509Certificate bobCert = (CCX509Certificate) bob.getActiveCertInfo();
		// Bob's configuration gives the OCSP responder's address; the provider is closed once it
		// has the response.
		OcspProvider ocsp = new OcspProvider(bob.getX509Mgr().getConfig(), new CCX509Proxy());
		BasicOcspResponse response = ocsp.getCertificateStatus(bobCert, ca.caCertificate(), new Date(), true)
				.getOcspResponse();
		ocsp.close();
		// The response verifies only with the CA certificate that signed it; Bob's key, a valid
		// but different key, fails.
		assertTrue(response.verify(ca.caCertificate()));
		assertFalse(response.verify(bobCert));
	}
}
