// Stand-in for the Bukkit server API: only what Modulo calls.
package org.bukkit.command;

public interface CommandSender {

	void sendMessage(String message);

	boolean hasPermission(String name);

	boolean isOp();
}
