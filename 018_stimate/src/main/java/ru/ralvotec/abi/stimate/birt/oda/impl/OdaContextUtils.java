/*
 * Fetches a Spring ApplicationContext stored under the "spring" key of a Map context, returning
 * null for a non-Map, a missing entry or another type.
 */
package ru.ralvotec.abi.stimate.birt.oda.impl;

import java.util.Map;

import org.springframework.context.ApplicationContext;

public class OdaContextUtils {
    public static final String SPRING_CONTEXT_PARAM_NAME = "spring";

    public static ApplicationContext findSpringApplicationContext(Object context) {
        if (context instanceof Map) {
            Map contextMap = (Map)context;
            if (contextMap.get(SPRING_CONTEXT_PARAM_NAME) instanceof ApplicationContext) {
                return (ApplicationContext)contextMap.get(SPRING_CONTEXT_PARAM_NAME);
            }
        }
        return null;
    }
}
