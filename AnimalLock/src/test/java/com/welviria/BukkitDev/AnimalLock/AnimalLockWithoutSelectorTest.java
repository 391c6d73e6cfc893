/*
 * Starts a server with only AnimalLock and update checks turned off, and shows that when
 * AnimalSelector is absent, lock and unlock each log a warning and then ask for a selection.
 */
package com.welviria.BukkitDev.AnimalLock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;

/** Runs AnimalLock from target/classes in the server stand-in with no AnimalSelector loaded. */
class AnimalLockWithoutSelectorTest {
	@Test
	void lockAndUnlockFindNoSelection() throws Exception {
		Files.createDirectories(Path.of("plugins/AnimalLock"));
		// Writing the config before start turns the update check off, so this test runs no
		// DevServer.
		Files.writeString(Path.of("plugins/AnimalLock/config.yml"), "updateCheck: false\n");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		Server server = new Server(new PrintStream(output, true));
		server.start(new File("classes"));
		try {
			server.console("perm alice animallock.lock");
			server.console("perm alice animallock.unlock");
			int mark = output.size();
			server.console("as alice a lock");
			server.console("as alice a unlock");
			// The warning reaches the log at INFO level, and each of the two commands prints the
			// same pair of lines.
			String refused = "[INFO] [WARNING] AnimalSelector isn't loaded yet.\n"
					+ "[alice] Please select an animal by holding sneak then right clicking.\n";
			assertEquals(refused + refused, output.toString().substring(mark));
		} finally {
			// Stopping in finally disables the plugin even when the assertion fails.
			server.console("stop");
		}
	}
}
