/*
 * Requests of any form other than the key-identifier one get an empty list with result code 0.
 * Each matching certificate is added once, in the order found, because the set keeps insertion
 * order and drops repeats.
 */
package stubs.ca;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.pkix.cmp.CertRequest;
import com.lorrivel.ccx509.core.pkix.cmp.CertRequestFactory;
import com.lorrivel.ccx509.core.pkix.cmp.CertRequestWithKeyId;
import com.lorrivel.ccx509.core.pkix.cmp.IITCMPCertListResponse;
import com.lorrivel.ccx509.core.utils.StreamUtils;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Stand-in for a CA's CMP certificate retrieval, in the form the library's IITCMPCertRequestor
 * sends and IITCMPCertListResponse reads: a request for the certificates of up to three subject
 * key identifiers (read with the library's CertRequestFactory) is answered with the certificates
 * the stand-in CA issued for those keys, and the CA's certificate when the request asks for the
 * chain, as a PKCS#7 certificate list after the marker 13 and the result code (1 found, 0 none).
 */
final class CertificateRetrieval {

	private static final int KEY_ID_LENGTH = 32;

	private final CaStandIn ca;

	CertificateRetrieval(CaStandIn ca) {
		this.ca = ca;
	}

	byte[] respond(byte[] request) throws Exception {
		CertRequest req = CertRequestFactory.getInstance(request);
		Set<CCX509Certificate> found = new LinkedHashSet<>();
		if (req instanceof CertRequestWithKeyId) {
			for (KeyIdentifier keyId : ((CertRequestWithKeyId) req).getIds()) {
				for (CCX509Certificate cert : ca.issued()) {
					// The request carries each identifier in a 32-byte slot.
					if (Arrays.equals(keyId.getBytes(), Arrays.copyOf(cert.getSubjectKeyID(), KEY_ID_LENGTH)))
						found.add(cert);
				}
			}
		}
		if (!found.isEmpty() && req.getRequestCertChain())
			found.add(ca.caCertificate());
		ASN1EncodableVector certs = new ASN1EncodableVector();
		for (CCX509Certificate cert : found)
			certs.add(cert.getCertificate());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		StreamUtils.writeInt32(body, 13);
		StreamUtils.writeInt32(body, found.isEmpty() ? 0 : 1);
		body.write(new ContentInfo(PKCSObjectIdentifiers.signedData, new SignedData(new DERSet(),
				new ContentInfo(PKCSObjectIdentifiers.data, null), new DERSet(certs), null, new DERSet())).getDEREncoded());
		return new ContentInfo(IITCMPCertListResponse.id_iit_cmp_response, new DEROctetString(body.toByteArray()))
				.getDEREncoded();
	}
}
