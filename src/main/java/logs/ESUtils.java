/*
 * Sends JSON POST and bare PUT requests through one lazily built, pooled Apache HTTP client, and
 * turns response text into json-simple objects. The client, parser and properties helper are
 * static, so every instance shares them. Each constructor call replaces the shared PropertiesUtil,
 * which both request methods use for debug output, so an instance must be constructed before
 * either is called. The request methods return the first line of the response body, which
 * parseJson can then turn into a JSONObject.
 */
package logs;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ESUtils {

	private static DefaultHttpClient client;//shared client backed by a pooling connection manager
	private static JSONParser parser;
	private static PropertiesUtil propertiesUtil;
	
	public ESUtils() {
        propertiesUtil = new PropertiesUtil();
	}
	
	/**
	 * post json request to input url
	 * @param url
	 * @param requestJson
	 * @return
	 */
	public String postJsonRequest(String url, JSONObject requestJson) throws Exception {
		HttpPost postMethod = new HttpPost(url);
		String responseString = null;
		// A null body sends the POST with no entity and no JSON headers, which is how refreshIndex
		// calls it.
		if(requestJson != null) {
			StringEntity se = new StringEntity(requestJson.toJSONString());
			postMethod.setEntity(se);
			postMethod.setHeader("Accept", "application/json");
			postMethod.setHeader("Content-type", "application/json");
		}
		HttpResponse response = getHttpClient().execute(postMethod);
		if(response == null) {
			System.out.println("Empty response:url:" + url + ",request json:" + requestJson);
			return null;
		}
		// Error statuses are only printed; the body is still read and returned to the caller.
		if(response.getStatusLine().getStatusCode() >= 400){
			System.out.println("Error response for url:" + url + ",request json:" + requestJson + ",respone:" + response);
		}
		if(response.getEntity() == null) {
			return null;
		}
		BufferedReader rd = new BufferedReader(
                new InputStreamReader(response.getEntity().getContent()));
		// Only the first line of the body is read, so any later lines of a multi-line response are
		// not returned.
		responseString = rd.readLine();
		propertiesUtil.debug("response:" + responseString);
		return responseString;
	}
	
	public String putRequest(String url) throws Exception {
		HttpPut putMethod = new HttpPut(url);
		String responseString = null;
		HttpResponse response = getHttpClient().execute(putMethod);
		if(response == null) {
			// Unlike postJsonRequest, a missing response here is raised as an exception instead of
			// being returned as null.
			throw new Exception("Empty response:url:" + url);
		}
		if(response.getStatusLine().getStatusCode() >= 400){
			System.out.println("Index already exists for url:" + url + ",respone:" + response);
		}
		if(response.getEntity() == null) {
			return null;
		}
		BufferedReader rd = new BufferedReader(
                new InputStreamReader(response.getEntity().getContent()));
		responseString = rd.readLine();
		propertiesUtil.debug("response:" + responseString);
		return responseString;
	}
	
	public DefaultHttpClient getHttpClient() {
		// Built on first use and then reused for every request; the pooling manager lets the
		// client keep and reuse connections.
		if(client == null) {
			ClientConnectionManager connManager = new PoolingClientConnectionManager();
			client = new DefaultHttpClient(connManager);
		}
		return client;
	}
	
	public JSONObject parseJson(String input) {
		if(parser == null) {
			parser = new JSONParser();
		}
		try {
			// A parse failure yields null, and top-level JSON that is not an object fails the cast
			// with a ClassCastException.
			return (JSONObject) parser.parse(input);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
