package com.brirovik.model;

/**
 * A patient group and whether one patient belongs to it.
 */
public class JoinedPatientGroup {
	private String groupName;
	/**
	 * True when the patient this object was built for is a member of groupName.
	 */
	private boolean joined;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public boolean isJoined() {
		return joined;
	}

	public void setJoined(boolean joined) {
		this.joined = joined;
	}
}
