// Stand-in for the maker's version script that the manager fetches from
// certifiomanager.javascript.url and runs to learn the latest product versions.
package standin;

import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;

/**
 * {@code GET /js/version.js}: a script defining {@code getCertifioManagerLatestVersion()} and
 * {@code getEESPLatestVersion()}, which return the versions set (an empty string when none is).
 */
class VersionScript {

	private volatile String manager = "";
	private volatile String eesp = "";

	void set(String managerVersion, String eespVersion) {
		manager = managerVersion == null ? "" : managerVersion;
		eesp = eespVersion == null ? "" : eespVersion;
	}

	void script(HttpExchange exchange) throws Exception {
		String script = "function getCertifioManagerLatestVersion() { return " + literal(manager) + "; }\n"
				+ "function getEESPLatestVersion() { return " + literal(eesp) + "; }\n";
		StandInServer.send(exchange, 200, "application/javascript", script.getBytes(StandardCharsets.UTF_8));
	}

	private static String literal(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
