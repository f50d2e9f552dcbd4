/*
 * Base for groups that declare extension points and register extensions through two injected
 * managers. Setting the points manager at once triggers registerExtensionPoints, and
 * ExtensionsManagerImpl does this before it sets the extensions manager.
 */
package ru.ralvotec.abi.workspace.extensions;

public abstract class BaseExtensionPointsGroup<G extends ExtensionPointsGroup> implements ExtensionPointsGroup {

    protected ExtensionPointsManager extensionsManager;

    protected ExtensionsManager extensions;

    @Override
    public void setExtensionPointsManager(ExtensionPointsManager extensionPointsManager) {
        this.extensionsManager = extensionPointsManager;
        // Inside registerExtensionPoints the extensions manager may not be set yet, so
        // registerExtension belongs after both setters have run.
        registerExtensionPoints();
    }

    @Override
    public void setExtensionsManager(ExtensionsManager extensionsManager) {
        this.extensions = extensionsManager;
    }

    protected abstract void registerExtensionPoints();

    protected <E extends Extension, T extends ExtensionPoint<E>> void registerExtensionPoint(T extensionPoint) {
        this.extensionsManager.registerExtensionPoint(extensionPoint);
    }

    @SuppressWarnings("unchecked")
    protected G registerExtension(String extensionPointId, Extension extension) {
        this.extensions.registerExtension(extensionPointId, extension);
        // Returns this as G so calls can be chained; G is meant to be the subclass's own type.
        return (G) this;
    }


}
