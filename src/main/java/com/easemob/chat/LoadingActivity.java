/*
 * Shows a loading screen while four background threads pull the signed-in account's data from the
 * server and cache it locally. Patients and chat summaries go into SQLite tables in afinal.db, the
 * doctor profile goes into shared preferences, and text chat history is imported into the chat
 * SDK. Each thread sets its own done flag in every outcome and posts message 1 to the handler.
 * Message 2 only advances the progress bar. On a message 1 that finds all four flags set, the
 * handler closes the database, marks first use as over and opens the index screen.
 */
package com.easemob.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.brirovik.doctor.activity.BaseActivity;
import com.brirovik.doctor.activity.IndexActivity;
import com.brirovik.doctor.activity.R;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.ChatList;
import com.brirovik.model.ChatRecord;
import com.brirovik.model.ChatRecordExt;
import com.brirovik.model.ChatRecordList;
import com.brirovik.model.ChatVO;
import com.brirovik.model.Patient;
import com.brirovik.model.PatientList;
import com.brirovik.util.HanziToPinyin;
import com.brirovik.util.HanziToPinyin.Token;
import com.brirovik.util.UtilDate;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.db.sqlite.SqlBuilder;
import net.tsz.afinal.db.sqlite.SqlInfo;
import net.tsz.afinal.db.table.KeyValue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingActivity extends BaseActivity {
	private final int SPLASH_DISPLAY_LENGHT = 2000;
    private Context context;
    private SharedPreferences sharedata;
    private String mAccountNo;
    /**
     * Each of these four flags is set by one loader thread when it ends, whether it succeeded or
     * failed. The handler leaves this screen only when all four are true.
     */
    private Boolean isPatientListDone;
    private Boolean isChatVODone;
    private Boolean isAccountProfileDone;
    private Boolean isChatRecordDone;
    private String fullPath;
    /**
     * This one handle is shared by the patient and chat-summary threads. Each thread wraps its
     * writes in its own transaction, and the handler closes the handle only after every thread
     * reports done.
     */
    private SQLiteDatabase db;
    private ProgressBar progressBar;
    /**
     * Grows by 10 for each message 2 the handler receives.
     */
    private int progress;
    /**
     * Stored next to the cached data as its update date, formatted with UtilDate.DATE_EN.
     */
    private String today;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_loading);
        context=this;
        progressBar=(ProgressBar)findViewById(R.id.progressBar1);
        sharedata=context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // The account number is sent as the request parameter, appended to preference keys, and
        // used to filter the rows deleted from the cached tables.
        mAccountNo=getIntent().getStringExtra("USERID");
        // The parent directory is created first, because opening a database file fails if its
        // folder does not exist.
        File dbDir=context.getDatabasePath("afinal.db").getParentFile();
		if(!dbDir.exists()){
			dbDir.mkdirs();
		}
		fullPath=dbDir.getPath()+"/afinal.db";
		db=SQLiteDatabase.openOrCreateDatabase(fullPath, null);
        isChatVODone=false;
        isPatientListDone=false;
        isAccountProfileDone=false;
        isChatRecordDone=false;
        Date date=new Date();
    	today=UtilDate.formateDateToString(date, UtilDate.DATE_EN);
        progress=0;
        // The threads run in parallel and may finish in any order, since the handler waits until
        // all four flags are set.
        new getChatRecordThread().start();
        new getPatientThread().start();
        new getChatVOThread().start();
        new getAccountThread().start();
    }
    
    /**
     * Downloads this doctor's patients and gives each one a pinyin sort key with a matching order
     * number. It then replaces the doctor's cached patient rows inside a single transaction.
     */
    private class getPatientThread extends Thread{
    	public void run(){
    		HttpClient httpClient=new DefaultHttpClient();
			HttpPost httpPost=new HttpPost(Config.DOCTOR_PATIENT_LIST_URL);
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("doctorAccountNo", mAccountNo));
			try {
				UrlEncodedFormEntity formEntiry=new UrlEncodedFormEntity(params, HTTP.UTF_8);
				httpPost.setEntity(formEntiry);
				
				HttpResponse response=httpClient.execute(httpPost);
				HttpEntity entity=response.getEntity();
				InputStream is=entity.getContent();
				BufferedReader br= new BufferedReader(new InputStreamReader(is));
				// Only the first line of the reply is read, so the whole JSON document must arrive
				// on one line.
				String patientListJson=br.readLine();
				Log.e("收到PatientList", patientListJson);
				Gson gson=new Gson();
				PatientList patientList=gson.fromJson(patientListJson, PatientList.class);
				// Anything other than an "ACK" reply, or an empty patient list, stores nothing and
				// goes straight to marking the thread done.
				if(patientList!=null&&patientList.getErrorCode()!=null&&patientList.getErrorCode().equals("ACK")){
					ArrayList<Patient> list=patientList.getPatients();
					if(list.size()>0){
						for(Patient p:list){
	    					String pingyin=p.getPingyin();
	    					// An existing pinyin is kept only if its first character, after
	    					// trimming and upper-casing, is A–Z. For example "WANG" gets order
	    					// number 23 ('W' is 87, and 87-65+1 is 23). Any other first character
	    					// is replaced by "{}" with order 27.
	    					if(pingyin!=null&&!pingyin.equals("")&&!pingyin.equals("null")){//存在拼音时，查看首字母是不是A-Z，如果不是，重置为{}
	    						String tmp=pingyin.toUpperCase().trim();
	    						if(tmp.toCharArray().length>0){
	    							char c=tmp.toCharArray()[0];
			    					if(c>='A'&&c<='Z'){//如果拼音已存在并且首字母正确
			    						p.setPingyinOrderNo(getPingYinOrderNo(pingyin));
			    					}else{
			    						// '{' follows every letter in ASCII, and 27 follows Z's
			    						// 26, so unsortable names fall behind all lettered ones.
			    						p.setPingyin("{}");
			    						p.setPingyinOrderNo(27);
			    					}
	    						}else{
	    							p.setPingyin("{}");
		    						p.setPingyinOrderNo(27);
	    						}
	    					}else if(p.getFullName()!=null){//如果患者拼音为null或者为空，按照姓名重新生成拼音
	    						String pinyin=getPingYin(p.getFullName());
	    						Log.e("拼音调用", pinyin);
	    						p.setPingyin(pinyin);
	    						p.setPingyinOrderNo(getPingYinOrderNo(pinyin));
	    					}else{
	    						p.setPingyin("{}");
	    						p.setPingyinOrderNo(27);
	    					}
						}
						// Only this doctor's rows are deleted. Single quotes in the account number
						// are doubled so the value stays inside the SQL string literal.
						String creatTable=SqlBuilder.getCreatTableSQL(Patient.class);
						String deleteTable=SqlBuilder.buildDeleteSql(Patient.class, "doctorAccountNo='"+String.valueOf(mAccountNo).replace("'", "''")+"'");
						Long tsStart=System.currentTimeMillis();
						Log.e("患者列表插入数据库开始时间", tsStart+"毫秒");
						try {
							db.beginTransaction();
							db.execSQL(creatTable);
							try{
								// A LIMIT 0 query returns no rows but still exposes the column
								// names. Any pinyin column missing from an older table is added
								// before the inserts use it.
								Cursor cursor=db.rawQuery("SELECT * FROM com_brirovik_model_Patient LIMIT 0", null);
								if(cursor!=null&&cursor.getColumnIndex("pingyin")==-1){
									db.execSQL("alter table com_brirovik_model_Patient add pingyin varchar(50)");
								}
								if(cursor!=null&&cursor.getColumnIndex("pingyinOrderNo")==-1){
									db.execSQL("alter table com_brirovik_model_Patient add pingyinOrderNo integer");
								}
							}catch(SQLException e){
								e.printStackTrace();
							}
							// Create, alter, delete and insert all run in one transaction. If any
							// insert throws, endTransaction rolls back and the previously cached
							// rows survive.
							db.execSQL(deleteTable);
							String insertSql;
							List<KeyValue> kvList;
							SqlInfo sqlInfo;
							LinkedList<Object> bindValues = new LinkedList<Object>();
							for(Patient p:list){
								p.setDoctorAccountNo(mAccountNo);
								// The values are bound in the order getSaveKeyValueListByEntity
								// returns them, and that order has to match the placeholders of
								// the statement built for the same entity.
								sqlInfo=SqlBuilder.buildInsertSql(p);
								insertSql=sqlInfo.getSql();
								kvList=SqlBuilder.getSaveKeyValueListByEntity(p);
		            			bindValues.clear();
		            			for(KeyValue kv : kvList){
		            				bindValues.add(kv.getValue());
		            			}
		            			db.execSQL(insertSql, bindValues.toArray());
							}
							// The update date is written only after every insert has gone through.
							db.setTransactionSuccessful();
							Editor editor=sharedata.edit();
							editor.putString("patientlistupdatedate"+mAccountNo,today).commit();
						}catch(Exception e){
							e.printStackTrace();
							// The flag and message 1 are posted here and again after this block. A
							// repeated message 1 only re-checks the flags.
							isPatientListDone=true;
							handler.sendEmptyMessage(1);
						}finally{
							db.endTransaction();
							Long time=System.currentTimeMillis()-tsStart;
							Log.e("患者列表插入数据库耗时", time+"毫秒");
						}
					}
				}
				isPatientListDone=true;
				handler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
				isPatientListDone=true;
				handler.sendEmptyMessage(1);
			}
    		super.run();
    	}
    }
    
    /**
     * Downloads the chat summaries, sorts them newest first, and replaces this doctor's cached
     * summary rows in one transaction.
     */
    private class getChatVOThread extends Thread{
    	public void run(){
    		HttpClient httpClient=new DefaultHttpClient();
			HttpPost httpPost=new HttpPost(Config.CHAT_LIST_URL);
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", mAccountNo));
			try {
				UrlEncodedFormEntity formEntiry=new UrlEncodedFormEntity(params, HTTP.UTF_8);
				httpPost.setEntity(formEntiry);
				HttpResponse response=httpClient.execute(httpPost);
				HttpEntity entity=response.getEntity();
				InputStream is=entity.getContent();
				BufferedReader br= new BufferedReader(new InputStreamReader(is));
				String chatListJson=br.readLine();
				Log.e("收到chatvoList", chatListJson);
				Gson gson=new Gson();
				ChatList chatList=gson.fromJson(chatListJson, ChatList.class);
				if(chatList!=null&&chatList.getErrorCode()!=null&&chatList.getErrorCode().equals("ACK")){
					ArrayList<ChatVO> list=chatList.getChats();
					if(list.size()>0){
						Collections.sort(list, new ContentComparator());
						String creatTable=SqlBuilder.getCreatTableSQL(ChatVO.class);
						String deleteTable=SqlBuilder.buildDeleteSql(ChatVO.class, "doctorAccountNo='"+String.valueOf(mAccountNo).replace("'", "''")+"'");
						// One insert statement, built from the first element, is reused for every
						// row. This works only if every ChatVO produces the same column list.
						SqlInfo sqlInfo=SqlBuilder.buildInsertSql(list.get(0));
						String insertSql=sqlInfo.getSql();
						Long start=System.currentTimeMillis();
						Log.e("ChatVOList插入数据库开始时间", start+"毫秒");
						try {
							db.beginTransaction();
							db.execSQL(creatTable);
							db.execSQL(deleteTable);
							List<KeyValue> kvList;
							LinkedList<Object> bindValues = new LinkedList<Object>();
							for(ChatVO chatVO:list){
		            			kvList=SqlBuilder.getSaveKeyValueListByEntity(chatVO);
		            			bindValues.clear();
		            			for(KeyValue kv : kvList){
		            				bindValues.add(kv.getValue());
		            			}
		            			db.execSQL(insertSql, bindValues.toArray());
		        			}
							db.setTransactionSuccessful();
						} catch (Exception e) {
							e.printStackTrace();
						}finally{
							// The transaction ends, the flag is set and message 1 is sent even
							// when an insert failed. In that case the rollback keeps the old rows.
							db.endTransaction();
							isChatVODone=true;
							Long time=System.currentTimeMillis()-start;
							Log.e("chatVOList插入数据库耗时", time+"毫秒");
							handler.sendEmptyMessage(1);
						}
					}else{
						isChatVODone=true;
						handler.sendEmptyMessage(1);
					}
				}else{
					isChatVODone=true;
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				isChatVODone=true;
				handler.sendEmptyMessage(1);
			}
    		super.run();
    	}
    }
    
    /**
     * Sorts by last time in descending order. An item with no last time is placed after one that
     * has it. For example, values "10:00" and "09:00" compare as "09:00".compareTo("10:00") < 0,
     * so "10:00" comes first.
     */
    private class ContentComparator implements Comparator<ChatVO> {
        public int compare(ChatVO arg0, ChatVO arg1) {
        	return arg0.getLastTime()==null?1:arg1.getLastTime()==null?-1:arg1.getLastTime().compareTo(arg0.getLastTime());
        }
    }
    
    /**
     * Stores the raw first line of the profile reply, without checking any error code, under
     * "doctor" plus the account number. The update date goes under "doctorupdatedate" plus the
     * account number.
     */
    private class getAccountThread extends Thread{
    	public void run(){
    		HttpClient httpClient=new DefaultHttpClient();
			HttpPost httpPost=new HttpPost(Config.GET_DOCTOR_INFO_URL);
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("doctorAccountNo", mAccountNo));
			try {
				UrlEncodedFormEntity formEntiry=new UrlEncodedFormEntity(params, HTTP.UTF_8);
				httpPost.setEntity(formEntiry);
				HttpResponse response=httpClient.execute(httpPost);
				HttpEntity entity=response.getEntity();
				InputStream is=entity.getContent();
				BufferedReader br= new BufferedReader(new InputStreamReader(is));
				String doctorInfo=br.readLine();
				Gson gson=new Gson();
				Log.e("获得医生信息", doctorInfo);
				Editor editor=sharedata.edit();
				editor.putString("doctor"+mAccountNo, doctorInfo).putString("doctorupdatedate"+mAccountNo, today).commit();
				isAccountProfileDone=true;
				handler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
				isAccountProfileDone=true;
				handler.sendEmptyMessage(1);
			}
    		super.run();
    	}
    }
    
    /**
     * Downloads the full chat history and turns each non-empty text record into an SDK message
     * with its direction, sender, receiver, time and any prescription attributes. Each message is
     * then imported through EMChatManager.
     */
    private class getChatRecordThread extends Thread{
    	public void run(){
    		HttpClient httpClient=new DefaultHttpClient();
			HttpPost httpPost=new HttpPost(Config.GET_ALL_CHATLIST_URL);
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", mAccountNo));
			try {
				UrlEncodedFormEntity formEntiry=new UrlEncodedFormEntity(params, HTTP.UTF_8);
				httpPost.setEntity(formEntiry);
				HttpResponse response=httpClient.execute(httpPost);
				HttpEntity entity=response.getEntity();
				InputStream is=entity.getContent();
				// Message 2 is posted at several stages so the bar moves during this slow
				// download.
				handler.sendEmptyMessage(2);
				BufferedReader br= new BufferedReader(new InputStreamReader(is));
				String chatListJson=br.readLine();
				handler.sendEmptyMessage(2);
				Gson gson=new Gson();
				// If the reply is not a JSON object or has no "errorCode" key, an exception is
				// thrown and the outer catch marks the thread done.
				JSONObject ackJson=new JSONObject(chatListJson);
				String errorCode=ackJson.getString("errorCode");
				if(errorCode!=null&&errorCode.equals("ACK")){
					JSONArray chats=ackJson.getJSONArray("chats");
					if(chats!=null&&chats.length()!=0){
						handler.sendEmptyMessage(2);
						ArrayList<ChatRecord> cList=new ArrayList<ChatRecord>();
						String tmp=null;
						ArrayList<ChatRecord> tempList;
						// Each element of "chats" is itself a JSON string holding a
						// ChatRecordList. One that fails to parse is skipped, and the others are
						// still merged into cList.
						for(int i=0;i<chats.length();i++){
							try {
								tmp=chats.getString(i);
								Log.e("第"+i+"条", tmp);
								tempList=gson.fromJson(tmp, ChatRecordList.class).getChatRecords();
								if(tempList!=null&&tempList.size()>0){
									cList.addAll(tempList);
									Log.e("向list", "加入"+cList.size()+"条聊天记录");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if(cList.size()>0){
							int n=cList.size();
							int m=0;
							// Records are walked from last to first, and non-text or empty records
							// are ignored.
							for(int i=n-1;i>=0;i--){
								ChatRecord c=cList.get(i);
								m=i;
								if(c.getContentType().equals("text")&&c.getContent()!=null&&!c.getContent().equals("")){
									EMMessage message;  
									//消息状态  
									if(c.getComFlag()==0){
										message = EMMessage.createSendMessage(EMMessage.Type.TXT);
									}else{
										message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
									}
									TextMessageBody txtBody = new TextMessageBody(c.getContent());  
									//设置消息body  
									message.addBody(txtBody);  
									//设置要发给谁,用户username或者群聊groupid
									message.setTo(c.getToAccountNo());
									message.setFrom(c.getFromAccountNo());
									// The date and time strings are joined with a space and parsed
									// with the SOMEDATEANDTIME_EN pattern. If parsing returns
									// null, the current time is used.
									Date msgTime=UtilDate.stringToDate(c.getDate()+" "+c.getTime(), UtilDate.SOMEDATEANDTIME_EN);
									message.setMsgTime(msgTime!=null?msgTime.getTime():System.currentTimeMillis());
									ChatRecordExt ext=c.getExt();
									// The prescription id, order number and drug type travel as
									// message attributes, so the message can be recognized later
									// as a prescription.
									if(ext!=null&&ext.isIs_prescription()){
										Log.e("加入处方订单", c.getToAccountNo()+c.getContent());
										message.setAttribute("is_prescription", true);
										message.setAttribute("patientPrescriptionId", ext.getPatientPrescriptionId());
										message.setAttribute("orderNo", ext.getOrderNo());
										message.setAttribute("drugType", ext.getDrugType());
									}
									EMChatManager.getInstance().importMessage(message, true);
								}
    	    				}
    	    				handler.sendEmptyMessage(2);
							if(m>0){
                            	Long start=System.currentTimeMillis();
                            	String dSchema=mAccountNo.toLowerCase();
                            	SQLiteDatabase newDB = LoadingActivity.this.openOrCreateDatabase(dSchema+"_emmsg.db", 0, null); 
                            	newDB.beginTransaction();
                            	int i=m-1;
									try {
										while(i>=0){
											Log.e("i>0",i+"");
											ChatRecord c=cList.get(i);
											if(c.getContentType().equals("text")&&c.getContent()!=null&&!c.getContent().equals("")){
                                        	ContentValues values = new ContentValues();
                                        	String msgid=c.getMessageId();
                                        	if(msgid!=null&&!msgid.equals("")){
                                        		values.put("msgid", msgid);
                                        	}else{
                                        		values.put("msgid", Long.toString(System.currentTimeMillis())+i);
                                        	}
                                        	Date msgtime=UtilDate.stringToDate(c.getDate()+" "+c.getTime(), UtilDate.SOMEDATEANDTIME_EN);
                                        	if(msgtime!=null){
                                        		values.put("msgtime", msgtime.getTime());
                                        	}else{
                                        		values.put("msgtime", System.currentTimeMillis());
                                        	}
                                        	values.put("msgdir", c.getComFlag());
                                        	values.put("isacked", 1);
                                        	values.put("isdelivered", 1);
                                        	values.put("status", 0);
                                        	if(c.getFromAccountNo().equals(mAccountNo)){
                                        		values.put("participant", c.getToAccountNo());
                                        	}else{
                                        		values.put("participant", c.getFromAccountNo());
                                        	}
                                        	values.putNull("groupname");
                                        	values.put("islistened", 0);
                                        	String extString="{}";
                                        	if(c.getExt()!=null&&c.getExt().isIs_prescription()){
                                        		extString="{\"is_prescription\":true,\"patientPrescriptionId\":\""+c.getExt().getPatientPrescriptionId()+"\",\"drugType\":\""+c.getExt().getDrugType()+"\",\"orderNo\":\""+c.getExt().getOrderNo()+"\"}";
                                        	}
                                        	String msgbody="{\"from\":\""+c.getFromAccountNo()+"\",\"to\":\""+c.getToAccountNo()+"\",\"bodies\":[{\"type\":\"txt\",\"msg\":\""+c.getContent()+"\"}],\"ext\":"+extString+"}";
                                        	values.put("msgbody", msgbody);
                                        	newDB.insert("chat",  null, values);  
                                        	//msgbody={"from":"users1","to":"groupid1","bodies":[{"type":"txt","msg":"hello from users1"}],"ext":{"group":false,"msgTime":1397189788424,"sceneId":"1347","scene":"chat"}}
											}
                                        	i--;
                                		}
										newDB.setTransactionSuccessful();
									} catch (Exception e) {
										e.printStackTrace();
										Log.e("批量插入数据库出错", "批量插入数据库出错");
										isChatRecordDone=true;
										handler.sendEmptyMessage(1);
									}finally{
                                		newDB.endTransaction();
                                		newDB.close();
										EMConversationManager.getInstance().clear();
										handler.sendEmptyMessage(2);
										EMChatManager.getInstance().loadAllConversations();
                                	}
									Long time=System.currentTimeMillis()-start;
									Log.e("插入数据库耗时", time+"");
                                }
							}
						}
					}
				isChatRecordDone=true;
				handler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
				isChatRecordDone=true;
				handler.sendEmptyMessage(1);
			}
			super.run();
		}
    }
    
    /**
     * Reuses the incoming intent so its extras, such as USERID, reach IndexActivity. It adds the
     * fromLoading flag and finishes this screen so Back does not return to it.
     */
    private void goToIndex(){
    	try{
	    	Intent intent=getIntent();
	    	intent.setClass(LoadingActivity.this, IndexActivity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	intent.putExtra("fromLoading", true);
	        context.startActivity(intent);
	        finish();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
	/**
	 * The handler is built while the activity is constructed on the main thread, so handleMessage
	 * runs there. That is why the worker threads post messages instead of touching progressBar
	 * themselves.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg){
			switch(msg.what){
			case 1:
				// The isFinishing check stops a later message 1 from closing db a second time or
				// starting IndexActivity again once navigation has begun.
				if(isChatVODone&&isPatientListDone&&isAccountProfileDone&&isChatRecordDone&&!isFinishing()){
					db.close();
					Editor editor=sharedata.edit();
					editor.putBoolean("emchatfirstuse"+mAccountNo, false).commit();
					goToIndex();
				}else{
					// While threads are still running, every completion also moves the progress
					// bar forward.
					handler.sendEmptyMessage(2);
				}
				break;
			case 2:
				// Nothing caps this value, so the bar's own maximum limits what is shown.
				progress+=10;
				progressBar.setProgress(progress);
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Converts a name to an upper-case pinyin string through HanziToPinyin. If the joined tokens
	 * read "wang li", the result is "WANG LI". A result whose first character is not A–Z, an empty
	 * result or a conversion error all give "{}".
	 */
	private String getPingYin(String str){
		String newstr = null;  
        try {  
            ArrayList<Token> token =HanziToPinyin.getInstance().get(str.trim());  
            if(token!=null&&token.size()>0){  
                StringBuffer sb=new StringBuffer();  
                for(Token t:token){  
                    // Type 2 tokens add their target text, and every other token keeps its source
                    // characters unchanged.
                    if(t.type==2){//拼音类型的Token取拼音，其余取原字符  
                        sb.append(t.target);  
                    }else{  
                        sb.append(t.source);  
                    }  
                }  
                newstr=sb.toString();  
            } 
        } catch (Exception e) {  
            e.printStackTrace();  
        }
        String pingyin;
        if(newstr==null){
        	pingyin="{}";
        }else{
        	pingyin=newstr.toUpperCase().trim();
        	if(pingyin.toCharArray().length>0){
        		char c=pingyin.toCharArray()[0];
        		if(c<'A'||c>'Z'){
        			pingyin="{}";//除了A-Z以外的字母用花括号代替
        		}
        	}else{
        		pingyin="{}";
        	}
        }
        return pingyin; 
	}
	
	/**
	 * Maps a first letter A..Z to 1..26 by subtracting the ASCII code of 'A' and adding one, so
	 * "C" (67) gives 3. Null, empty, lower-case or non-letter input gives 27, which sorts after Z.
	 */
	private int getPingYinOrderNo(String pinyin){
		if(pinyin==null||pinyin.equals("")){
			return 27;
		}else{
			char char0=pinyin.trim().toCharArray()[0];
			Log.e("char", char0+"");
			if(char0>='A'&&char0<='Z'){//按照ASCII码值
				return char0-65+1;
			}else{
				return 27;
			}
		}
	}
}
