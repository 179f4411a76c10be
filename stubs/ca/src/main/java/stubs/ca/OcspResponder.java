/*
 * Each entry in the request is looked up by serial number. A certificate counts as known only if
 * its issuer-name hash, recomputed against the CA certificate, matches the one asked about. All
 * single responses share one thisUpdate time and carry no nextUpdate, and every revocation gives
 * the keyCompromise reason. The signature algorithm and the signature are taken from positions 1
 * and 2 of what the CA's signed method returns.
 */
package stubs.ca;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ocsp.OcspCertID;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import ply.bouncycastle.asn1.ocsp.CertID;
import ply.bouncycastle.asn1.ocsp.CertStatus;
import ply.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import ply.bouncycastle.asn1.ocsp.OCSPRequest;
import ply.bouncycastle.asn1.ocsp.OCSPResponse;
import ply.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import ply.bouncycastle.asn1.ocsp.Request;
import ply.bouncycastle.asn1.ocsp.ResponderID;
import ply.bouncycastle.asn1.ocsp.ResponseBytes;
import ply.bouncycastle.asn1.ocsp.ResponseData;
import ply.bouncycastle.asn1.ocsp.RevokedInfo;
import ply.bouncycastle.asn1.ocsp.SingleResponse;
import ply.bouncycastle.asn1.ocsp.TBSRequest;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.CRLReason;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;

/**
 * Stand-in for a CA's OCSP responder: for each certificate asked about, "good" when the stand-in
 * CA issued it and hasn't revoked it, "revoked" with the revocation time when it is on the CA's
 * list of revoked certificates, "unknown" otherwise. The response, signed with the CA's key and
 * named by its key identifier, carries the CA's certificate and each certificate asked about (as
 * the library's OCSP certificate source expects) and the request's nonce.
 */
final class OcspResponder {

	private final CaStandIn ca;

	OcspResponder(CaStandIn ca) {
		this.ca = ca;
	}

	byte[] respond(byte[] request) throws Exception {
		TBSRequest tbs = OCSPRequest.getInstance(ASN1Sequence.getInstance(request)).getTbsRequest();
		DERGeneralizedTime now = new DERGeneralizedTime(new Date());
		ASN1EncodableVector responses = new ASN1EncodableVector();
		ASN1EncodableVector certs = new ASN1EncodableVector();
		certs.add(ca.caCertificate().getCertificate());
		for (int i = 0; i < tbs.getRequestList().size(); i++) {
			CertID id = Request.getInstance(tbs.getRequestList().getObjectAt(i)).getReqCert();
			BigInteger serial = id.getSerialNumber().getPositiveValue();
			CCX509Certificate cert = ca.issued(serial);
			CertStatus status;
			if (cert == null || !Arrays.equals(id.getIssuerNameHash().getOctets(),
					OcspCertID.getInstance(cert, ca.caCertificate()).getIssuerNameHash().getOctets())) {
				status = new CertStatus(2, DERNull.INSTANCE);
			} else {
				Date revokedAt = ca.revokedAt(serial);
				status = revokedAt == null ? new CertStatus()
						: new CertStatus(new RevokedInfo(new DERGeneralizedTime(revokedAt), new CRLReason(CRLReason.keyCompromise)));
				certs.add(cert.getCertificate());
			}
			responses.add(new SingleResponse(id, status, now, null, null));
		}
		ResponseData data = new ResponseData(new ResponderID(new DEROctetString(ca.keyId().getBytes())), now,
				new DERSequence(responses), nonce(tbs.getRequestExtensions()));
		ASN1EncodableVector signed = ca.signed(data);
		BasicOCSPResponse basic = new BasicOCSPResponse(data, (AlgorithmIdentifier) signed.get(1),
				(DERBitString) signed.get(2), new DERSequence(certs));
		return new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL),
				new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(basic))).getDEREncoded();
	}

	/** The request's nonce extension alone, or null. */
	private static X509Extensions nonce(X509Extensions requestExtensions) {
		X509Extension nonce = requestExtensions == null ? null
				: requestExtensions.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce == null)
			return null;
		X509ExtensionsGenerator ext = new X509ExtensionsGenerator();
		ext.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, nonce.isCritical(), nonce.getValue().getOctets());
		return ext.generate();
	}
}
