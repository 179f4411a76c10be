/*
 * Known-answer tests of the GOST 34.311-95 hash with its default S-box. They include the empty
 * message, given either as bytes through Update and Final or directly through FinalEx.
 */
package com.ixrodor.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class G3411HashTest {

	private static String hash(String message) {
		G3411Hash hash = new G3411Hash();
		// Final comes after the last Update and before GetHash, and the digest is compared as
		// lowercase hex from DSTUUtils.toHex.
		hash.Update(message.getBytes(StandardCharsets.US_ASCII), 0, -1);
		hash.Final();
		return DSTUUtils.toHex(hash.GetHash());
	}

	@Test
	void knownAnswersWithTheDefaultSbox() {
		assertEquals("a34a53504d8ba070cb73a583146167a0a3c226d793440d9cea24465fe02251f2", hash("abc"));
		assertEquals("ab68a193346fd3e8d00865701ac06d591d18d57052470c51df7d71e0aaeb352a", hash("message digest"));
		assertEquals("317e4f627075d4897ef41380bcb8d48926d29ddafa5816da556543905d2237a9",
				hash("This is message, length=32 bytes"));
		assertEquals("da37bdf41145e39e34111775b40646e8059c2e969c1460bb98abccb26f0f76a5", hash(""));
	}

	@Test
	void emptyMessageGivenInBits() {
		G3411Hash hash = new G3411Hash();
		// FinalEx with no Update before it must give the same digest as hash(""), so both paths
		// agree on the empty message.
		hash.FinalEx(new byte[0], 0, 0);
		assertEquals("da37bdf41145e39e34111775b40646e8059c2e969c1460bb98abccb26f0f76a5", DSTUUtils.toHex(hash.GetHash()));
	}
}
