/*
 * Runs the EpCLI client end to end over each of its six protocols against an in-process Gateway.
 * startGateway rewrites cli.cfg to free loopback ports, copies those addresses into CliCfg's
 * static fields and starts the gateway once for the whole class. run then starts EpCLI as a child
 * JVM in a temporary folder holding that config, feeds it request lines on standard input and
 * returns everything it printed. The tests match that output against patterns.
 */
package dx.client.tool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gateway.Gateway;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** EpCLI's jobs, each through its main as a user runs it, against the stand-in gateway. */
public class EpCLITest {
	private static String cfg;

	/** Starts the stand-in on free loopback ports; returns cli.cfg for them. */
	public static String startGateway() throws Exception {
		// Each colon followed by four digits becomes a colon and a port the OS just handed out for
		// port 0; the socket closes at once so the gateway can bind that port.
		cfg = Pattern.compile(":\\d{4}").matcher(Files.readString(Path.of("cli.cfg"))).replaceAll(r -> {
			try (ServerSocket socket = new ServerSocket(0)) {
				return ":" + socket.getLocalPort();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).replace("stubs/", new File("stubs").getAbsolutePath() + "/");
		Properties addresses = new Properties();
		addresses.load(new StringReader(cfg));
		for (String key : new String[] {"tcp", "ssl", "http", "https", "ws", "wss"}) {
			// Gateway.start reads these public static fields of CliCfg in this JVM. A key missing
			// from cli.cfg would be set to null.
			CliCfg.class.getField(key).set(null, addresses.getProperty(key));
		}
		Gateway.start();
		return cfg;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		startGateway();
	}

	/** Runs EpCLI with a cli.cfg in a folder of its own, the lines as its input; returns its output. */
	static String run(String cliCfg, int protocol, String... lines) throws Exception {
		// A fresh folder per run lets each test hand EpCLI its own cli.cfg.
		File dir = Files.createTempDirectory("epcli").toFile();
		Files.writeString(new File(dir, "cli.cfg").toPath(), cliCfg);
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), EpCLI.class.getName(), "" + protocol)
				.directory(dir).redirectErrorStream(true).start();
		try (OutputStream in = process.getOutputStream()) {
			for (String line : lines) {
				// Names ending in .json are resolved under requests/, because the child's working
				// folder differs from this one.
				in.write(((line.endsWith(".json") ? new File("requests", line).getAbsolutePath() : line) + "\n").getBytes());
			}
		}
		// All output is read before waitFor, so a full pipe can't stall the child.
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}

	/** Login, then a set and a get that carry SSIIDD: the value set is read back. */
	static void assertSetAndGet(int protocol) throws Exception {
		String output = run(cfg, protocol, "login.json", "set.json", "get.json");
		assertTrue(output, Pattern.compile("\"PL\":\\{\"steps\":\"4321\"\\},\"CID\":9\\} \\(\\d+ ms\\)").matcher(output).find());
	}

	@Test
	public void httpAndHttps() throws Exception {
		assertSetAndGet(3);
		assertSetAndGet(4);
	}

	@Test
	public void tcpAndSsl() throws Exception {
		assertSetAndGet(1);
		assertSetAndGet(2);
	}

	@Test
	public void webSocketsAndPing() throws Exception {
		assertSetAndGet(5);
		assertSetAndGet(6);
		assertTrue(run(cfg, 5, "ping").matches("(?s).*pong \\(\\d+ ms\\).*"));
	}

	@Test
	public void sidOfTheLoginReplacesSsiidd() throws Exception {
		String output = run(cfg, 3, "set.json", "login.json", "set.json");
		// The first line must report the unknown SID, because this set comes before any login.
		// Only after the login does a SID appear, and the second set then gets count 1.
		assertTrue(output, output.matches("(?s)[^\n]*unknown SID.*\"SID\".*\"PL\":\\{\"count\":1\\}.*"));
	}

	@Test
	public void trustAllOffGoesThroughTheTrustStoreThatCliCfgNames() throws Exception {
		// This points the trust store at the JDK's own cacerts, which doesn't hold the gateway's
		// certificate. The HTTPS login then fails while trustAll=false and succeeds once it is
		// true.
		String otherTrustStore = cfg.replaceAll("trust_store_file_path=.*", "trust_store_file_path="
				+ System.getProperty("java.home") + "/lib/security/cacerts").replace("trust_store_file_password=trustme", "trust_store_file_password=changeit");
		assertTrue(run(cfg, 4, "login.json").contains("\"RC\":1"));
		assertFalse(run(otherTrustStore, 4, "login.json").contains("\"RC\":1"));
		assertTrue(run(otherTrustStore.replace("trustAll=false", "trustAll=true"), 4, "login.json").contains("\"RC\":1"));
	}

	@Test
	public void unknownProtocolIsRefused() throws Exception {
		assertTrue(run(cfg, 7).contains("Not an available service protocol 7!"));
	}
}
