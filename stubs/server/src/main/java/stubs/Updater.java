// Stand-in for the BukkitDev update checker that the plug-ins copied into their own packages:
// reads the slug's newest file from the address in the system property bukkitdev.url (see
// DevServer) and, when asked, downloads it into plugins/update/.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class Updater {
	public enum UpdateType {
		/** Only says whether the newest file's version differs from the plug-in's. */
		NO_DOWNLOAD,
		/** Downloads the newest file whatever its version. */
		NO_VERSION_CHECK
	}

	public enum UpdateResult {
		SUCCESS, NO_UPDATE, UPDATE_AVAILABLE, FAIL_DOWNLOAD, FAIL_DBO
	}

	private UpdateResult result;
	private String latestName;
	private long fileSize;

	public Updater(Plugin plugin, String slug, File pluginFile, UpdateType type, boolean announce) {
		String files = System.getProperty("bukkitdev.url", "https://dev.bukkit.org/projects") + "/" + slug + "/";
		String newest;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(files).openStream()))) {
			newest = in.readLine();
		} catch (IOException e) {
			result = UpdateResult.FAIL_DBO;
			return;
		}
		if (newest == null) {
			result = type == UpdateType.NO_DOWNLOAD ? UpdateResult.NO_UPDATE : UpdateResult.FAIL_DOWNLOAD;
			return;
		}
		latestName = newest.split("\t")[0];
		fileSize = Long.parseLong(newest.split("\t")[1]);
		if (type == UpdateType.NO_DOWNLOAD) {
			String version = latestName.substring(latestName.lastIndexOf('v') + 1);
			result = version.equals(plugin.getDescription().getVersion()) ? UpdateResult.NO_UPDATE : UpdateResult.UPDATE_AVAILABLE;
			return;
		}
		File target = new File("plugins/update", pluginFile.getName());
		target.getParentFile().mkdirs();
		try (InputStream in = new URL(files + latestName + ".jar").openStream()) {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			result = UpdateResult.SUCCESS;
		} catch (IOException e) {
			result = UpdateResult.FAIL_DOWNLOAD;
		}
		if (announce) {
			Bukkit.getLogger().info("Download of " + latestName + ": " + result);
		}
	}

	public UpdateResult getResult() {
		return result;
	}

	public String getLatestVersionString() {
		return latestName;
	}

	public long getFileSize() {
		return fileSize;
	}
}
