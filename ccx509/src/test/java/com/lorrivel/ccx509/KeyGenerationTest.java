/*
 * Tests key generation and key-container handling against a test CA built by TestPki. The tests
 * cover start certificates issued into new password-protected PFX files and then reopened, keys
 * made with a caller-chosen algorithm, container password changes, the round trip of a
 * PrivateKeyInfo encoding, and startup keys built from a template kept in a PFX. Most tests open a
 * context over the CA's keys or a user's container and close each context when done with it.
 */
package com.lorrivel.ccx509;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.gen.CertificateTemplateImpl;
import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;
import com.lorrivel.ccx509.core.pkcs.pkcs12.SecretBag;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;
import com.lorrivel.ccx509.gen.NewKeyType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import javax.security.auth.x500.X500Principal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERPrintableString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import stubs.ca.CaStandIn;

class KeyGenerationTest {

	/**
	 * The CA context issues a temporary start certificate signed by the CA and writes the new key
	 * into the file. Reopening that file as the container makes this certificate the active one,
	 * which the test checks by its subject key ID.
	 */
	@Test
	void startCertificateAndKeyGoToANewPfxThatOpensWithItsPasswordOnly(@TempDir Path dir) throws Exception {
		CaStandIn ca = TestPki.ca();
		CCX509Context caCtx = TestPki.context(ca, ca.caKeys());
		String file = dir.resolve("operator.pfx").toString();
		CCX509CertificateInfo startCert = caCtx.generateStartCertificate(NewKeyType.SIGNATURE,
				TestPki.requestParameters("Operator"), new CCX509FileContainerIO(file), TestPki.PASSWORD);
		caCtx.close();
		assertTrue(startCert.isTemporary());
		assertEquals(ca.caCertificate().getSubjectX500Principal(), startCert.getIssuerX500Principal());

		// The file's bytes are loaded into an in-memory container, so the reopened context reads a
		// copy rather than the file itself.
		CCX509Context reopened = TestPki.context(ca, new ByteArrayContainerIO(Files.readAllBytes(Path.of(file))));
		assertArrayEquals(startCert.getSubjectKeyID(), reopened.getActiveCertInfo().getSubjectKeyID());
		reopened.close();

		// A PFX can't tell a wrong password from damage: its MAC fails, error code 4.
		CCX509InvalidKeyContainerException refused = assertThrows(CCX509InvalidKeyContainerException.class,
				() -> new CCX509Context(new Properties(), new CCX509FileContainerIO(file), "wrong-password"));
		assertEquals(4, refused.get_error_code());
	}

	@Test
	void theKeyIsMadeWithTheChosenKeyGenerationAlgorithm(@TempDir Path dir) throws Exception {
		// This is a different named parameter set from TestPki.CURVE, so the base point order
		// checked at the end shows which set the key was actually made on.
		DSTUSignParams chosen = DSTUSignParams.getNamedInstance(TestPki.CURVE + 1);
		AlgorithmIdentifier algId = DSTU4145AlgorithmIdentifier.getInstance(chosen, true);
		KeyGenAlgorithm keyGenAlgorithm = new KeyGenAlgorithm() {
			public AlgorithmIdentifier getAlgId() { return algId; }
			public ASN1ObjectIdentifier getAlgorithmOid() { return algId.getAlgorithm(); }
			public int getKeyLength() { return 0; }
		};
		CertificateTemplateImpl template = TestPki.template();
		// The template is bound to its named profile, and the map gives the chosen algorithm for
		// signature keys.
		CertificateRequestParameters params = CertificateRequestParameters.getBuilder()
				.setCertificateTemplate(template, template.getProfilesMap().get(TestPki.PROFILE), Map.of(KeyType.SIGNATURE, keyGenAlgorithm))
				.setSubjectName(new X500Principal("CN=Chosen,O=Test,C=UA")).build();
		CaStandIn ca = TestPki.ca();
		CCX509Context caCtx = TestPki.context(ca, ca.caKeys());
		CCX509CertificateInfo startCert = caCtx.generateStartCertificate(NewKeyType.SIGNATURE, params,
				new CCX509FileContainerIO(dir.resolve("chosen.pfx").toString()), TestPki.PASSWORD);
		caCtx.close();
		// The casts require the start certificate to be a CCX509Certificate that holds a
		// DSTUPublicKey.
		assertEquals(chosen.getBasePointOrder(), ((DSTUPublicKey) ((CCX509Certificate) startCert).getPublicKey()).getParams().getBasePointOrder());
	}

	@Test
	void theContainerPasswordChangesOnlyWithTheCurrentPassword() throws Exception {
		CaStandIn ca = TestPki.ca();
		ByteArrayContainerIO io = TestPki.user(ca, "Operator");
		CCX509Context ctx = TestPki.context(ca, io);
		// A wrong current password must fail with a key-container exception before the correct one
		// is tried on the same context.
		assertThrows(CCX509KeyContainerException.class,
				() -> ctx.changeContainerPassword("wrong-password", "new-password"));
		ctx.changeContainerPassword(TestPki.PASSWORD, "new-password");
		ctx.close();
		// The bytes are taken after close and given to a fresh context, so opening with the new
		// password shows the change was written back into io.
		new CCX509Context(new Properties(), new ByteArrayContainerIO(io.getBytes()), "new-password").close();
	}

	@Test
	void aPrivateKeyInfoWithAttributesAndAPublicKeyDecodesToTheSameEncoding() throws Exception {
		// This builds a private key info with version 1, the algorithm, the private key octets,
		// implicit [0] attributes carrying a local key ID, and an implicit [1] bit-string public
		// key. Matching bytes after decoding prove that both optional fields are parsed and
		// re-encoded in order.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(1));
		v.add(new AlgorithmIdentifier(TestPki.SIGNATURE_PARAMS));
		v.add(new DEROctetString(new byte[] { 1, 2, 3 }));
		v.add(new DERTaggedObject(false, 0, new DERSet(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId,
				new DERSet(new DEROctetString(new byte[] { 4, 5 }))))));
		v.add(new DERTaggedObject(false, 1, new DERBitString(new byte[] { 6, 7 })));
		byte[] encoded = new DERSequence(v).getEncoded();
		assertArrayEquals(encoded, PrivateKeyInfo.getInstance(encoded).getEncoded());
	}

	@Test
	void startupKeysAreRequestedFromTheTemplateWithSignedRequests() throws Exception {
		ByteArrayContainerIO templateIo = new ByteArrayContainerIO();
		// The template is stored as a secret bag in a PFX with its own password, and flush writes
		// it out so that templateIo's bytes hold it.
		PfxContainer templatePfx = PfxContainer.createNew(templateIo, "12345678");
		templatePfx.addSecret(new SecretBag(CertificateTemplateImpl.id_certTemplate, TestPki.template()));
		templatePfx.flush(true);

		Properties subject = new Properties();
		subject.setProperty(StartupKeysGenerator.COMMON_NAME, "Петренко Петро");
		subject.setProperty(StartupKeysGenerator.GIVEN_NAME, "Петро");
		subject.setProperty(StartupKeysGenerator.SURNAME, "Петренко");
		subject.setProperty(StartupKeysGenerator.LOCALITY_NAME, "Київ");
		subject.setProperty(StartupKeysGenerator.STATE_OR_PROVINCE_NAME, "Київ");
		subject.setProperty(StartupKeysGenerator.COUNTRY_NAME, "UA");
		subject.setProperty(StartupKeysGenerator.PASSPORT, "AB 123456");
		ByteArrayContainerIO keys = new ByteArrayContainerIO();
		// The template is read from a copy of those bytes, the new keys go into keys under
		// TestPki.PASSWORD, and the certification request comes back encoded.
		byte[] request = StartupKeysGenerator.generate_startup_keys(subject,
				new ByteArrayContainerIO(templateIo.getBytes()), keys, TestPki.PASSWORD);

		assertTrue(StartupKeysGenerator.verify_cert_request_sig(request));
		CCX509CertificationRequestInfo info = CCX509Context.openCertificationRequest(request);
		assertEquals("Петренко Петро", info.getCN());
		assertEquals(KeyType.SIGNATURE, info.getKeyType());
		// A passport number of letters, digits and a space is a PrintableString.
		assertTrue(new String(request, ISO_8859_1).contains(new String(new DERPrintableString("AB 123456").getEncoded(), ISO_8859_1)));
		assertTrue(info.getKeyUsage()[CCX509SubjectInfo.digitalSignature]);
		// Flipping the low bit of the middle byte alters the signed data, so the signature check
		// must now fail.
		byte[] changed = request.clone();
		changed[changed.length / 2] ^= 1;
		assertFalse(StartupKeysGenerator.verify_cert_request_sig(changed));

		CaStandIn ca = TestPki.ca();
		CCX509Context ctx = TestPki.context(ca, keys);
		Collection<CCX509CertificationRequestInfo> pending = ctx.getCertificationRequests();
		// The container made by the startup generator is expected to hold exactly two pending
		// certification requests.
		assertEquals(2, pending.size());
		ctx.close();
	}
}
