/*
 * Bean post-processor that acts only on Spring Boot's ResourceProperties bean once it is
 * initialized. It copies the static locations into a mutable list, lets each
 * StaticResourcesLocationsCustomizer edit that list in list order, and writes the result back. Any
 * other bean is returned unchanged.
 */
package ru.ralvotec.workspace.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.web.ResourceProperties;

import ru.ralvotec.workspace.boot.app.StaticResourcesLocationsCustomizer;

class ResourcePropertiesCustomizerBeanPostProcessor implements BeanPostProcessor {

  private List<StaticResourcesLocationsCustomizer> staticResourcesLocationsCustomizers = Collections.emptyList();

  ResourcePropertiesCustomizerBeanPostProcessor(List<StaticResourcesLocationsCustomizer> staticResourcesLocationsCustomizers) {
    // A null argument, meaning no customizers, keeps the empty default, so the forEach below needs
    // no null check.
    if (staticResourcesLocationsCustomizers != null) {
      this.staticResourcesLocationsCustomizers = staticResourcesLocationsCustomizers;
    }
  }

  @Override
  public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
    if (bean instanceof ResourceProperties) {
      ResourceProperties resourceProperties = (ResourceProperties) bean;
      // Arrays.asList is fixed-size; copying it into an ArrayList is what lets customizers insert,
      // as add(0, ...) does.
      List<String> locations = new ArrayList<>(Arrays.asList(resourceProperties.getStaticLocations()));
      staticResourcesLocationsCustomizers.forEach(c -> c.customize(locations));
      resourceProperties.setStaticLocations(locations.toArray(new String[locations.size()]));
    }
    return bean;
  }

}
