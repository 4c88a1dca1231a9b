/*
 * Sends raw byte payloads over HTTP or HTTPS through URLConnection and returns the reply body as
 * one UTF-8 string. It also posts JSON through Apache HttpClient, using the shared pooled client
 * from HttpClientFactory. The URLConnection methods follow one sequence: open the connection
 * (through an HTTP proxy when asked), enable output so the request becomes a POST, set headers,
 * then write and close the body. After that they read the reply line by line. Headers must be set
 * before getOutputStream, since that call connects and later header changes are rejected. Failures
 * reach the caller either unchanged or wrapped.
 */
package cn.garretor.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class HTTPUtil {

	
	/**
	 * sendRequest
	 * 说明：向第三方平台发送请求，获取返回信息
	 * @param requestDataBytes 请求报文数据
	 * @return 响应报文
	 * @throws Exception
	 *
	 */
	public static String sendRequest(byte[] requestDataBytes, String urlString) throws Exception{
		
   		String result = "";
		String line = "";
	
        BufferedReader bufReader=null;
        DataOutputStream printout=null;

        try {
            	
        	  URL realUrl = new URL(urlString);
              // openConnection() without a Proxy argument follows the JVM's default proxy
              // selection.
              URLConnection urlCon = realUrl.openConnection();
            	
            	// 设置传送数据方式为POST
                urlCon.setDoOutput(true);
              	urlCon.setDoInput(true);
              	urlCon.setUseCaches(false);
              	urlCon.setRequestProperty("Content-Type", "text/xml");            			
              	// Content-length is the payload's byte count, e.g. 12 for a 12-byte array; a null
              	// array fails here with NullPointerException before any connection is made.
              	urlCon.setRequestProperty("Content-length",String.valueOf(requestDataBytes.length));
              	
              	// 发送请求
              	printout = new DataOutputStream(urlCon.getOutputStream());
              	printout.write(requestDataBytes);
              	printout.flush();
              	printout.close();
              	
              	// 读取返回数据
                bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream(),"utf-8"));
                // Lines are joined with no separator, so a reply of "a\nb" comes back as "ab"; an
                // empty body gives "".
                while ((line = bufReader.readLine()) != null) {
                    result += line;
                }
                bufReader.close();
            } catch (Exception e) { 
                // Rethrown as is, so callers see the original exception type, such as
                // MalformedURLException or IOException.
                throw e;
            }

		return result;
	}
	
	
	
	/**
	 * sendJsonRequest
	 * 说明：向第三方平台发送json请求，获取返回信息
	 * @param requestDataBytes 请求报文数据
	 * @return 响应报文
	 * @throws Exception
	 *
	 */
	public static String sendJsonRequest(byte[] requestDataBytes, String urlString, boolean isproxy, String proxyip, String proxyport) throws Exception{
		
   		String result = "";
		String line = "";
	
        BufferedReader bufReader=null;
        DataOutputStream printout=null;

        try {
            	
        	  URL realUrl = new URL(urlString);
        	  URLConnection urlCon = null;
	   		  if(isproxy){
	   			// Integer.parseInt throws NumberFormatException for a non-numeric proxyport such
	   			// as "80a", and a port outside 0 to 65535 makes InetSocketAddress throw
	   			// IllegalArgumentException.
	   			InetSocketAddress addr = new InetSocketAddress(proxyip, Integer.parseInt(proxyport));
	   			Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
	   			urlCon = realUrl.openConnection(proxy); 
	   		  }else{
	   			urlCon = realUrl.openConnection(); 
	   		  }
              
            	
            	// 设置传送数据方式为POST
                urlCon.setDoOutput(true);
              	urlCon.setDoInput(true);
              	urlCon.setUseCaches(false);
              	// Only the Content-Type differs from sendxmlRequest: text/json here, text/xml
              	// there.
              	urlCon.setRequestProperty("Content-Type", "text/json");            			
              	urlCon.setRequestProperty("Content-length",String.valueOf(requestDataBytes.length));
              	
              	// 发送请求
              	printout = new DataOutputStream(urlCon.getOutputStream());
              	printout.write(requestDataBytes);
              	printout.flush();
              	printout.close();
              	
              	// 读取返回数据
                bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream(),"utf-8"));
                while ((line = bufReader.readLine()) != null) {
                    result += line;
                }
                bufReader.close();
            } catch (Exception e) { 
                throw e;
            }

		return result;
	}
	
	
	
	/**
	 * sendHttpsRequest
	 * 说明：以HTTPS协议访问时，发起HTTP请求，获取响应报文
	 * @param urlString
	 * @return 响应报文
	 * @throws Exception
	 *
	 */
	public static String sendHttpsRequest(byte[] requestDataBytes, String urlString) throws Exception{
	
		String result = "";
		String line = "";
	
        BufferedReader bufReader=null;
        DataOutputStream printout=null;

        // The cast inside only succeeds for https URLs; an http URL throws ClassCastException,
        // which the catch rethrows.
        try {
            /*创建URL对象*/
            URL realUrl = new URL(urlString);
            /*强制转换为HttpsURLConnection*/
            HttpsURLConnection urlCon = (HttpsURLConnection) realUrl.openConnection();
            
          	
        	// 设置传送数据方式为POST
            urlCon.setDoOutput(true);
          	urlCon.setDoInput(true);
          	urlCon.setUseCaches(false);
          	// The socket factory and hostname verifier must be set before getOutputStream below
          	// opens the connection, since the TLS handshake happens then.
          	urlCon.setSSLSocketFactory(GarretorX509TrustManager.getSSFactory());
          	// TrustAnyHostnameVerifier is an inner class, so an enclosing HTTPUtil instance is
          	// created just to construct it.
          	urlCon.setHostnameVerifier(new HTTPUtil().new TrustAnyHostnameVerifier());
          	urlCon.setRequestProperty("Content-Type", "text/xml");            			
          	urlCon.setRequestProperty("Content-length",String.valueOf(requestDataBytes.length));
          	
          	// 发送请求
          	printout = new DataOutputStream(urlCon.getOutputStream());
          	printout.write(requestDataBytes);
          	printout.flush();
          	printout.close();
          	
          	// 读取返回数据
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream(),"utf-8"));
            while ((line = bufReader.readLine()) != null) {
                result += line;
            }
            bufReader.close();
            } catch (Exception e) { 
                throw e;
            }

		return result;
	}
	
    /**
     * Passes every hostname check straight to the JVM's default HttpsURLConnection verifier, so it
     * accepts exactly what the default accepts.
     */
    class TrustAnyHostnameVerifier implements HostnameVerifier
    {
        @Override
        public boolean verify(String hostname, SSLSession session)
        {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }
    /**
     * Posts jsonParam as a UTF-8 application/json body through the shared pooled client; a null
     * jsonParam sends a POST with no body. Returns the body text for status 200, and null when
     * noNeedResponse is true or the status is anything else.
     */
    public static String httpPost(String url, String jsonParam, boolean noNeedResponse){
	    HttpClient httpClient = HttpClientFactory.getHttpClient();
	    String jsonResult = null;
	    HttpPost method = new HttpPost(url);
	    try {
	            if (null != jsonParam) {
	                StringEntity entity = new StringEntity(jsonParam.toString(), "utf-8");
	                entity.setContentEncoding("UTF-8");
	                entity.setContentType("application/json");
	                method.setEntity(entity);
	            }
	            HttpResponse result = httpClient.execute(method);
	            url = URLDecoder.decode(url, "UTF-8");
	            /**请求发送成功，并得到响应**/
	            if (result.getStatusLine().getStatusCode() == 200) {
	                String str = "";
	                try {
	                    /**读取服务器返回过来的json字符串数据**/
	                    str = EntityUtils.toString(result.getEntity());
	                    if (noNeedResponse) {
	                        return null;
	                    }
	                    jsonResult = str;
	                } catch (Exception e) {
	                    throw new IOException(e);
	                }
	            } else {
	                // Non-200 bodies are consumed so the connection returns to the pool; the
	                // method then returns null.
	                EntityUtils.consume(result.getEntity());
	            }
	        } catch (IOException e) {
	            // IOExceptions, including the wrapped read failure above, leave as
	            // UncheckedIOException, so callers need no throws clause.
	            throw new UncheckedIOException(e);
	        }
	        return jsonResult;
	    }
	
	
	
	
/**
 * sendxmlRequest
 * 说明：向第三方平台发送xml请求，获取返回信息
 * @param requestDataBytes 请求报文数据
 * @return 响应报文
 *
 */
public static String sendxmlRequest(byte[] requestDataBytes, String urlString, boolean isproxy, String proxyip, String proxyport) throws Exception{
	
		String result = "";
		String line = "";
	
    BufferedReader bufReader=null;
    DataOutputStream printout=null;

    try {
        	
    	  URL realUrl = new URL(urlString);
          
          URLConnection urlCon = null;
   		  // Same proxy handling as sendJsonRequest; proxyip and proxyport are ignored when isproxy
   		  // is false.
   		  if(isproxy){
   			InetSocketAddress addr = new InetSocketAddress(proxyip, Integer.parseInt(proxyport));
   			Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
   			urlCon = realUrl.openConnection(proxy); 
   		  }else{
   			urlCon = realUrl.openConnection(); 
   		  }
          
        	
        	// 设置传送数据方式为POST
            urlCon.setDoOutput(true);
          	urlCon.setDoInput(true);
          	urlCon.setUseCaches(false);
          	// text/xml body; the rest of the flow matches sendRequest.
          	urlCon.setRequestProperty("Content-Type", "text/xml");            			
          	urlCon.setRequestProperty("Content-length",String.valueOf(requestDataBytes.length));
          	
          	// 发送请求
          	printout = new DataOutputStream(urlCon.getOutputStream());
          	printout.write(requestDataBytes);
          	printout.flush();
          	printout.close();
          	
          	// 读取返回数据
            bufReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream(),"utf-8"));
            while ((line = bufReader.readLine()) != null) {
                result += line;
            }
            bufReader.close();
        } catch (Exception e) { 
            throw e;
        }

	return result;
}

	
}
