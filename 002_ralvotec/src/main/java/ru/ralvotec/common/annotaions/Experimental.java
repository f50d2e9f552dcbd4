package ru.ralvotec.common.annotaions;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an API as experimental: it may change or go away without notice.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Experimental {
}
