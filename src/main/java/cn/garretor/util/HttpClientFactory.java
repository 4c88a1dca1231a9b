/*
 * Lazily builds one DefaultHttpClient backed by a PoolingClientConnectionManager and hands that
 * instance to every caller; synchronized stops concurrent first calls from creating two.
 */
package cn.garretor.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

public class HttpClientFactory {
	private static HttpClient httpClient = null;
	private HttpClientFactory(){};
 
	public static synchronized HttpClient getHttpClient(){
		if(httpClient == null){
			httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		}
		return httpClient;
	}
	
	
	
}
