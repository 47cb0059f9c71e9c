// Stand-in for the Windows registry, which this machine lacks: string values are read from a
// properties file named by the system property standin.registry.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Registry string values from the properties file named by the system property
 * {@code standin.registry}: a value's property key is {@code <hive>\<key>\<value name>} (value name
 * "" for the key's default value), e.g. {@code HKEY_LOCAL_MACHINE\SOFTWARE\Vendor\Version} (written
 * {@code HKEY_LOCAL_MACHINE\\SOFTWARE\\Vendor\\Version=...} in the file, as Properties escapes it).
 */
public final class WindowsRegistry {

	private WindowsRegistry() {
	}

	/**
	 * @param hiveName HKEY_CURRENT_USER or HKEY_LOCAL_MACHINE
	 * @param key the path of the key in the hive
	 * @param valueName the name of the value, "" for the key's default value
	 * @return the value, null when the setting, the file or the entry is missing
	 */
	public static String readString(String hiveName, String key, String valueName) {
		String setting = System.getProperty("standin.registry");
		if (setting == null || !Files.isRegularFile(Paths.get(setting))) {
			return null;
		}
		Properties values = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get(setting))) {
			values.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Case-sensitive here, unlike the Windows registry, whose key and value names ignore case.
		return values.getProperty(hiveName + "\\" + key + "\\" + valueName);
	}
}
