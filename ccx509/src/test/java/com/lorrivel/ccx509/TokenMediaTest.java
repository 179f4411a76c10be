/*
 * Tests the token media support against a softhsm2 token found by its label. They cover how slots
 * are listed, how the PIN is checked by sessions, contexts and active media, and a login as user
 * while the security officer is logged in. They also cover a key container that is generated,
 * rewritten, used for signing and deleted on the token, and certificate objects written and read
 * through raw sessions. findToken locates the token once, and every test reaches it through that
 * one address; io() opens a new CCX509SecureMediaIO on it each time.
 */
package com.lorrivel.ccx509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.gen.InitialKeyGenerator;
import com.lorrivel.ccx509.gen.NewKeyType;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.ca.CaStandIn;
import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import ua.lorrivel.scm.ScmMediaAddress;
import ua.lorrivel.scm.ScmMediaEnumerator;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmPKCS11Session;
import ua.lorrivel.scm.ScmPinCheckException;
import ua.lorrivel.scm.ScmSession;

/**
 * Key media on a PKCS#11 token: the softhsm2 token that .ci/softhsm-token initialises (label
 * "ccx509", PIN "1234") where softhsm2 looks for it (SOFTHSM2_CONF, else the system's
 * configuration), reached under the library name of MEDIA_AUTHOR. Without that token they fail.
 */
class TokenMediaTest {

	private static final String LABEL = "ccx509";
	private static final String PIN = "1234";
	/**
	 * Any PIN other than PIN will do, since the tests expect it to be refused.
	 */
	private static final String WRONG_PIN = "4321";

	private static ScmMediaAddress token;

	@BeforeAll
	static void findToken() {
		// If no listed medium has the label, every test fails with this message.
		token = ScmMediaEnumerator.getAllAvailable().stream()
				.filter(m -> LABEL.equals(m.getMediaInfo().get_label())).findFirst()
				.orElseThrow(() -> new AssertionError("No token labelled " + LABEL + ": run .ci/softhsm-token"));
	}

	private static CCX509SecureMediaIO io() {
		return new CCX509SecureMediaIO(token.getProvider(), token.getSlotId(), PIN);
	}

	private static List<String> texts(List<byte[]> encodings) {
		// ISO-8859-1 maps each byte to exactly one char, so equal encodings give equal strings.
		// Sorting makes the comparison independent of the order the token returns.
		return encodings.stream().map(b -> new String(b, StandardCharsets.ISO_8859_1)).sorted().collect(Collectors.toList());
	}

	@Test
	void theTokenIsListedWithItsMediaTypeAndSlotName() {
		List<String> names = ScmMediaEnumerator.getAllAvailable().stream()
				.map(m -> m.getSlotId().get_media_type() + " " + m.getSlotId().get_name()).collect(Collectors.toList());
		// Each listing entry is written as the media type followed by the slot name. The token
		// must appear under MEDIA_AUTHOR.
		assertTrue(names.contains(ScmMediaType.MEDIA_AUTHOR + " " + token.getSlotId().get_name()), names.toString());
		assertTrue(token.getSlotId().get_name().startsWith("SoftHSM slot ID"), token.getSlotId().get_name());
	}

	@Test
	void thePinLogsInAndAWrongPinIsRefused() throws Exception {
		ScmSession session = token.getProvider().open_session(token.getSlotId(), true);
		// The refused login leaves the session usable, since the correct PIN logs in right after.
		assertThrows(ScmPinCheckException.class, () -> session.login(WRONG_PIN));
		session.login(PIN);
		session.close();
		CCX509SecureMediaIO io = new CCX509SecureMediaIO(token.getProvider(), token.getSlotId(), WRONG_PIN);
		// The context's password is null because the PIN travels inside the IO. A wrong PIN there
		// is reported as CCX509InvalidPasswordException with error code 6.
		assertEquals(6, assertThrows(CCX509InvalidPasswordException.class,
				() -> new CCX509Context(new Properties(), io, null)).get_error_code());
		CCX509ActiveMediaIO active = new CCX509ActiveMediaIO(token, WRONG_PIN.toCharArray());
		assertThrows(CCX509InvalidPasswordException.class, active::login);
		active.close();
	}

	/** The user logs in while the security officer is logged in on the token. */
	@Test
	void theUserLogsInWhileTheSecurityOfficerIsLoggedIn() throws Exception {
		ScmPKCS11Session officer = (ScmPKCS11Session) token.getProvider().open_session(token.getSlotId(), false);
		ScmSession user = token.getProvider().open_session(token.getSlotId(), false);
		try {
			// Logs in as security officer through the raw PKCS#11 handle, with the same PIN.
			officer.get_p11().C_Login(officer.get_session_handle(), PKCS11Constants.CKU_SO, PIN.toCharArray());
			// Under PKCS#11, login state is shared by an application's sessions, so this user
			// login meets the officer's login; the test expects it to succeed anyway.
			user.login(PIN);
			user.logout();
		} finally {
			user.close();
			officer.close();
		}
	}

	/**
	 * The user's keys are generated into a new container on the token, the certificates issued
	 * for them are added (the container is written over), and a context opened over the token
	 * signs and verifies with them.
	 */
	@Test
	void aKeyContainerIsStoredOverwrittenAndDeletedOnTheTokenAndSigns() throws Exception {
		CaStandIn ca = TestPki.ca();
		CCX509SecureMediaIO io = io();
		// Any earlier container is deleted so generation starts from an empty container.
		io.invalidate_and_delete();
		List<byte[]> requests = new ArrayList<>();
		for (CCX509CertificationRequestInfo request : InitialKeyGenerator.generate(NewKeyType.SIGNATURE_AND_AGREEMENT,
				io, PIN, TestPki.requestParameters("Token User")))
			requests.add(request.get_bytes());
		// This records the container's size after key generation, before any certificate is added.
		int stored = io().get_input_stream().readAllBytes().length;

		CCX509Context ctx = TestPki.context(ca, io);
		ctx.addCertificate(new ByteArrayInputStream(ca.caCertificate().getEncoded()), true, true);
		for (byte[] request : requests)
			ctx.addCertificate(new ByteArrayInputStream(ca.issue(request).getEncoded()), false, true);
		ctx.actualizeNewKeys();
		ctx.close();
		// A larger container shows that the one stored on the token was written over with the
		// certificates.
		assertTrue(io().get_input_stream().readAllBytes().length > stored);

		byte[] data = "Договір на носії".getBytes(StandardCharsets.UTF_8);
		// A new context over a new IO reads the rewritten container back from the token.
		ctx = TestPki.context(ca, io());
		SignedDocument doc = ctx.create_signed_document(data);
		assertTrue(doc.sign(false));
		SignedDocument opened = ctx.open_signed_document(doc.get_encoded());
		assertArrayEquals(data, opened.get_content_data());
		assertTrue(opened.verify_signature(0));
		ctx.close();

		io.invalidate_and_delete();
		// Once the container is deleted, opening it for reading throws IOException.
		assertThrows(IOException.class, () -> io().get_input_stream());
	}

	/** Certificates are found by key id, or by issuer and serial; writing one again replaces it. */
	@Test
	void certificatesAreWrittenToTheTokenAndReadBack() throws Exception {
		ScmPKCS11Session session = (ScmPKCS11Session) token.getProvider().open_session(token.getSlotId(), false);
		session.login(PIN);
		PKCS11 p11 = session.get_p11();
		long handle = session.get_session_handle();
		// All certificate objects, up to 100 returned by one C_FindObjects call, are found and
		// destroyed, so the later list holds only what this test writes.
		p11.C_FindObjectsInit(handle, new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE)});
		long[] earlier = p11.C_FindObjects(handle, 100);
		p11.C_FindObjectsFinal(handle);
		for (long object : earlier)
			p11.C_DestroyObject(handle, object);

		CCX509Certificate first = TestPki.ca().caCertificate();
		CCX509Certificate second;
		// A second CA is started just for a certificate that differs from the first, and is closed
		// right after.
		try (CaStandIn other = CaStandIn.start(0, 0)) {
			second = other.caCertificate();
		}
		// second is written twice but expected once in the list: writing it again replaces the
		// object and does not add one.
		for (CCX509Certificate cert : List.of(first, second, second))
			session.write_certificate(cert.getDEREncoded(), cert.getSubjectKeyId().getBytes(),
					cert.getSubjectX500Principal().getEncoded(), cert.getIssuerX500Principal().getEncoded(),
					cert.getSerialNumber().toByteArray());
		assertEquals(texts(List.of(first.getDEREncoded(), second.getDEREncoded())), texts(session.read_certificate_list()));
		// With only a subject key id given, the certificate is found by that key id.
		assertArrayEquals(second.getDEREncoded(), session.read_certificate(second.getSubjectKeyId().getBytes(), null, null));
		// With the issuer and serial given and no key id, the certificate is found by those two.
		assertArrayEquals(first.getDEREncoded(), session.read_certificate(null,
				first.getIssuerX500Principal().getEncoded(), first.getSerialNumber().toByteArray()));
		// An unknown key id gives null, not an exception.
		assertNull(session.read_certificate(new byte[] {1, 2, 3}, null, null));
		session.logout();
		session.close();
	}

	/** No served PKCS#11 module has the vendor DSTU 4145 mechanisms that keys on active media need. */
	@Test
	void activeMediaStopAtTheVendorMechanismCheck() throws Exception {
		CCX509ActiveMediaIO io = new CCX509ActiveMediaIO(token, PIN.toCharArray());
		// Opening a context over active media fails at the check for the vendor mechanism; the
		// message names CKM_DSTU4145_WITH_GOST34311.
		CCX509InvalidKeyContainerException e = assertThrows(CCX509InvalidKeyContainerException.class,
				() -> new CCX509Context(new Properties(), io, null));
		assertEquals("Носій не підтримує потрібний алгоритм: CKM_DSTU4145_WITH_GOST34311.", e.getMessage());
		io.close();
	}
}
