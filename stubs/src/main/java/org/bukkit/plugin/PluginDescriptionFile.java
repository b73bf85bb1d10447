// Stand-in for the Bukkit server API: only what Modulo calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.permissions.Permission;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

	private final Map<String, Object> yaml;

	public PluginDescriptionFile(InputStream in) {
		// No key is validated. A missing name or main gives null, where Bukkit throws
		// InvalidDescriptionException.
		yaml = new Yaml().load(in);
	}

	public String getName() {
		return (String) yaml.get("name");
	}

	public String getMain() {
		return (String) yaml.get("main");
	}

	public Set<String> getCommands() {
		return section("commands").keySet();
	}

	public List<Permission> getPermissions() {
		List<Permission> permissions = new ArrayList<>();
		for (String name : section("permissions").keySet()) {
			permissions.add(new Permission(name));
		}
		return permissions;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> section(String key) {
		return (Map<String, Object>) yaml.getOrDefault(key, Collections.emptyMap());
	}
}
