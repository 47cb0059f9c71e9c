// Stand-in for the maker's licence (ACL) service and usage-statistics service, which the API
// reaches at acl_service_url and stats_service_url of acl.ini. The licence part always refuses.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;

/**
 * {@code GET /acl/{key}} and {@code /acl/{key}/acl_issuers}: 404 whatever the key (no such
 * licence). {@code POST /stats/{key}}: 200, the body is kept.
 */
class LicenceService {

	private final List<String> statsReceived = new CopyOnWriteArrayList<>();

	void acl(HttpExchange exchange) throws Exception {
		StandInServer.body(exchange);
		StandInServer.send(exchange, 404, "No licence");
	}

	void stats(HttpExchange exchange) throws Exception {
		if (!"POST".equals(exchange.getRequestMethod())) {
			StandInServer.send(exchange, 405, "POST only");
			return;
		}
		statsReceived.add(new String(StandInServer.body(exchange), StandardCharsets.UTF_8));
		StandInServer.send(exchange, 200, "");
	}

	List<String> getStatsReceived() {
		return statsReceived;
	}
}
