/*
 * Reads a text resource found via Class.getResourceAsStream as a UTF-8 string, returning null when
 * the resource is absent. The two methods differ only in how the resource name is built.
 */
package ru.ralvotec.common.util;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public final class IoUtils {
  private IoUtils() {}

  public static String getClassRelatedResourceAsString(final Class<?> cls, final String suffix) {
    Preconditions.checkNotNull(cls);
    // The class's simple name plus the suffix, so Foo with ".html" looks up Foo.html in Foo's
    // package; a null suffix looks up the bare simple name.
    final String resourceName = cls.getSimpleName() + (suffix != null ? suffix : "");
    // The stream is closed after reading.
    final InputStream in = cls.getResourceAsStream(resourceName);
    if (in == null) {
      return null;
    } else {
      try {
        return IOUtils.toString(in, "utf-8");
      } catch (final IOException e) {
        throw new RuntimeException(
            "Error while getting resource [" + resourceName + "] for class [" + cls.getName() + "]",
            e);
      } finally {
        // Closed in finally, so the stream is released whether reading succeeds or throws.
        IOUtils.closeQuietly(in);
      }
    }
  }

  public static String getPackageRelatedResourceAsString(final Class<?> cls,
      final String resourceName) {
    Preconditions.checkNotNull(cls);
    // The name is used as given: "/x.txt" resolves from the classpath root, and "x.txt" resolves
    // from the class's package.
    final InputStream in = cls.getResourceAsStream(resourceName);
    if (in == null) {
      return null;
    } else {
      try {
        return IOUtils.toString(in, "utf-8");
      } catch (final IOException e) {
        throw new RuntimeException(
            "Error while getting resource [" + resourceName + "] for class [" + cls.getName() + "]",
            e);
      } finally {
        IOUtils.closeQuietly(in);
      }
    }
  }
}
