/*
 * Runs the library's PIN, key and OTP jobs end to end against a separate HSM process, which is
 * started once for the class and reports its port on its first output line. The shared config
 * points every job at that process. Tests that need other behaviour build a config for another
 * port: either a one-shot socket server that answers in pieces, or a port nobody listens on. PIN
 * blocks are made through the library itself, and some expected values come from local DES, so
 * results are checked against independent computation as well as against the HSM.
 */
package com.garvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.json.me.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The library's HSM jobs against the stand-in stubs/hsm/HsmStandIn.java, which holds keys in the clear. */
class HsmJobsTest {
	private static final String CARD = "4000001234567899";
	private static Process hsm;
	private static HSMConfig cfg;

	@BeforeAll
	static void startStandIn() throws Exception {
		// Launches the JDK's own java in source-file mode with port 0, so no build is needed and
		// any free port is taken; its stderr is inherited so the HSM's stack traces show in the
		// test output.
		hsm = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/hsm/HsmStandIn.java", "0")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// With port 0 the actual port is known only from this first line, so it must be read
		// before any job runs.
		int port = Integer.parseInt(new BufferedReader(new InputStreamReader(hsm.getInputStream())).readLine().trim());
		cfg = config(port);
	}

	// zmk is cZMK, and zpk_zmk is zpk_lmk encrypted under it
	private static HSMConfig config(int port) {
		return new HSMConfig("localhost", port, "1C1C1C1C1C1C1C1C", "1C1C1C1C1C1C1C1C", "BB3AE0212E76CF27", "2312478631902540", "AB1352FE46N9", "5875BF6D4A38F262", "6CE82F859659D98A", "53097074F9A629CE");
	}

	@AfterAll
	static void stopStandIn() {
		// The HSM's accept loop never ends by itself, so the process must be killed here.
		hsm.destroy();
	}

	private static String pinBlock(String zpkUnderZmk, String pin) throws Exception {
		JSONObject params = new JSONObject();
		params.put("ZPK", zpkUnderZmk);
		params.put("pin", pin);
		return new PINOffset(cfg, null, null).generateEncPINBlock(params);
	}

	/**
	 * Single DES in ECB with no padding, so the key must be 16 hex digits and the data a multiple
	 * of 8 bytes; the uppercase hex matches what the library returns.
	 */
	private static String encrypt(String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(key), "DES"));
		return HexFormat.of().withUpperCase().formatHex(cipher.doFinal(data));
	}

	@Test
	void generatedOffsetVerifiesUnderTheGivenZpk() throws Exception {
		// One offset digit is made per PIN digit, so a 6-digit PIN gives exactly 6 digits.
		String offset = new PINOffset(cfg, "123456", CARD).generate();
		assertTrue(offset.matches("\\d{6}"), offset);
		JSONObject zpk = new PINOffset(cfg, null, null).getZPK(cfg.getZmk());
		// A freshly generated ZPK is used: the blocks are made under its ZMK form while verify
		// gets its LMK form, and the wrong PIN differs only in the last digit.
		String right = pinBlock(zpk.getString("ZPK_ZMK"), "123456");
		String wrong = pinBlock(zpk.getString("ZPK_ZMK"), "123457");
		assertEquals("00", new PINOffset(cfg, right, CARD, offset, zpk.getString("ZPK_LMK")).verify());
		assertEquals("01", new PINOffset(cfg, wrong, CARD, offset, zpk.getString("ZPK_LMK")).verify());
	}

	@Test
	void zpkFromTheHsmDecryptsUnderTheClearZmk() throws Exception {
		PINOffset pinOffset = new PINOffset(cfg, null, null);
		JSONObject zpk = pinOffset.getZPK(cfg.getZmk());
		// The HSM keeps keys in the clear, so the ZPK it reports under the LMK is the clear ZPK,
		// and decrypting ZPK_ZMK under the ZMK must give it back.
		assertEquals(zpk.getString("ZPK_LMK"), pinOffset.getClearZPK_ZMK(zpk.getString("ZPK_ZMK")));
	}

	@Test
	void changedPinVerifiesWithTheNewOffset() throws Exception {
		String offset = new PINOffset(cfg, "123456", CARD).generate();
		JSONObject request = new JSONObject();
		request.put("ZPK", cfg.getZpk());
		request.put("DE2", CARD);
		request.put("DE52", pinBlock(cfg.getZpk_zmk(), "123456"));
		request.put("pinoffset", offset);
		String newPinBlock = pinBlock(cfg.getZpk_zmk(), "9876");
		request.put("newencpinblock", newPinBlock);
		// The old block must match the old offset before a new offset is made from the new 4-digit
		// PIN block.
		JSONObject result = new PINOffset(cfg, null, null).changePIN(request);
		assertEquals("00", result.getString("rc"));
		assertEquals("00", new PINOffset(cfg, newPinBlock, CARD, result.getString("pinoffset")).verify());

		// With 111111 as the old PIN, the old offset no longer matches, so the change fails with
		// rc 01 and a message in rm.
		request.put("DE52", pinBlock(cfg.getZpk_zmk(), "111111"));
		result = new PINOffset(cfg, null, null).changePIN(request);
		assertEquals("01", result.getString("rc"));
		assertTrue(result.has("rm"));
	}

	@Test
	void pinBlockGoesToTheSwitchInIsoFormatAndBack() throws Exception {
		StringWriter log = new StringWriter();
		// Captures everything the bsi-service-info logger writes at INFO during the round trip,
		// for the checks at the end.
		Appender appender = WriterAppender.createAppender(null, null, log, "test", false, true);
		appender.start();
		Logger logger = (Logger) LogManager.getLogger("bsi-service-info");
		logger.addAppender(appender);
		logger.setLevel(Level.INFO);
		String offset = new PINOffset(cfg, "123456", CARD).generate();
		String block = pinBlock(cfg.getZpk_zmk(), "123456");
		// Re-encrypts the block for the switch in ISO format 0; translate brings it back to the
		// same block, because DES in ECB is deterministic.
		String atSwitch = new PINOffset(cfg, block, CARD).translate2();
		// 06123456FFFFFFFF XOR 0000 and the account 000123456789
		assertEquals(encrypt(cfg.getSwZPK(), HexFormat.of().parseHex("06123457DCBA9876")), atSwitch);
		String back = new PINOffset(cfg, atSwitch, CARD).translate();
		assertEquals(block, back);
		assertEquals("00", new PINOffset(cfg, back, CARD, offset).verify());
		logger.removeAppender(appender);
		logger.setLevel(Level.ERROR);
		assertTrue(log.toString().contains("Request: "), log.toString());
		// CARD.substring(3, 15) is 000123456789, the account field mixed into the ISO block;
		// neither it nor the offset nor either block may appear in the logs.
		for (String secret : new String[] { CARD.substring(3, 15), offset, block, atSwitch })
			assertFalse(log.toString().contains(secret), secret);
	}

	@Test
	void offsetArrivingInPiecesIsReadWhole() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					// Reads the request through its two-byte length and discards it; only the
					// split reply matters.
					in.readFully(new byte[in.readUnsignedShort()]);
					// length 44 (0x00 ','), header, BL and 00 now; the offset 300 ms later
					socket.getOutputStream().write(("\0," + "0".repeat(27) + "1BL00").getBytes());
					Thread.sleep(300);
					// The offset 281354 arrives padded with F to 12 characters; createPIN must
					// return it without the padding.
					socket.getOutputStream().write("281354FFFFFF".getBytes());
				} catch (Exception e) {
				}
			}).start();
			JSONObject request = new JSONObject();
			request.put("ZPK", cfg.getZpk());
			request.put("DE2", CARD);
			request.put("DE52", pinBlock(cfg.getZpk_zmk(), "123456"));
			assertEquals("281354", new PINOffset(config(server.getLocalPort()), null, null).createPIN(request));
		}
	}

	@Test
	void otpMacIsVerified() throws Exception {
		String tak = "0123456789ABCDEF";
		JSONObject request = new JSONObject();
		request.put("TAK", tak);
		request.put("OTP", "12345678");
		// The 8 bytes of 12345678 form one block, so the MAC is that block under the TAK; its
		// first 8 hex digits are sent.
		request.put("MACHEX", encrypt(tak, "12345678".getBytes()).substring(0, 8));
		JSONObject response = new OTP(cfg).verifyOTP(request);
		assertEquals("00", response.getString("DE39"));
		assertEquals("Successful", response.getString("RESPMSG"));

		request.put("MACHEX", "00000000");
		response = new OTP(cfg).verifyOTP(request);
		assertEquals("01", response.getString("DE39"));
		assertEquals("Error", response.getString("RESPMSG"));

		// A request without OTP gives ZZ, the same code seen below when no HSM answers.
		request.remove("OTP");
		assertEquals("ZZ", new OTP(cfg).verifyOTP(request).getString("DE39"));
	}

	@Test
	void hsmErrorsAndNoHsmAreReported() throws Exception {
		JSONObject request = new JSONObject();
		request.put("ZPK", cfg.getZpk());
		request.put("DE2", CARD);
		// The block is encrypted under the switch ZPK rather than the request's ZPK, so no PIN can
		// be read from it and the HSM answers error 20.
		request.put("DE52", encrypt(cfg.getSwZPK(), HexFormat.of().parseHex("123456FFFFFFFFFF")));
		Exception e = assertThrows(Exception.class, () -> new PINOffset(cfg, null, null).createPIN(request));
		assertTrue(e.getMessage().endsWith("code: 20"), e.getMessage());

		int free;
		try (ServerSocket closed = new ServerSocket(0)) {
			// Closing the socket frees the port, so nothing listens there: generate throws, while
			// verifyOTP reports ZZ instead.
			free = closed.getLocalPort();
		}
		HSMConfig none = config(free);
		assertThrows(Exception.class, () -> new PINOffset(none, "123456", CARD).generate());
		JSONObject otp = new JSONObject();
		otp.put("TAK", "0123456789ABCDEF");
		otp.put("OTP", "12345678");
		otp.put("MACHEX", "00000000");
		assertEquals("ZZ", new OTP(none).verifyOTP(otp).getString("DE39"));
	}
}
