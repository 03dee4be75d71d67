/*
 * Checks that an encrypted PIN block is computed locally from the clear ZPK and PIN, with no HSM
 * reply involved.
 */
package com.garvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.me.JSONObject;
import org.junit.jupiter.api.Test;

class PINOffsetTest {

	@Test
	void encryptedPinBlockIsMadeLocallyUnderTheClearZpk() throws Exception {
		// the sample config of PINOffset.main, pointed at this machine: no HSM is asked
		HSMConfig hsmConfig = new HSMConfig("localhost", 9191, "1c1c1c1c1c1c1c1c", "4228E17481C29A47", "BB3AE0212E76CF27", "2312478631902540", "AB1352FE46N9", "72BDEE7B9BB39266", "6CE82F859659D98A", "53097074F9A629CE");
		JSONObject params = new JSONObject();
		params.put("ZPK", "6CE82F859659D98A");
		params.put("pin", "123456");
		// The expected hex is the fixed result for this ZPK and the PIN 123456.
		assertEquals("6352165FE23DA607", new PINOffset(hsmConfig, null, null).generateEncPINBlock(params));
	}
}
