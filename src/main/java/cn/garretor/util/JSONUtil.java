/*
 * Builds a JSON-RPC style request with id 1, version 2.0, the given method and the Gson-serialised
 * list as params.
 */
package cn.garretor.util;

import com.google.gson.Gson;

import java.util.List;

/**
 * json工具类
 */
public class JSONUtil {


	public static String toJSONString(List<Object> parameList, String method) {
		
		String JSONString="";
		
		//外层
		JSONString = "{'id': 1,'jsonrpc':'2.0','method':'" + method + "'," + "'params':";
		
		//方法型参数
		Gson gson = new Gson();
		JSONString += gson.toJson(parameList);
		
		//外层右大括号
		JSONString += "}";
		
		return JSONString;
		
	}
	
	
	
	
}
