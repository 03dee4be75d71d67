/*
 * Sends one command string to the HSM over a fresh TCP connection and returns the reply. Both
 * directions are framed with a two-byte big-endian length. Each sendCommand call opens, uses and
 * closes its own socket, so calls share no stream state.
 */
package com.garvilor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HSMSocket {
	private static Logger logger = LogManager.getLogger("bsi-service-info");

	private String host;
	private int port;
	public HSMSocket(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String sendCommand(String data) throws Exception {
		String resp = null;
    	Socket socket = null;
    	DataOutputStream pw = null;
		DataInputStream in = null;

		try {
			logger.info("Connecting to " + this.host + ":" + this.port);
	    	socket = new Socket(this.host, this.port);
	    	logger.info("Connected to " + this.host + ":" + this.port);
	    	// Any read that waits over 30 seconds throws SocketTimeoutException, which is logged
	    	// and rethrown below.
	    	socket.setSoTimeout(30000);

	    	// two-byte big-endian length prefix followed by the command
	    	int length = data.length();
	    	// The two leading spaces reserve room for the prefix; a 40-character command gets
	    	// bytes 0x00 and 0x28. Lengths above 65535 keep only their low 16 bits.
	    	byte[] buf = ("  " + data).getBytes();
	    	buf[0] = (byte)(length >> 8);
	    	buf[1] = (byte)(length & 0xff);
	    	pw = new DataOutputStream(socket.getOutputStream());
			pw.write(buf, 0, buf.length);
			pw.flush();
			in = new DataInputStream(socket.getInputStream());
			buf = new byte[2];
			in.readFully(buf, 0, 2);
			// Masking with 0xff keeps each byte unsigned, so reply bytes 0x01 0x2C give a body of
			// 300 bytes.
			length = ((buf[0] & 0xff) << 8) | (buf[1] & 0xff);
			buf = new byte[length];
			in.readFully(buf, 0, buf.length);
			resp = new String(buf, 0, length, "US-ASCII");
		} catch (Exception e) {
			logger.error("An error occurred on sendCommand()");
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (pw != null) pw.close();
				if (in != null) in.close();
				if (socket != null) socket.close();
			} catch (IOException e) {}
		}

		return resp;
	}
}
