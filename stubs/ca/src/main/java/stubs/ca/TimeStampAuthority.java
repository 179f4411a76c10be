/*
 * The constructor builds an in-memory PFX container and generates a signing key on the CA's curve.
 * It has the CA certify that key for time stamping, then opens a library context over the
 * container. respond uses that context under a lock to sign each TSTInfo, taking the token serial
 * from the CA's nextSerial, and close releases the context.
 */
package stubs.ca;

import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.cmp.PKIStatus;
import ply.bouncycastle.asn1.cmp.PKIStatusInfo;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.tsp.TSTInfo;
import ply.bouncycastle.asn1.tsp.TimeStampReq;
import ply.bouncycastle.asn1.tsp.TimeStampResp;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Stand-in for a time-stamp authority: it answers a time-stamp request with a token over the
 * request's message imprint and nonce, at the current time, signed by the library with the
 * TSA's own DSTU 4145 key, whose certificate (for time stamping) the stand-in CA issued; the
 * token carries that certificate when the request asks for it.
 */
final class TimeStampAuthority implements AutoCloseable {

	/** The stand-in's time-stamp policy, for requests that name none. */
	private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.9.4");

	private final CaStandIn ca;
	private final CCX509Context signer;

	TimeStampAuthority(CaStandIn ca) throws Exception {
		this.ca = ca;
		ByteArrayContainerIO io = new ByteArrayContainerIO();
		PfxContainer pfx = PfxContainer.createNew(io, CaStandIn.PASSWORD);
		PublicKeyWithKeyId key = pfx.generate_next_key(DSTUSignParams.getNamedInstance(CaStandIn.CURVE), KeyType.SIGNATURE);
		Vector<KeyPurposeId> purposes = new Vector<>();
		purposes.add(KeyPurposeId.id_kp_timeStamping);
		CCX509Certificate cert = ca.issue(new X509Name("CN=Stand-in TSA,O=Stand-in,C=UA"),
				CaStandIn.subjectPublicKeyInfo(key), CaStandIn.extensions(key, KeyUsage.digitalSignature, purposes));
		pfx.add_certificate(ca.caCertificate());
		pfx.add_certificate(cert);
		pfx.activate_key(cert);
		pfx.flush(true);
		signer = new CCX509Context(new Properties(), io, CaStandIn.PASSWORD);
	}

	synchronized byte[] respond(byte[] request) throws Exception {
		TimeStampReq req = TimeStampReq.getInstance(ASN1Sequence.getInstance(request));
		DERObjectIdentifier policy = req.getReqPolicy() != null ? req.getReqPolicy() : POLICY;
		TSTInfo info = new TSTInfo(policy, req.getMessageImprint(), new DERInteger(ca.nextSerial()),
				new DERGeneralizedTime(new Date()), null, null, req.getNonce(), null, null);
		SignedDocumentImpl token = SignedDocumentImpl.create(signer.getX509Mgr(), PKCSObjectIdentifiers.id_ct_TSTInfo,
				info.getDEREncoded());
		boolean withCertificate = req.getCertReq() != null && req.getCertReq().isTrue();
		token.sign(SignatureCreateOptions.getBuilder().embedCertificates(withCertificate
				? SignatureCreateOptions.EmbedOption.SIGNER_ONLY_CERT : SignatureCreateOptions.EmbedOption.NONE).build());
		return new TimeStampResp(new PKIStatusInfo(PKIStatus.granted),
				ContentInfo.getInstance(token.toASN1Object())).getDEREncoded();
	}

	@Override
	public void close() {
		signer.close();
	}
}
