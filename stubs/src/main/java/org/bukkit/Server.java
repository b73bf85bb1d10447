// Stand-in for the Bukkit server: loads and enables the jars in plugins/, then runs console commands from standard input.
package org.bukkit;

import java.io.File;
import java.util.Scanner;

import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.SimplePluginManager;

public class Server {

	private final SimpleCommandMap commandMap = new SimpleCommandMap();
	private final PluginManager pluginManager = new SimplePluginManager(this, commandMap);

	public Server() {
		// Jars are loaded and enabled one at a time in listing order, without the sorting by
		// declared dependencies that Bukkit does.
		for (File f : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
			try {
				pluginManager.enablePlugin(pluginManager.loadPlugin(f));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public boolean dispatchCommand(CommandSender sender, String line) {
		return commandMap.dispatch(sender, line);
	}

	public static void main(String[] args) {
		Server server = new Server();
		CommandSender console = new CommandSender() {
			public void sendMessage(String message) {
				System.out.println(message.replaceAll("\u00a7.", ""));
			}

			public boolean hasPermission(String name) {
				return true;
			}

			public boolean isOp() {
				return true;
			}
		};
		Scanner in = new Scanner(System.in);
		while (in.hasNextLine()) {
			if (!server.dispatchCommand(console, in.nextLine())) {
				console.sendMessage("Unknown command.");
			}
		}
	}
}
