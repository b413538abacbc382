/*
 * Starts the service on a free local port and launches a Python SGA process that registers with
 * it. The tests then run registration, heartbeats, status, completion, path queries, jobs and
 * control against the one shared daemon, sga1, polling with await because the SGA acts
 * asynchronously. Each test uses its own command ids, so the shared daemon does not couple them.
 * Shutdown is tried on a second SGA, and the cleanup and missing-action rules are tried on daemons
 * that never register.
 */
package zalvoza.sga.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import zalvoza.sga.rest.messages.parts.PersistentData;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import sgaidl.InvalidPathException;
import sgaidl.MissingParameterException;
import sgaidl.Pair;
import sgaidl.PathNotFoundException;
import sgaidl.SGAControlAction;
import sgaidl.SystemException;

/**
 * The jobs of the REST link, with the service in-process and the SGA stand-in as a child process.
 */
public class SGARestTest {

	@ClassRule
	public static TemporaryFolder root = new TemporaryFolder();

	private static SGARestService service = new SGARestService(1);
	private static HttpServer server;
	private static String broker;
	private static Process sga;
	private static SGARestDaemon daemon;

	@BeforeClass
	public static void start() throws Exception {
		broker = "http://127.0.0.1:" + freePort() + "/";
		server = service.start(URI.create(broker));
		sga = startSGA("sga1");
		// The SGA registers from its own process, so its daemon appears only after a delay.
		await(() -> service.getDaemon("sga1") != null);
		daemon = service.getDaemon("sga1");
	}

	@AfterClass
	public static void stop() {
		sga.destroy();
		server.stop(0);
	}

	private static Process startSGA(String name) throws IOException {
		// The SGA gets its name, the broker's URI, a URI of its own on another free port, and the
		// temporary folder that the path and job tests read and write; its output goes to name.log
		// there.
		return new ProcessBuilder("python3", "stubs/sga.py", name, broker, "http://127.0.0.1:" + freePort() + "/", root.getRoot().getPath())
				.redirectErrorStream(true).redirectOutput(new File(root.getRoot(), name + ".log")).start();
	}

	/**
	 * Binding port 0 lets the OS pick a free port, and the socket is closed before returning so
	 * the caller can bind that port.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms and fails with "timed out" once 15 seconds pass without the condition
		// holding.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(100)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	private static Response post(String path, String json) {
		return ClientBuilder.newClient().target(broker + "sga/" + path).request().post(Entity.json(json));
	}

	@Test
	public void registrationMakesTheDaemonOrNamesTheMissingField() {
		assertNotNull(daemon.getNodes().get("sga1").get("cpu"));
		// An empty object lacks name, so validation answers 400 and names that field.
		Response response = post("register", "{}");
		assertEquals(400, response.getStatus());
		assertTrue(response.readEntity(String.class).contains("name must not be null"));
	}

	@Test
	public void registeringAgainDropsCommandsTheSGANoLongerHolds() throws Exception {
		// ghost exists only on the broker side; after RESTART the SGA registers again without it,
		// and that registration is expected to drop it.
		daemon.createCommand("ghost", new HashMap<String, String>());
		daemon.control(SGAControlAction.RESTART);
		await(() -> daemon.getCommand("ghost") == null);
	}

	@Test
	public void heartbeatOfUnknownSGAIsRefusedAndStatusSetsNodes() throws Exception {
		assertEquals(404, post("nobody/heartbeat", "{}").getStatus());
		// Clearing the nodes and waiting for them to return shows that a later status post from
		// the SGA sets them.
		daemon.setNodes(null);
		await(() -> daemon.getNodes() != null);
	}

	@Test
	public void completedJobIsNoLongerTracked() throws Exception {
		daemon.executeCommand("sleep 1", "short", new Pair[0]);
		// The command is tracked as soon as it is submitted, and its completion post about a
		// second later removes it.
		assertNotNull(daemon.getCommand("short"));
		await(() -> daemon.getCommand("short") == null);
		// A completion naming an untracked command on a known SGA is answered 404.
		assertEquals(404, post("sga1/completion", "{\"cmd_id\":\"nobody\"}").getStatus());
	}

	@Test
	public void pathQueryGivesKbytesOrPathNotFound() throws Exception {
		// 1536 bytes is expected to read as 1 KB, so a part kilobyte is dropped.
		Files.write(new File(root.getRoot(), "data").toPath(), new byte[1536]);
		assertEquals(1, daemon.getPath("data").sizeKB);
		try (RandomAccessFile big = new RandomAccessFile(new File(root.getRoot(), "big"), "rw")) {
			// 3L << 30 bytes is 3 GiB; the expected 3 << 20 = 3145728 KB still fits the int
			// sizeKB.
			big.setLength(3L << 30);
		}
		assertEquals(3 << 20, daemon.getPath("big").sizeKB);
		assertThrows(PathNotFoundException.class, () -> daemon.getPath("missing"));
	}

	@Test
	public void jobGetsItsParamsOrMissingParameter() throws Exception {
		// The pair is expected to reach the job as the environment variable GREETING, and the
		// job's output is expected in id.out in the shared folder.
		daemon.executeCommand("echo $GREETING", "env", new Pair[] { new Pair("GREETING", "hello") });
		await(() -> daemon.getCommand("env") == null);
		assertEquals("hello\n", Files.readString(new File(root.getRoot(), "env.out").toPath()));
		assertThrows(MissingParameterException.class, () -> daemon.executeCommand("", "none", new Pair[0]));
	}

	@Test
	public void runningJobListsOneProcess() throws Exception {
		// sleep 2 is still running when queried, so exactly one process is listed.
		assertEquals(1, daemon.executeCommand("sleep 2", "long", new Pair[0]).getProcesses().size());
	}

	@Test
	public void shutdownStopsTheSGA() throws Exception {
		// A second SGA is used so that shutting it down leaves sga1 for the other tests.
		Process other = startSGA("sga2");
		await(() -> service.getDaemon("sga2") != null);
		service.getDaemon("sga2").control(SGAControlAction.SHUTDOWN);
		assertTrue(other.waitFor(10, TimeUnit.SECONDS));
		// The daemon stays registered after shutdown, but a request to the stopped SGA fails as
		// ProcessingException.
		assertThrows(ProcessingException.class, () -> service.getDaemon("sga2").getPath("data"));
	}

	@Test
	public void cleanupJobsReportsLostAndKeepsRetrieved() throws Exception {
		// A daemon that never registers lets the cleanup rule be checked without any HTTP.
		SGARestDaemon rules = new SGARestDaemon("rules", new HashMap<String, String>());
		rules.createCommand("A", null);
		rules.createCommand("B", null);
		PersistentData data = new ObjectMapper().readValue(
				"{\"retrieved\":[{\"cmd_id\":\"A\"}],\"lost\":[{\"cmd_id\":\"B\"},{\"cmd_id\":\"C\"}]}", PersistentData.class);
		// Every lost id comes back in order, including C, which was never tracked; retrieved A is
		// kept and lost B is dropped.
		assertEquals(Arrays.asList("B", "C"), rules.cleanupJobs(data));
		assertNotNull(rules.getCommand("A"));
		assertNull(rules.getCommand("B"));
	}

	@Test
	public void missingActionsFailEachOperation() {
		// With an empty action map, each operation fails with its own exception type.
		SGARestDaemon bare = new SGARestDaemon("bare", new HashMap<String, String>());
		assertThrows(InvalidPathException.class, () -> bare.getPath("data"));
		assertThrows(SystemException.class, () -> bare.executeCommand("true", "x", new Pair[0]));
		assertThrows(SystemException.class, () -> new SGARestCommand("x", new HashMap<String, String>()).getProcesses());
	}
}
