/*
 * Holds the app's shared constants: SharedPreferences key names, in-app event and intent action
 * strings, the chat server host and port, the database name, and the HTTP endpoints of the
 * gateway. There are no methods and no mutable state, and callers read the fields directly. Every
 * endpoint under /gateway is built once, when the class is first initialised, by appending a path
 * to WEB_URL. That base must therefore be settled before any code first touches Config.
 */
package com.brirovik.doctor.config;

/**
 * Only static fields; nothing here needs an instance.
 */
public class Config {
	// 微信分享id
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * The SHAREDPREFERENCES_* values are key names, not stored values. Renaming one leaves entries
	 * saved under the old name unreachable through the new one.
	 */
	public static final String SHAREDPREFERENCES_EMCHAT_FIRSTUSE = "emchatfirstuse";
	public static final String SHAREDPREFERENCES_INITVALUE = "initvalue";
	/**
	 * Holds the login account name. The account screen reads it from the "data" preferences file
	 * as the doctor's account number and appends it to per-account keys.
	 */
	public static final String SHAREDPREFERENCES_NAME = "loginname";
	public static final String SHAREDPREFERENCES_PASSWORD = "loginpassword";

	public static final String SHAREDPREFERENCES_USERID = "userid";
	public static final String SHAREDPREFERENCES_MOBILE = "mobile";
	public static final String SHAREDPREFERENCES_USERNMAE = "name";
	/**
	 * Used as a key prefix, not a whole key: the cached doctor JSON for account "d001" lives under
	 * "doctord001".
	 */
	public static final String SHAREDPREFERENCES_DOCTOR = "doctor";

	/**
	 * Prefix for the per-account date of the last successful doctor fetch, written in
	 * UtilDate.DATE_EN format. The account screen refetches whenever this date differs from
	 * today's.
	 */
	public static final String SHAREDPREFERENCES_DOCTOR_UPDATE_DATE = "doctorupdatedate";
	public static final String SHAREDPREFERENCES_CITYNAME = "cityName";
	public static final String SHAREDPREFERENCES_CITYID = "cityId";

	public static final String SHAREDPREFERENCES_ACTIVITY_CONTENT = "activityContent";
	public static final String SHAREDPREFERENCES_COMMUNITY_CONTENT = "communityContent";

	/**
	 * Companion date keys for the two content keys above, in the same pattern as the doctor update
	 * date.
	 */
	public static final String SHAREDPREFERENCES_ACTIVITY_CONTENT_UPDATE_DATE = "activityContentUpdateDate";
	public static final String SHAREDPREFERENCES_COMMUNITY_CONTENT_UPDATE_DATE = "communityContentUpdateDate";

	public static final String SHAREDPREFERENCES_DOCTOR_NAME = "doctorname";
	public static final String SHAREDPREFERENCES_ISFIRSTTIME = "isfirstTime";
	public static final String SHAREDPREFERENCES_NEWFIRSTUSE = "newfirstuse";
	public static final String SHAREDPREFERENCES_FIRSTUSE = "firstuse";
	public static final String SHAREDPREFERENCES_OUTPATIENT_SAVED = "outpatientSaved";
	public static final String SHAREDPREFERENCES_PROGRESS = "progress";
	public static final String SHAREDPREFERENCES_PATIENTLIST_UPDATE_DATE = "patientlistupdatedate";

	// xmpp发送的消息类型定义
	public static final String NEW_MESSAGE_ACTION = "chat.newmessageDoctor";
	/**
	 * Names for in-app chat and XMPP connection events. A sender and a listener only pair up when
	 * both use the identical string, so both should refer to these constants.
	 */
	public static final String SEND_MESSAGE_ACTION = "chat.sendmessageDoctor";
	public static final String XMPP_LOGIN_SUCCESS = "xmpp.login.successDoctor";
	public static final String XMPP_CHAT_LISTNER_SUCCESS = "xmpp.chat.listener.successDoctor";
	public static final String XMPP_CONNECTING = "xmpp.connectingDoctor";
	public static final String XMPP_CONNECTION_CLOSED = "xmpp.connection.closedDoctor";
	public static final String NEW_PATIENT_ACTION = "chat.newpatientDoctor";

	/**
	 * Intent action strings for screens, all under the app's package name.
	 */
	public static final String ACTION_NAME_LOGIN = "com.brirovik.doctor.activity.login";
	public static final String ACTION_NAME_PATIENT_DETAIL = "com.brirovik.doctor.activity.patient";
	public static final String ACTION_NAME_INDEX = "com.brirovik.doctor.activity.index";
	public static final String ACTION_NAME_CHAT = "com.brirovik.doctor.activity.chat";
	/**
	 * Same value as Android's standard launcher MAIN action.
	 */
	public static final String ACTION_NAME_MAIN = "android.intent.action.MAIN";
	public static final String ACTION_NAME_GET_CODE = "com.brirovik.doctor.activity.getValidateCode";
	public static final String ACTION_NAME_CHECK_CODE = "com.brirovik.doctor.activity.checkValidateCode";
	public static final String ACTION_NAME_REGISTER = "com.brirovik.doctor.activity.register";
	public static final String ACTION_NAME_FIRSTUSE = "com.brirovik.doctor.activity.firstuse";
	public static final String ACTION_NAME_FORGET_PASSWORD = "com.brirovik.doctor.activity.forgetPassword";
	public static final String ACTION_NAME_SHOW_IMAGE = "com.brirovik.doctor.activity.showimage";
	// 服务器Ip地址
	public static final String XMPP_SERVER = "203.0.113.10";
	// 服务器端口
	public static final int XMPP_SERVER_PORT = 5225;
	// 数据库名
	public static final String DB_NAME = "brirovik";

	/**
	 * The base is read from a JVM system property, with a built-in default when the property is
	 * unset. Because it comes from a method call rather than a literal, this field and every URL
	 * built from it are evaluated at runtime during class initialisation and are not inlined into
	 * callers. Setting the property after Config has loaded therefore changes none of them.
	 */
	public static final String WEB_URL = System.getProperty("medapp.web.url", "https://im.medapp.example");
	/**
	 * Unlike WEB_URL and IMAGE_URL, this upload address is fixed and ignores system properties.
	 */
	public static final String UPLOAD_URL = "https://image.medapp.example/uploadServlet";
	/**
	 * The account screen prefixes doctor picture paths with this base, and inserts
	 * "/media/account/" first when the path contains no slash.
	 */
	public static final String IMAGE_URL = System.getProperty("medapp.image.url", "https://image.medapp.example");
	/**
	 * A fixed address, like UPLOAD_URL; the system property does not affect it.
	 */
	public static final String DOWNLOADURL = "https://download.medapp.example/download/app/doctor/update.xml";
	public static final String DESCRIPTOR = "com.brirovik.patient.activity";

	public static final int PAGESIZE = 10;
	// start interface definition
	// 获取医生信息,返回JSON数据
	public final static String GET_DOCTOR_INFO_URL = WEB_URL + "/gateway/getDoctorInfo.action";

	/**
	 * A separate endpoint from ADD_TOPIC_URL, which posts to addTopic rather than addTopicV2, so
	 * callers choose one explicitly.
	 */
	public final static String ADD_DOCTOR_TOPIC_URL = WEB_URL + "/gateway/addTopicV2.action";
	// 获取聊天列表
	public final static String CHAT_LIST_URL = WEB_URL + "/gateway/getChatList.action";
	/**
	 * Distinct from CHAT_LIST_URL above, which goes to getChatList.action.
	 */
	public final static String GET_ALL_CHATLIST_URL = WEB_URL + "/gateway/getAllChatList.action";
	// 获取聊天详细列表
	public final static String CHAT_RECORD_LIST_URL = WEB_URL + "/gateway/getChatRecords.action";

	// 获取最新聊天记录
	public final static String GET_LATEST_CHATRECORDS_URL = WEB_URL + "/gateway/getLatestChatRecords.action";

	// 获取离线聊天数据
	public final static String GET_UNREAD_CHATRECOFD_URL = WEB_URL + "/gateway/getUnReadChatRecords.action";

	// 获取所有离线聊天数据
	public final static String GET_UNSEND_CHATRECOFD_URL = WEB_URL + "/gateway/getUnSendChatRecords.action";

	// 提交聊天记录
	public final static String CHAT_RECORD_URL = WEB_URL + "/gateway/addChatRecord.action";

	/**
	 * Batch forms of the per-record read and send status updates that follow.
	 */
	public final static String BATCH_UPDATE_READ_URL = WEB_URL + "/gateway/batchUpdateChatRecordReadStatus.action";
	public final static String BATCH_UPDATE_SEND_URL = WEB_URL + "/gateway/batchUpdateChatRecordSendStatus.action";
	/**
	 * Single-record counterpart of BATCH_UPDATE_READ_URL.
	 */
	public final static String UPDATE_CHATRECORD_READ_STATUS_URL = WEB_URL
			+ "/gateway/updateChatRecordReadStatus.action";
	/**
	 * Single-record counterpart of BATCH_UPDATE_SEND_URL.
	 */
	public final static String UPDATE_CHATRECORD_SEND_STATUS_URL = WEB_URL
			+ "/gateway/updateChatRecordSendStatus.action";
	// 获取供聊天用的chat数据
	public final static String GET_CHAT_URL = WEB_URL + "/gateway/getChatVO.action";
	/**
	 * Creates a chat, while GET_CHAT_URL above fetches one and DELETE_CHAT removes one.
	 */
	public final static String ADD_CHAT_URL = WEB_URL + "/gateway/addChat.action";
	public final static String DELETE_CHAT = WEB_URL + "/gateway/deleteChat.action";

	// 获取开通的城市
	public final static String OPEN_CITY_URL = WEB_URL + "/gateway/getOpenCities.action";
	// 根据城市ID获取医生
	public final static String DOCTOR_LIST_URL = WEB_URL + "/gateway/getCityDoctors.action";
	// 获取聊过的好友列表
	public static final String DOCTOR_PATIENT_LIST_URL = WEB_URL + "/gateway/getDoctorPatients.action";
	// 更新病人的信息
	public static final String UPDATE_PATIENT_URL = WEB_URL + "/gateway/updatePatient.action";
	// 获取帐户信息
	public static final String GET_ACCOUNT_INFO_URL = WEB_URL + "/gateway/getPatient.action";
	// 发送手机机器信息
	public static final String ADD_DEVICE_URL = WEB_URL + "/gateway/addDevice.action";

	// 检查用户是否注册
	public static final String CHECK_ACCOUNT_TYPR_URL = WEB_URL + "/gateway/checkAccountType.action";
	// 发送手机号码到短信服务器
	public static final String REGISTER_VALIDATE_CODE_URL = WEB_URL + "/gateway/sendMobileValidateCode.action";
	// 判断验证码是否正确
	public static final String CHECK_REGISTER_VALIDATE_CODE_URL = WEB_URL + "/gateway/checkValiateCode.action";

	// 获取推送消息
	public static final String GET_PUSH_MESSAGE_URL = WEB_URL + "/gateway/getPushMessages.action";

	/**
	 * Older topic creation endpoint; see ADD_DOCTOR_TOPIC_URL for the V2 path.
	 */
	public static final String ADD_TOPIC_URL = WEB_URL + "/gateway/addTopic.action";

	/**
	 * Replies go to the V2 endpoint.
	 */
	public static final String ADD_TOPIC_REPLY_URL = WEB_URL + "/gateway/addReplyV2.action";

	/**
	 * All topics, while GET_MY_TOPIC_URL returns only the current user's.
	 */
	public static final String GET_TOPIC_URL = WEB_URL + "/gateway/getTopics.action";

	public static final String GET_TOPIC_DETAIL_URL = WEB_URL + "/gateway/getTopicDetail.action";

	public static final String GET_MY_TOPIC_URL = WEB_URL + "/gateway/getMyTopics.action";

	/**
	 * Marks a push message as read, pairing with GET_PUSH_MESSAGE_URL.
	 */
	public static final String READ_PUSH_MESSAGE_URL = WEB_URL + "/gateway/readPushMessage.action";

	/**
	 * Marks a topic as read, pairing with GET_MY_TOPIC_URL.
	 */
	public static final String READ_MY_TOPIC_URL = WEB_URL + "/gateway/readTopic.action";
	// 上传图片
	public static final String UPLOAD_PIC_URL = WEB_URL + "/gateway/uploadPic.action";

	// 获取定位城市
	public static final String GET_CITY_URL = WEB_URL + "/gateway/getCityNameByLatLon.action";

	// 获取挂号情况
	public static final String GET_APPOINTMENT_URL = WEB_URL + "/gateway/getDoctorOrders.action";

	// 获取余额
	public static final String GET_BALANCE_URL = WEB_URL + "/gateway/getDoctorAccountBalance.action";

	// 获取余额提现详情
	public static final String GET_BALANCE_DETAIL_URL = WEB_URL + "/gateway/getDoctorBalanceLogs.action";

	// 获取药品
	public static final String GET_DRUGS_URL = WEB_URL + "/gateway/getCatalogDrugsByDrugType.action";

	// 获取用法
	public static final String GET_USAGE_URL = WEB_URL + "/gateway/getUsageInfo.action";

	// 获取剂型
	public static final String GET_DOSAGE_URL = WEB_URL + "/gateway/getDosageInfo.action";

	// 开处方
	public final static String ADD_PRESCRIPTION_URL = WEB_URL + "/gateway/addPrescription.action";

	// 搜索
	public final static String SEARCH_DRUG_URL = WEB_URL + "/gateway/searchDrug.action";

	/**
	 * Prescription submitted as a picture, alongside the itemised ADD_PRESCRIPTION_URL.
	 */
	public static final String ADD_PICTURE_PRESCRIPTION_URL = WEB_URL + "/gateway/addPicturePrescription.action";

	/**
	 * Confirmation step for a prescription, on its own endpoint.
	 */
	public static final String CONFIRM_PRESCRIPTION_URL = WEB_URL + "/gateway/confirmPrescription.action";

	/**
	 * 更改密码
	 */
	public static final String UPDATE_PASSWORD_URL = WEB_URL + "/gateway/updatePasswordV2.action";
	/**
	 * 常用处方册
	 */
	public static final String ADD_COMMON_PRESCRIPTION_URL = WEB_URL + "/gateway/addCommonPrescription.action";

	// 历史处方分类
	public static final String GET_PRESCRIBE_CATALOGS = WEB_URL + "/gateway/getCatalogs.action";

	// 历史处方详情
	public final static String GET_PRESCRIPTION_DETAIL = WEB_URL + "/gateway/getPrescriptionDetail.action";

	// 历史处方详情
	public final static String GET_PRESCRIPTION_DETAIL_URL = WEB_URL
			+ "/gateway/getDoctorPatientPrescriptionDetail.action";

	// 历史处方记录
	public final static String GET_PRESCRIPTION_HISTORY_URL = WEB_URL + "/gateway/getDoctorPatientPrescriptions.action";

	// 获取药品分类
	public final static String GET_CATALOG_DRUG_URL = WEB_URL + "/gateway/getCatalogDrugs.action";

	// 获取处方分类册
	public final static String GET_CATALOG_PRESCIPTIONS = WEB_URL + "/gateway/getCatalogPrescriptions.action";

	// 获取医生常用药品
	public final static String GET_DOCTOR_COMMON_DRUGS = WEB_URL + "/gateway/getDoctorPopDrugs.action";

	// 获取医生开的处方
	public final static String GET_DOCTOR_PRESCRIBE = WEB_URL + "/gateway/getDoctorPrescriptions.action";

	/**
	 * Patient "groups" in these field names map to doctor-patient tags in the server paths.
	 */
	public final static String ADD_PATIENT_GROUP = WEB_URL + "/gateway/addDoctorPatientTag.action";

	/**
	 * Despite the GET_PATIENT_GROUP name, the path returns tag counts (getDoctorPatientTagNum).
	 */
	public final static String GET_PATIENT_GROUP = WEB_URL + "/gateway/getDoctorPatientTagNum.action";

	/**
	 * Deletes a whole tag, while the next endpoint removes patients from a tag in one batch.
	 */
	public final static String DELETE_PATIENT_GROUP = WEB_URL + "/gateway/delPatientTag.action";

	public final static String DELETE_PATIENT_GROUP_MEMBERS = WEB_URL + "/gateway/batchDeleteDoctorPatientTag.action";

	/**
	 * Lists the patients under one tag.
	 */
	public final static String GET_PATIENT_GROUP_MEMBERS = WEB_URL + "/gateway/getDoctorPatientsByTag.action";

	/**
	 * The reverse lookup: the tags that a given patient belongs to.
	 */
	public final static String GET_PATIENT_JOINED_GROUP_URL = WEB_URL + "/gateway/getPatientToDoctorTags.action";

}
