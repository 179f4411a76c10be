package com.lorrivel.ccx509;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDHKeyPairGenerator;
import com.lorrivel.DSTU4145Core.DSTUDHPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUKeyPairGenerator;
import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.lorrivel.ccx509.core.ctx.CryptoContext;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.ctx.TCDSTUDomainParams;
import com.lorrivel.ccx509.core.gen.CertificateTemplateImpl;
import com.lorrivel.ccx509.core.gen.RequestAndCertGenHelper;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.ccx509.gen.InitialKeyGenerator;
import com.lorrivel.ccx509.gen.NewKeyType;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import javax.security.auth.x500.X500Principal;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERUTCTime;
import ply.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import ply.bouncycastle.asn1.ocsp.CertStatus;
import ply.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import ply.bouncycastle.asn1.ocsp.OCSPRequest;
import ply.bouncycastle.asn1.ocsp.OCSPResponse;
import ply.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import ply.bouncycastle.asn1.ocsp.Request;
import ply.bouncycastle.asn1.ocsp.ResponderID;
import ply.bouncycastle.asn1.ocsp.ResponseBytes;
import ply.bouncycastle.asn1.ocsp.ResponseData;
import ply.bouncycastle.asn1.ocsp.SingleResponse;
import ply.bouncycastle.asn1.ocsp.TBSRequest;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUDHAlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import ply.bouncycastle.asn1.x509.BasicConstraints;
import ply.bouncycastle.asn1.x509.ExtendedKeyUsage;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.TBSCertificateStructure;
import ply.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Keys and certificates for the tests, made by the library's own code: a root CA whose key is
 * generated in a new PFX container, and users whose keys and PKCS#10 requests come from
 * InitialKeyGenerator and whose certificates the CA issues from those requests.
 */
final class TestPki {

	static final String PASSWORD = "test-password";

	/** Named curve 0 (m = 163) keeps the tests fast. */
	static final int CURVE = 0;

	static final ASN1ObjectIdentifier SIGNATURE_PARAMS = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.9.1");
	static final ASN1ObjectIdentifier AGREEMENT_PARAMS = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.9.2");
	static final ASN1ObjectIdentifier PROFILE = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.9.3");

	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	/** A CA: its key in a PFX container and its self-signed certificate. */
	static final class Ca {
		final ByteArrayContainerIO io = new ByteArrayContainerIO();
		final PfxContainer pfx;
		final KeyIdentifier keyId;
		final CCX509Certificate cert;

		Ca(String commonName) throws Exception {
			pfx = PfxContainer.createNew(io, PASSWORD);
			PublicKeyWithKeyId key = pfx.generate_next_key(DSTUSignParams.getNamedInstance(CURVE), KeyType.SIGNATURE);
			keyId = key.getKeyId();
			X509ExtensionsGenerator ext = new X509ExtensionsGenerator();
			ext.addExtension(X509Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(keyId.getBytes()));
			ext.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(true));
			ext.addExtension(X509Extension.keyUsage, true,
					new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyCertSign | KeyUsage.cRLSign));
			Vector<KeyPurposeId> purposes = new Vector<>();
			purposes.add(new KeyPurposeId(DSTUObjectIdentifiers.id_kp_RA.getId()));
			purposes.add(new KeyPurposeId(DSTUObjectIdentifiers.id_kp_issuerStartCertificates.getId()));
			ext.addExtension(X509Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purposes));
			X509Name name = new X509Name("CN=" + commonName + ",O=Test,C=UA");
			SubjectPublicKeyInfo spki = RequestAndCertGenHelper.createSubjectPublicKeyInfo(
					DSTU4145AlgorithmIdentifier.getInstance(DSTUSignParams.getNamedInstance(CURVE), true), key.getPubKey());
			cert = sign(name, name, spki, ext);
			pfx.add_certificate(cert);
			pfx.activate_key(cert);
			pfx.flush(true);
		}

		/** Signs a certificate for subject with this CA's key; ext gets the authority key id. */
		CCX509Certificate sign(X509Name issuer, X509Name subject, SubjectPublicKeyInfo spki, X509ExtensionsGenerator ext)
				throws Exception {
			ext.addExtension(X509Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(keyId.getBytes()));
			V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
			gen.setSerialNumber(new DERInteger(BigInteger.valueOf(SERIAL.incrementAndGet())));
			gen.setIssuer(issuer);
			gen.setSubject(subject);
			gen.setStartDate(new DERUTCTime(new Date(System.currentTimeMillis() - 86_400_000L)));
			gen.setEndDate(new DERUTCTime(new Date(System.currentTimeMillis() + 365 * 86_400_000L)));
			gen.setSubjectPublicKeyInfo(spki);
			gen.setExtensions(ext.generate());
			SignatureProvider signer = pfx.init_sign(keyId);
			AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(signer.getAlgorithmOID());
			gen.setSignature(sigAlgId);
			TBSCertificateStructure tbs = gen.generateTBSCertificate();
			signer.update(tbs.getDEREncoded());
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(tbs);
			v.add(sigAlgId);
			v.add(new DERBitString(new DEROctetString(signer.generate_signature())));
			return CCX509Certificate.getInstance(new DERSequence(v));
		}

		private HttpServer ocspServer;

		/** The URL of this CA's OCSP responder on this machine, started on first use. */
		synchronized String ocspUrl() throws Exception {
			if (ocspServer == null) {
				ocspServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				ocspServer.createContext("/", exchange -> {
					byte[] response;
					try {
						response = ocspResponse(exchange.getRequestBody().readAllBytes());
					} catch (Exception e) {
						throw new java.io.IOException(e);
					}
					exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
					exchange.sendResponseHeaders(200, response.length);
					try (OutputStream os = exchange.getResponseBody()) {
						os.write(response);
					}
				});
				ocspServer.start();
			}
			return "http://" + ocspServer.getAddress().getHostString() + ":" + ocspServer.getAddress().getPort() + "/";
		}

		/** Answers "good" for every certificate asked about, signed with the CA's key. */
		byte[] ocspResponse(byte[] request) throws Exception {
			TBSRequest tbs = OCSPRequest.getInstance(ASN1Sequence.getInstance(request)).getTbsRequest();
			DERGeneralizedTime now = new DERGeneralizedTime(new Date());
			ASN1EncodableVector single = new ASN1EncodableVector();
			for (int i = 0; i < tbs.getRequestList().size(); i++) {
				Request r = Request.getInstance(tbs.getRequestList().getObjectAt(i));
				single.add(new SingleResponse(r.getReqCert(), new CertStatus(), now, null, null));
			}
			ResponseData data = new ResponseData(new ResponderID(new DEROctetString(keyId.getBytes())), now,
					new DERSequence(single), tbs.getRequestExtensions());
			SignatureProvider signer = pfx.init_sign(keyId);
			signer.update(data.getDEREncoded());
			BasicOCSPResponse basic = new BasicOCSPResponse(data, new AlgorithmIdentifier(signer.getAlgorithmOID()),
					new DERBitString(new DEROctetString(signer.generate_signature())), new DERSequence(cert.getCertificate()));
			return new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL),
					new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(basic))).getDEREncoded();
		}

		/** Issues a certificate with the subject, key and extensions of a PKCS#10 request. */
		CCX509Certificate issue(byte[] request) throws Exception {
			PKCS10CertificateRequest p10 = PKCS10CertificateRequest.getInstance(ASN1Sequence.getInstance(request));
			X509ExtensionsGenerator ext = new X509ExtensionsGenerator();
			X509Extensions requested = p10.get_requested_extensions();
			for (Enumeration<?> oids = requested.oids(); oids.hasMoreElements();) {
				DERObjectIdentifier oid = (DERObjectIdentifier) oids.nextElement();
				X509Extension e = requested.getExtension(oid);
				ext.addExtension(oid, e.isCritical(), e.getValue().getOctets());
			}
			return sign(new X509Name(cert.getCertificate().getSubject().toString()),
					p10.get_request_info().getSubject(), p10.get_subject_pki(), ext);
		}
	}

	private TestPki() {
	}

	/** The CA's certificate template: one profile, DSTU 4145 keys on CURVE for both key types. */
	static CertificateTemplateImpl template() {
		DSTU4145AlgorithmIdentifier algId = DSTU4145AlgorithmIdentifier.getInstance(
				DSTUSignParams.getNamedInstance(CURVE), true);
		LinkedHashMap<ASN1ObjectIdentifier, AlgorithmIdentifier> crypto = new LinkedHashMap<>();
		crypto.put(SIGNATURE_PARAMS, algId);
		crypto.put(AGREEMENT_PARAMS, algId);
		LinkedHashMap<ASN1ObjectIdentifier, CertificateTemplateImpl.ProfileDescriptor> profiles = new LinkedHashMap<>();
		profiles.put(PROFILE, new CertificateTemplateImpl.ProfileDescriptor(
				PROFILE, "test", SIGNATURE_PARAMS, AGREEMENT_PARAMS, null));
		return new CertificateTemplateImpl(crypto, profiles, new ArrayList<>(), null);
	}

	/** The parameters of a certificate request for commonName under the test template. */
	static CertificateRequestParameters requestParameters(String commonName) {
		CertificateTemplateImpl template = template();
		return CertificateRequestParameters.getBuilder()
				.setCertificateTemplate(template, template.getProfilesMap().get(PROFILE))
				.setSubjectName(new X500Principal("CN=" + commonName + ",O=Test,C=UA"))
				.build();
	}

	/** A context over io whose certificates are checked at the CA's OCSP responder. */
	static CCX509Context context(Ca ca, CCX509KeyContainerIO io) throws Exception {
		Properties cfg = new Properties();
		cfg.setProperty(CCX509Context.PROP_OCSP_SERVER, ca.ocspUrl());
		return new CCX509Context(cfg, io, PASSWORD);
	}

	/**
	 * A user's PFX container: signature and key agreement keys from InitialKeyGenerator, and the
	 * CA's certificates for their requests, added through the user's context.
	 */
	static ByteArrayContainerIO user(Ca ca, String commonName) throws Exception {
		ByteArrayContainerIO io = new ByteArrayContainerIO();
		Collection<CCX509CertificationRequestInfo> requests = InitialKeyGenerator.generate(
				NewKeyType.SIGNATURE_AND_AGREEMENT, io, PASSWORD, requestParameters(commonName));
		CCX509Context ctx = context(ca, io);
		ctx.addCertificate(new ByteArrayInputStream(ca.cert.getEncoded()), true, true);
		for (CCX509CertificationRequestInfo request : requests)
			ctx.addCertificate(new ByteArrayInputStream(ca.issue(request.get_bytes()).getEncoded()), false, true);
		ctx.actualizeNewKeys();
		ctx.close();
		return io;
	}

	/**
	 * A user's container of the older CryptoContext kind, for the older encryption of
	 * CCX509Context: a signature key and a Diffie-Hellman key (OLD_DH) under one key id, and the
	 * CA's certificate that carries the DH public key in its extension and a user id.
	 */
	static ByteArrayContainerIO legacyUser(Ca ca, String commonName) throws Exception {
		DSTUSecureRandom rnd = new DSTUSecureRandom();
		DSTUSignParams signParams = DSTUSignParams.getNamedInstance(CURVE);
		DSTUDHDomainParams dhParams = DSTUDHDomainParams.getNamedInstance(CURVE);
		KeyPair sig = new DSTUKeyPairGenerator(rnd).generate(signParams);
		KeyPair dh = new DSTUDHKeyPairGenerator(rnd).generate(dhParams);
		DSTUPublicKey sigPub = (DSTUPublicKey) sig.getPublic();
		DSTUDHPublicKey dhPub = (DSTUDHPublicKey) dh.getPublic();
		KeyIdentifier keyId = KeyIdentifier.getInstance(sigPub);
		byte[] userId = ByteBuffer.allocate(8).putLong(SERIAL.incrementAndGet()).array();

		CryptoContext container = new CryptoContext(new KeyIdentifier(userId));
		container.set_default_sign_params(new TCDSTUDomainParams(signParams));
		container.set_default_dh_params(new TCDSTUDomainParams(dhParams));
		container.add_new_keys(keyId, sigPub, (DSTUPrivateKey) sig.getPrivate(), dhPub, (DSTUDHPrivateKey) dh.getPrivate());
		ByteArrayContainerIO io = new ByteArrayContainerIO();
		try (OutputStream os = io.get_output_stream()) {
			container.write(os, PASSWORD);
		}

		X509ExtensionsGenerator ext = new X509ExtensionsGenerator();
		ext.addExtension(X509Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(keyId.getBytes()));
		ext.addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyAgreement));
		ext.addExtension(DSTUObjectIdentifiers.dstu_dh_ext_pubKey, false, new SubjectPublicKeyInfo(
				DSTUDHAlgorithmIdentifier.getInstance(dhParams), new DEROctetString(dhPub.getEncoded()).getDEREncoded()));
		ext.addExtension(DSTUObjectIdentifiers.id_cipher_UID, false, new DEROctetString(userId));
		SubjectPublicKeyInfo spki = RequestAndCertGenHelper.createSubjectPublicKeyInfo(
				DSTU4145AlgorithmIdentifier.getInstance(signParams, true), sigPub);
		CCX509Certificate cert = ca.sign(new X509Name(ca.cert.getCertificate().getSubject().toString()),
				new X509Name("CN=" + commonName + ",O=Test,C=UA"), spki, ext);

		CCX509Context ctx = context(ca, io);
		ctx.addCertificate(new ByteArrayInputStream(ca.cert.getEncoded()), true, true);
		ctx.addCertificate(new ByteArrayInputStream(cert.getEncoded()), false, true);
		ctx.actualizeNewKeys();
		ctx.close();
		return io;
	}
}
