package com.lorrivel.ccx509;

import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.CryptoContext;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.ctx.TCDSTUDomainParams;
import com.lorrivel.ccx509.core.gen.RequestAndCertGenHelper;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10Generator;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509Name;
import stubs.ca.CaStandIn;

/**
 * A key container of the library's own "nctx" format (CryptoContext), made by the library: a
 * DSTU 4145 signature key and a key-agreement key generated in the context, PKCS#10 requests
 * signed with them, the container written with a password, then reopened and the keys activated
 * with the certificates the CA stand-in issues for the requests.
 *
 * <p>As a program it writes such a container to a file for a try-out run of MigrateNctxToPfx:
 * {@code NctxTestContainer <nctx file> <password>}.
 */
public final class NctxTestContainer {

	/** The container's bytes, its password, the CA's certificate and the two keys' ids. */
	public final byte[] bytes;
	public final String password;
	public final CCX509Certificate caCert;
	public final KeyIdentifier signatureKeyId;
	public final KeyIdentifier agreementKeyId;

	private NctxTestContainer(byte[] bytes, String password, CCX509Certificate caCert,
			KeyIdentifier signatureKeyId, KeyIdentifier agreementKeyId) {
		this.bytes = bytes;
		this.password = password;
		this.caCert = caCert;
		this.signatureKeyId = signatureKeyId;
		this.agreementKeyId = agreementKeyId;
	}

	/** Makes the container for a user commonName under a new CA. */
	public static NctxTestContainer create(String commonName, String password) throws Exception {
		CaStandIn ca = TestPki.ca();
		DSTUSignParams params = DSTUSignParams.getNamedInstance(TestPki.CURVE);
		// The context is made under a fixed eight-byte identifier, so every container this method
		// makes carries the same one.
		CryptoContext ctx = new CryptoContext(new KeyIdentifier(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
		ctx.set_default_sign_params(new TCDSTUDomainParams(params));
		X509Name subject = new X509Name("CN=" + commonName + ",O=Test,C=UA");
		// The order of this array fixes the ids: ids[0] becomes signatureKeyId and ids[1] becomes
		// agreementKeyId in the constructor call at the end.
		KeyType[] types = {KeyType.SIGNATURE, KeyType.KEY_AGREEMENT};
		KeyIdentifier[] ids = new KeyIdentifier[types.length];
		byte[][] requests = new byte[types.length][];
		for (int i = 0; i < types.length; i++) {
			// Each key is generated inside ctx, and the request is signed by ctx under that key's
			// id; the key usage comes from the key's type.
			PublicKeyWithKeyId key = ctx.generate_next_key(params, types[i]);
			PKCS10CertificateRequest request = PKCS10Generator.generateRequest(ctx, subject,
					RequestAndCertGenHelper.generateKeyUsage(types[i]), new ArrayList<String>(),
					new X509Extensions(new Vector<Object>(), new Vector<Object>()), key.getKeyId(), key.getPubKey());
			// The request is stored in the context before the write below; requests[i] keeps its
			// DER bytes so the CA can issue a certificate for it later.
			ctx.add_certification_request(new CertificateRequestContainer(request, new Date()));
			ids[i] = key.getKeyId();
			requests[i] = request.getDEREncoded();
		}
		ByteArrayContainerIO io = new ByteArrayContainerIO();
		// The context is written with the password into io's in-memory buffer, which the reopened
		// context then reads.
		ctx.write(io.get_output_stream(), password);

		// Opened over io, the context writes itself back there on each activation.
		CryptoContext opened = new CryptoContext(io, password);
		// The CA's certificate is added before any key is activated with a certificate that the CA
		// issued.
		opened.addCertificate(ca.caCertificate(), true);
		for (byte[] request : requests)
			opened.activate_key(ca.issue(request));
		// io.getBytes() is read only after the activations, so it returns the container as the
		// last activation wrote it.
		return new NctxTestContainer(io.getBytes(), password, ca.caCertificate(), ids[0], ids[1]);
	}

	/**
	 * Files.write creates the file, or truncates an existing one, and then puts the container's
	 * bytes in it.
	 */
	public void write(Path file) throws Exception {
		Files.write(file, bytes);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: NctxTestContainer <nctx file> <password>");
			// A wrong argument count ends the program with status 2 before anything is created.
			System.exit(2);
		}
		NctxTestContainer nctx = create("Nctx User", args[1]);
		nctx.write(Path.of(args[0]));
		System.out.println("Signature key id:\t" + nctx.signatureKeyId);
		System.out.println("Agreement key id:\t" + nctx.agreementKeyId);
		TestPki.ca().close();
	}
}
