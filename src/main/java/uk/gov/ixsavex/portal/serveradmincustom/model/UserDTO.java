/*
 * Carries one user's ID, screen name, email and full name, which are fixed once constructed, plus
 * login IP, last path and cluster node ID, which setters can change later. The three constructors
 * take different amounts of data, and any field a constructor leaves out stays null until its
 * setter is called.
 */
package uk.gov.ixsavex.portal.serveradmincustom.model;

public class UserDTO {
	private final long userID;
	private final String screenName;
	private final String email;
	private final String fullName;
	private  String clusterNodeId;
	private String lastPath;
	private String loginIP;

	/**
	 * The String arguments run loginIP, lastPath, clusterNodeId, so values passed in the wrong
	 * order still compile and land in the wrong fields.
	 */
	public UserDTO(long userID, String screenName, String email, String fullName, String loginIP, String lastPath,String clusterNodeId) {
		this.userID = userID;
		this.screenName = screenName;
		this.email = email;
		this.fullName = fullName;
		this.loginIP = loginIP;
		this.lastPath = lastPath;
		this.clusterNodeId = clusterNodeId;
	}
	/**
	 * Leaves loginIP null.
	 */
	public UserDTO(long userID, String screenName, String email, String fullName,  String lastPath,String clusterNodeId) {
		this.userID = userID;
		this.screenName = screenName;
		this.email = email;
		this.fullName = fullName;
		this.lastPath = lastPath;
		this.clusterNodeId = clusterNodeId;

	}

	/**
	 * Leaves loginIP and clusterNodeId null until setLoginIP or setClusterNodeId is called.
	 */
	public UserDTO(long userID, String screenName, String email, String fullName,  String lastPath) {
		this.userID = userID;
		this.screenName = screenName;
		this.email = email;
		this.fullName = fullName;
		this.lastPath = lastPath;


	}

	public long getUserID() {
		return userID;
	}

	public String getScreenName() {
		return screenName;
	}

	public String getEmail() {
		return email;
	}

	public String getFullName() {
		return fullName;
	}

	public String getClusterNodeId() {
		return clusterNodeId;
	}

	public String getLastPath() {
		return lastPath;
	}

	public String getLoginIP() {
		return loginIP;
	}

	public void setLoginIP(String loginIP) {
		this.loginIP = loginIP;
	}

	public void setLastPath(String lastPath) {
		this.lastPath = lastPath;
	}
	public void setClusterNodeId(String clusterNodeId) {
		this.clusterNodeId = clusterNodeId;
	}
}
