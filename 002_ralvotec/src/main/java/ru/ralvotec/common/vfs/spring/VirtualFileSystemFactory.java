/*
 * Spring FactoryBean that builds the application's VirtualFileSystem as a DefaultVirtualFileSystem
 * over the Storage injected through setStorage.
 */
package ru.ralvotec.common.vfs.spring;

import org.springframework.beans.factory.FactoryBean;

import ru.ralvotec.common.vfs.Storage;
import ru.ralvotec.common.vfs.VirtualFileSystem;
import ru.ralvotec.common.vfs.impl.DefaultVirtualFileSystem;

/**
 * Spring factory of the application's {@link VirtualFileSystem} over the given storage.
 */
public class VirtualFileSystemFactory implements FactoryBean<VirtualFileSystem> {

    private Storage storage;

    public void setStorage(Storage storage) {
        this.storage = storage;
    }

    @Override
    public VirtualFileSystem getObject() {
        // Builds a new instance on each call over the storage set at that time, so setStorage must
        // run before the object is requested.
        return new DefaultVirtualFileSystem(storage);
    }

    @Override
    public Class<?> getObjectType() {
        return VirtualFileSystem.class;
    }
}
