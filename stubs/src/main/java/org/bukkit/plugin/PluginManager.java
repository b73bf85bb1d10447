// Stand-in for the Bukkit server API: only what Modulo calls.
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.permissions.Permission;

public interface PluginManager {

	Plugin[] getPlugins();

	Plugin loadPlugin(File file) throws Exception;

	void enablePlugin(Plugin plugin);

	void disablePlugin(Plugin plugin);

	void addPermission(Permission permission);
}
