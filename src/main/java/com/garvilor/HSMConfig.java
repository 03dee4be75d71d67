/*
 * Holds the HSM host and port plus the key and parameter strings that OTP and PINOffset put into
 * HSM commands. The constructor fills every field, and each field has a getter and setter.
 * HSMSocket keeps its own host and port from construction, so later setHost or setPort calls do
 * not reach an existing OTP or PINOffset.
 */
package com.garvilor;

public class HSMConfig {
	private String zpk_zmk;
	private String zpk_lmk;
	private String swZPK;
	private String host;
	private int port;
	private String zmk;
	private String cZMK;
	private String pvk;
	private String decimalization;
	private String pvd;
	
	
	/**
	 * Argument order differs from field order: after host and port come cZMK, zmk, pvk,
	 * decimalization, pvd, then zpk_lmk before zpk_zmk, and swZPK last.
	 */
	public HSMConfig(String host, int port, String cZMK, String zmk, String pvk, String decimalization, String pvd, String zpk_lmk, String zpk_zmk, String swZPK) {
		this.host = host;
		this.port = port;
		this.cZMK = cZMK;
		this.zmk = zmk;
		this.pvk = pvk;
		this.decimalization = decimalization;
		this.pvd = pvd;
		this.zpk_lmk = zpk_lmk;
		this.zpk_zmk = zpk_zmk;
		this.swZPK = swZPK;
	}
	public String getZpk_zmk() {
		return zpk_zmk;
	}
	public void setZpk_zmk(String zpk_zmk) {
		this.zpk_zmk = zpk_zmk;
	}
	/**
	 * Returns zpk_lmk despite the shorter name; setZpk writes the same field.
	 */
	public String getZpk() {
		return zpk_lmk;
	}
	public void setZpk(String zpk) {
		this.zpk_lmk = zpk;
	}
	public String getSwZPK() {
		return swZPK;
	}
	public void setSwZPK(String swZPK) {
		this.swZPK = swZPK;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getZmk() {
		return zmk;
	}
	public void setZmk(String zmk) {
		this.zmk = zmk;
	}
	public String getcZMK() {
		return cZMK;
	}
	public void setcZMK(String cZMK) {
		this.cZMK = cZMK;
	}
	public String getPvk() {
		return pvk;
	}
	public void setPvk(String pvk) {
		this.pvk = pvk;
	}
	public String getDecimalization() {
		return decimalization;
	}
	public void setDecimalization(String decimalization) {
		this.decimalization = decimalization;
	}
	public String getPvd() {
		return pvd;
	}
	public void setPvd(String pvd) {
		this.pvd = pvd;
	}

}
