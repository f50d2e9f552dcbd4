package ru.ralvotec.abi.workspace.gwt.client;

import com.sencha.gxt.core.shared.FastMap;

/**
 * Отображаемый вклад со строковыми ключами.
 */
public class StringMappedContribution<V> extends MappedContribution<String, V> {

    /**
     * По-умолчанию используется реализация расширенного Map-а из GXT.
     */
    public StringMappedContribution() {
        // Fixes the key type to String, which FastMap requires.
        super(new FastMap<V>());
    }
}
