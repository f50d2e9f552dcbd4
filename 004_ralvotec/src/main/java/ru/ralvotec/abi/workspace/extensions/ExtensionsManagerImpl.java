/*
 * Single registry implementing all three manager interfaces, exposed both as a Spring service and
 * under the workspace's own Service annotation. Points are indexed by id, groups by their concrete
 * class. Registering a pair of groups wires both to this registry, which makes the points group
 * declare its points, and then indexes both groups. Lookups by an unknown id or class return null.
 */
package ru.ralvotec.abi.workspace.extensions;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
@ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service

public class ExtensionsManagerImpl implements Extensions, ExtensionPointsManager, ExtensionsManager {

    private Map<String, ExtensionPoint<?>> extensionPoints = new HashMap<>();

    private Map<Class<?>, ExtensionPointsGroup> pointsGroup = new HashMap<>();

    private Map<Class<?>, ExtensionsGroup> extensionsGroups = new HashMap<>();


    @SuppressWarnings("unchecked")
    @Override
    public <E extends Extension> void registerExtension(String extensionPointId, E extension) {
        // An extension for an id with no registered point is dropped silently, so points must be
        // registered before their extensions.
        ExtensionPoint<E> point = (ExtensionPoint<E>)extensionPoints.get(extensionPointId);
        if (point == null) {
            return;
        }
        point.register(extension);
    }

    @Override
    public boolean hasExtensionPoint(String extensionPointId) {
        return extensionPoints.containsKey(extensionPointId);
    }

    @Override
    public <E extends Extension, T extends ExtensionPoint<E>> void registerExtensionPoint(T extensionPoint) {
        // A second point with the same id is rejected, so two groups cannot declare one id.
        if (extensionPoints.containsKey(extensionPoint.getId())) {
            throw new IllegalArgumentException("Extension point with id [" + extensionPoint.getId() + "] already registered");
        }
        this.extensionPoints.put(extensionPoint.getId(), extensionPoint);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ExtensionPoint<? extends Extension>> T point(String id) {
        return (T) extensionPoints.get(id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E extends Extension, T extends ExtensionPoint<E>> T point(String id, Class<E> extensionType) {
        // extensionType only fixes the generic type; the lookup uses the id alone.
        return (T) extensionPoints.get(id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T apply(String extensionPointId, Object ... args) {
        // The id must name a registered point, because point returns null for an unknown id.
        return (T)point(extensionPointId).apply(args);
    }



    @Override
    public void registerExtesionPointsGroup(ExtensionPointsGroup extensionPointsGroup,
                                            ExtensionsGroup extensionsGroup) {
        // Order matters: the first call makes a BaseExtensionPointsGroup declare its points.
        extensionPointsGroup.setExtensionPointsManager(this);

        extensionPointsGroup.setExtensionsManager(this);

        extensionsGroup.setExtensionsManager(this);

        // Keyed by runtime class, so lookups need the exact class, and a later group of the same
        // class replaces the earlier one.
        this.pointsGroup.put(extensionPointsGroup.getClass(), extensionPointsGroup);
        this.extensionsGroups.put(extensionsGroup.getClass(), extensionsGroup);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ExtensionsGroup> T group(Class<T> groupClass) {
        return (T) this.extensionsGroups.get(groupClass);
    }


    @SuppressWarnings("unchecked")
    @Override
    public <T extends ExtensionPointsGroup> T pointsGroup(Class<T> groupClass) {
        return (T) this.pointsGroup.get(groupClass);
    }

}
