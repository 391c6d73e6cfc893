/*
 * Checks Minecron by starting a fresh server for each test on a plugins folder wiped beforehand,
 * then reading the printed console text and Minecron's static task lists and maps. One DevServer,
 * shared by all tests, serves a newer jar for update checks and receives the metrics POSTs; its
 * log goes to reports, not to the per-test output. start writes an optional config before loading
 * the plugin, and the after-each hook stops whatever server is still running.
 */
package com.welviria.BukkitDev.Minecron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.DevServer;

/** Runs Minecron from target/classes in the server stand-in, with BukkitDev and Metrics stand-ins. */
class MinecronTest {
	private static final Path CONFIG = Path.of("plugins/Minecron/config.yml");
	/**
	 * DevServer's own log, where posted metrics reports appear; it lasts across tests, so await
	 * searches all of it.
	 */
	private static final ByteArrayOutputStream reports = new ByteArrayOutputStream();
	private static HttpServer dev;
	private static String devUrl;
	/**
	 * JUnit makes a new instance for each test method, so each test gets an empty buffer.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private Server server;

	@BeforeAll
	static void startDevServer() throws Exception {
		Files.createDirectories(Path.of("dev/minecron"));
		Files.writeString(Path.of("dev/minecron/Minecron-v9.9.jar"), "the newer jar");
		dev = DevServer.start(0, new File("dev"), new PrintStream(reports, true));
		devUrl = "http://localhost:" + dev.getAddress().getPort();
		// The update check goes to DevServer through bukkitdev.url, and Metrics through
		// metrics.url, which ends in /report.
		System.setProperty("bukkitdev.url", devUrl);
		System.setProperty("metrics.url", devUrl + "/report");
	}

	@AfterAll
	static void stopDevServer() {
		dev.stop(0);
	}

	@BeforeEach
	void removePlugins() throws Exception {
		// Runs before each test, so a start without config text always finds no file and writes
		// the default.
		if (Files.exists(Path.of("plugins"))) {
			try (Stream<Path> paths = Files.walk(Path.of("plugins"))) {
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}

	@AfterEach
	void stop() throws Exception {
		// server is null when a test has already stopped it itself, so stop is not sent twice.
		if (server != null) {
			server.console("stop");
		}
	}

	/**
	 * null leaves plugins/Minecron without a config, so enable writes the default; any other text
	 * is written first and read on enable. A second start in one test appends to the same output.
	 */
	private void start(String config) throws Exception {
		if (config != null) {
			Files.createDirectories(CONFIG.getParent());
			Files.writeString(CONFIG, config);
		}
		server = new Server(new PrintStream(output, true));
		server.start(new File("classes"));
	}

	private String run(String line) throws Exception {
		int mark = output.size();
		server.console(line);
		return output.toString().substring(mark);
	}

	/**
	 * Polls every 100 ms, up to seconds times 10 checks (50 for 5 seconds), for text that
	 * asynchronous or timed tasks print, then fails with the missing text as the message.
	 */
	private static void await(ByteArrayOutputStream stream, String text, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10 && !stream.toString().contains(text); i++) {
			Thread.sleep(100);
		}
		assertTrue(stream.toString().contains(text), text);
	}

	/**
	 * For a Monday at 14:07 with "say x" this gives hour: 14, minute: 7, days: [MONDAY] and
	 * execute: ['say x'], nested under tasks: by its two-space indent.
	 */
	private static String task(String name, boolean enabled, String type, LocalDateTime time, String command) {
		return "  " + name + ":\n    enabled: " + enabled + "\n    taskType: " + type
				+ "\n    time:\n      hour: " + time.getHour() + "\n      minute: " + time.getMinute()
				+ "\n    days: [" + time.getDayOfWeek() + "]\n    execute: ['" + command + "']\n";
	}

	@Test
	void enableWritesTheDefaultConfigAndLoadsItsTasks() throws Exception {
		start(null);
		assertEquals(Files.readString(Path.of("classes/config.yml")), Files.readString(CONFIG));
		assertEquals(List.of("example"), Minecron.taskList);
		// The default config defines a single task, example, which runs on three weekdays.
		assertEquals(List.of("MONDAY", "WEDNESDAY", "FRIDAY"), Minecron.taskDays.get("example"));
	}

	@Test
	void startupCheckReportsTheNewerFileOrThatItIsDisabled() throws Exception {
		start(null);
		assertTrue(output.toString().contains("There is a new update available!\n[INFO] File name: Minecron-v9.9\n"
				+ "[INFO] Latest Version: 9.9\n[INFO] File size: 13\n"));
		run("stop");
		// The second start appends to the same output, so the warning is found even though the
		// earlier lines are still there.
		start("updateCheck: false\ntasks: {}\n");
		assertTrue(output.toString().contains("WARNING: You have disabled update checking"));
	}

	@Test
	void metricsReachTheStandIn() throws Exception {
		start(null);
		// Metrics posts at once on an asynchronous timer, so the report shows up in DevServer's
		// log; players=0 because nobody has joined.
		await(reports, "plugin=Minecron&version=1.0&players=0", 5);
	}

	@Test
	void tasksRunOnTheirMinuteAndDayAndEnableCommandsAfterTenSeconds() throws Exception {
		// Waits out the last seconds of a minute, so the tasks built from now still name the
		// current minute when Minecron checks them.
		while (LocalTime.now().getSecond() > 55) {
			Thread.sleep(1000);
		}
		LocalDateTime now = LocalDateTime.now();
		// All four tasks use the current time: an enabled weekly task that must run, a disabled
		// one, one dated tomorrow that must fail the day test, and a DAILY one that is rejected as
		// an invalid type.
		start("updateCheck: false\nexecuteOnEnable:\n  enabled: true\n  commands: ['say on enable']\ntasks:\n"
				+ task("now", true, "WEEK_RECURRING", now, "say now task")
				+ task("off", false, "WEEK_RECURRING", now, "say off task")
				+ task("tomorrow", true, "WEEK_RECURRING", now.plusDays(1), "say tomorrow task")
				+ task("daily", true, "DAILY", now, "say daily task"));
		await(output, "WARNING: The task 'daily' does not have a valid taskType.", 5);
		await(output, "[Server] now task", 5);
		String log = output.toString();
		assertTrue(log.contains("Did not pass day test."));
		assertFalse(log.contains("off task") || log.contains("tomorrow task") || log.contains("daily task"));
		// The on-enable command must not have run yet, but must appear within 12 seconds, which
		// allows for a delay of about ten seconds after enable.
		assertFalse(log.contains("on enable"));
		await(output, "------Executing set commands for the task 'onEnable'------\n[Server] on enable", 12);
	}

	@Test
	void helpAndUsage() throws Exception {
		start(null);
		// The help ends with a footer that holds the plugin's version, 1.0; an unknown sub-command
		// or an extra argument gives the usage.
		assertTrue(run("minecron").contains("/minecron reload Reloads the Minecron configuration file.\n-=-=-=-=-=-{ v1.0 }"));
		assertEquals("/minecron [update|reload]\n", run("minecron foo"));
		assertEquals("/minecron [update|reload]\n", run("minecron reload now"));
	}

	@Test
	void reloadReadsTheFileAgainOrWritesTheDefaultForOpsOnly() throws Exception {
		start(null);
		assertEquals("[bob] You do not have permissions to reload Minecron.\n", run("as bob minecron reload"));
		// The edited file is not picked up until a reload, so taskList still holds example.
		Files.writeString(CONFIG, "tasks:\n" + task("edited", true, "WEEK_RECURRING", LocalDateTime.now(), "say edited"));
		assertEquals(List.of("example"), Minecron.taskList);
		run("op bob");
		// Once bob is op, reload replaces the task list, and data keyed by the old task name is
		// dropped as well.
		assertTrue(run("as bob minecron reload").endsWith("[bob] Minecron configuration reloaded from disk.\n"));
		assertEquals(List.of("edited"), Minecron.taskList);
		assertFalse(Minecron.taskDays.containsKey("example"));
		Files.delete(CONFIG);
		// With the file deleted, reload writes the default again, and the tasks return to example.
		assertTrue(run("minecron reload").startsWith("Configuration file not found. Creating one for you..."));
		assertTrue(Files.exists(CONFIG));
		assertEquals(List.of("example"), Minecron.taskList);
	}

	@Test
	void updateDownloadsTheNewestFileForOpsOnly() throws Exception {
		start(null);
		assertEquals("[carl] You do not have permissions to force Minecron to update!\n", run("as carl minecron update"));
		// carl's refused attempt must not have downloaded anything before he is made op.
		assertFalse(Files.exists(Path.of("plugins/update/classes")));
		run("op carl");
		assertTrue(run("as carl minecron update").contains("[carl] Awesome! New update downloaded!"));
		assertEquals("the newer jar", Files.readString(Path.of("plugins/update/classes")));
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so the
		// next update fails to connect; the URL is restored in finally for the tests that follow.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("bukkitdev.url", "http://localhost:" + closed.getLocalPort());
		}
		try {
			assertTrue(run("minecron update").contains("Oh noes! Failed to connect to dev.bukkit.org"));
		} finally {
			System.setProperty("bukkitdev.url", devUrl);
		}
	}

	@Test
	void disableClearsTheTaskData() throws Exception {
		start(null);
		run("stop");
		// Cleared so that the after-each hook does not send stop again to a server that is already
		// disabled.
		server = null;
		// The static task lists and maps outlive the server between tests, so disable must empty
		// them.
		assertTrue(Minecron.taskList.isEmpty() && Minecron.taskCommands.isEmpty() && Minecron.taskHour.isEmpty());
		assertTrue(output.toString().endsWith("Minecron v1.0 has been disabled.\n"));
	}
}
