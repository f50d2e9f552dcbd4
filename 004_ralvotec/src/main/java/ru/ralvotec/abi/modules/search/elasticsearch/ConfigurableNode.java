/*
 * Embedded Elasticsearch node started with an explicit list of plugin classes.
 */
package ru.ralvotec.abi.modules.search.elasticsearch;

import java.util.Collection;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.plugins.Plugin;

/**
 * Встроенный узел Elasticsearch с плагинами, подключаемыми из classpath (транспорт, painless, анализаторы).
 */
public class ConfigurableNode extends Node {

    public ConfigurableNode(Settings settings, Collection<Class<? extends Plugin>> classpathPlugins) {
        // Prepares the environment from the given settings inside the super call, since super must
        // come first in a constructor.
        super(InternalSettingsPreparer.prepareEnvironment(settings, null), classpathPlugins);
    }
}
