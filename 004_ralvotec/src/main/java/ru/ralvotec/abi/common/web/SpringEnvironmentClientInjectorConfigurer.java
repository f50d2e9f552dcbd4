/*
 * Supplies extra exclude and include patterns to SpringEnvironmentClientInjector; null lists are
 * skipped.
 */
package ru.ralvotec.abi.common.web;

import java.util.List;

public interface SpringEnvironmentClientInjectorConfigurer {
    List<String> getExcludes();
    List<String> getIncludes();
}
