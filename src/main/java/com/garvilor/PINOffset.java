/*
 * Drives PIN operations on the HSM: creating a PIN value from a clear PIN, changing it, verifying
 * a PIN block against an offset, and translating a PIN block between two keys. Each JSON-taking
 * method builds a fixed-layout command string and sends it through the one HSMSocket. The string
 * starts with a 28-character header from a per-instance sequence counter. Each method reads a
 * two-character reply code at positions 30 and 31. The no-argument methods generate, translate,
 * translate2 and verify wrap the constructor values in a JSON object and call those methods.
 * generate alone also fetches a key from the HSM and DES-encrypts the PIN block locally before
 * sending it.
 */
package com.garvilor;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.me.JSONObject;

public class PINOffset {

	private static Logger logger = LogManager.getLogger("bsi-service-info");

	private final int _headerlen = 28;
	private HSMConfig hsmConfig;
	private HSMSocket hSMSocket;
	/**
	 * Starts at 1 and grows by one for each command this instance builds. Separate instances each
	 * restart at 1, so headers repeat across instances.
	 */
	private long sequence = 1;
	/**
	 * Holds a clear PIN for generate, but translate, translate2 and verify pass it on as DE52.
	 */
	private String pin;
	private String cardNumber;
	private String pinOffset;
	private String zpk;
	
	/**
	 * pinOffset and zpk stay null, so verifyPIN falls back to the configured zpk_lmk.
	 */
	public PINOffset(HSMConfig hsmConfig, String pin, String cardNumber) {
		this.pin = pin;
		this.cardNumber = cardNumber;
		this.hsmConfig = hsmConfig;
		this.hSMSocket = new HSMSocket(hsmConfig.getHost(), hsmConfig.getPort());
	}


	public PINOffset(HSMConfig hsmConfig, String pin, String cardNumber, String pinOffset) {
		this.pin = pin;
		this.cardNumber = cardNumber;
		this.hsmConfig = hsmConfig;
		this.pinOffset = pinOffset;
		this.hSMSocket = new HSMSocket(hsmConfig.getHost(), hsmConfig.getPort());
	}


	/**
	 * The extra zpk replaces the configured key in verifyPIN only.
	 */
	public PINOffset(HSMConfig hsmConfig, String pin, String cardNumber, String pinOffset, String zpk) {
		this.pin = pin;
		this.cardNumber = cardNumber;
		this.hsmConfig = hsmConfig;
		this.pinOffset = pinOffset;
		this.zpk = zpk;
		this.hSMSocket = new HSMSocket(hsmConfig.getHost(), hsmConfig.getPort());
	}

	/**
	 * Left-pads with zeros to 28 characters. An empty argument takes the next sequence value, so
	 * the first call yields 27 zeros then 1. Headers longer than 28 come back unchanged.
	 */
	private String getheader(String header) {
		if (header.isEmpty()) {
			header = this.sequence++ + "";
		}
		if (header.length() < this._headerlen) {
			for (int i = header.length(); i < this._headerlen; i++) {
				header = "0" + header;
			}
		}
		return header;
	}

	/**
	 * Turns each pair of hex digits into one byte, high digit first, so "1F" becomes 0x1F. The
	 * input must have even length: for an odd one, charAt reads past the end and throws.
	 */
	private byte[] hex2Byte (String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }



    /**
     * Decrypts hex data under a single DES key in ECB mode without padding. Returns the first 8
     * result bytes as 16 uppercase hex digits. The data must be a multiple of 16 hex digits or
     * doFinal throws IllegalBlockSizeException. The key must yield at least 8 bytes or DESKeySpec
     * throws InvalidKeyException.
     */
    private String decDes (String key, String data) throws Exception {
		try {
	        DESKeySpec dks = new DESKeySpec(hex2Byte(key));
	        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
	        SecretKey skey = skf.generateSecret(dks);
	        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
	        cipher.init(Cipher.DECRYPT_MODE, skey);
			byte[] decrypted = cipher.doFinal(hex2Byte(data));
	        StringBuilder sb = new StringBuilder(8);
			for(int i = 0; i < 8; i++){
				sb.append(String.format("%02x", decrypted[i]));
			}
	        return sb.toString().toUpperCase();
		} catch (Exception e) {
			logger.error("An error occurred on decDes()");
			e.printStackTrace();
			throw e;
    	}

	}

	/**
	 * Hex string of a byte array, or null when the array is null or empty.
	 */
	public static String byte2Hex(byte[] ba) {
		if ((ba == null) || (ba.length == 0))
			return null;
		StringBuffer sb = new StringBuffer(ba.length * 2);

		for (int x = 0; x < ba.length; x++) {
			// Prefixing 0 and keeping the last two characters pads small values, so 0x0A gives
			// "0a" and 0xFF gives "ff"; output is lowercase.
			String hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

			sb.append(hexNumber.substring(hexNumber.length() - 2));
		}
		return sb.toString();
	}

    /**
     * Encrypts a hex block under single DES in ECB mode without padding and returns uppercase hex.
     * The block must be a multiple of 16 hex digits. An empty block encrypts to an empty array, so
     * byte2Hex returns null and toUpperCase throws NullPointerException.
     */
    private String encDes(String Key, String pin) throws Exception {
    	try {
			DESKeySpec key_spec = new DESKeySpec(hex2Byte(Key));
			SecretKeySpec DESKey = new SecretKeySpec(key_spec.getKey(),"DES");
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, DESKey);
			byte[] encrypted = cipher.doFinal(hex2Byte(pin));
			return byte2Hex(encrypted).toUpperCase();
    	} catch (Exception e) {
			logger.error("An error occurred on enc3Des()");
			e.printStackTrace();
			throw e;
    	}
    }
	
    /**
     * Sends command IA with the given key and requires reply code 00. From the reply it takes the
     * 16 characters at positions 32 to 47 as ZPK_ZMK and those at 48 to 63 as ZPK_LMK. A null or
     * empty reply, or any other code, is raised as an Exception. A reply shorter than 64
     * characters throws StringIndexOutOfBoundsException.
     */
    public JSONObject getZPK(String ZMK_LMK) throws Exception
    {
    	String hsmReq = null;
    	try {    		
    		hsmReq = getheader("");
    		hsmReq = hsmReq.concat("IA");
    		hsmReq = hsmReq.concat(ZMK_LMK);
    		
    		logger.info("Get ZPK from HSM");
    		logger.info("Request: " + hsmReq);
    		String hsmResp = this.hSMSocket.sendCommand(hsmReq);
    		logger.info("Response: " + hsmResp);
    		if (hsmResp == null || hsmResp.isEmpty())
    			throw new Exception("HSM response invalid: " + hsmResp);
    		String rc = hsmResp.substring(30, 32);
    		if (!"00".equals(rc))
    			throw new Exception("Failed to get ZPK, HSM response code: " + rc);
    		
    		JSONObject result = new JSONObject();
    		result.put("ZPK_ZMK", hsmResp.substring(32, 48));
    		result.put("ZPK_LMK", hsmResp.substring(48, 64));
    		logger.info("ZPK: " + result.toString());
    		return result;
    	} catch (Exception e) {
			logger.error("An error occurred on getZPK()");
			e.printStackTrace();
			throw e;
    	}
    	
    }
    
    
    /**
     * Decrypts a ZPK_ZMK value with the configured cZMK, giving the clear key as 16 hex digits.
     */
    public String getClearZPK_ZMK(String ZPK_ZMK) throws Exception
    {
    	return decDes(hsmConfig.getcZMK(), ZPK_ZMK);    	
    }
	
    
	/**
	 * Needs ZPK (the ZPK_ZMK form) and pin in params, and DES-encrypts the PIN block under the
	 * clear key. The block is the PIN right-padded with F to 16 characters, so "1234" becomes
	 * "1234FFFFFFFFFFFF". A PIN over 16 characters is left as is, and an odd length then makes
	 * hex2Byte throw.
	 */
	public String generateEncPINBlock(JSONObject params) throws Exception
	{
		//Generate pinblock
    	String cZPK_ZMK = getClearZPK_ZMK(params.getString("ZPK"));
		String pinBlock = String.format("%-16s", params.getString("pin")).replace(" ", "F");
		String encPINBlock = encDes(cZPK_ZMK, pinBlock);
		logger.info("Encrypted PIN Block generated");
		return encPINBlock;
	}
	
	/**
	 * Needs ZPK (the ZPK_LMK form), DE52 and DE2, plus the configured PVK, decimalization and PVD.
	 * On code 00 it returns the reply after the code with every F removed, so a body
	 * "1234FFFFFFFF" gives "1234". Other codes throw.
	 */
	public String createPIN(JSONObject request) throws Exception
	{
		String result = null;
    	String hsmReq = null;
    	try {
    		hsmReq = getheader("");
    		hsmReq = hsmReq.concat("BK");
    		hsmReq = hsmReq.concat("001");
    		hsmReq = hsmReq.concat(request.getString("ZPK"));
    		hsmReq = hsmReq.concat(hsmConfig.getPvk());
    		hsmReq = hsmReq.concat(request.getString("DE52"));
    		hsmReq = hsmReq.concat("03");
    		hsmReq = hsmReq.concat("06");
    		// Sends DE2 characters 3 through 14: for a 16-digit card number, the first three and
    		// the last digit are dropped. DE2 shorter than 15 characters throws.
    		hsmReq = hsmReq.concat(request.getString("DE2").substring(3, 15));
    		hsmReq = hsmReq.concat(hsmConfig.getDecimalization());
    		hsmReq = hsmReq.concat(hsmConfig.getPvd());
    		
    		logger.info("Create PIN with HSM");
    		logger.info("Request: " + hsmReq.substring(0, 30));
    		String hsmResp = this.hSMSocket.sendCommand(hsmReq);
    		logger.info("Response: " + hsmResp.substring(0, Math.min(32, hsmResp.length())));
    		if (hsmResp == null || hsmResp.isEmpty())
    			throw new Exception("HSM response invalid: " + hsmResp);
    		String rc = hsmResp.substring(30, 32);
    		if (!"00".equals(rc))
    			throw new Exception("Failed to create PIN, HSM response code: " + rc);
    		result = hsmResp.substring(32).replace("F", "");
		} catch (Exception e) {
			logger.error("An error occurred on createPIN()");
			e.printStackTrace();
			throw e;
    	}

		return result;
	}
	
	/**
	 * Same layout as createPIN, sent as DU, with pinoffset and newencpinblock appended. Unlike
	 * createPIN, a non-00 code does not throw. The returned object carries rc, plus pinoffset
	 * (reply body without F) on 00, or rm otherwise.
	 */
	public JSONObject changePIN(JSONObject request) throws Exception
	{
		JSONObject result = null;
    	String hsmReq = null;
    	try {
    		hsmReq = getheader("");
    		hsmReq = hsmReq.concat("DU");
    		hsmReq = hsmReq.concat("001");
    		hsmReq = hsmReq.concat(request.getString("ZPK"));
    		hsmReq = hsmReq.concat(hsmConfig.getPvk());
    		hsmReq = hsmReq.concat(request.getString("DE52"));
    		hsmReq = hsmReq.concat("03");
    		hsmReq = hsmReq.concat("06");
    		hsmReq = hsmReq.concat(request.getString("DE2").substring(3, 15));
    		hsmReq = hsmReq.concat(hsmConfig.getDecimalization());
    		hsmReq = hsmReq.concat(hsmConfig.getPvd());
    		hsmReq = hsmReq.concat(request.getString("pinoffset"));
    		hsmReq = hsmReq.concat(request.getString("newencpinblock"));
    		
    		logger.info("Change PIN with HSM");
    		logger.info("Request: " + hsmReq.substring(0, 30));
    		String hsmResp = this.hSMSocket.sendCommand(hsmReq);
    		logger.info("Response: " + hsmResp.substring(0, Math.min(32, hsmResp.length())));
    		if (hsmResp == null || hsmResp.isEmpty())
    			throw new Exception("HSM response invalid: " + hsmResp);
    		String rc = hsmResp.substring(30, 32);
    		result = new JSONObject();
    		result.put("rc", rc);
    		if ("00".equals(rc))
    			result.put("pinoffset", hsmResp.substring(32).replace("F", ""));
    		else
    			result.put("rm", "Failed to change PIN");
		} catch (Exception e) {
			logger.error("An error occurred on changePIN()");
			e.printStackTrace();
			throw e;
    	}

		return result;
	}

	/**
	 * Sends CC with swZPK first and the configured zpk_lmk second, then DE52 and DE2 characters 3
	 * through 14. On code 00 it returns the 16 characters at positions 34 to 49, skipping the two
	 * characters after the code. Other codes throw.
	 */
	public String translatePIN(JSONObject request) throws Exception
	{
		String result = null;
    	String hsmReq = null;
    	try {
    		hsmReq = getheader("");
    		hsmReq = hsmReq.concat("CC");
    		hsmReq = hsmReq.concat(hsmConfig.getSwZPK());
    		hsmReq = hsmReq.concat(hsmConfig.getZpk());
    		hsmReq = hsmReq.concat("12");
    		hsmReq = hsmReq.concat(request.getString("DE52"));
    		hsmReq = hsmReq.concat("01");
    		hsmReq = hsmReq.concat("03");
    		hsmReq = hsmReq.concat(request.getString("DE2").substring(3, 15));
    		
    		logger.info("Translate PIN with HSM");
    		logger.info("Request: " + hsmReq.substring(0, 30));
    		String hsmResp = this.hSMSocket.sendCommand(hsmReq);
    		logger.info("Response: " + hsmResp.substring(0, Math.min(32, hsmResp.length())));
    		if (hsmResp == null || hsmResp.isEmpty())
    			throw new Exception("HSM response invalid: " + hsmResp);
    		String rc = hsmResp.substring(30, 32);
    		if (!"00".equals(rc))
    			throw new Exception("Failed to translate PIN, HSM response code: " + rc);
    		result = hsmResp.substring(34, 50);
		} catch (Exception e) {
			logger.error("An error occurred on translatePIN()");
			e.printStackTrace();
			throw e;
    	}

		return result;
	}
	
	
	/**
	 * Same command as translatePIN, but with the two keys swapped and the 01 and 03 fields in the
	 * opposite order. The reply is parsed the same way.
	 */
	public String translatePIN2(JSONObject request) throws Exception
	{
		String result = null;
    	String hsmReq = null;
    	try {
    		hsmReq = getheader("");
    		hsmReq = hsmReq.concat("CC");
    		hsmReq = hsmReq.concat(hsmConfig.getZpk());
    		hsmReq = hsmReq.concat(hsmConfig.getSwZPK());
    		hsmReq = hsmReq.concat("12");
    		hsmReq = hsmReq.concat(request.getString("DE52"));
    		hsmReq = hsmReq.concat("03");
    		hsmReq = hsmReq.concat("01");
    		hsmReq = hsmReq.concat(request.getString("DE2").substring(3, 15));
    		
    		logger.info("Translate PIN with HSM");
    		logger.info("Request: " + hsmReq.substring(0, 30));
    		String hsmResp = this.hSMSocket.sendCommand(hsmReq);
    		logger.info("Response: " + hsmResp.substring(0, Math.min(32, hsmResp.length())));
    		if (hsmResp == null || hsmResp.isEmpty())
    			throw new Exception("HSM response invalid: " + hsmResp);
    		String rc = hsmResp.substring(30, 32);
    		if (!"00".equals(rc))
    			throw new Exception("Failed to translate PIN, HSM response code: " + rc);
    		result = hsmResp.substring(34, 50);
		} catch (Exception e) {
			logger.error("An error occurred on translatePIN()");
			e.printStackTrace();
			throw e;
    	}

		return result;
	}

	
	/**
	 * Accepts reply codes 00 and 01 and returns the code itself, so callers must compare it to
	 * tell the two apart. Other codes throw.
	 */
	public String verifyPIN(JSONObject request) throws Exception
	{
		String result = null;
    	String hsmReq = null;
    	try {
    		hsmReq = getheader("");
    		hsmReq = hsmReq.concat("EA");
    		if (this.zpk == null)
    			hsmReq = hsmReq.concat(hsmConfig.getZpk());
    		else
    			hsmReq = hsmReq.concat(this.zpk);
    		hsmReq = hsmReq.concat(hsmConfig.getPvk());
    		hsmReq = hsmReq.concat("12");
    		hsmReq = hsmReq.concat(request.getString("DE52"));
    		hsmReq = hsmReq.concat("03");
    		hsmReq = hsmReq.concat("06");
    		hsmReq = hsmReq.concat(request.getString("DE2").substring(3, 15));
    		hsmReq = hsmReq.concat(hsmConfig.getDecimalization());
    		hsmReq = hsmReq.concat(hsmConfig.getPvd());
    		hsmReq = hsmReq.concat(request.getString("pinoffset"));
    		
    		logger.info("Verify PIN with HSM");
    		logger.info("Request: " + hsmReq.substring(0, 30));
    		String hsmResp = this.hSMSocket.sendCommand(hsmReq);
    		logger.info("Response: " + hsmResp);
    		if (hsmResp == null || hsmResp.isEmpty())
    			throw new Exception("HSM response invalid: " + hsmResp);
    		String rc = hsmResp.substring(30, 32);
    		if (!"00,01".contains(rc))
    			throw new Exception("Failed to verify PIN, HSM response code: " + rc);
    		result = rc;
		} catch (Exception e) {
			logger.error("An error occurred on verifyPIN()");
			e.printStackTrace();
			throw e;
    	}
		return result;
	}
	
	/**
	 * Makes two HSM round trips, each on a new connection. getZPK supplies the key in both forms.
	 * The ZPK_ZMK form is decrypted with cZMK to encrypt the clear PIN locally. createPIN then
	 * receives the encrypted block together with the ZPK_LMK form.
	 */
	public String generate() throws Exception
	{
		JSONObject params = new JSONObject();
		params.put("pin", this.pin);
		params.put("DE2", this.cardNumber);
		
    	JSONObject ZPK = getZPK(hsmConfig.getZmk());
    	params.put("ZPK", ZPK.getString("ZPK_ZMK"));
    	String encPinBlock = generateEncPINBlock(params);
    	params.put("DE52", encPinBlock);
    	// Overwrites the ZPK_ZMK value set above, because createPIN reads ZPK again and needs the
    	// ZPK_LMK form.
    	params.put("ZPK", ZPK.getString("ZPK_LMK"));
    	return createPIN(params);
	}
	
	/**
	 * The stored pin goes out as DE52, so it must already be a PIN block here.
	 */
	public String translate() throws Exception
	{
		JSONObject params = new JSONObject();
		params.put("DE2", this.cardNumber);
		params.put("DE52", this.pin);
		return translatePIN(params);
	}
	
	public String translate2() throws Exception
	{
		JSONObject params = new JSONObject();
		params.put("DE2", this.cardNumber);
		params.put("DE52", this.pin);
		return translatePIN2(params);
	}


	/**
	 * pinOffset must come from the four- or five-argument constructor, since verifyPIN reads
	 * pinoffset from params.
	 */
	public String verify() throws Exception
	{
		JSONObject params = new JSONObject();
		params.put("DE2", this.cardNumber);
		params.put("DE52", this.pin);
		params.put("pinoffset", this.pinOffset);
		return verifyPIN(params);
	}

	
	/**
	 * Encrypts a sample PIN block and prints it. pin and cardNumber are null because
	 * generateEncPINBlock reads only params and the configuration.
	 */
	public static void main(String[] args)
	{
		try {
			HSMConfig hsmConfig = new HSMConfig("10.2.129.85", 9191, "1c1c1c1c1c1c1c1c", "4228E17481C29A47", "BB3AE0212E76CF27", "2312478631902540", "AB1352FE46N9", "72BDEE7B9BB39266", "6CE82F859659D98A", "53097074F9A629CE");
			JSONObject params = new JSONObject();
			
			params.put("ZPK", "6CE82F859659D98A");
			params.put("pin", "123456");
			System.out.println((new PINOffset(hsmConfig, null, null)).generateEncPINBlock(params));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
