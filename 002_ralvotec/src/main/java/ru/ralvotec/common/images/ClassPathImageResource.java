/*
 * Image resource read from the classpath, relative to a given class.
 */
package ru.ralvotec.common.images;

import java.io.InputStream;

public class ClassPathImageResource extends AbstractImageResource {

  private final String path;
  private final Class<?> cls;

  public ClassPathImageResource(String path, Class<?> cls) {
    this.path = path;
    this.cls = cls;
  }

  @Override
  public InputStream getInputStreeam() {
    // Opens a new stream on each call, resolved against the package of cls.
    return cls.getResourceAsStream(path);
  }

}
