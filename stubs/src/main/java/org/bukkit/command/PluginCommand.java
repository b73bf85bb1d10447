// Stand-in for the Bukkit server API: only what Modulo calls.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

	private final Plugin plugin;

	public PluginCommand(String name, Plugin plugin) {
		super(name);
		this.plugin = plugin;
	}

	public Plugin getPlugin() {
		return plugin;
	}
}
