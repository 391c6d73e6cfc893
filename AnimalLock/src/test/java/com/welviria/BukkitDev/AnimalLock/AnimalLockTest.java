/*
 * Starts one server for the whole class with AnimalLock and AnimalSelector loaded, and a local
 * DevServer that holds a newer jar, then drives the server through console lines and checks the
 * printed text and the SQLite rows. start wipes plugins/ and grants permissions before any test
 * runs. Tests that need entities spawn their own and use the number the server reports, so none
 * relies on another test's entity numbers. The final stop checks that disabling closes the
 * plugin's connection.
 */
package com.welviria.BukkitDev.AnimalLock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.welviria.BukkitDev.AnimalSelector.AnimalSelector;

import stubs.DevServer;

/**
 * Runs AnimalLock from target/classes in the server stand-in, beside the AnimalSelector stand-in
 * and with the BukkitDev stand-in. alice may lock and unlock, bob may unlock, carol may do neither.
 */
class AnimalLockTest {
	/**
	 * Enabling AnimalLock writes its config here; tests compare it with classes/config.yml and
	 * rewrite it to change the protection settings.
	 */
	private static final Path CONFIG = Path.of("plugins/AnimalLock/config.yml");
	/**
	 * Collects everything the server prints for the whole class and is never reset, so run reads
	 * from a mark instead.
	 */
	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
	/**
	 * Serves the dev folder over HTTP, so the update check finds the AnimalLock-v9.9 jar.
	 */
	private static HttpServer dev;
	private static Server server;

	@BeforeAll
	static void start() throws Exception {
		// Sorting in reverse order removes files before their folders, because File.delete fails
		// on a folder that is not empty; each run then starts with no database and no config.
		if (Files.exists(Path.of("plugins"))) {
			try (Stream<Path> paths = Files.walk(Path.of("plugins"))) {
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		// The jar's text, "the newer jar", is 13 bytes: the startup check reports it as File size:
		// 13, and update later copies it into plugins/update.
		Files.createDirectories(Path.of("dev/animal-lock"));
		Files.writeString(Path.of("dev/animal-lock/AnimalLock-v9.9.jar"), "the newer jar");
		// Port 0 lets the system pick a free port, and the port actually used is read back from
		// the address to build bukkitdev.url.
		dev = DevServer.start(0, new File("dev"), System.out);
		System.setProperty("bukkitdev.url", "http://localhost:" + dev.getAddress().getPort());
		server = new Server(new PrintStream(output, true));
		// The first file is the folder or jar that AnimalSelector was loaded from, found through
		// its code source, so AnimalSelector is loaded together with AnimalLock from classes.
		server.start(new File(AnimalSelector.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				new File("classes"));
		// alice gets both nodes and bob gets only unlock; carol is created on first use and never
		// gets a node, which the refusal tests rely on.
		run("perm alice animallock.lock");
		run("perm alice animallock.unlock");
		run("perm bob animallock.unlock");
	}

	@AfterAll
	static void disableClosesTheConnection() throws Exception {
		assertTrue(run("stop").endsWith("AnimalLock v1.0 has been disabled.\n"));
		assertTrue(AnimalLock.conn.isClosed());
		dev.stop(0);
	}

	/**
	 * The mark is taken before the line runs, and console returns only after the main thread has
	 * handled the line, so the slice holds only that line's output.
	 */
	private static String run(String line) throws Exception {
		int mark = output.size();
		server.console(line);
		return output.toString().substring(mark);
	}

	/** Spawns the kind and has the player select it; returns its number. */
	private static String select(String player, String kind) throws Exception {
		// spawn prints a line such as "Spawned cow as entity 3", so the text after the last space,
		// trimmed of the newline, is 3; a sneaking click then makes AnimalSelector record that
		// entity for the player.
		String spawned = run("spawn " + kind);
		String number = spawned.substring(spawned.lastIndexOf(' ') + 1).trim();
		run("sneak " + player + " " + number);
		return number;
	}

	/**
	 * Counts the rows in the plugin's database file for the entity the owner currently has
	 * selected; the tests below expect 1 after a lock and 0 after an unlock, and the id is bound
	 * as the UUID's text.
	 */
	private static int locks(String owner) throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:plugins/AnimalLock/AnimalLock.db");
				PreparedStatement pst = conn.prepareStatement("SELECT COUNT(*) FROM entities WHERE entity_id = ? AND owner = ?")) {
			pst.setString(1, String.valueOf(AnimalLock.getAnimalSelector().getPlayerSelectedEntity(owner).getUniqueId()));
			pst.setString(2, owner);
			ResultSet rs = pst.executeQuery();
			return rs.getInt(1);
		}
	}

	@Test
	void enableWritesTheDefaultConfigAndChecksForUpdate() throws Exception {
		assertEquals(Files.readString(Path.of("classes/config.yml")), Files.readString(CONFIG));
		assertTrue(output.toString().contains("There is a new update available!\n[INFO] File name: AnimalLock-v9.9\n"
				+ "[INFO] Latest Version: 9.9\n[INFO] File size: 13\n"));
	}

	@Test
	void helpAndUsage() throws Exception {
		// Bare "a" prints the help, while an unknown sub-command or an extra argument makes the
		// command return false, so the server sends plugin.yml's usage.
		assertTrue(run("a").contains("/a lock Locks your selected animal.\n"));
		assertEquals("/a [lock|unlock|update]\n", run("a foo"));
		assertEquals("/a [lock|unlock|update]\n", run("a lock now"));
	}

	@Test
	void lockAndUnlockBelongToTheOwner() throws Exception {
		String cow = select("alice", "cow");
		assertEquals("[alice] Locked.\n", run("as alice a lock"));
		assertEquals(1, locks("alice"));
		// bob selects the same cow but did not lock it, so his unlock node alone does not let him
		// unlock it.
		run("sneak bob " + cow);
		assertEquals("[bob] You do not own that entity!\n", run("as bob a unlock"));
		assertEquals("[alice] Unlocked.\n", run("as alice a unlock"));
		assertEquals(0, locks("alice"));
	}

	@Test
	void lockAndUnlockRefuse() throws Exception {
		// The console holds every permission but has no selection; it is refused, and the usage
		// follows because the command returned false.
		assertEquals("You cannot execute this command through the console!\n/a [lock|unlock|update]\n", run("a lock"));
		assertEquals("[carol] You do not have permissions to lock animals.\n", run("as carol a lock"));
		assertEquals("[carol] You do not have permissions to lock animals.\n", run("as carol a unlock"));
		run("perm dave animallock.lock");
		// Each case is set up so that only one refusal applies: no selection yet, a zombie
		// (spawned as a plain Entity, not Animals), a dead pig, and a second lock of the same
		// sheep, which still leaves one row.
		assertEquals("[dave] Please select an animal by holding sneak then right clicking.\n", run("as dave a lock"));
		select("dave", "zombie");
		assertEquals("[dave] Could not lock entity due to it's type.\n", run("as dave a lock"));
		// kill marks the pig dead but keeps its number, so dave's selection still points at it.
		run("kill " + select("dave", "pig"));
		assertEquals("[dave] That entity has died.\n", run("as dave a lock"));
		select("dave", "sheep");
		run("as dave a lock");
		assertEquals("[dave] Already locked.\n", run("as dave a lock"));
		assertEquals(1, locks("dave"));
	}

	@Test
	void lockedAnimalsAreProtectedFromOthersAsTheConfigSays() throws Exception {
		String cow = select("alice", "cow");
		run("as alice a lock");
		// The listener prints the refusal to bob before the server prints the outcome of the
		// event.
		String cancelled = "[bob] You do not own that entity!\nEvent cancelled.\n";
		assertEquals(cancelled, run("click bob " + cow));
		assertEquals(cancelled, run("hit bob " + cow));
		assertEquals("Event allowed.\n", run("click alice " + cow));
		assertEquals("Event allowed.\n", run("hit alice " + cow));
		// A chicken that nobody locked is open to bob, even though carol selected it.
		assertEquals("Event allowed.\n", run("hit bob " + select("carol", "chicken")));
		// The original text is saved and restored in finally, so later tests see the bundled
		// config; each variant turns off one kind of protection, and reloadConfig makes the plugin
		// read the file again.
		String config = Files.readString(CONFIG);
		try {
			Files.writeString(CONFIG, "protected:\n  disablePlayerInteract: true\n  disablePlayerDamage: false\n");
			AnimalLock.plugin.reloadConfig();
			assertEquals(cancelled, run("click bob " + cow));
			assertEquals("Event allowed.\n", run("hit bob " + cow));
			Files.writeString(CONFIG, "protected:\n  disablePlayerInteract: false\n  disablePlayerDamage: true\n");
			AnimalLock.plugin.reloadConfig();
			assertEquals("Event allowed.\n", run("click bob " + cow));
			assertEquals(cancelled, run("hit bob " + cow));
		} finally {
			Files.writeString(CONFIG, config);
			AnimalLock.plugin.reloadConfig();
		}
	}

	@Test
	void updateDownloadsTheNewestFileForThoseAllowed() throws Exception {
		// carol lacks the update node and nothing is downloaded; the console then downloads, and
		// the file is named classes after the folder AnimalLock was loaded from.
		assertEquals("[carol] You are not allowed to force Animal Lock to update.\n", run("as carol a update"));
		assertFalse(Files.exists(Path.of("plugins/update/classes")));
		assertTrue(run("a update").contains("Awesome! New update downloaded!"));
		assertEquals("the newer jar", Files.readString(Path.of("plugins/update/classes")));
	}
}
