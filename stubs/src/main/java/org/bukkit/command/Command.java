// Stand-in for the Bukkit server API: only what Modulo calls.
package org.bukkit.command;

public class Command {

	private final String name;
	SimpleCommandMap map;

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean unregister(SimpleCommandMap map) {
		if (this.map != map) {
			return false;
		}
		this.map = null;
		return true;
	}
}
