/*
 * Drains error records from a Redis list forever and groups similar ones into alert documents in
 * an Elasticsearch "error" index, also posting each record to a save-alert endpoint. Each message
 * has id-like tokens stripped, and a fuzzy search then looks for an existing group of the same
 * type. On a miss it creates an alert and indexes a new document with count 1; on a hit it
 * re-posts the alert under the group's id and increments the group's count. main must fill the
 * static ESUtils and PropertiesUtil fields before extractErrorLogs runs.
 */
package logs;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import redis.clients.jedis.Jedis;

public class ErrorLogs {
	
	private static ESUtils esUtil;
	private static PropertiesUtil propertiesUtil;
	
	/**Check for connection to redis server
	 * Infinitely run blocking dequeue of redis
	 * Check if a matching log group already exists in ES
	 * If so, update the same, otherwise save a new alert and index it.
	 * @param args
	 */

	public static void main(String[] args) {
		esUtil = new ESUtils();
		propertiesUtil = new PropertiesUtil();
		ErrorLogs errorLogs = new ErrorLogs();
		errorLogs.extractErrorLogs();
	}

	private void extractErrorLogs() {
		Jedis jedis = new Jedis(propertiesUtil.getRedisServerHost(), propertiesUtil.getRedisServerPort());
        jedis.ping();
        System.out.println("Connection to redis sucessful");
        try {
	        while(true){
		        try {
					while(true)
					{
						propertiesUtil.debug("fetching record from redis server");
						// A timeout of 0 blocks until an element arrives; the reply holds the list
						// name and then the value, hence index 1.
						List<String> errorRec = jedis.blpop(0, "errorlist");
						JSONObject jsonErrorRec = esUtil.parseJson(errorRec.get(1));
						String message = (String)jsonErrorRec.get("message");
						// Records with no message, or whose message begins with one of these year
						// prefixes, are dropped without being grouped.
						if(message == null || message.startsWith("2015-") || message.startsWith("2016-")){
							continue;
						}
						String formattedMessage = removeIds(message);
						jsonErrorRec.put("message", formattedMessage);//override the message with formatted message
						String type = (String)jsonErrorRec.get("type");
						JSONObject matchingJson = getMatchingLogGroup(formattedMessage, type);
						JSONObject alertRequestJson = new JSONObject();
						alertRequestJson.put("output", formattedMessage);
						alertRequestJson.put("service", type);
						String uuid = (String)jsonErrorRec.get("uuid");
						if(uuid != null && !"".equals(uuid)){
							alertRequestJson.put("location", uuid);
						}
						if(matchingJson == null){
							alertRequestJson.put("host", jsonErrorRec.get("host"));
							alertRequestJson.put("description", type + ".log.errors");
							alertRequestJson.put("application", jsonErrorRec.get("application"));
							alertRequestJson.put("n42LastUpdatedDate", jsonErrorRec.get("@timestamp"));
							// A new alert carries no n42Id; the id in the reply becomes the
							// Elasticsearch document id, which links the alert to its group.
							String alertResp = esUtil.postJsonRequest(propertiesUtil.getSaveAlertUrl(), alertRequestJson);
							JSONObject alertJsonResp = esUtil.parseJson(alertResp);
							jsonErrorRec.put("count", 1);//initializing count of the logs
							indexDoc(alertJsonResp.get("n42Id"), jsonErrorRec);
						} else {
							alertRequestJson.put("n42LastUpdatedDate", jsonErrorRec.get("@timestamp"));
							String id = (String)matchingJson.get("_id");
							alertRequestJson.put("n42Id", id);
							String alertResp = esUtil.postJsonRequest(propertiesUtil.getSaveAlertUrl(), alertRequestJson);
							JSONObject alertJsonResp = esUtil.parseJson(alertResp);
							// json-simple parses whole numbers as Long, hence the cast; a missing
							// id is only reported, and the group's count is still updated.
							Long n42AlertId = (Long)alertJsonResp.get("n42Id");
							if(n42AlertId == null){
								System.out.println("Alert not found with id:" + id);
							}
							updateDocInEs(id, jsonErrorRec, matchingJson);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
        } finally{
			// Reached only when something other than an Exception, such as an Error, leaves the
			// loop.
			esUtil.getHttpClient().getConnectionManager().shutdown();
		}
	}
	
	/**Update the count, "@timestamp" and message
	 * 
	 * @param id
	 * @param jsonErrorRec
	 * @param matchingJson 
	 * @throws Exception
	 */
	private void updateDocInEs(String id, JSONObject jsonErrorRec, JSONObject matchingJson) throws Exception{
		// An _update request with a "doc" wrapper merges only these three fields into the stored
		// document.
		String url = propertiesUtil.getESBaseUrl() + "error/alert/" + id + "/_update";
		JSONObject updateJson = new JSONObject();
		JSONObject docJson = new JSONObject();
		updateJson.put("doc", docJson);
		// The matched hit's stored count is read as a Long, so a count of 3 is written back as 4;
		// a hit with no count fails unboxing with a NullPointerException.
		long count = (Long)((JSONObject)matchingJson.get("_source")).get("count");
		docJson.put("count", count + 1);
		docJson.put("@timestamp", jsonErrorRec.get("@timestamp"));
		docJson.put("message", jsonErrorRec.get("message"));
		String responseString = esUtil.postJsonRequest(url, updateJson);
		propertiesUtil.debug("update:" + responseString);
	}
	
	public void indexDoc(Object id, JSONObject inputJson) throws Exception{
		String url = propertiesUtil.getESBaseUrl() + "error/alert/" + id;
		String response = esUtil.postJsonRequest(url, inputJson);
		propertiesUtil.debug("indexed:" + response);
		// Refreshing right after indexing makes the new group visible to the next
		// getMatchingLogGroup search.
		refreshIndex();
	}
	
	public void refreshIndex() throws Exception{
		String url = propertiesUtil.getESBaseUrl() + "error/_refresh";
		esUtil.postJsonRequest(url, null);
	}
	
	/**Run a es query to check, if the log is matching with any of the log groups
	 * @param message
	 * @param type
	 * @return
	 */
	public JSONObject getMatchingLogGroup(String message, String type){
		String url = propertiesUtil.getESBaseUrl() + "error/alert/_search";
		try {
			JSONObject rootJson = new JSONObject();
			JSONObject rootQueryJson = new JSONObject();
			rootJson.put("query", rootQueryJson);
			// Only the best-scoring hit is needed; at least 80% of the message terms must match,
			// and the term filter limits the search to documents of the same type.
			rootJson.put("size", 1);
			
			JSONObject filteredJson = new JSONObject();
			rootQueryJson.put("filtered", filteredJson);
			JSONObject queryJson = new JSONObject();
			filteredJson.put("query", queryJson);
			JSONObject matchJson = new JSONObject();
			queryJson.put("match", matchJson);
			JSONObject messageJson = new JSONObject();
			matchJson.put("message", messageJson);
			messageJson.put("query", message);
			messageJson.put("minimum_should_match", "80%");
			
			JSONObject filterJson = new JSONObject();
			filteredJson.put("filter", filterJson);
			JSONObject termJson = new JSONObject();
			termJson.put("type", type);
			filterJson.put("term", termJson);
			
			String responseString = esUtil.postJsonRequest(url , rootJson);
			JSONObject responseJson = esUtil.parseJson(responseString);
			JSONObject hitsJson = (JSONObject)responseJson.get("hits");
			long numOfHits = (Long)hitsJson.get("total");
			if(numOfHits == 0){
				return null;
			}
			JSONArray hitsArray = (JSONArray)hitsJson.get("hits");
			return (JSONObject)hitsArray.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**Removes id-like tokens (five alphanumeric groups joined by hyphens, e.g. uuids)
	 * from the message, so that similar logs can be grouped together.
	 * @param message
	 * @return
	 */
	private String removeIds(String message){
		// Matches exactly five hyphen-joined groups of lowercase letters or digits, so "job
		// 123e4567-e89b-12d3-a456-426614174000 failed" becomes "job  failed" with a double space,
		// while uppercase ids and three-part dates such as "2015-01-02" are left unchanged.
		String regex = "[a-z0-9]+\\-[a-z0-9]+\\-[a-z0-9]+\\-[a-z0-9]+\\-[a-z0-9]+";
		return message.replaceAll(regex, "");
	}
}
