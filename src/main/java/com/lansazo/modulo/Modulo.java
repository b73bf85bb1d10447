/*
 * Lets an operator load, unload, reload, install and uninstall other server plugins at runtime
 * through chat commands. onCommand picks a branch by command name and checks the matching
 * permission or operator status. It then handles each argument in turn and refuses the plugin's
 * own name. Loading resolves a jar in the plugins folder and hands it to the server's plugin
 * manager. Unloading disables the plugin and removes it from the manager's private name map, its
 * plugin list and its registered commands, using the command map and known-commands map that
 * onEnable captures by reflection. Installing downloads a jar or zip from a remote repository into
 * the plugins folder.
 */
package com.lansazo.modulo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class Modulo extends JavaPlugin implements Listener {

	/**
	 * The server's command map, read reflectively in onEnable; unloadPlugin locks on it while
	 * editing kc, so unloading depends on onEnable having succeeded.
	 */
	private SimpleCommandMap scm;
	/**
	 * Live label-to-command map inside scm; removing an entry here makes the server forget that
	 * command label.
	 */
	private Map<String, Command> kc;

	/**
	 * Case-insensitive lookup among plugins the manager knows; null means none matches, which
	 * callers treat as "not loaded".
	 */
	private Plugin getPlugin(String name) {
		for (Plugin p : getServer().getPluginManager().getPlugins()) {
			if (name.equalsIgnoreCase(p.getName())) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Finds a jar in the "plugins" directory by case-insensitive file name, so "worldedit" matches
	 * "WorldEdit.jar"; returns null when nothing matches.
	 */
	private File getPluginFile(String name) {
		name += ".jar";
		// Relative path, resolved against the process working directory.
		File plugins = new File("plugins");
		for (File f : plugins.listFiles()) {
			if (name.equalsIgnoreCase(f.getName())) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Gives the jar's base name as spelled on disk for messages, e.g. "essentials" with
	 * Essentials.jar present yields "Essentials"; with no matching jar the argument comes back
	 * unchanged.
	 */
	private String getPluginName(String name) {
		File file = getPluginFile(name);
		if (file == null) {
			return name;
		}
		return file.getName().replace("plugins" + File.separator, "").replace(".jar", "");
	}

	@SuppressWarnings("unchecked")
	public void onEnable() {
		// Grab the server's command map and its registered commands so plugin commands can be removed on unload
		try {
			// The cast assumes the SimplePluginManager implementation; a ClassCastException or
			// missing field lands in the catch below.
			SimplePluginManager spm = (SimplePluginManager) getServer().getPluginManager();
			Field scmF = spm.getClass().getDeclaredField("commandMap");
			scmF.setAccessible(true);
			scm = (SimpleCommandMap) scmF.get(spm);

			Field kcF = scm.getClass().getDeclaredField("knownCommands");
			kcF.setAccessible(true);
			kc = (Map<String, Command>) kcF.get(scm);
		} catch (Exception e) {
			// Failure is only logged, so the plugin still enables with scm and kc left null.
			e.printStackTrace();
		}
	}

	/**
	 * Branches that see an empty argument list return true themselves; reload with no arguments
	 * falls through to the last line and returns false.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (cmd.getName().equalsIgnoreCase("load")) {
			if (sender.hasPermission("modulo.load") || sender.isOp()) {
				if (args.length < 1) {
					sender.sendMessage(ChatColor.RED + "Invalid plugin name! Failed to load.");
					return true;
				}
				// Arguments are handled independently, so one failure does not stop the rest.
				for (String plugin : args) {
					if (plugin.equalsIgnoreCase("modulo")) {
						sender.sendMessage(ChatColor.RED + "Sorry, I can't load myself!");
					} else {
						Plugin pl = getPlugin(plugin);
						// A plugin that is known but disabled is not rejected here and goes on to
						// loadPlugin.
						if (pl != null && pl.isEnabled()) {
							sender.sendMessage(ChatColor.RED + "Failed to load \"" + getPluginName(plugin) + "\" because it was already loaded!");
						} else {
							if (loadPlugin(plugin)) {
								sender.sendMessage(ChatColor.GREEN + "Successfully loaded \"" + getPluginName(plugin) + "\"!");
							} else {
								sender.sendMessage(ChatColor.RED + "Failed to load \"" + getPluginName(plugin) + "\"!");
							}
						}
					}
				}
			} else {
				sender.sendMessage(ChatColor.RED + "Sorry, you do not have permission to load plugins!");
			}
		} else if (cmd.getName().equalsIgnoreCase("unload")) {
			if (sender.hasPermission("modulo.unload") || sender.isOp()) {
				if (args.length < 1) {
					sender.sendMessage(ChatColor.RED + "Invalid plugin name! Failed to unload.");
					return true;
				}
				for (String plugin : args) {
					if (plugin.equalsIgnoreCase("modulo")) {
						sender.sendMessage(ChatColor.RED + "Sorry, I can't unload myself!");
					} else if (unloadPlugin(plugin)) {
						sender.sendMessage(ChatColor.GREEN + "Successfully unloaded \"" + getPluginName(plugin) + "\"!");
					} else {
						sender.sendMessage(ChatColor.RED + "Failed to unload \"" + getPluginName(plugin) + "\"!");
					}
				}
			} else {
				sender.sendMessage(ChatColor.RED + "Sorry, you do not have permission to unload plugins!");
			}
		} else if (cmd.getName().equalsIgnoreCase("reload")) {
			if (args.length > 0) {
				if (sender.hasPermission("modulo.reload") || sender.isOp()) {
					for (String plugin : args) {
						if (plugin.equalsIgnoreCase("modulo")) {
							sender.sendMessage(ChatColor.RED + "Sorry, I can't reload myself!");
						} else {
							// Short-circuit evaluation tries loading only after a successful
							// unload, so a plugin that is not currently loaded reports failure.
							if (unloadPlugin(plugin) && loadPlugin(plugin)) {
								sender.sendMessage(ChatColor.GREEN + "Successfully reloaded \"" + getPluginName(plugin) + "\"!");
							} else {
								sender.sendMessage(ChatColor.RED + "Failed to reload \"" + getPluginName(plugin) + "\"!");
							}
						}
					}
				} else {
					sender.sendMessage(ChatColor.RED + "Sorry, you do not have permission to reload plugins!");
				}
			}
		} else if (cmd.getName().equalsIgnoreCase("install")) {
			if (sender.hasPermission("modulo.install") || sender.isOp()) {
				if (args.length < 1) {
					sender.sendMessage(ChatColor.RED + "Invalid plugin name! Failed to install.");
					return true;
				}
				// The flag affects only later arguments: "install A -l B" installs both but loads
				// only B; without load permission the flag is silently ignored.
				boolean load = false;
				for (String plugin : args) {
					// "-l" / "-load" loads every plugin installed after the flag
					if (plugin.equalsIgnoreCase("-l") || plugin.equalsIgnoreCase("-load")) {
						if (sender.hasPermission("modulo.load") || sender.isOp()) {
							load = true;
						}
					} else if (plugin.equalsIgnoreCase("modulo")) {
						sender.sendMessage(ChatColor.RED + "Sorry, I can't install myself!");
					} else {
						sender.sendMessage("Installing " + plugin + "...");
						try {
							// Null means the response carried no Content-Disposition header,
							// reported here as a plugin that does not exist.
							String file = installPlugin(plugin);
							if (file != null) {
								// The returned name goes to loadPlugin, which maps it back to a
								// jar through getPluginFile.
								if (load && !loadPlugin(file)) {
									sender.sendMessage(ChatColor.RED + "Failed to load \"" + file + "\"!");
								}
								sender.sendMessage(ChatColor.GREEN + "Installation completed!");
							} else {
								sender.sendMessage(ChatColor.RED + "Failed to install! Plugin \"" + plugin + "\" does not exist.");
							}
						} catch (MalformedURLException e) {
							sender.sendMessage(ChatColor.RED + "Invalid plugin name! Failed to install.");
						} catch (FileNotFoundException e) {
							sender.sendMessage(ChatColor.RED + "Could not create local file! Failed to install.");
						} catch (Exception e) {
							sender.sendMessage(ChatColor.RED + "An unhandled exception has occured; check console. Failed to install.");
							e.printStackTrace();
						}
					}
				}
			} else {
				sender.sendMessage(ChatColor.RED + "Sorry, you do not have permission to install plugins!");
			}
			return true;
		} else if (cmd.getName().equalsIgnoreCase("uninstall")) {
			if (sender.hasPermission("modulo.uninstall") || sender.isOp()) {
				if (args.length < 1) {
					sender.sendMessage(ChatColor.RED + "Invalid plugin name! Failed to uninstall.");
					return true;
				}
				for (String plugin : args) {
					if (plugin.equalsIgnoreCase("modulo")) {
						sender.sendMessage(ChatColor.RED + "Sorry, I can't uninstall myself!");
					} else {
						sender.sendMessage("Uninstalling " + getPluginName(plugin) + "...");
						// This order means nothing is unloaded unless a jar exists, and the jar is
						// deleted only after a successful unload; a jar whose plugin is not loaded
						// fails at unloadPlugin.
						if (getPluginFile(plugin) != null && unloadPlugin(plugin) && uninstallPlugin(plugin)) {
							sender.sendMessage(ChatColor.GREEN + "Uninstallation completed!");
						} else {
							sender.sendMessage(ChatColor.RED + "Failed to uninstall! Plugin \"" + getPluginName(plugin) + "\" does not exist.");
						}
					}
				}
			} else {
				sender.sendMessage(ChatColor.RED + "Sorry, you do not have permission to uninstall plugins!");
			}
		}
		return args.length > 0;
	}

	/**
	 * Downloads the latest build for name and returns a name loadPlugin can resolve, or null when
	 * no file-name header arrives; network and file errors propagate as IOException.
	 */
	private String installPlugin(String name) throws IOException {
		URL url = new URL("http://api.bukget.org/api/plugin/" + name + "/latest/download");

		URLConnection con = url.openConnection();
		String header = con.getHeaderField("Content-Disposition");
		if (header == null) {
			return null;
		}
		// Strips the header prefix and keeps only the last path element, so "attachment;
		// filename=Foo.jar" gives "Foo.jar".
		String fileName = new File(header.replace("attachment; filename=", "")).getName();
		File file = new File("plugins/" + fileName);
		File parent = file.getCanonicalFile().getParentFile();
		// The canonical parent must equal the canonical plugins directory, rejecting empty names
		// or names resolving anywhere else.
		if (fileName.isEmpty() || parent == null || !parent.equals(new File("plugins").getCanonicalFile())) {
			throw new FileNotFoundException(fileName);
		}

		ReadableByteChannel rbc = Channels.newChannel(con.getInputStream());
		FileOutputStream fos = new FileOutputStream(file);
		// With a blocking source and a count of Long.MAX_VALUE, transferFrom copies until the
		// response stream ends.
		fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
		fos.close();
		rbc.close();
		// Zipped downloads: extract the contained jars into the plugins folder, then drop the archive
		if (fileName.endsWith(".zip")) {
			ZipFile zf = new ZipFile(file);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry e = entries.nextElement();
				if (e.getName().toLowerCase().endsWith(".jar")) {
					// Only the entry's base name is kept, so jars nested in archive folders land
					// directly in plugins, and a later entry with the same name overwrites an
					// earlier one; fileName ends as the last jar extracted.
					fileName = new File(e.getName()).getName();
					fos = new FileOutputStream("plugins" + File.separator + fileName);
					rbc = Channels.newChannel(zf.getInputStream(e));
					fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
					fos.close();
					rbc.close();
				}
			}
			zf.close();
			file.delete();
		}
		// If no jar matches the requested name, returns the base name of the downloaded or last
		// extracted jar, e.g. request "ess" producing "Essentials.jar" returns "Essentials";
		// otherwise the requested name.
		return getPluginFile(name) == null ? fileName.replace(".jar", "") : name;
	}

	private boolean uninstallPlugin(String plugin) {
		// Expects getPluginFile to find a jar, which onCommand checks first; false when deletion
		// fails.
		return getPluginFile(plugin).delete();
	}

	/**
	 * Loads and enables the resolved jar, then registers every permission its description
	 * declares; any exception, including no matching jar, is printed and reported as false.
	 */
	private boolean loadPlugin(String plugin) {
		PluginManager manager = this.getServer().getPluginManager();
		Plugin pl;
		try {
			pl = manager.loadPlugin(getPluginFile(plugin));
			manager.enablePlugin(pl);
			Iterator<Permission> p = pl.getDescription().getPermissions().iterator();
			while (p.hasNext()) {
				manager.addPermission(p.next());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private boolean unloadPlugin(String name) {
		Plugin plugin = getPlugin(name);
		if (plugin == null) {
			return false;
		} else {
			SimplePluginManager spm = (SimplePluginManager) getServer().getPluginManager();
			Map<String, Plugin> ln;
			List<Plugin> pl;
			try {
				Field lnF = spm.getClass().getDeclaredField("lookupNames");
				lnF.setAccessible(true);
				ln = (Map<String, Plugin>) lnF.get(spm);

				Field plF = spm.getClass().getDeclaredField("plugins");
				plF.setAccessible(true);
				pl = (List<Plugin>) plF.get(spm);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			// Disabling happens before removal, so the plugin is shut down while the manager still
			// tracks it.
			spm.disablePlugin(plugin);

			// Locks on the manager while changing its internal collections.
			synchronized (spm) {
				ln.remove(plugin.getName());
				pl.remove(plugin);
			}

			// Remove every command the plugin registered
			synchronized (scm) {
				Iterator<Map.Entry<String, Command>> it = kc.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, Command> entry = it.next();
					if (entry.getValue() instanceof PluginCommand) {
						PluginCommand c = (PluginCommand) entry.getValue();
						// Matches by plugin name, not by instance.
						if (c.getPlugin().getName().equalsIgnoreCase(plugin.getName())) {
							// Each label entry is removed as the iterator reaches it, so a command
							// registered under several labels is cleared from all of them.
							c.unregister(scm);
							it.remove();
						}
					}
				}
			}

			return true;
		}
	}
}
