/*
 * Static, client-wide registry that maps a view id to a function building a widget from a
 * StimateViewConfig. get applies the registered function to the config. An id with no registration
 * falls back to a label showing the config. register rejects null ids, null functions and ids
 * already present, so each id keeps its first factory for the lifetime of the map.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.Section;

/**
 * Хранилище представлений (Views). Имеет интерфейс функции отображения. 
 * На вход поступает конфигурация представления {@link StimateViewConfig},
 * на выходе виджет
 * 
 *
 */
public class StimateViewRegister {
    /**
     * Pairs a section with an object type. The pair is passed unchanged to the factory, and
     * toString is used in the placeholder label.
     */
    public static class StimateViewConfig {
        private final Section section;
        
        private final String objType;

        public StimateViewConfig(Section section, String objType) {
            this.section = section;
            this.objType = objType;
        }

        public Section getSection() {
            return section;
        }

        public String getObjType() {
            return objType;
        }

        @Override
        public String toString() {
            return "StimateViewConfig [section=" + section + ", objType=" + objType + "]";
        }
        
        
    }
    
    /**
     * Shared by all callers; the shown code has no removal, so a registration lasts as long as the
     * class.
     */
    private static final Map<String, Function<StimateViewConfig, Widget>> views = new HashMap<>();
    
    /**
     * The label embeds config.toString(), so an unknown id shows which section and object type
     * were requested.
     */
    private static final Function<StimateViewConfig, Widget> missingView = input -> new Label("Данный функционал находится в разработке: " + input);
    
    /**
     * Получить виджет по Id представления и его конфигурации
     */
    public static Widget get(String clsid, StimateViewConfig config) {
        // A null or unregistered id makes the HashMap lookup return null, which selects the
        // placeholder instead of failing.
        Function<StimateViewConfig,Widget> result = views.get(clsid); 
        return result != null ?
            result.apply(config) : 
            missingView.apply(config);
    }
    
    /**
     * Зарегистрировать функцию для формирования виджета по переданной конфигурации  
     * @param clsId - идентификатор представления
     */
    public static void register(String clsId, Function<StimateViewConfig, Widget> f) {
        Preconditions.checkNotNull(clsId, "Для view должен быть задан ключ (CLSID)!");
        Preconditions.checkNotNull(f);
        
        // A second registration for the same id throws rather than replacing the first.
        if (views.containsKey(clsId))
            throw new IllegalArgumentException("View с ключом " + clsId + " уже зарегистрирована!");
            
        views.put(clsId, f);
    }
    
}
