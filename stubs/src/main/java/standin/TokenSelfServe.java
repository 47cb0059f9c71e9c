// Stand-in for the maker's self-serve web endpoint that the manager asks before it initialises a
// SafeNet token (POST {certifio url}/rs/selfserve/token/init).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;

/**
 * {@code POST /rs/selfserve/token/init} (form: serialNumber, sessionKey, model, manufacturer,
 * overWrite): a known session whose token serial number matches gets 200 and one line of JSON
 * echoing the token; a known session with another serial 403 and the line
 * holding its membership id (here the session key); an unknown session 404.
 */
class TokenSelfServe {

	/** Token serial number by session key. */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();

	void addSession(String sessionKey, String tokenSerialNumber) {
		sessions.put(sessionKey, tokenSerialNumber);
	}

	void init(HttpExchange exchange) throws Exception {
		if (!"POST".equals(exchange.getRequestMethod())) {
			StandInServer.send(exchange, 405, "POST only");
			return;
		}
		Map<String, String> form = StandInServer.form(exchange);
		String session = form.get("sessionKey");
		String serial = session == null ? null : sessions.get(session);
		if (serial == null) {
			StandInServer.send(exchange, 404, "Unknown session");
		} else if (!serial.equals(form.get("serialNumber"))) {
			StandInServer.send(exchange, 403, session + "\n");
		} else {
			StandInServer.send(exchange, 200, "application/json", ("{\"serialNumber\":\"" + json(serial)
					+ "\",\"model\":\"" + json(form.get("model")) + "\",\"manufacturer\":\"" + json(form.get("manufacturer"))
					+ "\",\"overWrite\":\"" + json(form.get("overWrite")) + "\",\"status\":\"OK\"}\n")
					.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String json(String value) {
		return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
