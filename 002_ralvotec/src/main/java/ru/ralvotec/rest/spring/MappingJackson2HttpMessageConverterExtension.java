/*
 * Jackson HTTP message converter that runs a list of preprocessors on each object just before the
 * normal Jackson write.
 */
package ru.ralvotec.rest.spring;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.http.HttpOutputMessage;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

/**
 * Jackson converter that hands every object to its preprocessors before writing it.
 */
public class MappingJackson2HttpMessageConverterExtension extends MappingJackson2HttpMessageConverter {

  /**
   * Filled through addPreprocessor and read only in writeInternal.
   */
  private final List<Consumer<Object>> preprocessors = new ArrayList<>();

  public MappingJackson2HttpMessageConverterExtension(ObjectMapper objectMapper) {
    super(objectMapper);
  }

  /**
   * Preprocessors run in the order they were added.
   */
  public void addPreprocessor(Consumer<Object> preprocessor) {
    preprocessors.add(preprocessor);
  }

  @Override
  protected void writeInternal(Object object, Type type, HttpOutputMessage outputMessage)
      throws IOException, HttpMessageNotWritableException {
    // Preprocessors get the same instance Jackson then writes, so changes they make show up in the
    // output. An exception from one stops the loop and nothing is written.
    for (Consumer<Object> preprocessor : preprocessors) {
      preprocessor.accept(object);
    }
    // Serialization itself is unchanged and uses the ObjectMapper given to the constructor.
    super.writeInternal(object, type, outputMessage);
  }
}
