// Stand-in for the makers' alert service at save.alert.url, which can't be had here.
// Written from its caller, logs.ErrorLogs: it takes POSTs of a JSON alert; one without n42Id is stored
// under the next id, one with an n42Id that it holds is merged into that alert; both are answered
// {"n42Id":<id>}, an n42Id that it doesn't hold is answered {}.
// Run: java -cp <classpath with json-simple> stubs/AlertService.java [port, default 8088]
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpServer;

public class AlertService {

	private static Map<String, JSONObject> alerts = new HashMap<String, JSONObject>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			int status = 200;
			JSONObject response = new JSONObject();
			try {
				JSONObject alert = (JSONObject) new JSONParser().parse(new InputStreamReader(exchange.getRequestBody(), "UTF-8"));
				response = save(alert);
			} catch (Exception e) {
				status = 400;
				System.out.println("Bad alert request: " + e);
			}
			byte[] body = response.toJSONString().getBytes("UTF-8");//compact, no line break: the caller reads one line
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		System.out.println("Alert service stand-in listening on port " + port);
	}

	private static synchronized JSONObject save(JSONObject alert) {
		JSONObject response = new JSONObject();
		Object n42Id = alert.get("n42Id");
		long id;
		if(n42Id == null) {
			id = alerts.size() + 1;
			alerts.put(String.valueOf(id), alert);
		} else {
			JSONObject held = alerts.get(n42Id.toString());
			if(held == null) {
				return response;
			}
			held.putAll(alert);
			alert = held;
			id = Long.parseLong(n42Id.toString());
		}
		alert.put("n42Id", id);
		System.out.println("Saved alert: " + alert);
		response.put("n42Id", id);
		return response;
	}
}
