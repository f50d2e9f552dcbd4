/*
 * Package-private alias that exposes Spring's static AnnotationUtils helpers inside this package.
 */
package ru.ralvotec.rest.gwt.rebind;

import org.springframework.core.annotation.AnnotationUtils;

class SpringAnnotationUtils extends AnnotationUtils {
}
