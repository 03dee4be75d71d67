/*
 * Builds command M8 from the TAK, OTP and MACHEX fields of a JSON request, sends it through
 * HSMSocket and maps the reply code into a JSON response. verifyOTP catches any Exception, so
 * callers read the outcome from DE39: either the HSM code, or ZZ when the reply is empty or
 * anything throws. In the ZZ case RESPMSG carries the exception message.
 */
package com.garvilor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class OTP {

	private static Logger logger = LogManager.getLogger("bsi-service-info");

	private final int _headerlen = 28;
	private HSMConfig hsmConfig;
	private HSMSocket hSMSocket;
	private long sequence = 1;
	private String pin;
	private String cardNumber;
	private String pinOffset;
	private String zpk;
	
	public OTP(HSMConfig hsmConfig) {
		this.hsmConfig = hsmConfig;
		this.hSMSocket = new HSMSocket(hsmConfig.getHost(), hsmConfig.getPort());
	}

	/**
	 * Pads to 28 characters with leading zeros. An empty argument is replaced by this instance's
	 * next sequence value, so the first call yields 27 zeros followed by 1.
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
	
	
	public JSONObject verifyOTP (JSONObject request) {
		JSONObject response = new JSONObject();
		
		try {
			response.put("req", request);
			String hsmReq = getheader("");
			hsmReq = hsmReq.concat("M8");
			hsmReq = hsmReq.concat("02010003");
			// A missing TAK, OTP or MACHEX makes getString throw JSONException, which the catch
			// below turns into ZZ.
			hsmReq = hsmReq.concat(request.getString("TAK"));
			hsmReq = hsmReq.concat("0008");
			hsmReq = hsmReq.concat(request.getString("OTP"));
			hsmReq = hsmReq.concat(request.getString("MACHEX"));
			logger.info("Verify OTP with HSM");
			// Only the 28-character header and the two-character command code are logged.
			logger.info("Request: " + hsmReq.substring(0, 30));
			
			String hsmResp = this.hSMSocket.sendCommand(hsmReq);
			logger.info("Response: " + hsmResp);
			if (hsmResp != null && !hsmResp.isEmpty()) {
				// The code follows the header and two more characters, at positions 30 and 31. A
				// reply shorter than 32 characters throws here and becomes ZZ.
				String rc = hsmResp.substring(30, 32);
				response.put("DE39", rc);
				
				if ("00".equals(rc)) {
					response.put("RESPMSG", "Successful");
				} else {
					response.put("RESPMSG", "Error");
					logger.error("Verify OTP Error: RC:" + rc);	
				}
			} else {
				response.put("DE39", "ZZ");
				response.put("RESPMSG", "No response or empty");	
			}
		} catch (Exception e) {
			logger.error("Verify PIN: " + e.getMessage());
			try {
				response.put("DE39", "ZZ");
				response.put("RESPMSG", e.getMessage());				
			} catch (JSONException ex) {
				logger.error("Verify OTP 2: " + e.getMessage());
			}
		}
		return response;
	}

	
	public static void main(String[] args)
	{
		try {
			HSMConfig hsmConfig = new HSMConfig("10.2.129.85", 9191, "1c1c1c1c1c1c1c1c", "4228E17481C29A47", "BB3AE0212E76CF27", "2312478631902540", "AB1352FE46N9", "72BDEE7B9BB39266", "6CE82F859659D98A", "53097074F9A629CE");
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
