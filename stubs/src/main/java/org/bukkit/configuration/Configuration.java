// Stand-in for the Bukkit API: a YAML configuration read and written with snakeyaml, with a
// second configuration as its defaults.
package org.bukkit.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Keeps YAML as nested maps: get walks a dotted path, falling back to the defaults; set creates
 * missing sections; save writes block YAML, merged over the defaults when copyDefaults is set.
 */
public class Configuration {

	private final Map<String, Object> root;
	private Configuration defaults;
	private boolean copyDefaults;

	private Configuration(Map<String, Object> root) {
		this.root = root == null ? new LinkedHashMap<>() : root;
	}

	public static Configuration load(InputStream in) throws IOException {
		try (in) {
			return new Configuration(new Yaml().load(in));
		}
	}

	public static Configuration load(File file) throws IOException {
		return file.exists() ? load(new FileInputStream(file)) : new Configuration(null);
	}

	public Configuration options() {
		return this;
	}

	/** When set, save writes the defaults too, under the values of this configuration. */
	public Configuration copyDefaults(boolean value) {
		copyDefaults = value;
		return this;
	}

	public Configuration getDefaults() {
		return defaults;
	}

	public void setDefaults(Configuration defaults) {
		this.defaults = defaults;
	}

	/** Reads a dotted path such as mysql.host through nested sections, then the defaults. */
	public Object get(String path) {
		Object value = root;
		for (String key : path.split("\\.")) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		}
		return value == null && defaults != null ? defaults.get(path) : value;
	}

	public boolean contains(String path) {
		return get(path) != null;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		Map<String, Object> section = root;
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++) {
			section = (Map<String, Object>) section.computeIfAbsent(keys[i], k -> new LinkedHashMap<>());
		}
		// A null value is stored under the key here, unlike Bukkit, where setting null removes the
		// entry.
		section.put(keys[keys.length - 1], value);
	}

	public void save(File file) throws IOException {
		Map<String, Object> out = root;
		if (copyDefaults && defaults != null) {
			out = merge(defaults.root, root);
		}
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		file.getParentFile().mkdirs();
		try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
			new Yaml(options).dump(out, writer);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> merge(Map<String, Object> under, Map<String, Object> over) {
		Map<String, Object> merged = new LinkedHashMap<>(under);
		over.forEach((key, value) -> merged.merge(key, value, (a, b) -> a instanceof Map && b instanceof Map
				? merge((Map<String, Object>) a, (Map<String, Object>) b) : b));
		return merged;
	}
}
