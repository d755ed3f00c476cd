/*
 * Starts a JDK `HttpServer` on a free loopback port. Its `/orders` handler records the method,
 * content type and body of the request it gets and answers 201 with a small JSON body.
 * `ServerActionREST` is configured to POST JSON parameters there. The test checks that the numeric
 * parameter arrives as a JSON number and that the answer body and status land in buckets named
 * after the result key.
 */
package se.obmevo.corbit.server.wc.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.RESTParameterModel;
import se.obmevo.corbit.common.wcomponent.action.ActionRESTModel;
import se.obmevo.corbit.server.ServerHandlingModel;
import se.obmevo.restapi.RESTCallType;

/**
 * The REST action's JSON call: parameters become typed JSON fields, the answer goes into buckets.
 */
class ServerActionRESTTest {
	@TempDir
	File mdir;

	@Test
	void postsParametersAsJsonAndKeepsTheAnswer() throws Exception {
		// An array, because the handler lambda can write into its elements but cannot reassign a
		// local variable.
		String[] rgReceived = new String[3];
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

		server.createContext("/orders", exchange -> {
			rgReceived[0] = exchange.getRequestMethod();
			rgReceived[1] = exchange.getRequestHeaders().getFirst("Content-Type");
			rgReceived[2] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] data = "{\"id\":7}".getBytes(StandardCharsets.UTF_8);

			// Passing the exact length sends a fixed-length body; `close` then ends the exchange.
			exchange.sendResponseHeaders(201, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		try {
			ServerActionREST action = new ServerActionREST();
			ServerHandlingModel handler = new ServerHandlingModel();

			action.setURI("http://127.0.0.1:" + server.getAddress().getPort() + "/orders");
			action.setCallType(RESTCallType.POST);
			action.setCallMimeType("application/json");
			action.setResultBucketKey("order");
			// Both values are given as strings; the checks below show how each is typed in the
			// JSON.
			action.setList(ActionRESTModel.P_PARAMETER_LIST, List.of(new RESTParameterModel("count", "42", false), new RESTParameterModel("name", "A4 paper", false)));
			action.executeAction(handler, new ItemQueue(new FTFile(new File(mdir, "item.txt")), "rest", "1", ""));

			assertEquals("POST", rgReceived[0]);
			assertTrue(rgReceived[1].startsWith("application/json"));
			// `Integer` 42 equals the value read back only if the JSON holds the number `42`, not
			// the string `"42"`.
			assertEquals(42, new JSONObject(rgReceived[2]).get("count"));
			assertEquals("A4 paper", new JSONObject(rgReceived[2]).get("name"));
			// The result key `order` receives the response body, and `order.response.code`
			// receives the status.
			assertEquals("{\"id\":7}", handler.getStrongBucketValue("order").toString());
			assertEquals("201", handler.getStrongBucketValue("order.response.code").toString());
		} finally {
			// In `finally`, so the port is released even when an assertion fails.
			server.stop(0);
		}
	}
}
