/*
 * No-op base for template extensions: each hook returns null whatever the template name, so
 * subclasses override only the head or body positions they need.
 */
package ru.ralvotec.abi.workspace.extensions;

public abstract class AbstractWorkspaceTemplateExtension implements WorkspaceTemplateExtension {

    @Override
    public String beginHead(String templateName) {
        return null;
    }

    @Override
    public String endHead(String templateName) {
        return null;
    }

    @Override
    public String beginBody(String templateName) {
        return null;
    }

    @Override
    public String endBody(String templateName) {
        return null;
    }
}
