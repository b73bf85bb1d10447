/*
 * Runs the Modulo plug-in inside a stubbed server and checks its load, unload, reload, install and
 * uninstall commands by the exact text they send back. A local HTTP server serving the repo folder
 * is started once and set as the JVM's http proxy, so install downloads go to it. Before each
 * test, plugins is emptied and refilled with a Modulo jar, and a fresh Server loads it. Commands
 * go through send, which gathers the sender's messages without colour codes. The plugin and files
 * helpers then inspect the loaded plugins and the folder.
 */
package com.lansazo.modulo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lansazo.stubs.PluginRepository;
import com.sun.net.httpserver.HttpServer;

public class ModuloTest {

	/**
	 * Main class named by both the Foo and the Bar jar. It answers with its own plug-in name, so a
	 * test can tell which plug-in handled a command.
	 */
	public static class Foo extends JavaPlugin {
		public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
			sender.sendMessage(getName() + " answers");
			return true;
		}
	}

	/**
	 * Both paths are relative to the working directory. The test also reads ../classes/plugin.yml
	 * from there.
	 */
	private static final File PLUGINS = new File("plugins"), REPO = new File("repo");
	private Server server;
	/**
	 * Only refusesWithoutPermission sets this to false. hasPermission below always answers false,
	 * so op is the only grant this sender can hold.
	 */
	private boolean op = true;
	private final List<String> said = new ArrayList<>();
	private final CommandSender sender = new CommandSender() {
		public void sendMessage(String message) {
			// Strips each section sign and the character after it, which is the ChatColor code.
			// For example, "§aSuccessfully" becomes "Successfully".
			said.add(message.replaceAll("\u00a7.", ""));
		}

		public boolean hasPermission(String name) {
			return false;
		}

		public boolean isOp() {
			return op;
		}
	};

	/**
	 * Builds a one-entry archive in memory. Closing the stream at the end of the try block
	 * finishes the archive before its bytes are taken.
	 */
	private static byte[] zip(String entry, byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(data);
		}
		return bytes.toByteArray();
	}

	private static byte[] jar(String name) throws IOException {
		String command = name.toLowerCase();
		// For example, jar("Bar") gives a plugin.yml with name Bar, main ModuloTest$Foo, command
		// bar and permission bar.use. The jar holds no classes, so Foo must come from the parent
		// class loader.
		return zip("plugin.yml", ("name: " + name + "\nmain: " + Foo.class.getName() + "\ncommands: {" + command + ": {}}\npermissions: {" + command + ".use: {}}\n").getBytes());
	}

	@BeforeClass
	public static void startRepository() throws IOException {
		REPO.mkdirs();
		Files.write(new File(REPO, "Foo.jar").toPath(), jar("Foo"));
		// 17 << 20 is 17,825,792 bytes of zeros. install compares the copied file against this
		// length.
		Files.write(new File(REPO, "Big.jar").toPath(), new byte[17 << 20]);
		// The zip wraps Bar-1.0.jar, and installZipAndLoad expects that inner name to end up in
		// plugins.
		Files.write(new File(REPO, "Bar.zip").toPath(), zip("Bar-1.0.jar", jar("Bar")));
		// Port 0 lets the system pick a free port. The real port is then read back for the proxy
		// settings.
		HttpServer repository = PluginRepository.start(REPO, 0);
		System.setProperty("http.proxyHost", repository.getAddress().getHostString());
		System.setProperty("http.proxyPort", "" + repository.getAddress().getPort());
	}

	@Before
	public void boot() throws IOException {
		PLUGINS.mkdirs();
		// Clears files left by the previous test, so files() sees only what this test creates.
		for (File f : PLUGINS.listFiles()) {
			f.delete();
		}
		Files.write(new File(PLUGINS, "Modulo.jar").toPath(), zip("plugin.yml", Files.readAllBytes(Paths.get("../classes/plugin.yml"))));
		// The constructor loads and enables every jar in plugins, which here is only Modulo.
		server = new Server();
	}

	private String send(String line) {
		said.clear();
		// Fails the test if no plug-in command is registered under the first word. The gathered
		// lines are joined with newlines.
		assertTrue(server.dispatchCommand(sender, line));
		return String.join("\n", said);
	}

	private void addFoo() throws IOException {
		Files.copy(new File(REPO, "Foo.jar").toPath(), new File(PLUGINS, "Foo.jar").toPath());
	}

	/**
	 * Returns null when no loaded plug-in has exactly this name; the comparison is case-sensitive.
	 */
	private Plugin plugin(String name) {
		for (Plugin p : server.getPluginManager().getPlugins()) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	private String files() {
		// Sorting makes the result independent of directory order, for example "[Foo.jar,
		// Modulo.jar]".
		return new TreeSet<>(Arrays.asList(PLUGINS.list())).toString();
	}

	@Test
	public void load() throws IOException {
		addFoo();
		assertEquals("Successfully loaded \"Foo\"!", send("load foo"));
		assertTrue(plugin("Foo").isEnabled());
		assertEquals("Foo answers", send("foo"));
	}

	@Test
	public void unload() throws IOException {
		addFoo();
		send("load Foo");
		Plugin foo = plugin("Foo");
		assertEquals("Successfully unloaded \"Foo\"!", send("unload Foo"));
		assertFalse(foo.isEnabled());
		assertNull(plugin("Foo"));
		// The stub dispatch returns false only when no plug-in command is registered under foo, so
		// this checks that Foo's command is gone.
		assertFalse(server.dispatchCommand(sender, "foo"));
	}

	@Test
	public void reload() throws IOException {
		addFoo();
		send("load Foo");
		Plugin old = plugin("Foo");
		assertEquals("Successfully reloaded \"Foo\"!", send("reload Foo"));
		assertFalse(old.isEnabled());
		assertTrue(plugin("Foo").isEnabled());
		assertEquals("Foo answers", send("foo"));
	}

	@Test
	public void install() {
		assertEquals("Installing Foo...\nInstallation completed!", send("install Foo"));
		// Without -l the jar is only saved, not loaded.
		assertEquals("[Foo.jar, Modulo.jar]", files());
		assertNull(plugin("Foo"));
		send("install Big");
		assertEquals(17 << 20, new File(PLUGINS, "Big.jar").length());
	}

	@Test
	public void installZipAndLoad() {
		assertEquals("Installing Bar...\nInstallation completed!", send("install -l Bar"));
		assertEquals("[Bar-1.0.jar, Modulo.jar]", files());
		assertTrue(plugin("Bar").isEnabled());
	}

	@Test
	public void installUnknown() {
		assertEquals("Installing Nope...\nFailed to install! Plugin \"Nope\" does not exist.", send("install Nope"));
		assertEquals("[Modulo.jar]", files());
	}

	@Test
	public void uninstall() throws IOException {
		addFoo();
		send("load Foo");
		// The lower-case name still finds plug-in Foo, and its jar file is deleted.
		assertEquals("Uninstalling Foo...\nUninstallation completed!", send("uninstall foo"));
		assertNull(plugin("Foo"));
		assertEquals("[Modulo.jar]", files());
	}

	@Test
	public void uninstallNotFound() throws IOException {
		addFoo();
		// Foo.jar exists but was never loaded, so uninstall refuses and keeps the file. Bar is
		// loaded, but from Bar-1.0.jar, and it is refused too.
		assertEquals("Uninstalling Foo...\nFailed to uninstall! Plugin \"Foo\" does not exist.", send("uninstall Foo"));
		assertEquals("[Foo.jar, Modulo.jar]", files());
		send("install -l Bar");
		assertEquals("Uninstalling Bar...\nFailed to uninstall! Plugin \"Bar\" does not exist.", send("uninstall Bar"));
		assertTrue(plugin("Bar").isEnabled());
	}

	@Test
	public void refusesBadNames() throws IOException {
		addFoo();
		send("load Foo");
		assertEquals("Failed to load \"Foo\" because it was already loaded!", send("load Foo"));
		assertEquals("Failed to load \"Nope\"!", send("load Nope"));
		assertEquals("Failed to unload \"Nope\"!", send("unload Nope"));
		assertEquals("Failed to reload \"Nope\"!", send("reload Nope"));
		assertEquals("Sorry, I can't reload myself!", send("reload Modulo"));
		for (String command : new String[] { "load", "unload", "install", "uninstall" }) {
			assertEquals("Invalid plugin name! Failed to " + command + ".", send(command));
			assertEquals("Sorry, I can't " + command + " myself!", send(command + " modulo"));
		}
	}

	@Test
	public void refusesWithoutPermission() {
		op = false;
		for (String command : new String[] { "load", "unload", "reload", "install", "uninstall" }) {
			assertEquals("Sorry, you do not have permission to " + command + " plugins!", send(command + " Foo"));
		}
	}
}
