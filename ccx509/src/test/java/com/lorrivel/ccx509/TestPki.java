package com.lorrivel.ccx509;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDHKeyPairGenerator;
import com.lorrivel.DSTU4145Core.DSTUDHPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUKeyPairGenerator;
import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.lorrivel.ccx509.core.ctx.CryptoContext;
import com.lorrivel.ccx509.core.ctx.TCDSTUDomainParams;
import com.lorrivel.ccx509.core.gen.CertificateTemplateImpl;
import com.lorrivel.ccx509.core.gen.RequestAndCertGenHelper;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.ccx509.gen.InitialKeyGenerator;
import com.lorrivel.ccx509.gen.NewKeyType;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import javax.security.auth.x500.X500Principal;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUDHAlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import ply.bouncycastle.asn1.x509.X509Name;
import stubs.ca.CaStandIn;
import ua.lorrivel.scm.ScmMediaAddress;
import ua.lorrivel.scm.ScmMediaEnumerator;
import ua.lorrivel.scm.ScmProvider;
import ua.lorrivel.scm.ScmSession;
import ua.lorrivel.scm.ScmSlotId;

/**
 * Keys and certificates for the tests, made by the library's own code: users whose keys and
 * PKCS#10 requests come from InitialKeyGenerator and whose certificates the CA stand-in issues
 * from those requests. The tests of the other modules take it from this module's test jar.
 *
 * <p>{@code TestPki <CA stand-in URL> <common name> <PFX file>} writes a user's PFX container
 * (password {@link #PASSWORD}) whose certificates the running CA stand-in issued; with a token's
 * label and PIN in place of the file, a key container on that token ({@link #main}).
 */
public final class TestPki {

	public static final String PASSWORD = CaStandIn.PASSWORD;

	/** Named curve 0 (m = 163) keeps the tests fast. */
	static final int CURVE = 0;

	/**
	 * These are lookup keys for the template: the first two name its crypto entries and PROFILE
	 * names its only profile.
	 */
	static final ASN1ObjectIdentifier SIGNATURE_PARAMS = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.9.1");
	static final ASN1ObjectIdentifier AGREEMENT_PARAMS = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.9.2");
	static final ASN1ObjectIdentifier PROFILE = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.9.3");

	/**
	 * Seeded from the clock and advanced once per legacyUser call. Being atomic, concurrent calls
	 * still each get a distinct user id.
	 */
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	/**
	 * This field is null until ca() first runs, and it is read and set only inside the
	 * synchronized ca().
	 */
	private static CaStandIn ca;

	/**
	 * The CA of the tests: the CA stand-in, started once on free loopback ports; its OCSP responder
	 * is the one the tests' contexts ask.
	 */
	public static synchronized CaStandIn ca() throws Exception {
		// synchronized makes concurrent first callers start only one CA; every later call returns
		// that same instance.
		if (ca == null)
			ca = CaStandIn.start(0, 0);
		return ca;
	}

	private TestPki() {
	}

	/** The CA's certificate template: one profile, DSTU 4145 keys on CURVE for both key types. */
	static CertificateTemplateImpl template() {
		// One algorithm identifier, on curve CURVE, serves both the signature entry and the
		// agreement entry.
		DSTU4145AlgorithmIdentifier algId = DSTU4145AlgorithmIdentifier.getInstance(
				DSTUSignParams.getNamedInstance(CURVE), true);
		LinkedHashMap<ASN1ObjectIdentifier, AlgorithmIdentifier> crypto = new LinkedHashMap<>();
		crypto.put(SIGNATURE_PARAMS, algId);
		crypto.put(AGREEMENT_PARAMS, algId);
		LinkedHashMap<ASN1ObjectIdentifier, CertificateTemplateImpl.ProfileDescriptor> profiles = new LinkedHashMap<>();
		// The profile refers to the crypto entries by their keys: SIGNATURE_PARAMS for the
		// signature key and AGREEMENT_PARAMS for the agreement key.
		profiles.put(PROFILE, new CertificateTemplateImpl.ProfileDescriptor(
				PROFILE, "test", SIGNATURE_PARAMS, AGREEMENT_PARAMS, null));
		return new CertificateTemplateImpl(crypto, profiles, new ArrayList<>(), null);
	}

	/** The parameters of a certificate request for commonName under the test template. */
	static CertificateRequestParameters requestParameters(String commonName) {
		CertificateTemplateImpl template = template();
		// The profile is taken back out of the template's own profile map under PROFILE, so the
		// builder gets the template together with one of its profiles.
		return CertificateRequestParameters.getBuilder()
				.setCertificateTemplate(template, template.getProfilesMap().get(PROFILE))
				.setSubjectName(new X500Principal("CN=" + commonName + ",O=Test,C=UA"))
				.build();
	}

	/** A context over io whose certificates are checked at the CA's OCSP responder. */
	public static CCX509Context context(CaStandIn ca, CCX509KeyContainerIO io) throws Exception {
		return context(ca.ocspUrl(), io);
	}

	private static CCX509Context context(String ocspUrl, CCX509KeyContainerIO io) throws Exception {
		Properties cfg = new Properties();
		// The OCSP server is the only property set; certificates are checked at that URL.
		cfg.setProperty(CCX509Context.PROP_OCSP_SERVER, ocspUrl);
		return new CCX509Context(cfg, io, PASSWORD);
	}

	/** The CA's answer to a PKCS#10 request: the certificate's encoding. */
	private interface Issuer {
		/**
		 * This abstraction lets user() and tokenUser() run against the in-process CA or, in main,
		 * against an HTTP endpoint.
		 */
		byte[] issue(byte[] request) throws Exception;
	}

	/**
	 * A user's PFX container: signature and key agreement keys from InitialKeyGenerator, and the
	 * CA's certificates for their requests, added through the user's context.
	 */
	public static ByteArrayContainerIO user(CaStandIn ca, String commonName) throws Exception {
		ByteArrayContainerIO io = new ByteArrayContainerIO();
		// The lambda turns the issued certificate into its encoding. The list of certificates
		// returned by user() is not needed here.
		user(ca.ocspUrl(), ca.caCertificate().getEncoded(), request -> ca.issue(request).getEncoded(), commonName, io, PASSWORD);
		return io;
	}

	/**
	 * A user's key container on a token (CCX509SecureMediaIO, under the token's PIN), made as
	 * {@link #user(CaStandIn, String)} makes one; the user's certificates are also written to the
	 * token as certificate objects, which are read without the PIN.
	 */
	public static void tokenUser(CaStandIn ca, ScmProvider provider, ScmSlotId slot, String pin, String commonName)
			throws Exception {
		tokenUser(ca.ocspUrl(), ca.caCertificate().getEncoded(), request -> ca.issue(request).getEncoded(), commonName,
				provider, slot, pin);
	}

	private static void tokenUser(String ocspUrl, byte[] caCertificate, Issuer issuer, String commonName,
			ScmProvider provider, ScmSlotId slot, String pin) throws Exception {
		CCX509SecureMediaIO io = new CCX509SecureMediaIO(provider, slot, pin);
		// Any container already on the token is deleted first, so key generation starts from an
		// empty container.
		io.invalidate_and_delete();
		ScmSession session = provider.open_session(slot, false);
		// A logged-in session is used to write the certificates as separate token objects, next to
		// the key container.
		session.login(pin);
		for (byte[] encoded : user(ocspUrl, caCertificate, issuer, commonName, io, pin)) {
			CCX509Certificate cert = new CCX509Certificate(encoded);
			// Each certificate is stored with its subject key id, subject, issuer and serial.
			// TokenMediaTest finds certificates by the key id, or by the issuer and serial.
			session.write_certificate(encoded, cert.getSubjectKeyId().getBytes(),
					cert.getSubjectX500Principal().getEncoded(), cert.getIssuerX500Principal().getEncoded(),
					cert.getSerialNumber().toByteArray());
		}
		// The session logs out before it is closed.
		session.logout();
		session.close();
	}

	/** Generates the user's keys into io and adds their certificates; answers the certificates. */
	private static List<byte[]> user(String ocspUrl, byte[] caCertificate, Issuer issuer, String commonName,
			CCX509KeyContainerIO io, String password) throws Exception {
		// This generates both keys into io under password and returns one PKCS#10 request for each
		// key.
		Collection<CCX509CertificationRequestInfo> requests = InitialKeyGenerator.generate(
				NewKeyType.SIGNATURE_AND_AGREEMENT, io, password, requestParameters(commonName));
		CCX509Context ctx = context(ocspUrl, io);
		// The CA's certificate goes in first, with the first flag true; the user's certificates
		// follow with it false.
		ctx.addCertificate(new ByteArrayInputStream(caCertificate), true, true);
		List<byte[]> certificates = new ArrayList<>();
		for (CCX509CertificationRequestInfo request : requests) {
			certificates.add(issuer.issue(request.get_bytes()));
			// The certificate just issued is the last element of the list.
			ctx.addCertificate(new ByteArrayInputStream(certificates.get(certificates.size() - 1)), false, true);
		}
		// actualizeNewKeys runs only after all the issued certificates are in, and the context is
		// then closed so it writes the container.
		ctx.actualizeNewKeys();
		ctx.close();
		return certificates;
	}

	/** POSTs body (or GETs, when null) to url and answers the response body. */
	private static byte[] http(String url, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Writing a body switches HttpURLConnection from its default GET to POST.
		if (body != null) {
			conn.setDoOutput(true);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(body);
			}
		}
		// getInputStream throws IOException on an HTTP error status, so a failed call to the CA
		// ends main with that exception.
		try (InputStream is = conn.getInputStream()) {
			return is.readAllBytes();
		}
	}

	/**
	 * {@code TestPki <CA URL> <name> <PFX file>}, or {@code TestPki <CA URL> <name> <token label>
	 * <PIN>} for a key container on the token (found by its label, as ScmMediaEnumerator lists it).
	 */
	public static void main(String[] args) throws Exception {
		String ca = args[0];
		byte[] caCertificate = http(ca + "/ca.cer", null);
		Issuer issuer = request -> http(ca + "/issue", request);
		// With four or more arguments, args[2] is the token's label and args[3] its PIN; otherwise
		// args[2] is the PFX file.
		if (args.length > 3) {
			ScmMediaAddress token = ScmMediaEnumerator.getAllAvailable().stream()
					.filter(m -> args[2].equals(m.getMediaInfo().get_label())).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("No token labelled " + args[2]));
			tokenUser(ca + "/ocsp", caCertificate, issuer, args[1], token.getProvider(), token.getSlotId(), args[3]);
			System.out.println("#. " + token.getSlotId().get_name() + ": " + args[1] + ", PIN " + args[3]);
			return;
		}
		ByteArrayContainerIO io = new ByteArrayContainerIO();
		user(ca + "/ocsp", caCertificate, issuer, args[1], io, PASSWORD);
		// The container is written to the file only after user() has closed its context, so the
		// file holds the final bytes.
		Files.write(Paths.get(args[2]), io.getBytes());
		System.out.println(args[2] + ": " + args[1] + ", password " + PASSWORD);
	}

	/**
	 * A user's container of the older CryptoContext kind, for the older encryption of
	 * CCX509Context: a signature key and a Diffie-Hellman key (OLD_DH) under one key id, and the
	 * CA's certificate that carries the DH public key in its extension and a user id.
	 */
	static ByteArrayContainerIO legacyUser(CaStandIn ca, String commonName) throws Exception {
		// One random source feeds both key-pair generators.
		DSTUSecureRandom rnd = new DSTUSecureRandom();
		DSTUSignParams signParams = DSTUSignParams.getNamedInstance(CURVE);
		DSTUDHDomainParams dhParams = DSTUDHDomainParams.getNamedInstance(CURVE);
		KeyPair sig = new DSTUKeyPairGenerator(rnd).generate(signParams);
		KeyPair dh = new DSTUDHKeyPairGenerator(rnd).generate(dhParams);
		DSTUPublicKey sigPub = (DSTUPublicKey) sig.getPublic();
		DSTUDHPublicKey dhPub = (DSTUDHPublicKey) dh.getPublic();
		// The key id comes from the signature public key. Both key pairs are stored under it, and
		// the certificate carries it as its subject key id.
		KeyIdentifier keyId = KeyIdentifier.getInstance(sigPub);
		// The user id is the counter as eight big-endian bytes. It becomes both the container's
		// identifier and the certificate's id_cipher_UID extension.
		byte[] userId = ByteBuffer.allocate(8).putLong(SERIAL.incrementAndGet()).array();

		CryptoContext container = new CryptoContext(new KeyIdentifier(userId));
		container.set_default_sign_params(new TCDSTUDomainParams(signParams));
		container.set_default_dh_params(new TCDSTUDomainParams(dhParams));
		container.add_new_keys(keyId, sigPub, (DSTUPrivateKey) sig.getPrivate(), dhPub, (DSTUDHPrivateKey) dh.getPrivate());
		ByteArrayContainerIO io = new ByteArrayContainerIO();
		// try-with-resources closes the output stream before the container is opened again through
		// a context below.
		try (OutputStream os = io.get_output_stream()) {
			container.write(os, PASSWORD);
		}

		X509ExtensionsGenerator ext = new X509ExtensionsGenerator();
		ext.addExtension(X509Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(keyId.getBytes()));
		ext.addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyAgreement));
		// The DH public key goes into the certificate as a SubjectPublicKeyInfo extension, with
		// its encoding wrapped in an octet string.
		ext.addExtension(DSTUObjectIdentifiers.dstu_dh_ext_pubKey, false, new SubjectPublicKeyInfo(
				DSTUDHAlgorithmIdentifier.getInstance(dhParams), new DEROctetString(dhPub.getEncoded()).getDEREncoded()));
		ext.addExtension(DSTUObjectIdentifiers.id_cipher_UID, false, new DEROctetString(userId));
		SubjectPublicKeyInfo spki = RequestAndCertGenHelper.createSubjectPublicKeyInfo(
				DSTU4145AlgorithmIdentifier.getInstance(signParams, true), sigPub);
		// The CA issues this certificate straight from the subject name, key info and extensions;
		// no PKCS#10 request is involved.
		CCX509Certificate cert = ca.issue(new X509Name("CN=" + commonName + ",O=Test,C=UA"), spki, ext);

		// Then comes the same sequence as in user(): add the CA's certificate, add the user's
		// certificate, actualize the keys, close.
		CCX509Context ctx = context(ca, io);
		ctx.addCertificate(new ByteArrayInputStream(ca.caCertificate().getEncoded()), true, true);
		ctx.addCertificate(new ByteArrayInputStream(cert.getEncoded()), false, true);
		ctx.actualizeNewKeys();
		ctx.close();
		return io;
	}
}
