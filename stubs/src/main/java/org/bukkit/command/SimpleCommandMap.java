// Stand-in for the Bukkit server API: only what Modulo calls.
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SimpleCommandMap {

	private final Map<String, Command> knownCommands = new HashMap<>();

	public void register(Command command) {
		command.map = this;
		knownCommands.put(command.getName().toLowerCase(), command);
	}

	public boolean dispatch(CommandSender sender, String line) {
		String[] args = line.trim().split(" +");
		Command command = knownCommands.get(args[0].toLowerCase());
		// Unlike Bukkit, no permission check or enabled check comes before the plug-in's onCommand
		// call.
		if (!(command instanceof PluginCommand)) {
			return false;
		}
		((PluginCommand) command).getPlugin().onCommand(sender, command, args[0], Arrays.copyOfRange(args, 1, args.length));
		return true;
	}
}
