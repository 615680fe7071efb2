/*
 * Runs the ErrorLogs program on a background thread and drives it end to end: each test appends
 * JSON records to the Redis list, then polls Elasticsearch until the resulting group document
 * appears or reaches an expected count. The Redis list and the error index are cleared once,
 * before the program starts, so every test sees only the records it pushed. The push, group and
 * doc helpers are the only channel between the tests and the running program, and each read goes
 * through a fresh parser.
 */
package logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**Runs ErrorLogs as its users do, against the hosts that stubs/hosts.sh starts:
 * records pushed to the Redis list errorlist, results read back from Elasticsearch.
 * Each test has its own record type, so that groups don't cross.
 */
public class ErrorLogsTest {

	private static PropertiesUtil properties = new PropertiesUtil();
	private static String es = properties.getESBaseUrl();
	private static ESUtils esUtils = new ESUtils();
	private static Jedis jedis;

	@BeforeClass
	public static void startProgram() throws Exception {
		jedis = new Jedis(properties.getRedisServerHost(), properties.getRedisServerPort());
		jedis.del("errorlist");
		http("DELETE", es + "error", null);
		// A daemon thread does not keep the JVM alive, so the test run can end while
		// ErrorLogs.main is still running.
		Thread program = new Thread(() -> ErrorLogs.main(new String[0]));
		program.setDaemon(true);
		program.start();
	}

	@Test
	public void newErrorIsGrouped() throws Exception {
		push("grouped", "Cache miss for session 9b2c7e4a-1f3d-4c5b-8a6e-0d1f2a3b4c5d in pool", "9b2c7e4a-1f3d-4c5b-8a6e-0d1f2a3b4c5d", "2026-12-10T10:00:00Z");
		JSONObject group = group("grouped");
		JSONObject source = (JSONObject) group.get("_source");
		assertEquals(1L, source.get("count"));
		// The uuid is cut out of the message and leaves two adjacent spaces, which is how records
		// with different uuids share one template.
		assertEquals("Cache miss for session  in pool", source.get("message"));
		assertEquals("web1", source.get("host"));
		assertEquals("shop", source.get("application"));
		assertEquals("2026-12-10T10:00:00Z", source.get("@timestamp"));
		assertEquals("9b2c7e4a-1f3d-4c5b-8a6e-0d1f2a3b4c5d", source.get("uuid"));
		//the alert service holds an alert under the doc's id
		JSONObject alert = http("POST", properties.getSaveAlertUrl(), "{\"n42Id\":\"" + group.get("_id") + "\"}");
		// Elasticsearch returns _id as a string, while the alert service answers n42Id as a
		// number.
		assertEquals(Long.valueOf((String) group.get("_id")), alert.get("n42Id"));
	}

	@Test
	public void repeatIsCounted() throws Exception {
		push("repeated", "Timeout calling payment gateway for 1a2b3c4d-0000-1111-2222-333344445555", "1a2b3c4d-0000-1111-2222-333344445555", "2026-12-10T10:00:00Z");
		String id = (String) group("repeated").get("_id");
		push("repeated", "Timeout calling payment gateway for 5e6f7a8b-9999-8888-7777-666655554444", "5e6f7a8b-9999-8888-7777-666655554444", "2026-12-10T11:00:00Z");
		// The group keeps the newer record's timestamp; doc waits until the second record has
		// raised the count to 2.
		assertEquals("2026-12-10T11:00:00Z", doc(id, 2).get("@timestamp"));
		//a group whose id the alert service doesn't hold is still counted
		http("PUT", es + "error/alert/999999?refresh=true", "{\"message\":\"Disk quota exceeded on volume \",\"type\":\"unheld\",\"count\":5}");
		push("unheld", "Disk quota exceeded on volume 0a1b2c3d-4e5f-6a7b-8c9d-0e1f2a3b4c5d", "0a1b2c3d-4e5f-6a7b-8c9d-0e1f2a3b4c5d", "2026-12-10T12:00:00Z");
		doc("999999", 6);
	}

	@Test
	public void recordsPassedOver() throws Exception {
		jedis.rpush("errorlist", "{\"type\":\"skipped\",\"host\":\"web1\"}");
		jedis.rpush("errorlist", "{\"message\":\"2016-03-01 12:00:00 heartbeat lost\",\"type\":\"skipped\"}");
		jedis.rpush("errorlist", "not json");
		// A count of 1 shows that none of the three records pushed ahead of this one was added to
		// the group.
		push("skipped", "Worker stopped unexpectedly", "", "2026-12-10T10:00:00Z");
		JSONObject source = (JSONObject) group("skipped").get("_source");
		assertEquals("Worker stopped unexpectedly", source.get("message"));
		assertEquals(1L, source.get("count"));
	}

	@Test
	public void putRequestCreatesIndex() throws Exception {
		http("DELETE", es + "puttest", null);
		assertTrue(esUtils.putRequest(es + "puttest").contains("\"acknowledged\":true"));
		assertTrue(http("GET", es + "puttest", null).containsKey("puttest"));
		// A second create still returns a body, so putRequest passes on error answers as text.
		assertTrue(esUtils.putRequest(es + "puttest").contains("index_already_exists_exception"));
	}

	private static void push(String type, String message, String uuid, String timestamp) {
		JSONObject record = new JSONObject();
		record.put("message", message);
		record.put("type", type);
		record.put("host", "web1");
		record.put("application", "shop");
		record.put("@timestamp", timestamp);
		record.put("uuid", uuid);
		// rpush appends to the tail of the list.
		jedis.rpush("errorlist", record.toJSONString());
	}

	/**the one group doc of the type, once the program has indexed it */
	private static JSONObject group(String type) throws Exception {
		// This polls up to 100 times, 100 ms apart, about 10 seconds. hits is null while the index
		// is missing, because the error body carries no hits.
		for(int i = 0; i < 100; i++) {
			JSONObject hits = (JSONObject) http("POST", es + "error/alert/_search", "{\"query\":{\"term\":{\"type\":\"" + type + "\"}}}").get("hits");
			if(hits != null && (Long) hits.get("total") > 0) {
				assertEquals(1L, hits.get("total"));
				return (JSONObject) ((JSONArray) hits.get("hits")).get(0);
			}
			Thread.sleep(100);
		}
		fail("no group of type " + type);
		// This line is never reached after fail, but the method must still return a value to
		// compile.
		return null;
	}

	/**the source of the group doc, once its count is reached */
	private static JSONObject doc(String id, long count) throws Exception {
		JSONObject source = null;
		for(int i = 0; i < 100; i++) {
			source = (JSONObject) http("GET", es + "error/alert/" + id, null).get("_source");
			// The parser yields Long numbers, and count is boxed to Long, so equals matches only
			// the same numeric type.
			if(source != null && source.get("count").equals(count)) {
				return source;
			}
			Thread.sleep(100);
		}
		fail("doc " + id + " did not reach count " + count + ": " + source);
		return null;
	}

	/**the host's JSON answer, read with a parser of its own: ESUtils' parser is shared with the program's thread */
	private static JSONObject http(String method, String url, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		if(body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// For status 400 and above, the JSON body is read from the error stream, because
		// getInputStream would throw instead, for example when deleting an index that doesn't
		// exist.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		return (JSONObject) new JSONParser().parse(new InputStreamReader(in, "UTF-8"));
	}
}
