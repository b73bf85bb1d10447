// Stand-in for the Bukkit server API: only what Modulo calls.
package org.bukkit.event;

public interface Listener {
}
