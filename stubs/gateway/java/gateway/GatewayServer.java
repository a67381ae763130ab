/*
 * Stand-in for the app's server (Config.WEB_URL + /gateway/*.action, and Config.IMAGE_URL for pictures),
 * which can't be had here. A small HTTP server on a loopback port that does the real work on data held
 * in memory for the run, seeded from gateway-seed.json beside it. Each call is a UTF-8 form post (or a
 * multipart upload); each answer is one JSON object on one line, errorCode "ACK" on success. The text
 * messages of the SMS service are printed ("SMS to <mobile>: <code>").
 *
 * In-process: GatewayServer.start() (runs and tests; it points Config's settings at it).
 * Alone: java -cp <test classpath> gateway.GatewayServer [port]
 */
package gateway;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GatewayServer {
	private static GatewayServer running;

	private final HttpServer server;
	private final Random random = new Random();
	private JsonObject data;
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private int nextId;
	/** When set, the next gateway call gets this text instead, as from a proxy's or portal's page in front of the server. */
	public volatile String page;
	/** When set, only a call of this name gets the page. */
	public volatile String pageCall;

	/** Starts the server once per JVM on a free loopback port and points Config's settings at it. */
	public static synchronized GatewayServer start() {
		if (running == null) {
			running = new GatewayServer(0);
			String url = running.url();
			System.setProperty("medapp.web.url", url);
			System.setProperty("medapp.image.url", url);
		}
		return running;
	}

	public static void main(String[] args) {
		GatewayServer s = new GatewayServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("gateway stand-in at " + s.url());
	}

	public GatewayServer(int port) {
		reset();
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Forgets what earlier calls changed: the data are the seed's again. */
	public synchronized void reset() {
		InputStream in = GatewayServer.class.getResourceAsStream("/gateway-seed.json");
		data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		codes.clear();
		files.clear();
		nextId = 1000;
		page = null;
		pageCall = null;
	}

	/** The code last texted to a mobile, as the phone would show it. */
	public synchronized String smsCode(String mobile) {
		return codes.get(mobile);
	}

	/** The data as they stand now (what tests look at). */
	public synchronized JsonObject data() {
		return data;
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		String path = ex.getRequestURI().getPath();
		byte[] answer;
		String type = "application/json; charset=UTF-8";
		synchronized (this) {
			if (path.startsWith("/gateway/") && path.endsWith(".action")) {
				Map<String, List<String>> params = parse(ex.getRequestURI().getRawQuery());
				String contentType = ex.getRequestHeaders().getFirst("Content-Type");
				if (contentType != null && contentType.startsWith("multipart/form-data")) {
					params.computeIfAbsent("file", k -> new ArrayList<String>()).add(storeUpload(params, contentType, body));
				} else {
					params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
				}
				String name = path.substring("/gateway/".length(), path.length() - ".action".length());
				String shown = pageCall == null || pageCall.equals(name) ? page : null;
				if (shown != null) {
					page = null;
					pageCall = null;
				}
				JsonObject result;
				try {
					result = shown != null ? null : call(name, new Params(params));
				} catch (RuntimeException e) {
					result = error(String.valueOf(e.getMessage()));
				}
				answer = (shown != null ? shown : result.toString() + "\n").getBytes(StandardCharsets.UTF_8);
			} else if (files.containsKey(path)) {
				answer = files.get(path);
				type = "image/jpeg";
			} else {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, answer.length);
		OutputStream out = ex.getResponseBody();
		out.write(answer);
		out.close();
	}

	private JsonObject call(String name, Params p) {
		switch (name) {
		case "checkAccountType": {
			JsonObject d = find("doctors", "accountNo", p.get("fromAccountNo"));
			if (d == null || !d.has("password") || !d.get("password").getAsString().equals(p.get("password"))) {
				return error("账号或密码错误");
			}
			return ack();
		}
		case "sendMobileValidateCode": {
			JsonObject d = find("doctors", "mobile", p.get("mobile"));
			if (d == null) {
				return error("该手机号未注册");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(p.get("mobile"), code);
			// The SMS service would text this code to the phone; here it is only printed and kept
			// in codes, and smsCode reads it back from there.
			System.out.println("SMS to " + p.get("mobile") + ": " + code);
			return ack("accountNo", str(d, "accountNo"));
		}
		case "checkValiateCode":
			if (!p.get("validateCode").equals(codes.get(p.get("mobile")))) {
				return error("验证码错误");
			}
			codes.put(p.get("mobile") + "#checked", "Y");
			return ack();
		case "updatePasswordV2": {
			JsonObject d = find("doctors", "mobile", p.get("mobile"));
			String code = p.get("validateCode");
			boolean allowed = code.length() > 0 ? code.equals(codes.get(p.get("mobile")))
					: codes.containsKey(p.get("mobile") + "#checked") && p.get("password").equals(p.get("confirmPassword"));
			if (d == null || !allowed || p.get("password").length() == 0) {
				return error(d == null ? "该手机号未注册" : "验证码错误");
			}
			d.addProperty("password", p.get("password"));
			codes.remove(p.get("mobile"));
			codes.remove(p.get("mobile") + "#checked");
			return ack("accountNo", str(d, "accountNo"));
		}
		case "getDoctorInfo": {
			JsonObject d = doctor(p.get("doctorAccountNo"));
			JsonObject o = ack();
			for (String k : new String[] { "accountNo", "name", "professional", "hospitalName", "departmentName",
					"description", "summary", "workTime", "pic", "invitationCode" }) {
				o.add(k, d.get(k));
			}
			return o;
		}
		case "getDoctorPatients":
			return ack("patients", patientsOf(doctor(p.get("doctorAccountNo"))));
		case "getPatient": {
			JsonObject patient = find("patients", "accountNo", p.get("fromAccountNo"));
			if (patient == null) {
				return error("没有该患者");
			}
			JsonObject o = patient.deepCopy();
			o.addProperty("errorCode", "ACK");
			return o;
		}
		case "addChat":
			return ack("chatId", str(chat(p.get("fromAccountNo"), p.get("toAccountNo")), "chatId"));
		case "deleteChat": {
			JsonObject c = find("chats", "chatId", p.get("chatId"));
			if (c != null) {
				data.getAsJsonArray("chats").remove(c);
			}
			return ack();
		}
		case "getChatList": {
			JsonArray chats = new JsonArray();
			for (JsonObject c : list("chats")) {
				if (p.get("fromAccountNo").equals(str(c, "doctorAccountNo"))) {
					JsonObject o = c.deepCopy();
					o.remove("records");
					JsonArray records = c.getAsJsonArray("records");
					if (records.size() > 0) {
						JsonObject last = records.get(records.size() - 1).getAsJsonObject();
						o.addProperty("lastTime", str(last, "date") + " " + str(last, "time"));
					}
					chats.add(o);
				}
			}
			return ack("chats", chats);
		}
		case "getAllChatList": {
			JsonArray chats = new JsonArray();
			for (JsonObject c : list("chats")) {
				if (!p.get("fromAccountNo").equals(str(c, "doctorAccountNo"))) {
					continue;
				}
				JsonArray records = new JsonArray();
				for (JsonElement e : c.getAsJsonArray("records")) {
					JsonObject r = e.getAsJsonObject().deepCopy();
					boolean fromDoctor = str(c, "doctorAccountNo").equals(str(r, "fromAccountNo"));
					r.addProperty("toAccountNo", fromDoctor ? str(c, "patientAccountNo") : str(c, "doctorAccountNo"));
					r.addProperty("contentType", "text");
					r.addProperty("comFlag", fromDoctor ? 0 : 1);
					records.add(r);
				}
				JsonObject o = new JsonObject();
				o.add("chatRecords", records);
				chats.add(o);
			}
			return ack("chats", chats);
		}
		case "getDoctorOrders": {
			JsonObject d = doctor(p.get("doctorAccountNo"));
			JsonArray dates = new JsonArray();
			Map<String, JsonArray> byHospital = new LinkedHashMap<String, JsonArray>();
			for (JsonElement e : d.getAsJsonArray("appointments")) {
				JsonObject a = e.getAsJsonObject();
				String day = day(a.get("dayOffset").getAsInt());
				if (!dates.contains(new com.google.gson.JsonPrimitive(day))) {
					dates.add(day);
				}
				if (day.equals(p.get("searchDate"))) {
					JsonObject order = a.deepCopy();
					order.remove("dayOffset");
					order.remove("hospitalName");
					byHospital.computeIfAbsent(str(a, "hospitalName"), k -> new JsonArray()).add(order);
				}
			}
			JsonArray hospitals = new JsonArray();
			for (Map.Entry<String, JsonArray> h : byHospital.entrySet()) {
				JsonObject o = new JsonObject();
				o.addProperty("hospitalName", h.getKey());
				o.add("orders", h.getValue());
				hospitals.add(o);
			}
			JsonObject o = ack("dates", dates);
			o.add("hospitals", hospitals);
			return o;
		}
		case "getDoctorAccountBalance":
			return ack("accountBalance", str(doctor(p.get("doctorAccountNo")), "balance"));
		case "getDoctorBalanceLogs": {
			JsonArray logs = doctor(p.get("fromAccountNo")).getAsJsonArray("balanceLogs");
			JsonObject o = ack("balanceLogs", page(logs, p));
			o.addProperty("totalPages", (logs.size() + p.num("pageSize", 10) - 1) / p.num("pageSize", 10));
			return o;
		}
		case "getTopics":
		case "getMyTopics": {
			String me = p.get("fromAccountNo");
			List<JsonObject> topics = list("topics");
			topics.sort(Comparator.comparing((JsonObject t) -> str(t, "createdOn")).reversed());
			JsonArray out = new JsonArray();
			for (JsonObject t : topics) {
				if (name.equals("getMyTopics") && !concerns(t, me)) {
					continue;
				}
				JsonObject o = summary(t);
				o.addProperty("read", has(t.getAsJsonArray("unreadFor"), me) ? "N" : "Y");
				out.add(o);
			}
			return ack("topics", page(out, p));
		}
		case "readTopic":
			remove(topic(p.get("topicId")).getAsJsonArray("unreadFor"), p.get("fromAccountNo"));
			return ack();
		case "getTopicDetail": {
			JsonObject t = topic(p.get("topicId"));
			JsonObject o = ack("topic", summary(t));
			o.add("replies", page(t.getAsJsonArray("replies"), p));
			return o;
		}
		case "addReplyV2": {
			JsonObject t = topic(p.get("topicId"));
			if (p.get("content").length() == 0) {
				return error("内容不能为空");
			}
			JsonObject reply = post(p.get("content"), p.get("fromAccountNo"), p.get("fromAccountType"));
			t.getAsJsonArray("replies").add(reply);
			t.addProperty("lastReplyTime", str(reply, "createdOn"));
			JsonArray unread = t.getAsJsonArray("unreadFor");
			if (!str(t, "accountNo").equals(p.get("fromAccountNo")) && !has(unread, str(t, "accountNo"))) {
				unread.add(str(t, "accountNo"));
			}
			String[] named = p.get("importantAccountNos").split(",");
			if (named.length == 2) {
				if (!has(unread, named[1])) {
					unread.add(named[1]);
				}
				if (!has(t.getAsJsonArray("named"), named[1])) {
					t.getAsJsonArray("named").add(named[1]);
				}
			}
			return ack();
		}
		case "addTopicV2": {
			if (p.get("content").length() == 0) {
				return error("内容不能为空");
			}
			JsonObject t = post(p.get("content"), p.get("fromAccountNo"), p.get("fromAccountType"));
			t.addProperty("pic1", p.get("pic1"));
			t.addProperty("pic2", p.get("pic2"));
			t.add("replies", new JsonArray());
			t.add("unreadFor", new JsonArray());
			t.add("named", new JsonArray());
			data.getAsJsonArray("topics").add(t);
			return ack("result", str(t, "topicId"));
		}
		case "uploadPic":
			if (p.get("file").length() == 0) {
				return error("没有文件");
			}
			return ack("result", p.get("file"));
		case "getCatalogs": {
			JsonArray out = new JsonArray();
			for (JsonObject c : list("catalogs")) {
				if (str(c, "drugType").equals(p.get("catalogName"))) {
					out.add(pick(c, "catalogId", "name"));
				}
			}
			return ack("catalogs", out);
		}
		case "getCatalogPrescriptions": {
			JsonArray out = new JsonArray();
			for (JsonObject c : list("prescriptions")) {
				if (p.get("catalogId").equals(str(c, "catalogId"))) {
					out.add(pick(c, "prescriptionId", "name"));
				}
			}
			return ack("catalogs", out);
		}
		case "getDoctorPrescriptions": {
			JsonArray out = new JsonArray();
			for (JsonObject c : list("prescriptions")) {
				if (p.get("doctorAccountNo").equals(str(c, "doctorAccountNo")) && p.get("drugType").equals(str(c, "drugType"))) {
					out.add(pick(c, "prescriptionId", "name"));
				}
			}
			return ack("prescriptions", out);
		}
		case "getPrescriptionDetail": {
			JsonObject c = find("prescriptions", "prescriptionId", p.get("prescriptionId"));
			if (c == null) {
				return error("没有该处方");
			}
			JsonObject o = pick(c, "prescriptionId", "name");
			JsonArray items = new JsonArray();
			int itemId = 1;
			for (JsonElement e : c.getAsJsonArray("items")) {
				JsonObject drug = drug(e.getAsJsonObject().get("drugId").getAsString());
				JsonObject item = pick(drug, "drugId", "unit", "spec");
				item.addProperty("itemId", itemId++);
				item.add("drugName", drug.get("name"));
				item.add("qty", e.getAsJsonObject().get("qty"));
				items.add(item);
			}
			o.add("items", items);
			return ack("prescription", o);
		}
		case "getDoctorPopDrugs": {
			Map<String, Integer> counts = new HashMap<String, Integer>();
			for (JsonObject pp : list("patientPrescriptions")) {
				if (p.get("doctorAccountNo").equals(str(pp, "doctorAccountNo"))) {
					for (JsonElement e : pp.getAsJsonArray("items")) {
						counts.merge(e.getAsJsonObject().get("drugId").getAsString(), 1, Integer::sum);
					}
				}
			}
			List<JsonObject> drugs = new ArrayList<JsonObject>();
			for (JsonObject d : list("drugs")) {
				if (counts.containsKey(str(d, "drugId")) && d.get("drugType").getAsString().equals(p.get("drugType"))) {
					drugs.add(d);
				}
			}
			drugs.sort(Comparator.comparing((JsonObject d) -> -counts.get(str(d, "drugId"))));
			JsonArray out = new JsonArray();
			for (JsonObject d : drugs) {
				out.add(medicine(d));
			}
			return ack("drugs", out);
		}
		case "getCatalogDrugsByDrugType": {
			Map<String, JsonArray> byCatalog = new LinkedHashMap<String, JsonArray>();
			for (JsonObject d : list("drugs")) {
				if (str(d, "drugType").equals(p.get("drugType"))) {
					byCatalog.computeIfAbsent(str(d, "catalogName"), k -> new JsonArray()).add(medicine(d));
				}
			}
			JsonArray catalogs = new JsonArray();
			for (Map.Entry<String, JsonArray> e : byCatalog.entrySet()) {
				JsonObject o = new JsonObject();
				o.addProperty("catalogName", e.getKey());
				o.add("drugs", e.getValue());
				catalogs.add(o);
			}
			return ack("catalogs", catalogs);
		}
		case "searchDrug": {
			String q = p.get("drugName").toUpperCase();
			JsonArray out = new JsonArray();
			for (JsonObject d : list("drugs")) {
				if (str(d, "drugType").equals(p.get("drugType")) && q.length() > 0 && (str(d, "name").contains(q)
						|| str(d, "pinYin").toUpperCase().startsWith(q) || str(d, "fastCode").toUpperCase().startsWith(q))) {
					out.add(pick(d, "drugId", "name", "unit", "spec"));
				}
			}
			return ack("drugs", out);
		}
		case "getUsageInfo":
			return ack("usages", data.getAsJsonObject("usages").get(p.get("drugType")));
		case "getDosageInfo":
			return ack("usages", data.getAsJsonObject("dosages").get(p.get("drugType")));
		case "addCommonPrescription":
			return ack("result", str(common(p.get("doctorAccountNo"), p.get("drugType"), p.get("prescriptionName"),
					items(p.get("dataJson"))), "prescriptionId"));
		case "addPrescription": {
			JsonArray items = items(p.get("dataJson"));
			if (items.size() == 0 || find("patients", "accountNo", p.get("patientAccountNo")) == null) {
				return error("处方不完整");
			}
			String drugType = p.get("drugType");
			int doses = drugType.equals("ZY") || drugType.equals("KLJ") ? Math.max(1, p.num("qty", 1)) : 1;
			double total = 0;
			for (JsonElement e : items) {
				JsonObject item = e.getAsJsonObject();
				JsonObject drug = drug(item.get("drugId").getAsString());
				total += drug.get("price").getAsDouble() * item.get("qty").getAsInt();
				item.add("drugName", drug.get("name"));
				item.add("unit", drug.get("unit"));
			}
			total *= doses;
			JsonObject pp = new JsonObject();
			pp.addProperty("patientPrescriptionId", "PP" + (nextId++));
			for (String k : new String[] { "doctorAccountNo", "patientAccountNo", "usage", "dosage", "diagnosis", "memo",
					"drugType" }) {
				pp.addProperty(k, p.get(k));
			}
			pp.addProperty("qty", p.num("qty", 1));
			pp.addProperty("patientName", str(find("patients", "accountNo", p.get("patientAccountNo")), "fullName"));
			pp.addProperty("totalPrice", String.format("%.2f", total));
			pp.addProperty("createdOn", now());
			pp.add("items", items);
			data.getAsJsonArray("patientPrescriptions").add(pp);
			if ("true".equals(p.get("common"))) {
				common(p.get("doctorAccountNo"), drugType, p.get("prescriptionName"), items);
			}
			JsonObject o = ack("result", str(pp, "patientPrescriptionId"));
			o.addProperty("totalPrice", str(pp, "totalPrice"));
			return o;
		}
		case "confirmPrescription": {
			JsonObject pp = find("patientPrescriptions", "patientPrescriptionId", p.get("patientPrescriptionId"));
			if (pp == null || p.get("doctorSignPic").length() == 0) {
				return error("处方不存在或未签名");
			}
			pp.addProperty("doctorSignPic", p.get("doctorSignPic"));
			pp.addProperty("orderNo", "NO" + (nextId++));
			JsonObject o = ack("result", str(pp, "patientPrescriptionId"));
			o.addProperty("orderNo", str(pp, "orderNo"));
			return o;
		}
		case "getDoctorPatientPrescriptions": {
			JsonArray out = new JsonArray();
			List<JsonObject> all = list("patientPrescriptions");
			for (int i = all.size() - 1; i >= 0; i--) {
				JsonObject pp = all.get(i);
				if (p.get("doctorAccountNo").equals(str(pp, "doctorAccountNo")) && (p.get("patientAccountNo").length() == 0
						|| p.get("patientAccountNo").equals(str(pp, "patientAccountNo")))) {
					out.add(pp);
				}
			}
			return ack("patientPrescription", page(out, p));
		}
		case "getDoctorPatientPrescriptionDetail": {
			JsonObject pp = find("patientPrescriptions", "patientPrescriptionId", p.get("prescriptionId"));
			if (pp == null || !p.get("doctorAccountNo").equals(str(pp, "doctorAccountNo"))) {
				JsonObject o = error("没有该处方");
				o.addProperty("errorMsg", "没有该处方");
				return o;
			}
			return ack("patientPrescription", pp);
		}
		case "getDoctorPatientTagNum": {
			JsonArray tags = new JsonArray();
			for (Map.Entry<String, JsonElement> e : tags(p.get("doctorAccountNo")).entrySet()) {
				JsonObject o = new JsonObject();
				o.addProperty("tagName", e.getKey());
				o.addProperty("patientNum", String.valueOf(e.getValue().getAsJsonArray().size()));
				tags.add(o);
			}
			return ack("tags", tags);
		}
		case "getDoctorPatientsByTag": {
			JsonArray out = new JsonArray();
			JsonElement members = tags(p.get("doctorAccountNo")).get(p.get("tagName"));
			if (members != null) {
				for (JsonElement e : members.getAsJsonArray()) {
					out.add(find("patients", "accountNo", e.getAsString()));
				}
			}
			return ack("patients", out);
		}
		case "addDoctorPatientTag":
		case "batchDeleteDoctorPatientTag": {
			JsonObject tags = tags(p.get("doctorAccountNo"));
			String tag = p.get("tagName");
			if (tag.length() == 0) {
				return error("分组名不能为空");
			}
			String old = p.get("oldTagName");
			if (old.length() > 0 && !old.equals(tag) && tags.has(old)) {
				tags.add(tag, tags.remove(old));
			}
			if (!tags.has(tag)) {
				if (name.equals("batchDeleteDoctorPatientTag")) {
					return ack();
				}
				tags.add(tag, new JsonArray());
			}
			JsonArray members = tags.getAsJsonArray(tag);
			for (String account : p.all("patientAccountNos")) {
				for (String a : account.split(",")) {
					if (a.length() == 0) {
						continue;
					}
					if (name.equals("addDoctorPatientTag")) {
						if (!has(members, a)) {
							members.add(a);
						}
					} else {
						remove(members, a);
					}
				}
			}
			return ack();
		}
		case "delPatientTag":
			tags(p.get("doctorAccountNo")).remove(p.get("tagName"));
			return ack();
		case "getPatientToDoctorTags": {
			JsonArray out = new JsonArray();
			for (Map.Entry<String, JsonElement> e : tags(p.get("doctorAccountNo")).entrySet()) {
				JsonObject o = new JsonObject();
				o.addProperty("tagName", e.getKey());
				o.addProperty("exist", has(e.getValue().getAsJsonArray(), p.get("fromAccountNo")) ? "Y" : "N");
				out.add(o);
			}
			return ack("tags", out);
		}
		default:
			return error("no such call: " + name);
		}
	}

	// ---- data helpers

	private List<JsonObject> list(String name) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : data.getAsJsonArray(name)) {
			out.add(e.getAsJsonObject());
		}
		return out;
	}

	private JsonObject find(String list, String key, String value) {
		for (JsonObject o : list(list)) {
			if (value != null && value.equals(str(o, key))) {
				return o;
			}
		}
		return null;
	}

	private JsonObject doctor(String accountNo) {
		JsonObject d = find("doctors", "accountNo", accountNo);
		if (d == null) {
			throw new IllegalArgumentException("没有该医生");
		}
		return d;
	}

	private JsonObject topic(String topicId) {
		JsonObject t = find("topics", "topicId", topicId);
		if (t == null) {
			throw new IllegalArgumentException("没有该话题");
		}
		return t;
	}

	private JsonObject drug(String drugId) {
		JsonObject d = find("drugs", "drugId", drugId);
		if (d == null) {
			throw new IllegalArgumentException("没有该药品: " + drugId);
		}
		return d;
	}

	private JsonObject tags(String doctorAccountNo) {
		return doctor(doctorAccountNo).getAsJsonObject("tags");
	}

	private JsonArray patientsOf(JsonObject doctor) {
		JsonArray out = new JsonArray();
		for (JsonElement e : doctor.getAsJsonArray("patients")) {
			out.add(find("patients", "accountNo", e.getAsString()));
		}
		return out;
	}

	private JsonObject chat(String a, String b) {
		boolean aIsDoctor = find("doctors", "accountNo", a) != null;
		String doctor = aIsDoctor ? a : b;
		String patient = aIsDoctor ? b : a;
		for (JsonObject c : list("chats")) {
			if (doctor.equals(str(c, "doctorAccountNo")) && patient.equals(str(c, "patientAccountNo"))) {
				return c;
			}
		}
		JsonObject c = new JsonObject();
		c.addProperty("chatId", "C" + (nextId++));
		c.addProperty("doctorAccountNo", doctor);
		c.addProperty("patientAccountNo", patient);
		c.add("records", new JsonArray());
		data.getAsJsonArray("chats").add(c);
		return c;
	}

	private JsonObject common(String doctorAccountNo, String drugType, String name, JsonArray items) {
		JsonObject c = new JsonObject();
		c.addProperty("prescriptionId", "P" + (nextId++));
		c.addProperty("name", name);
		c.addProperty("drugType", drugType);
		c.addProperty("doctorAccountNo", doctorAccountNo);
		c.add("items", items);
		data.getAsJsonArray("prescriptions").add(c);
		return c;
	}

	private static JsonArray items(String dataJson) {
		if (dataJson == null || dataJson.trim().length() == 0) {
			return new JsonArray();
		}
		return JsonParser.parseString(dataJson).getAsJsonArray();
	}

	private JsonObject post(String content, String accountNo, String accountType) {
		JsonObject writer = find("doctors", "accountNo", accountNo);
		JsonObject patient = find("patients", "accountNo", accountNo);
		JsonObject t = new JsonObject();
		t.addProperty("topicId", "T" + (nextId++));
		t.addProperty("content", content);
		t.addProperty("accountNo", accountNo);
		t.addProperty("accountType", accountType);
		t.addProperty("nickName", writer != null ? str(writer, "name") : patient != null ? str(patient, "fullName") : accountNo);
		t.addProperty("accountPic", writer != null ? str(writer, "pic") : "");
		t.addProperty("createdOn", now());
		t.addProperty("lastReplyTime", now());
		return t;
	}

	/** A topic as the app reads it: its fields and reply count, without the replies. */
	private static JsonObject summary(JsonObject topic) {
		JsonObject o = topic.deepCopy();
		o.remove("replies");
		o.remove("unreadFor");
		o.addProperty("replyNum", String.valueOf(topic.getAsJsonArray("replies").size()));
		return o;
	}

	private boolean concerns(JsonObject topic, String account) {
		if (account.equals(str(topic, "accountNo")) || has(topic.getAsJsonArray("named"), account)) {
			return true;
		}
		for (JsonElement e : topic.getAsJsonArray("replies")) {
			if (account.equals(str(e.getAsJsonObject(), "accountNo"))) {
				return true;
			}
		}
		return false;
	}

	private static JsonObject medicine(JsonObject d) {
		return pick(d, "drugId", "name", "pinYin", "fastCode", "spec", "unit");
	}

	private static JsonObject pick(JsonObject from, String... keys) {
		JsonObject o = new JsonObject();
		for (String k : keys) {
			if (from.has(k)) {
				o.add(k, from.get(k));
			}
		}
		return o;
	}

	private static JsonArray page(JsonArray all, Params p) {
		int size = p.num("pageSize", all.size());
		int number = p.num("pageNumber", 1);
		JsonArray out = new JsonArray();
		for (int i = (number - 1) * size; i < Math.min(all.size(), number * size); i++) {
			out.add(all.get(i));
		}
		return out;
	}

	private static boolean has(JsonArray array, String value) {
		return array != null && value != null && array.contains(new com.google.gson.JsonPrimitive(value));
	}

	private static void remove(JsonArray array, String value) {
		array.remove(new com.google.gson.JsonPrimitive(value));
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static JsonObject ack() {
		JsonObject o = new JsonObject();
		o.addProperty("errorCode", "ACK");
		return o;
	}

	private static JsonObject ack(String key, Object value) {
		JsonObject o = ack();
		o.add(key, value instanceof JsonElement ? (JsonElement) value : new Gson().toJsonTree(value));
		return o;
	}

	private static JsonObject error(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("errorCode", "ERR");
		o.addProperty("message", message);
		o.addProperty("errorMsg", message);
		return o;
	}

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// ---- request helpers

	private static final class Params {
		private final Map<String, List<String>> values;

		Params(Map<String, List<String>> values) {
			this.values = values;
		}

		String get(String key) {
			List<String> v = values.get(key);
			return v == null || v.isEmpty() ? "" : v.get(0);
		}

		List<String> all(String key) {
			List<String> v = values.get(key);
			return v == null ? new ArrayList<String>() : v;
		}

		int num(String key, int fallback) {
			try {
				return Integer.parseInt(get(key).trim());
			} catch (NumberFormatException e) {
				return fallback;
			}
		}
	}

	private static Map<String, List<String>> parse(String form) {
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		if (form == null || form.length() == 0) {
			return map;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			map.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
		}
		return map;
	}

	/** Keeps the file part of a multipart upload; its path under /media/<picType>/ is what GET answers. */
	private String storeUpload(Map<String, List<String>> params, String contentType, byte[] body) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int part = text.indexOf("filename=\"");
		if (part < 0) {
			return "";
		}
		String fileName = text.substring(part + 10, text.indexOf('"', part + 10));
		int start = text.indexOf("\r\n\r\n", part) + 4;
		int end = text.indexOf("\r\n" + boundary, start);
		byte[] content = text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
		String type = params.containsKey("picType") ? params.get("picType").get(0) : "pic";
		String path = "/media/" + type + "/" + (nextId++) + "_" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
		files.put(path, content);
		return path;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}
}
