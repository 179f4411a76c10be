package com.lorrivel.ccx509;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CCX509ContextTest {

	private static final byte[] DATA = "Документ для підпису".getBytes(StandardCharsets.UTF_8);

	private static TestPki.Ca ca;
	private static ByteArrayContainerIO userIo;

	@BeforeAll
	static void keys() throws Exception {
		ca = new TestPki.Ca("Test CA");
		userIo = TestPki.user(ca, "Test User");
	}

	@Test
	void contextOverGeneratedKeysSignsAndVerifies() throws Exception {
		CCX509Context ctx = TestPki.context(ca, userIo);
		SignedDocument doc = ctx.create_signed_document(DATA);
		assertTrue(doc.sign(false));

		SignedDocument opened = ctx.open_signed_document(doc.get_encoded());
		assertEquals(1, opened.get_signers_count());
		assertTrue(opened.verify_signature(0));
		ctx.close();
	}
}
