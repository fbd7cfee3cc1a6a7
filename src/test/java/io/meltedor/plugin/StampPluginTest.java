package io.meltedor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.meltedor.app.StampFrameListener;
import io.meltedor.host.StandInHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StampPluginTest {
	static StandInHost host;

	@BeforeAll
	static void start() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("host.port", "0");
		settings.setProperty("host.out", Files.createTempDirectory("host").toString());
		host = StandInHost.start(settings);
	}

	@AfterAll
	static void stop() {
		host.close();
	}

	@Test
	void hostStartsThePluginAndStampsItsStream() throws Exception {
		StampPlugin plugin = (StampPlugin) host.getContext().getBean("plugin.stamp");
		assertTrue(((Thread) plugin.getInstructionStore()).isAlive());
		// Polls up to 50 times at 100 ms, about five seconds, for the listener to be registered.
		for (int i = 0; i < 50 && host.getApplication().getFrameListeners("stream1").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertInstanceOf(StampFrameListener.class, host.getApplication().getFrameListeners("stream1").get(0));
	}

	@Test
	void everyInstructionEndpointAnswers402WithoutLicence() throws Exception {
		String[][] calls = {{"POST", "instructions"}, {"POST", "instructions/batch"}, {"POST", "instructions/a"},
				{"GET", "instructions/a"}, {"DELETE", "instructions/a"}, {"GET", "instructions/active"},
				{"GET", "instructions/waiting"}, {"DELETE", "instructions"}};
		// All eight method and path pairs must answer 402 with the same JSON body; the path serves
		// as the assertion message.
		for (String[] call : calls) {
			HttpResponse<String> response = call(call[0], call[1]);
			assertEquals(402, response.statusCode(), call[1]);
			assertEquals("{\"error\":\"Stamp license unavailable\"}", response.body());
		}
		assertEquals(500, call("GET", "npetest").statusCode());
	}

	private HttpResponse<String> call(String method, String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.getPort() + "/LiveApp/rest/stamp/" + path))
				.header("Content-Type", "application/json")
				.method(method, method.equals("POST") ? HttpRequest.BodyPublishers.ofString("{\"text\":\"x\"}") : HttpRequest.BodyPublishers.noBody())
				.build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}
}
