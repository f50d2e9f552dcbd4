/*
 * Reads a build identifier from a JavaScript dictionary named AbiBuildInfo on the host page,
 * looking the dictionary up once and caching it in a static field.
 */
package ru.ralvotec.abi.common.gwt.client.util;

import com.google.gwt.i18n.client.Dictionary;

/**
 * <p>Вспомогательные методы для доступа к идентификатору версии</p>.
 */
public class BuildInfoUtils{
    private static Dictionary dictionary;

    private BuildInfoUtils(){
        // Только статические свойства.
    }

    public static String getBuildInfo(){
        // GWT's Dictionary throws MissingResourceException if the dictionary or the buildInfo key
        // is absent.
        return getDictionary().get("buildInfo");
    }

    private static Dictionary getDictionary(){
        if(dictionary == null){
            dictionary = Dictionary.getDictionary("AbiBuildInfo");
        }
        return dictionary;
    }
}
