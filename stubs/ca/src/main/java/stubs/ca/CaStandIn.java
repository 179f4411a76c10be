/*
 * Answers the library's CA calls from one in-memory CA. The constructor makes the CA key and
 * certificate first, then the TSA, OCSP and CMP handlers that read from it, and registers the HTTP
 * paths only after that. issue, revoke and crl share the issued and revoked maps and the one key
 * container, and signed is synchronized around that container's signer.
 */
package stubs.ca;

import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.gen.RequestAndCertGenHelper;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERUTCTime;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import ply.bouncycastle.asn1.x509.BasicConstraints;
import ply.bouncycastle.asn1.x509.CRLReason;
import ply.bouncycastle.asn1.x509.ExtendedKeyUsage;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.Time;
import ply.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import ply.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Stand-in for the services of a certification authority that the library calls (a CA's own
 * servers can't be had here): one program on this machine that serves over HTTP a time-stamp
 * authority, an OCSP responder, CMP certificate retrieval, the CA's certificate, its CRL and the
 * JSON CA list that SJWSA reads, and an LDAP directory of its certificates on a second port.
 * Its CA and TSA keys and certificates are made with the library; every answer is computed from
 * the request and from the CA's lists of issued and revoked certificates.
 *
 * <p>{@code CaStandIn <http port> [<ldap port>]} (the LDAP port defaults to the HTTP port + 1)
 * prints the library's settings that point at it. Beside the services it takes, as a CA's
 * registration desk would, a PKCS#10 request by POST to /issue (answering the certificate) and a
 * certificate serial number in decimal by POST to /revoke. Tests start it in-process with
 * {@link #start(int, int)} and use its Java entry points.
 */
public final class CaStandIn implements AutoCloseable {

	/** The password of the stand-in's key containers. */
	public static final String PASSWORD = "stand-in";

	/** Named curve 0 (m = 163) keeps the keys small and fast. */
	static final int CURVE = 0;

	private static final X509Name NAME = new X509Name("CN=Stand-in CA,O=Stand-in,C=UA");

	private final AtomicLong serials = new AtomicLong(System.currentTimeMillis());
	private final Map<BigInteger, CCX509Certificate> issued = new ConcurrentHashMap<>();
	private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<>();
	private final LdapDirectory ldap;
	private final ByteArrayContainerIO caKeys = new ByteArrayContainerIO();
	private final PfxContainer pfx;
	private final KeyIdentifier keyId;
	private final AlgorithmIdentifier signatureAlgorithm;
	private final CCX509Certificate cert;
	private final TimeStampAuthority tsa;
	private final HttpServer http;
	private final String host = InetAddress.getLoopbackAddress().getHostAddress();

	private CaStandIn(int httpPort, int ldapPort) throws Exception {
		ldap = new LdapDirectory(ldapPort);
		pfx = PfxContainer.createNew(caKeys, PASSWORD);
		PublicKeyWithKeyId key = pfx.generate_next_key(DSTUSignParams.getNamedInstance(CURVE), KeyType.SIGNATURE);
		keyId = key.getKeyId();
		signatureAlgorithm = new AlgorithmIdentifier(pfx.init_sign(keyId).getAlgorithmOID());
		Vector<KeyPurposeId> purposes = new Vector<>();
		purposes.add(new KeyPurposeId(DSTUObjectIdentifiers.id_kp_RA.getId()));
		purposes.add(new KeyPurposeId(DSTUObjectIdentifiers.id_kp_issuerStartCertificates.getId()));
		X509ExtensionsGenerator ext = extensions(key, KeyUsage.digitalSignature | KeyUsage.keyCertSign | KeyUsage.cRLSign, purposes);
		ext.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(true));
		cert = issue(NAME, subjectPublicKeyInfo(key), ext);
		pfx.add_certificate(cert);
		pfx.activate_key(cert);
		pfx.flush(true);
		tsa = new TimeStampAuthority(this);

		OcspResponder ocsp = new OcspResponder(this);
		CertificateRetrieval cmp = new CertificateRetrieval(this);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		serve("/ocsp", "application/ocsp-response", ocsp::respond);
		serve("/tsa", "application/timestamp-reply", tsa::respond);
		serve("/cmp", "application/octet-stream", cmp::respond);
		serve("/ca.cer", "application/pkix-cert", request -> cert.getEncoded());
		serve("/ca.crl", "application/pkix-crl", request -> crl());
		serve("/ca.json", "application/json", request -> caList().getBytes(StandardCharsets.UTF_8));
		serve("/issue", "application/pkix-cert", request -> issue(request).getEncoded());
		serve("/revoke", "text/plain", request -> {
			revoke(new BigInteger(new String(request, StandardCharsets.US_ASCII).trim()));
			return request;
		});
		http.start();
	}

	/** Starts the stand-in on these ports of the loopback address; 0 takes a free port. */
	public static CaStandIn start(int httpPort, int ldapPort) throws Exception {
		return new CaStandIn(httpPort, ldapPort);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1 || args.length > 2) {
			System.err.println("Usage: CaStandIn <http port> [<ldap port>]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		CaStandIn ca = start(port, args.length > 1 ? Integer.parseInt(args[1]) : port + 1);
		System.out.println("CA stand-in: " + ca.cert.getSubjectX500Principal() + ", serial " + ca.cert.getSerialNumber());
		System.out.println("OCSP=" + ca.ocspUrl());
		System.out.println("TSA=" + ca.tsaUrl());
		System.out.println("CRL=" + ca.crlUrl());
		System.out.println("CMPServerUrl=" + ca.cmpUrl());
		System.out.println("LDAPServer=" + ca.ldapUrl());
		System.out.println("LDAPBaseDN=" + LdapDirectory.BASE_DN);
		System.out.println("Certificates=" + ca.caCertificateUrl());
		System.out.println("iitCaConfigUrl=" + ca.caListUrl());
	}

	@Override
	public void close() {
		http.stop(0);
		ldap.close();
		tsa.close();
	}

	public String ocspUrl() {
		return url("/ocsp");
	}

	public String tsaUrl() {
		return url("/tsa");
	}

	public String crlUrl() {
		return url("/ca.crl");
	}

	public String caCertificateUrl() {
		return url("/ca.cer");
	}

	public String caListUrl() {
		return url("/ca.json");
	}

	/** CMP over HTTP in the library's own scheme: its http URLs are read as plain certificate lists. */
	public String cmpUrl() {
		return "iitcmp://" + host + ":" + http.getAddress().getPort() + "/cmp";
	}

	public String ldapUrl() {
		return "ldap://" + host + ":" + ldap.port();
	}

	public String ldapBaseDn() {
		return LdapDirectory.BASE_DN;
	}

	private String url(String path) {
		return "http://" + host + ":" + http.getAddress().getPort() + path;
	}

	public CCX509Certificate caCertificate() {
		return cert;
	}

	/** A copy of the CA's key container (password {@link #PASSWORD}), for a context that acts as the CA. */
	public ByteArrayContainerIO caKeys() {
		return new ByteArrayContainerIO(caKeys.getBytes());
	}

	/** Issues a certificate with the subject, key and requested extensions of a PKCS#10 request. */
	public CCX509Certificate issue(byte[] request) throws Exception {
		PKCS10CertificateRequest p10 = PKCS10CertificateRequest.getInstance(ASN1Sequence.getInstance(request));
		X509ExtensionsGenerator ext = new X509ExtensionsGenerator();
		X509Extensions requested = p10.get_requested_extensions();
		for (Enumeration<?> oids = requested.oids(); oids.hasMoreElements();) {
			DERObjectIdentifier oid = (DERObjectIdentifier) oids.nextElement();
			X509Extension e = requested.getExtension(oid);
			ext.addExtension(oid, e.isCritical(), e.getValue().getOctets());
		}
		// Subject, key and extensions are copied without checking the PKCS#10 signature, which a
		// CA verifies before it issues a certificate.
		return issue(p10.get_request_info().getSubject(), p10.get_subject_pki(), ext);
	}

	/**
	 * Issues a certificate for subject and key, valid from a day ago for a year, with ext and the
	 * CA's key identifier; it goes on the list of issued certificates and into the directory.
	 */
	public CCX509Certificate issue(X509Name subject, SubjectPublicKeyInfo key, X509ExtensionsGenerator ext)
			throws Exception {
		ext.addExtension(X509Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(keyId.getBytes()));
		V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
		BigInteger serial = nextSerial();
		gen.setSerialNumber(new DERInteger(serial));
		gen.setIssuer(NAME);
		gen.setSubject(subject);
		gen.setStartDate(new DERUTCTime(new Date(System.currentTimeMillis() - 86_400_000L)));
		gen.setEndDate(new DERUTCTime(new Date(System.currentTimeMillis() + 365 * 86_400_000L)));
		gen.setSubjectPublicKeyInfo(key);
		gen.setExtensions(ext.generate());
		gen.setSignature(signatureAlgorithm);
		CCX509Certificate issuedCert = CCX509Certificate.getInstance(new DERSequence(signed(gen.generateTBSCertificate())));
		issued.put(serial, issuedCert);
		ldap.add(issuedCert);
		return issuedCert;
	}

	/** Puts the certificate with this serial number on the CA's list of revoked certificates. */
	public void revoke(BigInteger serial) {
		revoked.putIfAbsent(serial, new Date());
	}

	/** The certificate this CA issued with the serial number, or null. */
	CCX509Certificate issued(BigInteger serial) {
		return issued.get(serial);
	}

	Collection<CCX509Certificate> issued() {
		return issued.values();
	}

	/** When the certificate with this serial number was revoked, or null. */
	Date revokedAt(BigInteger serial) {
		return revoked.get(serial);
	}

	KeyIdentifier keyId() {
		return keyId;
	}

	/** A new serial number for a certificate, a CRL or a time-stamp token. */
	BigInteger nextSerial() {
		return BigInteger.valueOf(serials.incrementAndGet());
	}

	/** tbs, the CA's signature algorithm and the CA's signature of tbs. */
	synchronized ASN1EncodableVector signed(ASN1Encodable tbs) throws Exception {
		ASN1EncodableVector signed = new ASN1EncodableVector();
		signed.add(tbs);
		signed.add(signatureAlgorithm);
		SignatureProvider signer = pfx.init_sign(keyId);
		signer.update(tbs.getDEREncoded());
		signed.add(new DERBitString(new DEROctetString(signer.generate_signature())));
		return signed;
	}

	/** The CA's CRL as of now: every revoked serial, signed with the CA's key. */
	private byte[] crl() throws Exception {
		V2TBSCertListGenerator gen = new V2TBSCertListGenerator();
		gen.setSignature(signatureAlgorithm);
		gen.setIssuer(NAME);
		Date now = new Date();
		gen.setThisUpdate(new Time(now));
		gen.setNextUpdate(new Time(new Date(now.getTime() + 86_400_000L)));
		for (Map.Entry<BigInteger, Date> entry : revoked.entrySet())
			gen.addCRLEntry(new DERInteger(entry.getKey()), new Time(entry.getValue()), CRLReason.keyCompromise);
		X509ExtensionsGenerator ext = new X509ExtensionsGenerator();
		ext.addExtension(X509Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(keyId.getBytes()));
		ext.addExtension(X509Extension.cRLNumber, false, new DERInteger(nextSerial()));
		gen.setExtensions(ext.generate());
		return new DERSequence(signed(gen.generateTBSCertList())).getDEREncoded();
	}

	/** The JSON CA list of SJWSA's iitCaConfigUrl: this CA's name and its OCSP responder. */
	private String caList() {
		return String.format("[{\"issuerCNs\":[\"%s\"],\"ocspAccessPointAddress\":\"%s\"}]",
				NAME.getValues(X509Name.CN).get(0), ocspUrl().substring("http://".length()));
	}

	/** The extensions of a new key's certificate: its key identifier, key usage and purposes. */
	static X509ExtensionsGenerator extensions(PublicKeyWithKeyId key, int keyUsage, Vector<KeyPurposeId> purposes) {
		X509ExtensionsGenerator ext = new X509ExtensionsGenerator();
		ext.addExtension(X509Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(key.getKeyId().getBytes()));
		ext.addExtension(X509Extension.keyUsage, true, new KeyUsage(keyUsage));
		ext.addExtension(X509Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purposes));
		return ext;
	}

	static SubjectPublicKeyInfo subjectPublicKeyInfo(PublicKeyWithKeyId key) throws Exception {
		return RequestAndCertGenHelper.createSubjectPublicKeyInfo(
				DSTU4145AlgorithmIdentifier.getInstance(DSTUSignParams.getNamedInstance(CURVE), true), key.getPubKey());
	}

	/** An answer computed from a request's body. */
	private interface Answer {
		byte[] to(byte[] request) throws Exception;
	}

	private void serve(String path, String contentType, Answer answer) {
		http.createContext(path, exchange -> {
			byte[] body;
			int status = 200;
			try {
				body = answer.to(exchange.getRequestBody().readAllBytes());
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
				body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", status == 200 ? contentType : "text/plain");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
	}
}
