/*
 * Identifies a chat by its chatId and by the two account numbers, with the time of the last
 * activity as text. ChatActivity builds one with only the patient and doctor numbers and hands it
 * to every message row, leaving chatId and lastTime unset.
 */
package com.brirovik.model;

/**
 * A chat between the doctor and a patient, kept in the local ChatVO table.
 */
public class ChatVO {
	/**
	 * Integer key, separate from chatId; 0 until assigned.
	 */
	private int id;
	private String chatId;
	private String patientAccountNo;
	private String doctorAccountNo;
	private String lastTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public String getPatientAccountNo() {
		return patientAccountNo;
	}

	public void setPatientAccountNo(String patientAccountNo) {
		this.patientAccountNo = patientAccountNo;
	}

	public String getDoctorAccountNo() {
		return doctorAccountNo;
	}

	public void setDoctorAccountNo(String doctorAccountNo) {
		this.doctorAccountNo = doctorAccountNo;
	}

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}
}
