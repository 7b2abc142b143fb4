/*
 * Checks HostTools' host name, address lookups and IP validation on the machine running the tests,
 * and the message and toString formats of CodeException.
 */
package com.app.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.app.common.exception.CodeException;
import com.gw.common.utils.HostTools;
import com.gw.common.utils.HostTools.InvalidHostException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HostToolsTest {

	@Test
	void hostNameAddressesAndIps() throws Exception {
		assertFalse(HostTools.getHostName().isEmpty());
		assertTrue(Arrays.asList(HostTools.getAddress("localhost")).contains("127.0.0.1"));
		String[] ips = HostTools.getAllIP();
		// getAllIP must leave out the loopback address.
		assertFalse(Arrays.asList(ips).contains("127.0.0.1"));
		// getIP is only compared when the machine has exactly one such address.
		if (ips.length == 1) {
			assertEquals(ips[0], HostTools.getIP(ips[0]));
		}
		// A malformed address such as "300." must be rejected with InvalidHostException.
		assertThrows(InvalidHostException.class, () -> HostTools.getIP("300."));
		assertTrue(HostTools.getHost(false).length > 0);
	}

	@Test
	void codeExceptionText() {
		assertEquals("[1015] SERVER.x is not Online", new CodeException(1015, "SERVER.x is not Online").getMessage());
		// The no-argument constructor gives code 6003 with the text UnKnown.
		assertEquals("[6003] UnKnown", new CodeException().getMessage());
		assertTrue(new CodeException(7, "m").toString().startsWith("[7] m : \n    Exception by: { \n        by [7] m\n"));
	}
}
