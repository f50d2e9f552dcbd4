package ru.ralvotec.abi.workspace.gwt.client;

import com.google.gwt.core.client.GWT;

import java.util.ArrayList;
import java.util.List;

/**
 * Список всех описателей элементоа сайта
 */
public abstract class SiteItemDefinitions {
    /**
     * Единственный статический экземпляр
     */
    private static SiteItemDefinitions instance = GWT.create(SiteItemDefinitions.class);

    /**
     * Список описываемых элементов
     */
    protected List<SiteItemDefinition> definitions;

    /**
     * ProtectedCtor
     */
    protected SiteItemDefinitions() {
        // The list must exist before init() runs, because subclasses fill it there while the
        // constructor is still executing, before their own fields are initialised.
        definitions = new ArrayList<SiteItemDefinition>();
        init();
    }

    /**
     * Доступ к единственному экземперу
     *
     * @return Ссылка на единственный экземпляр
     */
    public static SiteItemDefinitions get() {
        return instance;
    }

    /**
     * Доступ к списку описываемых элементов
     *
     * @return Список описываемых элементов
     */
    public List<SiteItemDefinition> getDefinitions() {
        return definitions;
    }

    /**
     * Выборка списка элементов навигации для конкретного модуля
     * @param moduleClassName Имя класса модуля, список элементов которого требуется получить
     * @return Список элементов навигации данного модуля. Может быть пустым списком
     */
    public List<SiteItemDefinition> getDefinitionsForModule(String moduleClassName) {
        List<SiteItemDefinition> result = new ArrayList<SiteItemDefinition>();
        for(SiteItemDefinition d : definitions) {
            // Throws NullPointerException for any definition whose module class name is null.
            // Returns an empty list when nothing matches.
            if(d.getModuleClassName().equals(moduleClassName)) {
                result.add(d);
            }
        }

        return result;
    }

    /**
     * Переопределяемый метод инициализации, в котором нужно добавить все типы
     */
    protected abstract void init();
}
