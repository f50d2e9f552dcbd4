/*
 * Loads message catalogs kept as UTF-8 .properties resources next to a class, and caches them as
 * Messages per class, base name and locale. getMessages picks the resource for the locale's
 * language, or falls back to the base one. It passes the resource through
 * readUTFStreamToEscapedASCII so that Properties.load can read it, wraps the result in
 * MessagesImpl and stores it in a static concurrent map. The forClass and two-argument overloads
 * fill in the class's simple name and the default locale.
 */
package ru.ralvotec.common.i18n;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class MessagesUtils {
	private static final String CHARSET = "UTF-8";

	private static final int BUFFER_SIZE = 2000;

	private static final ConcurrentHashMap<List<Object>, Messages> bundlesCache = new ConcurrentHashMap<>();

	/**
	 * Полное имя ресурса с локалью.
	 * 
	 * @param baseName
	 * @param locale
	 * @return baseName_locale
	 */
	private static String toBundleName(String baseName, Locale locale) {
		// Only the language is used, so base name Foo with locale ru_RU becomes Foo_ru and the
		// country is dropped.
		if (locale == Locale.ROOT) {
			return baseName;
		}
		final String language = locale.getLanguage();
		if (language == "") {
			// Locale without language.
			return baseName;
		}
		return baseName + "_" + language;
	}

	/*
	 * Прочитать поток в кодировке UTF-8 и преобразовать все символы вне ASCII в
	 * escape-последовательности вида \\uXXXX.
	 */
	public static InputStream readUTFStreamToEscapedASCII(InputStream is) throws IOException {
		final Reader reader = new InputStreamReader(is, CHARSET);
		final StringBuilder builder = new StringBuilder(BUFFER_SIZE);
		char[] buffer = new char[BUFFER_SIZE];
		for (;;) {
			final int length = reader.read(buffer);
			if (length < 0) {
				break;
			}
			for (int i = 0; i < length; i++) {
				final char ch = buffer[i];
				if (ch <= 127) {
					builder.append(ch);
				} else {
					builder.append(String.format("\\u%04x", (int) ch));
				}
			}
		}
		reader.close();
		final byte[] resourceContent = builder.toString().getBytes(CHARSET);
		return new ByteArrayInputStream(resourceContent);
	}

	public static Messages getMessages(Class<?> packageTokenClass, String baseName, Locale locale) {
		// The cache key is the class with the baseName and locale, so each catalog and language
		// asked for a class gets its own bundle.
		List<Object> cacheKey = Arrays.asList(packageTokenClass, baseName, locale);
		Messages bundle = bundlesCache.get(cacheKey);

		if (bundle == null) {
			String fallbackBaseName = baseName + ".properties";
			String bundleName = toBundleName(baseName, locale) + ".properties";

			InputStream propertiesFileStream = packageTokenClass.getResourceAsStream(bundleName);

			// For Foo with locale ru, the lookup order is Foo_ru.properties and then
			// Foo.properties, both resolved against the package of packageTokenClass.
			if (propertiesFileStream == null)
				propertiesFileStream = packageTokenClass.getResourceAsStream(fallbackBaseName);

			if (propertiesFileStream == null) {
				throw new IllegalArgumentException("Messages catalog class [" + packageTokenClass + "] defined, but resource not found");
			}

			Properties p = new Properties();

			try(InputStream is = readUTFStreamToEscapedASCII(propertiesFileStream);) {
				p.load(is);
			} catch (IOException e) {
				throw new IllegalArgumentException("Messages catalog class [" + packageTokenClass + "] defined, but resource could not be loaded",
				      e);
			}
			bundle = new MessagesImpl(p);
			// Nothing is cached when loading fails, so a later call tries again.
			bundlesCache.put(cacheKey, bundle);
		}

		return bundle;
	}

	public static Messages getMessages(Class<?> packageTokenClass, String baseName) {
		return getMessages(packageTokenClass, baseName, Locale.getDefault());
	}

	public static Messages forClass(Class<?> bundleClass, Locale locale) {
		return getMessages(bundleClass, bundleClass.getSimpleName(), locale);
	}

	public static Messages forClass(Class<?> bundleClass) {
		return forClass(bundleClass, Locale.getDefault());
	}

}
