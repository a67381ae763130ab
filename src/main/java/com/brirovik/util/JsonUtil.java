/*
 * Turns server JSON into objects with Gson, and builds JSON array strings from drug lists by hand.
 * Both builders follow one pattern: they skip null entries, put a comma before each written entry
 * after the first, and return an empty string rather than "[]" for a null or empty list.
 */
package com.brirovik.util;

import com.brirovik.model.Drug;
import com.brirovik.model.Medicine;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

import java.util.List;

/**
 * 描述：json数据处理.
 * 
 */
public class JsonUtil {
	
	/**
	 * 描述：解析服务器返回的json串.
	 * @return 解析出的对象; 空串或不是json(如出错页)时为null
	 */
	public static <T> T fromJson(String json, Class<T> type){
		try {
			return new Gson().fromJson(json, type);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 描述：生成药品json串.
	 * @param drugs
	 * @return
	 */
	public static String getDrugJson(List<Drug> drugs){
		// A list holding only nulls passes this check and yields "[]".
		if(drugs!=null&&drugs.size()>0){
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			boolean isFirst = true;
			// For example, one drug with id 5, qty 2 and opt a"b gives
			// [{"drugId":5,"qty":2,"opt":"a\"b"}].
			for(Drug drug : drugs){
				if(drug != null){
					// isFirst turns false only once an entry is written, so a leading null adds no
					// stray comma.
					if(!isFirst){
						builder.append(",");
					}
					
					builder.append("{");
					builder.append("\"drugId\":");
					// drugId and qty go in unquoted, opt as a quoted and escaped string.
					builder.append(drug.getDrugId() + ",");
					builder.append("\"qty\":");
					builder.append(drug.getQty() + ",");
					builder.append("\"opt\":");
					builder.append(JSONObject.quote(drug.getOpt()));
					builder.append("}");
					isFirst = false;
				}
			}
			builder.append("]");
			return builder.toString();
		}else{
			return "";
		}
	}
	
	/**
	 * 描述：生成包含用法和用量的药品json串.
	 * @param drugs
	 * @return
	 */
	public static String getMedicineJson(List<Medicine> drugs){
		if(drugs!=null&&drugs.size()>0){
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			boolean isFirst = true;
			// This has the same layout as getDrugJson, with usage and dosage in place of opt.
			for(Medicine drug : drugs){
				if(drug != null){
					if(!isFirst){
						builder.append(",");
					}
					
					builder.append("{");
					builder.append("\"drugId\":");
					builder.append(drug.getDrugId() + ",");
					builder.append("\"qty\":");
					builder.append(drug.getQty() + ",");
					builder.append("\"usage\":");
					// usage and dosage are quoted and escaped; a null value becomes ""
					builder.append(JSONObject.quote(drug.getUsage()) + ",");
					builder.append("\"dosage\":");
					builder.append(JSONObject.quote(drug.getDosage()));
					builder.append("}");
					isFirst = false;
				}
			}
			builder.append("]");
			return builder.toString();
		}else{
			return "";
		}
	}
}
