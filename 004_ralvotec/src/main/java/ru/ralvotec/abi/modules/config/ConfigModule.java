/*
 * Declares the platform module whose identifier, returned by getId, is the constant "config".
 */
package ru.ralvotec.abi.modules.config;

import ru.ralvotec.workspace.module.annotations.Module;
import ru.ralvotec.workspace.module.impl.BasePlatformModule;

@Module
public class ConfigModule extends BasePlatformModule {

    public static final String ID = "config";

    @Override
    public String getId() {
        return ID;
    }
}
