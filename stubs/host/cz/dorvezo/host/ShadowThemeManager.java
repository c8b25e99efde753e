// Stand-in for the vendor's native library (host: Robolectric shadow): the registry of added theme zips (unpacked to files/themes/<id>) and the Theme built from a theme's theme.xml.
package cz.dorvezo.host;

import android.graphics.Color;
import android.text.TextUtils;

import cz.dorvezo.ali.XML;
import cz.dorvezo.content.URL;
import cz.dorvezo.softphone.theme.Theme;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.Util;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// theme.xml mirrors Theme: <theme><themeName/><themeDescription/><colors>…</colors><images>…</images></theme>, an element per
// field; colours #RRGGBB or #AARRGGBB, stateful ones <active/><inactive/>; an image names its file (default: the field path,
// e.g. tab/icons/sms/active.png). What a theme lacks comes from the default theme (asset theme/).
@Implements(value = ThemeManager.class, callNativeMethodsByDefault = true)
public class ShadowThemeManager {

	private static File themes() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "themes");
	}

	private static List<String> ids() {
		String[] names = themes().list();
		List<String> ids = new ArrayList<String>(Arrays.asList(names == null ? new String[0] : names));
		Collections.sort(ids);
		return ids;
	}

	static String id(File zip) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(zip.toPath()));
		return Long.toHexString(crc.getValue());
	}

	private static XML child(XML xml, String name) {
		return xml == null ? null : xml.getChild(name);
	}

	private static String text(XML xml, String def) {
		return xml == null || TextUtils.isEmpty(xml.getValue()) ? def : xml.getValue().trim();
	}

	private static Object value(Class<?> type, String path, XML own, XML def, File dir) throws ReflectiveOperationException {
		if (type == Theme.Bitmap.class) {
			File file = dir == null ? null : new File(dir, text(own, path + ".png"));
			return new Theme.Bitmap(new URL(file != null && file.exists() ? "file:" + file : "theme:" + text(def, path + ".png")));
		}
		if (type == String.class)
			return text(own, text(def, null));
		if (type == int.class || type == Integer.class) {
			String color = text(own, text(def, null));
			return color != null ? Integer.valueOf(Color.parseColor(color)) : type == int.class ? Integer.valueOf(Color.BLACK) : null;
		}
		Constructor<?> constructor = type.getDeclaredConstructors()[0];
		constructor.setAccessible(true);
		Class<?>[] parameters = constructor.getParameterTypes();
		Object[] args = new Object[parameters.length];
		for (int i = 0; i < args.length; i++)
			if (parameters[i] == int.class)
				args[i] = 0;
		Object result = constructor.newInstance(args);
		for (Field field : type.getDeclaredFields()) {
			String name = field.getName();
			if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || name.startsWith("_"))
				continue;
			field.setAccessible(true);
			field.set(result, value(field.getType(), path.isEmpty() ? name : path + "/" + name, child(own, name), child(def, name), dir));
		}
		return result;
	}

	@Implementation
	public static String getThemeId(int idx) {
		return ids().get(idx);
	}

	// no or an unknown id: the app's own look
	@Implementation
	public static Theme getThemeValues(String id) {
		File dir = TextUtils.isEmpty(id) ? null : new File(themes(), id);
		if (dir != null && !dir.isDirectory())
			dir = null;
		String source = Theme.getDefaultXML();
		XML def = source == null ? null : XML.parse(source);
		XML own = dir == null ? def : XML.load(new File(dir, "theme.xml").getPath());
		try {
			Constructor<Theme> constructor = Theme.class.getDeclaredConstructor(String.class, String.class, String.class, Theme.Colors.class, Theme.Images.class);
			constructor.setAccessible(true);
			return constructor.newInstance(dir == null ? null : id,
				value(String.class, "", child(own, "themeName"), child(def, "themeName"), dir),
				value(String.class, "", child(own, "themeDescription"), child(def, "themeDescription"), dir),
				value(Theme.Colors.class, "", child(own, "colors"), child(def, "colors"), dir),
				value(Theme.Images.class, "", child(own, "images"), child(def, "images"), dir));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	public static int getThemeCount() {
		return ids().size();
	}

	// a zip with theme.xml at its root; the id is the zip's checksum, so adding it again replaces it
	@Implementation
	public static String addTheme(String path) {
		try (ZipFile zip = new ZipFile(path)) {
			if (zip.getEntry("theme.xml") == null)
				return null;
			String id = id(new File(path));
			File dir = new File(themes(), id);
			Util.deleteRecursive(dir);
			for (ZipEntry entry : Collections.list(zip.entries())) {
				File file = new File(dir, entry.getName());
				if (entry.isDirectory())
					file.mkdirs();
				else {
					file.getParentFile().mkdirs();
					Files.copy(zip.getInputStream(entry), file.toPath());
				}
			}
			return id;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	@Implementation
	public static boolean removeTheme(String id) {
		return Util.deleteRecursive(new File(themes(), id));
	}
}
