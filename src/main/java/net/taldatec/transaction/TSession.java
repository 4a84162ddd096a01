/*
 * Serializable holder for the identity of a logged-in user, with one getter and one setter per
 * field. The class neither checks nor fills anything itself, so every field keeps whatever its
 * setter was last given and is null before that.
 */
package net.taldatec.transaction;

import java.io.Serializable;

/**
 * Sitzung eines angemeldeten Benutzers; jede Transaktion trägt sie zum Server.
 */
public class TSession implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sessionId;
	/**
	 * Boxed Integer fields start as null rather than 0, so an id that was never set can be told
	 * apart from id 0.
	 */
	private Integer userId;
	private Integer clientNo;
	private String userName;
	private String userPassword;
	private String computerName;
	private Integer uiVersion;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Integer getClientNo() {
		return clientNo;
	}

	public void setClientNo(Integer clientNo) {
		this.clientNo = clientNo;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getComputerName() {
		return computerName;
	}

	public void setComputerName(String computerName) {
		this.computerName = computerName;
	}

	public Integer getUiVersion() {
		return uiVersion;
	}

	public void setUiVersion(Integer uiVersion) {
		this.uiVersion = uiVersion;
	}
}
