/*
 * Base for groups that run extension points by id through the Extensions manager, which must be
 * set before apply is called.
 */
package ru.ralvotec.abi.workspace.extensions;

public abstract class BaseExtensionsGroup<G extends ExtensionsGroup> implements ExtensionsGroup {

    protected Extensions extensionsManager;

    @Override
    public void setExtensionsManager(Extensions extensionsManager) {
        this.extensionsManager = extensionsManager;
    }

    protected <T> T apply(String id, Object... args) {
        return extensionsManager.apply(id, args);
    }

}
