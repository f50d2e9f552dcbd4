/*
 * Hooks that each take page content at the start or end of head and body and return a string.
 */
package ru.ralvotec.abi.workspace.extensions;

public interface WorkspaceTemplateExtension {
    String beginHead(String content);

    String endHead(String content);

    String beginBody(String content);

    String endBody(String content);
}
