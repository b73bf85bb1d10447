// Stand-in for the Bukkit server API: only what Modulo calls.
package org.bukkit.plugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public interface Plugin {

	String getName();

	boolean isEnabled();

	PluginDescriptionFile getDescription();

	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
