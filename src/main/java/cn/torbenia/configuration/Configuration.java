package cn.torbenia.configuration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.naming.ConfigurationException;

/**
 * INI configuration: [SECTION] headers, "key = value" lines split at the first '=', whole-line
 * comments starting with '#' or ';'. The string given is a file path, or the configuration text
 * itself when no such file exists. Each instance reads afresh.
 */
public class Configuration
{
	private final Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();

	public Configuration(String conf) throws ConfigurationException
	{
		if (conf == null)
			throw new ConfigurationException("configuration is null");
		String text = conf;
		File file = new File(conf);
		if (file.isFile()) {
			try {
				text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			} catch (IOException e) {
				ConfigurationException ce = new ConfigurationException("read " + conf + " failed: " + e.getMessage());
				ce.setRootCause(e);
				throw ce;
			}
		}
		Map<String, String> section = null;
		for (String line : text.split("\r?\n|\r")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
				continue;
			if (line.startsWith("[") && line.endsWith("]")) {
				section = new HashMap<String, String>();
				sections.put(line.substring(1, line.length() - 1).trim(), section);
				continue;
			}
			int eq = line.indexOf('=');
			if (section == null || eq < 0)
				continue;
			section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
	}

	public static Configuration getInstance(String conf) throws ConfigurationException
	{
		return new Configuration(conf);
	}

	/**
	 * Null when the section is missing; ConfigurationException when the section exists but the
	 * item does not.
	 */
	public String getValue(String domain, String item) throws ConfigurationException
	{
		Map<String, String> section = sections.get(domain);
		if (section == null)
			return null;
		String value = section.get(item);
		if (value == null)
			throw new ConfigurationException("[" + domain + "] " + item + " is not set");
		return value;
	}

	public String getValue(String domain, String item, String defaultValue)
	{
		Map<String, String> section = sections.get(domain);
		String value = section == null ? null : section.get(item);
		return value == null ? defaultValue : value;
	}

	public int getValueInt(String domain, String item) throws ConfigurationException
	{
		String value = getValue(domain, item);
		if (value == null)
			throw new ConfigurationException("[" + domain + "] is not set");
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ConfigurationException("[" + domain + "] " + item + " is not a number: " + value);
		}
	}

	public int getValueInt(String domain, String item, int defaultValue)
	{
		try {
			return getValueInt(domain, item);
		} catch (ConfigurationException e) {
			return defaultValue;
		}
	}

	/**
	 * True when word is one of the comma or space separated words of the value.
	 */
	public boolean existValue(String domain, String item, String word)
	{
		String value = getValue(domain, item, null);
		return value != null && Arrays.asList(value.trim().split("\\s*[,\\s]\\s*")).contains(word);
	}

	@Override
	public void finalize()
	{
		sections.clear();
	}
}
