/*
 * Starts the service once on a free port through PlatformHost and drives /applications with real
 * HTTP requests, naming the caller in the user header. All tests share that one server, and both
 * store files are emptied before each test. Outcomes are checked in status codes and bodies, and
 * by re-reading /opt/elb_apps and /opt/elb_certs, which the running service is expected to update.
 */
package elb.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import elb.services.datasource.impl.FileDataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls the service over HTTP as a client would, through the host that wires the components.
 */
public class ApplicationResourceTest {

	/**
	 * Store files the service is expected to persist to; the test process must be able to write
	 * them, since every test resets them.
	 */
	private static final String APPS = "/opt/elb_apps";
	private static final String CERTS = "/opt/elb_certs";
	/**
	 * Contexts travel as one colon-separated string, so "/a:/b" is expected to become two CONTEXTS
	 * entries; the single server offers HTTP on 9080.
	 */
	private static final String ONBOARD_APP1 = "{\"appName\":\"app1\",\"appDomain\":\"www.a.com\",\"appContexts\":\"/a:/b\","
			+ "\"appServers\":[{\"serverIP\":\"10.0.0.1\",\"serverName\":\"s1\",\"httpPort\":\"9080\"}],\"appSignerCert\":\"CERT1\"}";

	private static Server server;
	private static String base;
	/**
	 * One client serves every test, including the one that sends from eight threads at once.
	 */
	private static final HttpClient client = HttpClient.newHttpClient();

	@BeforeClass
	public static void startHost() throws Exception {
		int port;
		// Binding port 0 lets the OS pick an unused port; the socket is closed first so the host
		// can bind that same number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = PlatformHost.start(port);
		base = "http://localhost:" + port + "/applications";
	}

	@AfterClass
	public static void stopHost() throws Exception {
		server.stop();
	}

	/**
	 * The server outlives each test, so without this reset one test's stored applications would be
	 * seen by the next.
	 */
	@Before
	public void emptyStores() throws Exception {
		Files.write(Paths.get(APPS), "{}".getBytes(StandardCharsets.UTF_8));
		Files.write(Paths.get(CERTS), "{}".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A null user sends no user header, which SignInFilter turns into a subject without
	 * principals; a null body sends no body.
	 */
	private static HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json");
		if (user != null) {
			request.header("user", user);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static JSONObject json(String text) throws Exception {
		return JSONObject.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Reads the file anew on each call, so assertions see what the service last wrote.
	 */
	private static JSONObject stored(String file) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			return JSONObject.parse(in);
		}
	}

	private static JSONArray storedEndpoints(String appID) throws Exception {
		// Throws NullPointerException when appID is not stored, so call it only once the
		// application exists.
		return (JSONArray) ((JSONObject) stored(APPS).get(appID)).get("ENDPOINTS");
	}

	private static void onboardApp1() throws Exception {
		// Asserting here makes a failed setup fail the test at once, not in a later assertion.
		assertEquals(200, call("POST", "", "app1", ONBOARD_APP1).statusCode());
	}

	private static HttpResponse<String> reserve(String user, String id, String virtualHost, String contexts) throws Exception {
		// Fields are concatenated without escaping, so arguments must not contain quotes; id is
		// sent as deploymentID.
		return call("POST", "/reserveApp", user,
				"{\"deploymentID\":\"" + id + "\",\"virtualHost\":\"" + virtualHost + "\",\"ctx_root\":\"" + contexts + "\"}");
	}

	@Test
	public void onboardStoresApplicationEndpointsAndCert() throws Exception {
		HttpResponse<String> response = call("POST", "", "app1", ONBOARD_APP1);

		assertEquals(200, response.statusCode());
		JSONObject body = json(response.body());
		assertEquals("app1", body.get("appName"));
		assertEquals("app1", body.get("appID"));
		JSONObject app = (JSONObject) stored(APPS).get("app1");
		assertEquals("www.a.com", app.get("DOMAIN"));
		assertEquals(2, ((JSONArray) app.get("CONTEXTS")).size());
		JSONObject endpoint = (JSONObject) storedEndpoints("app1").get(0);
		assertEquals("10.0.0.1", endpoint.get("ExternalIP"));
		// httpPort is sent as the string "9080" but stored as a number, which the stub parser
		// reads back as Long.
		assertEquals(9080L, ((JSONObject) endpoint.get("Ports")).get("HTTP"));
		assertEquals("CERT1", stored(CERTS).get("app1"));
	}

	@Test
	public void reserveStoresApplicationWithoutEndpoints() throws Exception {
		HttpResponse<String> response = reserve("app2", "app2", "www.a.com", "/c:/d");

		assertEquals(200, response.statusCode());
		assertEquals("app2", json(response.body()).get("appID"));
		JSONObject app = (JSONObject) stored(APPS).get("app2");
		assertEquals(2, ((JSONArray) app.get("CONTEXTS")).size());
		// storedEndpoints would throw if ENDPOINTS were missing, so an empty list must be stored.
		assertTrue(storedEndpoints("app2").isEmpty());
	}

	@Test
	public void listReturnsEveryApplicationById() throws Exception {
		onboardApp1();
		reserve("app2", "app2", "www.b.com", "/c");

		// Listing checks no caller: "anyone" names no application yet gets 200.
		HttpResponse<String> response = call("GET", "", "anyone", null);

		assertEquals(200, response.statusCode());
		JSONObject all = json(response.body());
		assertEquals(2, all.size());
		assertEquals("www.b.com", ((JSONObject) all.get("app2")).get("DOMAIN"));
	}

	@Test
	public void showReturnsTheApplication() throws Exception {
		onboardApp1();

		HttpResponse<String> response = call("GET", "/app1", "app1", null);

		assertEquals(200, response.statusCode());
		// One application comes back under "content", contexts in the order given, so "/b" sits at
		// index 1.
		JSONObject content = (JSONObject) json(response.body()).get("content");
		assertEquals("app1", content.get("ID"));
		assertEquals("www.a.com", content.get("DOMAIN"));
		assertEquals("/b", ((JSONArray) content.get("CONTEXTS")).get(1));
		assertEquals(1, ((JSONArray) content.get("ENDPOINTS")).size());
	}

	@Test
	public void updateCertReplacesStoredCert() throws Exception {
		onboardApp1();

		// The application whose certificate changes is named by appName in the body.
		HttpResponse<String> response = call("POST", "/certs", "app1", "{\"appName\":\"app1\",\"appSignerCert\":\"CERT2\"}");

		assertEquals(200, response.statusCode());
		assertEquals("CERT2", stored(CERTS).get("app1"));
	}

	@Test
	public void removeServerDropsThatEndpoint() throws Exception {
		onboardApp1();

		HttpResponse<String> response = call("DELETE", "/app1/servers/10.0.0.1", "app1", null);

		assertEquals(200, response.statusCode());
		assertTrue(storedEndpoints("app1").isEmpty());
	}

	@Test
	public void removeApplicationDropsItAndItsCert() throws Exception {
		onboardApp1();

		HttpResponse<String> response = call("DELETE", "/remove/app1", "app1", null);

		assertEquals(200, response.statusCode());
		assertTrue(stored(APPS).isEmpty());
		assertTrue(stored(CERTS).isEmpty());
	}

	@Test
	public void missingFieldsAreNamedWith400() throws Exception {
		// Every missing field is reported in one response, matched by exact text; appName is
		// present, so its message must be absent.
		HttpResponse<String> onboard = call("POST", "", "app1", "{\"appName\":\"app1\",\"appServers\":[{\"serverIP\":\"10.0.0.1\"}]}");
		assertEquals(400, onboard.statusCode());
		assertTrue(onboard.body().contains("application domain is required."));
		assertTrue(onboard.body().contains("application contexts is required."));
		assertTrue(onboard.body().contains("nither http service port nor https service port specified."));
		assertFalse(onboard.body().contains("application name is required."));

		// For a reservation deploymentID is the name, so omitting it gives the name message; a 400
		// stores nothing.
		HttpResponse<String> reserve = call("POST", "/reserveApp", "app2", "{\"virtualHost\":\"www.a.com\"}");
		assertEquals(400, reserve.statusCode());
		assertTrue(reserve.body().contains("application name is required."));
		assertTrue(reserve.body().contains("application contexts is required."));
		assertTrue(stored(APPS).isEmpty());
	}

	@Test
	public void contextReservedOnSameVirtualHostConflicts() throws Exception {
		onboardApp1();

		assertEquals(409, reserve("app2", "app2", "WWW.A.COM", "/x:/b").statusCode());
		assertNull(stored(APPS).get("app2"));
		// The same context on another host, or another context on the same host, does not
		// conflict.
		assertEquals(200, reserve("app3", "app3", "www.c.com", "/b").statusCode());
		assertEquals(200, reserve("app4", "app4", "www.a.com", "/c").statusCode());
	}

	@Test
	public void callerOtherThanApplicationIsRefused() throws Exception {
		// 412 whenever the user header differs from the application named in body or path, or is
		// absent; for reserve that name is deploymentID.
		assertEquals(412, call("POST", "", "app2", ONBOARD_APP1).statusCode());
		assertEquals(412, call("POST", "", null, ONBOARD_APP1).statusCode());
		assertEquals(412, reserve("app1", "app2", "www.b.com", "/c").statusCode());
		assertTrue(stored(APPS).isEmpty());

		onboardApp1();
		assertEquals(412, call("GET", "/app1", "app2", null).statusCode());
		assertEquals(412, call("POST", "/certs", "app2", "{\"appName\":\"app1\",\"appSignerCert\":\"CERT2\"}").statusCode());
		// A certificate update without appSignerCert gives 412, not 400.
		assertEquals(412, call("POST", "/certs", "app1", "{\"appName\":\"app1\"}").statusCode());
		assertEquals(412, call("DELETE", "/app1/servers/10.0.0.1", "app2", null).statusCode());
		assertEquals(412, call("DELETE", "/remove/app1", "app2", null).statusCode());
		assertEquals(1, storedEndpoints("app1").size());
		assertEquals("CERT1", stored(CERTS).get("app1"));
	}

	@Test
	public void unknownApplicationIsNotFoundAndRemovingItIsANoOp() throws Exception {
		onboardApp1();

		assertEquals(404, call("GET", "/app9", "app9", null).statusCode());
		// Removing an application that is not stored succeeds and leaves the others.
		assertEquals(200, call("DELETE", "/remove/app9", "app9", null).statusCode());
		assertEquals(1, stored(APPS).size());
	}

	@Test
	public void removingServerThatIsNotThereFails() throws Exception {
		onboardApp1();

		// An IP not among the application's endpoints gives 500 and leaves the store unchanged.
		assertEquals(500, call("DELETE", "/app1/servers/10.0.0.9", "app1", null).statusCode());
		assertEquals(1, storedEndpoints("app1").size());
		// Queried directly, an unknown application yields null rather than an exception.
		assertNull(new FileDataSource().getEndpoint("app9", "10.0.0.1"));
	}

	@Test
	public void reonboardingMergesContextsAndEndpoints() throws Exception {
		onboardApp1();

		HttpResponse<String> response = call("POST", "", "app1", "{\"appName\":\"app1\",\"appDomain\":\"www.a.com\",\"appContexts\":\"/b:/c\",\"appServers\":["
				+ "{\"serverIP\":\"10.0.0.1\",\"serverName\":\"s1\",\"httpPort\":\"9080\"},{\"serverIP\":\"10.0.0.2\",\"httpsPort\":\"9443\"}]}");

		assertEquals(200, response.statusCode());
		JSONObject app = (JSONObject) stored(APPS).get("app1");
		assertEquals(3, ((JSONArray) app.get("CONTEXTS")).size());
		assertEquals(2, storedEndpoints("app1").size());
		assertEquals("CERT1", stored(CERTS).get("app1"));
	}

	@Test
	public void concurrentOnboardsAreAllStored() throws Exception {
		// Sixteen onboards with distinct names on eight threads; all sixteen must reach both
		// files, so no concurrent write may drop another.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<HttpResponse<String>>> responses = new ArrayList<Future<HttpResponse<String>>>();
		for (int i = 0; i < 16; i++) {
			final String id = "app" + i;
			responses.add(pool.submit(new Callable<HttpResponse<String>>() {
				public HttpResponse<String> call() throws Exception {
					return ApplicationResourceTest.call("POST", "", id, "{\"appName\":\"" + id + "\",\"appDomain\":\"www." + id + ".com\",\"appContexts\":\"/a\","
							+ "\"appServers\":[{\"serverIP\":\"10.0.0.1\",\"httpPort\":\"80\"}],\"appSignerCert\":\"C\"}");
				}
			}));
		}
		for (Future<HttpResponse<String>> response : responses) {
			// get blocks until the request completes and rethrows what it threw.
			assertEquals(200, response.get().statusCode());
		}
		pool.shutdown();

		assertEquals(16, stored(APPS).size());
		assertEquals(16, stored(CERTS).size());
	}

	@Test
	public void storesAreClosedAfterEachJob() throws Exception {
		onboardApp1();
		call("POST", "/certs", "app1", "{\"appName\":\"app1\",\"appSignerCert\":\"CERT2\"}");
		call("DELETE", "/remove/app1", "app1", null);

		// Linux only: /proc/self/fd lists this JVM's open descriptors, including the embedded
		// server's; one left on a store file fails with its path.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			String target = fd.getCanonicalPath();
			assertFalse(target, target.equals(APPS) || target.equals(CERTS));
		}
	}
}
