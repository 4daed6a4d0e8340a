/*
 * Runs DevDeployThread end to end against a throwaway install tree and an in-process HTTP server
 * that serves zip packages. One static server per class answers /upload/plan/<name> from the zips
 * map, records each requested path, and gives its port to Spring as system.devServer. Before each
 * test a fake install is laid out in a temp directory and user.dir is pointed at its run folder, a
 * sibling of service/; it is restored afterwards. The tests then check the install tree, the back_
 * backup directory and its opLog.xml.
 */
package com.quanetia.dev.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.quanetia.dev.util.XmlUtils;
import com.quanetia.dev.xml.Item;
import com.quanetia.dev.xml.Project;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest
public class DevDeployThreadTest {

	/**
	 * Install-relative prefix, shared by the fake install layout and by every zip entry after its
	 * package-id folder.
	 */
	private static final String ZK = "service/zkbiosecurity/";

	private static HttpServer server;

	/**
	 * Static so the handler created in the static setup can read packages that each test
	 * registers; entries persist across tests.
	 */
	private static Map<String, byte[]> zips = new HashMap<String, byte[]>();

	/**
	 * Cleared before each test and asserted on to show which downloads were attempted.
	 */
	private static List<String> requests = new ArrayList<String>();

	@TempDir
	Path root;

	private String userDir = System.getProperty("user.dir");

	@BeforeAll
	static void startDevServer() throws IOException {
		// Port 0 binds a free ephemeral port, read back below for the property.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/upload/plan/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			// Strips the context prefix, so /upload/plan/pack.zip looks up the key pack.zip.
			byte[] body = zips.get(exchange.getRequestURI().getPath().substring("/upload/plan/".length()));
			// A length of -1 sends no body, giving a bare 404 for unknown packages.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	@DynamicPropertySource
	static void devServer(DynamicPropertyRegistry registry) {
		// Registered as a supplier, so the port is read when the property is resolved, not when
		// this method runs.
		registry.add("system.devServer", () -> "http://localhost:" + server.getAddress().getPort());
	}

	@AfterAll
	static void stopDevServer() {
		server.stop(0);
	}

	@BeforeEach
	void makeInstall() throws IOException {
		// Creates folders beside service/ and the logs folder, so later listings of run and logs
		// have a directory to read.
		for (String dir : new String[] { "tray", "jre8", "run", ZK + "logs" }) {
			Files.createDirectories(root.resolve(dir));
		}
		// Baseline files: a config the package overwrites, a log expected to move into the backup,
		// and an att jar parked in backFile.
		write(ZK + "conf/a.txt", "old");
		write(ZK + "logs/server.log", "log");
		write(ZK + "backFile/zkbiosecurity-att-system-1.0.jar", "old");
		// user.dir is JVM-wide state; restoreUserDir puts it back after every test.
		System.setProperty("user.dir", root.resolve("run").toString());
		// requests is static, so paths from earlier tests are dropped here.
		requests.clear();
	}

	@AfterEach
	void restoreUserDir() {
		System.setProperty("user.dir", userDir);
	}

	@Test
	void deploysPackageAndParksUninstalledModule() throws IOException {
		// lib/jar holds base and acc 1.0 while att 1.0 sits only in backFile. The package brings
		// 2.0 of all three, so base and acc should land in lib/jar and att 2.0 should replace att
		// 1.0 in backFile.
		write(ZK + "lib/jar/zkbiosecurity-base-system-1.0.jar", "old");
		write(ZK + "lib/jar/zkbiosecurity-acc-system-1.0.jar", "old");
		zips.put("pack.zip", zip("pack", "conf/a.txt", "newdir/n.txt", "lib/jar/zkbiosecurity-base-system-2.0.jar",
				"lib/jar/zkbiosecurity-att-system-2.0.jar", "lib/jar/zkbiosecurity-acc-system-2.0.jar"));

		// run() is called directly on the test thread, so every effect is in place when it
		// returns.
		new DevDeployThread("pack").run();

		assertEquals("new", read(ZK + "conf/a.txt"));
		assertEquals("new", read(ZK + "newdir/n.txt"));
		assertEquals("[zkbiosecurity-acc-system-2.0.jar, zkbiosecurity-base-system-2.0.jar]", list(ZK + "lib/jar"));
		assertEquals("[zkbiosecurity-att-system-2.0.jar]", list(ZK + "backFile"));
		// Logs are expected to be moved into the backup rather than copied, leaving the folder
		// empty.
		assertEquals("[]", list(ZK + "logs"));
		assertEquals("[]", list("run"));
		// The backup directory is found by its back_ prefix in the temp root.
		String backup = backups().get(0);
		assertEquals("old", read(backup + "/" + ZK + "conf/a.txt"));
		assertEquals("[zkbiosecurity-acc-system-1.0.jar, zkbiosecurity-base-system-1.0.jar]", list(backup + "/" + ZK + "lib/jar"));
		assertEquals("[zkbiosecurity-att-system-1.0.jar]", list(backup + "/" + ZK + "backFile"));
		assertEquals("log", read(backup + "/" + ZK + "logs/server.log"));
		List<String> rules = new ArrayList<String>();
		// opLog.xml in the backup records each change as a mode and a path from the install root
		// with a leading slash. Sorting makes the check independent of write order.
		for (Item item : XmlUtils.convertXmlToBean(Project.class, root.resolve(backup + "/opLog.xml").toString()).getItems()) {
			rules.add(item.getMode() + " " + item.getText());
		}
		rules.sort(null);
		// lib/jar and backFile appear as whole-directory update rules, the new file as an add and
		// the replaced config as an update. logs gets no rule.
		assertEquals("[add /service/zkbiosecurity/newdir/n.txt, update /service/zkbiosecurity/backFile, "
				+ "update /service/zkbiosecurity/conf/a.txt, update /service/zkbiosecurity/lib/jar]", rules.toString());
	}

	@Test
	void rollsBackWhenUpdateFails() throws IOException {
		// no lib/jar in the install: moving the uninstalled att jars fails after plugins/jar and backFile were replaced
		write(ZK + "plugins/jar/zkbiosecurity-vis-system-1.0.jar", "old");
		// Several steps succeed before the failure (config, new file, plugin jar), and each of
		// them must be undone.
		zips.put("bad.zip", zip("bad", "conf/a.txt", "newdir/n.txt", "plugins/jar/zkbiosecurity-vis-system-2.0.jar"));

		new DevDeployThread("bad").run();

		// Rollback expectations: the old config is back, the added file is gone, and plugins/jar
		// and backFile hold their original jars.
		assertEquals("old", read(ZK + "conf/a.txt"));
		assertFalse(Files.exists(root.resolve(ZK + "newdir/n.txt")));
		assertEquals("[zkbiosecurity-vis-system-1.0.jar]", list(ZK + "plugins/jar"));
		assertEquals("[zkbiosecurity-att-system-1.0.jar]", list(ZK + "backFile"));
	}

	@Test
	void leavesInstallUntouchedForBadOrMissingPackage() throws IOException {
		// Ids containing .. or a path separator must be rejected before any download, so the
		// server should see no request.
		for (String id : new String[] { "a..b", "a/b", "a\\b" }) {
			new DevDeployThread(id).run();
		}
		assertEquals("[]", requests.toString());

		// A valid id with no zip gets a 404: the request is made, but no backup is created and the
		// install is unchanged.
		new DevDeployThread("missing").run();

		assertEquals("[/upload/plan/missing.zip]", requests.toString());
		assertEquals("[]", backups().toString());
		assertEquals("old", read(ZK + "conf/a.txt"));
	}

	private void write(String file, String content) throws IOException {
		// Parent folders are created first, since paths like backFile/... may not exist yet.
		Files.createDirectories(root.resolve(file).getParent());
		Files.writeString(root.resolve(file), content);
	}

	private String read(String file) throws IOException {
		return Files.readString(root.resolve(file));
	}

	private String list(String dir) {
		// File.list order is unspecified, so names are sorted for a stable comparison; a missing
		// directory yields null, and Arrays.sort then throws.
		String[] names = root.resolve(dir).toFile().list();
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	private List<String> backups() {
		// Entries directly under the temp root whose names start with back_, in File.list order.
		return Arrays.stream(root.toFile().list()).filter(name -> name.startsWith("back_")).collect(Collectors.toList());
	}

	/**
	 * Builds an in-memory zip in which each entry sits under <id>/service/zkbiosecurity/ and holds
	 * the text new; for example, zip("pack", "conf/a.txt") yields the entry
	 * pack/service/zkbiosecurity/conf/a.txt.
	 */
	private static byte[] zip(String id, String... files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (String file : files) {
				out.putNextEntry(new ZipEntry(id + "/" + ZK + file));
				// getBytes uses the platform charset, and for this ASCII text the bytes are the
				// same everywhere.
				out.write("new".getBytes());
			}
		}
		return bytes.toByteArray();
	}
}
