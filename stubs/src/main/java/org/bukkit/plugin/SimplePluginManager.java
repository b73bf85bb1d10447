// Stand-in for the Bukkit server API: only what Modulo calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class SimplePluginManager implements PluginManager {

	private final Server server;
	private final SimpleCommandMap commandMap;
	private final List<Plugin> plugins = new ArrayList<>();
	private final Map<String, Plugin> lookupNames = new HashMap<>();
	private final Map<String, Permission> permissions = new HashMap<>();

	public SimplePluginManager(Server server, SimpleCommandMap commandMap) {
		this.server = server;
		this.commandMap = commandMap;
	}

	public Plugin[] getPlugins() {
		return plugins.toArray(new Plugin[0]);
	}

	public Plugin loadPlugin(File file) throws Exception {
		PluginDescriptionFile description;
		try (JarFile jar = new JarFile(file)) {
			JarEntry entry = jar.getJarEntry("plugin.yml");
			if (entry == null) {
				throw new FileNotFoundException(file + " holds no plugin.yml");
			}
			description = new PluginDescriptionFile(jar.getInputStream(entry));
		}
		ClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
		JavaPlugin plugin = loader.loadClass(description.getMain()).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
		plugin.init(server, description);
		plugins.add(plugin);
		lookupNames.put(plugin.getName(), plugin);
		return plugin;
	}

	public void enablePlugin(Plugin plugin) {
		for (String name : plugin.getDescription().getCommands()) {
			commandMap.register(new PluginCommand(name, plugin));
		}
		((JavaPlugin) plugin).setEnabled(true);
	}

	/**
	 * Only the enabled flag changes. Bukkit also cancels the plug-in's tasks and unregisters its
	 * listeners and services.
	 */
	public void disablePlugin(Plugin plugin) {
		((JavaPlugin) plugin).setEnabled(false);
	}

	/**
	 * A name that is already defined is silently replaced, whereas Bukkit throws
	 * IllegalArgumentException.
	 */
	public void addPermission(Permission permission) {
		permissions.put(permission.getName(), permission);
	}
}
