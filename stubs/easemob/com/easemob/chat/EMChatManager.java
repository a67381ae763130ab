/*
 * Stand-in for the EaseMob IM SDK's EMChatManager (the SDK is not served here). Sign-in is the IM
 * service's own, so any non-empty user and password sign in. The signed-in user's messages live in
 * its database "<user>_emmsg.db", table chat (msgid, msgtime, msgdir 0 sent / 1 received, isacked,
 * isdelivered, status, participant, groupname, islistened, msgbody as the JSON
 * {"from","to","bodies":[{"type":"txt","msg"}],"ext":{...}}), and their unread counts in table
 * unreadcount. deliver(EMMessage) is where a message from the IM service comes in: runs and tests
 * call it in the service's place.
 */
package com.easemob.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.easemob.EMCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps each signed-in user's conversations in memory and in that user's own SQLite file; unlike
 * the EaseMob SDK, this stub never contacts a server: sign-in checks only that the name and
 * password are non-empty, sending stores the message locally, and incoming messages arrive only
 * through deliver.
 */
public class EMChatManager {
	private static final String PREFS = "easemob_standin";
	private static final EMChatManager INSTANCE = new EMChatManager();

	private Context context;
	private String currentUser;
	private SQLiteDatabase db;
	private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
	private boolean loaded;

	public static EMChatManager getInstance() {
		return INSTANCE;
	}

	synchronized void init(Context context) {
		this.context = context;
		if (db != null) {
			db.close();
		}
		db = null;
		currentUser = null;
		forgetConversations();
		String last = context.getSharedPreferences(PREFS, 0).getString("user", null);
		if (last != null) {
			open(last);
		}
	}

	/**
	 * The callback runs on the caller's thread before login returns, whereas the SDK signs in with
	 * the server in the background.
	 */
	public void login(String user, String password, EMCallBack callBack) {
		if (user == null || user.length() == 0 || password == null || password.length() == 0) {
			callBack.onError(-1, "user name or password is empty");
			return;
		}
		synchronized (this) {
			open(user);
			context.getSharedPreferences(PREFS, 0).edit().putString("user", user).commit();
		}
		callBack.onSuccess();
	}

	public synchronized void logout() {
		context.getSharedPreferences(PREFS, 0).edit().remove("user").commit();
		if (db != null) {
			db.close();
		}
		db = null;
		currentUser = null;
		conversations.clear();
		loaded = false;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg." + context.getPackageName();
	}

	public synchronized Hashtable<String, EMConversation> getAllConversations() {
		return conversations;
	}

	public synchronized boolean areAllConversationsLoaded() {
		return loaded;
	}

	public synchronized void loadAllConversations() {
		conversations.clear();
		if (db == null) {
			return;
		}
		Cursor c = db.rawQuery("SELECT msgid, msgtime, msgdir, msgbody FROM chat ORDER BY msgtime", null);
		try {
			while (c.moveToNext()) {
				EMMessage m = fromRow(c.getString(0), c.getLong(1), c.getInt(2), c.getString(3));
				if (m != null) {
					conversation(m.participant()).add(m);
				}
			}
		} finally {
			c.close();
		}
		c = db.rawQuery("SELECT username, count FROM unreadcount", null);
		try {
			while (c.moveToNext()) {
				EMConversation conv = conversations.get(c.getString(0));
				if (conv != null) {
					conv.unread = c.getInt(1);
				}
			}
		} finally {
			c.close();
		}
		loaded = true;
	}

	synchronized void forgetConversations() {
		conversations.clear();
		loaded = false;
	}

	public synchronized EMConversation getConversation(String user) {
		return conversation(user);
	}

	public synchronized EMMessage getMessage(String msgId) {
		for (EMConversation conv : conversations.values()) {
			EMMessage m = conv.find(msgId);
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	public boolean deleteConversation(String user) {
		return deleteConversation(user, false);
	}

	public synchronized boolean deleteConversation(String user, boolean isGroup) {
		if (db != null) {
			// isGroup is ignored here, and this stub keeps one-to-one conversations only.
			db.delete("chat", "participant = ?", new String[] { user });
			db.delete("unreadcount", "username = ?", new String[] { user });
		}
		return conversations.remove(user) != null;
	}

	/** Adds a message from elsewhere (the server's history) to its conversation, once. */
	public synchronized void importMessage(EMMessage message, boolean addToConversation) {
		// addToConversation is ignored, so the message always joins its conversation in memory;
		// the SDK leaves it out of memory when the flag is false.
		store(message);
	}

	public void sendMessage(EMMessage message, EMCallBack callBack) {
		synchronized (this) {
			if (message.getFrom() == null) {
				message.setFrom(currentUser);
			}
			// The message time is overwritten with the current time, and success is reported at
			// once with no onProgress or onError call, where the SDK sends the message to the
			// server first.
			message.setMsgTime(System.currentTimeMillis());
			store(message);
		}
		if (callBack != null) {
			callBack.onSuccess();
		}
	}

	/**
	 * A message that the IM service delivers to the signed-in user: stored, counted unread, and
	 * announced as an ordered broadcast with the extras "from" and "msgid".
	 */
	public void deliver(EMMessage message) {
		synchronized (this) {
			if (!store(message)) {
				return;
			}
			EMConversation conv = conversation(message.participant());
			conv.unread++;
			saveUnread(conv);
		}
		Intent intent = new Intent(getNewMessageBroadcastAction());
		intent.setPackage(context.getPackageName());
		intent.putExtra("from", message.getFrom());
		intent.putExtra("msgid", message.getMsgId());
		context.sendOrderedBroadcast(intent, null);
	}

	synchronized void saveUnread(EMConversation conv) {
		if (db != null) {
			ContentValues values = new ContentValues();
			values.put("username", conv.getUserName());
			values.put("count", conv.unread);
			db.insertWithOnConflict("unreadcount", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	private EMConversation conversation(String user) {
		EMConversation conv = conversations.get(user);
		if (conv == null) {
			conv = new EMConversation(user);
			conversations.put(user, conv);
		}
		return conv;
	}

	private void open(String user) {
		if (user.equals(currentUser) && db != null) {
			return;
		}
		if (db != null) {
			db.close();
		}
		currentUser = user;
		File file = context.getDatabasePath(user.toLowerCase() + "_emmsg.db");
		file.getParentFile().mkdirs();
		db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), null);
		db.execSQL("CREATE TABLE IF NOT EXISTS chat (msgid TEXT PRIMARY KEY, msgtime INTEGER, msgdir INTEGER,"
				+ " isacked INTEGER, isdelivered INTEGER, status INTEGER, participant TEXT, groupname TEXT,"
				+ " islistened INTEGER, msgbody TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS unreadcount (username TEXT PRIMARY KEY, count INTEGER)");
		loadAllConversations();
	}

	/** Keeps the message in its conversation and the database; false when it is there already. */
	private boolean store(EMMessage message) {
		EMConversation conv = conversation(message.participant());
		if (conv.find(message.getMsgId()) != null) {
			return false;
		}
		conv.add(message);
		if (db != null) {
			ContentValues values = new ContentValues();
			values.put("msgid", message.getMsgId());
			values.put("msgtime", message.getMsgTime());
			values.put("msgdir", message.direct == EMMessage.Direct.SEND ? 0 : 1);
			values.put("isacked", 1);
			values.put("isdelivered", 1);
			values.put("status", 0);
			values.put("participant", message.participant());
			values.putNull("groupname");
			values.put("islistened", 0);
			values.put("msgbody", toJson(message));
			db.insertWithOnConflict("chat", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
		return true;
	}

	private static String toJson(EMMessage m) {
		try {
			JSONObject body = new JSONObject();
			if (m.getBody() instanceof TextMessageBody) {
				body.put("type", "txt").put("msg", ((TextMessageBody) m.getBody()).getMessage());
			} else {
				body.put("type", m.getType().name().toLowerCase());
			}
			JSONObject ext = new JSONObject();
			for (Map.Entry<String, Object> e : m.attributes.entrySet()) {
				ext.put(e.getKey(), e.getValue());
			}
			return new JSONObject().put("from", m.getFrom()).put("to", m.getTo())
					.put("bodies", new JSONArray().put(body)).put("ext", ext).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static EMMessage fromRow(String msgId, long time, int dir, String json) {
		try {
			JSONObject o = new JSONObject(json);
			JSONObject body = o.getJSONArray("bodies").getJSONObject(0);
			String type = body.optString("type", "txt");
			EMMessage m = new EMMessage(type.equals("txt") ? EMMessage.Type.TXT
					: type.equals("img") || type.equals("image") ? EMMessage.Type.IMAGE : EMMessage.Type.VOICE,
					dir == 0 ? EMMessage.Direct.SEND : EMMessage.Direct.RECEIVE);
			m.setMsgId(msgId);
			m.setMsgTime(time);
			m.setFrom(o.optString("from"));
			m.setTo(o.optString("to"));
			if (m.getType() == EMMessage.Type.TXT) {
				m.addBody(new TextMessageBody(body.optString("msg")));
			}
			JSONObject ext = o.optJSONObject("ext");
			if (ext != null) {
				for (Iterator<String> keys = ext.keys(); keys.hasNext();) {
					String key = keys.next();
					m.attributes.put(key, ext.get(key));
				}
			}
			return m;
		} catch (JSONException e) {
			return null;
		}
	}
}
