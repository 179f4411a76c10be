/*
 * Checks that MigrateNctxToPfx turns an NCTX key container into a PKCS#12 file that keeps the same
 * key ids, active key, certificates and private key values, and can sign and verify. It also
 * checks that a wrong password, a changed byte or a missing source file each end in an exception
 * and leave no PFX file behind. The container is built once for the class in container(), and
 * every test writes its files into the per-test temporary directory through nctxFile.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.CCX509FileContainerIO;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.NctxTestContainer;
import com.lorrivel.ccx509.core.KeyContainerFactory;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.CryptoContext;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrateNctxToPfxTest {

	/**
	 * Non-ASCII text encoded as UTF-8, so the signed bytes include multibyte characters.
	 */
	private static final byte[] DATA = "Документ для підпису".getBytes(StandardCharsets.UTF_8);

	private static NctxTestContainer nctx;

	@TempDir
	Path dir;

	@BeforeAll
	static void container() throws Exception {
		nctx = NctxTestContainer.create("Nctx User", "test-password");
	}

	/**
	 * Always writes to the same name, so a second call overwrites the first file and returns the
	 * same path.
	 */
	private String nctxFile(byte[] bytes) throws IOException {
		Path file = dir.resolve("user.nctx");
		Files.write(file, bytes);
		return file.toString();
	}

	@Test
	void migratedPfxHoldsTheSameKeysAndSigns() throws Exception {
		String pfxFile = dir.resolve("user.pfx").toString();
		MigrateNctxToPfx.migrate(nctxFile(nctx.bytes), pfxFile, nctx.password);

		// Opening the result through the generic factory proves that the written file is
		// recognised as PKCS#12 without being told its type.
		KeyMediaProvider pfx = KeyContainerFactory.getInstance(new CCX509FileContainerIO(pfxFile), nctx.password);
		assertTrue(pfx instanceof PfxContainer);
		assertEquals(Set.of(nctx.signatureKeyId, nctx.agreementKeyId), pfx.getPrivateKeyIds());
		assertEquals(nctx.signatureKeyId, pfx.get_active_key_id());
		// The container built by NctxTestContainer is expected to carry three certificates.
		assertEquals(3, pfx.get_certificate_list().size());

		// The source is read again independently, so the private keys can be compared value by
		// value.
		CryptoContext source = CryptoContext.getInstance(new ByteArrayInputStream(nctx.bytes), nctx.password);
		Map<KeyIdentifier, PrivateKeyWithId> migrated = new HashMap<>();
		for (PrivateKeyWithId key : ((PfxContainer) pfx).getPrivateKeys())
			migrated.put(key.getKeyId(), key);
		// A key id missing from the PFX makes migrated.get return null, and the test fails with an
		// exception instead of a false match.
		for (PrivateKeyWithId key : source.getPrivateKeys())
			assertEquals(key.getPrivateKey().getPrivateKey(), migrated.get(key.getKeyId()).getPrivateKey().getPrivateKey());

		SignatureProvider signer = pfx.init_sign(nctx.signatureKeyId);
		signer.update(DATA);
		byte[] signature = signer.generate_signature();
		SignatureProvider verifier = pfx.init_verify(pfx.get_certificate(nctx.signatureKeyId));
		verifier.update(DATA);
		assertTrue(verifier.verify_signature(signature));
		// Without reset the verifier would hash DATA followed by "changed", and the failed check
		// would not prove that the signature is bound to the data.
		verifier.reset();
		verifier.update("changed".getBytes(StandardCharsets.UTF_8));
		assertFalse(verifier.verify_signature(signature));
	}

	@Test
	void refusesWrongPasswordChangedDataAndMissingFileWithoutWritingPfx() throws Exception {
		Path pfxFile = dir.resolve("user.pfx");
		String file = nctxFile(nctx.bytes);
		assertThrows(CCX509InvalidPasswordException.class,
				() -> MigrateNctxToPfx.migrate(file, pfxFile.toString(), "wrong-password"));

		// A byte of the last section (the certificates) changed: the MAC over the sections fails.
		byte[] changed = nctx.bytes.clone();
		// Flips the lowest bit of the byte 40 positions from the end.
		changed[changed.length - 40] ^= 1;
		String changedFile = nctxFile(changed);
		CCX509InvalidKeyContainerException e = assertThrows(CCX509InvalidKeyContainerException.class,
				() -> MigrateNctxToPfx.migrate(changedFile, pfxFile.toString(), nctx.password));
		// Pins the error code the library reports for this failure.
		assertEquals(5, e.get_error_code());

		assertThrows(IOException.class,
				() -> MigrateNctxToPfx.migrate(dir.resolve("missing.nctx").toString(), pfxFile.toString(), nctx.password));
		// Checked once after all three failures, so a PFX written by any of them fails the test.
		assertFalse(Files.exists(pfxFile));
	}
}
