package ru.ralvotec.abi.workspace.gwt.client;

import com.google.common.base.Preconditions;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.HasIcon;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.modules.defaults.gwt.client.services.ContentService;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;
import ru.ralvotec.common.shared.util.Lists;

/**
 * Описатель содержимого сайта
 */
public abstract class SiteItemDefinition {
    /**
     * Registry shared by every definition, keyed by class name; registering the same name again
     * replaces the earlier bundle.
     */
    private static Map<String, ? super ClientBundle> resources = new HashMap<String, ClientBundle>();
    private String moduleClassName;
    private String targetClassName;
    private String id;
    private String title;
    private String parentId;
    private boolean closable;
    private String[] permissions;
    private boolean disableCheckTokenParams;

    /**
     * Конструктор, вызываемый из конкретного класса описателя
     *
     * @param id
     * Id текущего элемента. Используется в дочерних элементах для указания родительского Id
     * @param title
     * Заголовок
     * @param parentId
     * Id родительского элемента
     * @param targetClassName
     * Полное имя класса, из которого будет сконструирован описываемый контент
     * @param moduleClassName
     * Полное имя класса модуля, который содержит текущий контент.
     * Требуется для реализации обязательной зависимости данного контента от данного модуля.
     * Контент без модуля запрещен !
     * @param closable
     * Признак "можно ли закрывать"
     */
    public SiteItemDefinition(String id, String title, String parentId, String targetClassName, String moduleClassName, boolean closable, boolean disableCheckTokenParams) {
        super();
        this.id = id;
        this.title = title;
        this.parentId = parentId;
        this.targetClassName = targetClassName;
        this.moduleClassName = moduleClassName;
        this.closable = closable;
        this.disableCheckTokenParams = disableCheckTokenParams;
    }

    /**
     * Регистрация ClientBundle по имени класса
     */
    public static void registerResources(String className, ClientBundle clientBundle) {
        SiteItemDefinition.resources.put(className, clientBundle);
    }

    /**
     * Проверка факта регистрации ClientBundle по имени класса
     */
    public static boolean isResourcesRegistered(String className) {
        return SiteItemDefinition.resources.containsKey(className);
    }

    /**
     * Извлечение зарегистрированного ClientBundle по имени класса
     */
    public static ClientBundle getClientBundle(String className) {
        // Returns null when nothing was registered under the name; the cast is needed because the
        // map value type is a wildcard.
        return (ClientBundle) SiteItemDefinition.resources.get(className);
    }

    /**
     * Переопределяемый метод для создания экземпляра контента
     */
    protected abstract Object createInstance();

    /**
     * Создание поставщика контента
     *
     * @param module
     * Владелец текущего модуля
     * @return Поставщик контента
     */
    public ContentService.ContentProvider createContentProvider(final Module module) {
        // Fails here, when the provider is built, rather than later inside the provider's
        // callbacks, which would otherwise hit a null module.
        Preconditions.checkNotNull(module);
        return new ContentService.ContentProvider() {
            @Override
            public String getContentViewId(NavigationItem navigationItem) {
                // Must produce the same string as the navigation item id, e.g. module "crm" and id
                // "list" give "crm.list".
                return module.getId() + "." + id;
            }

            @Override
            public SiteItem createSiteItem(NavigationItem navigationItem) {
                // The navigation item is ignored; every call creates a fresh instance through
                // createInstance.
                return SiteItemDefinition.this.createSiteItem(module);
            }
        };
    }

    /**
     * Создание элемента навигации данного типа
     *
     * @param module
     * Владелец
     * @return Элемент навигации данного типа
     */
    public NavigationItem createNavigationItem(Module module) {
        NavigationItem result = new NavigationItem(module.getId() + "." + id, title);
        result.setIcon(getIcon());
        result.setDisableCheckTokenParams(disableCheckTokenParams);
        result.setToken(new Token(module.getId(), id));
        // Permissions are set only when the array is non-empty, so an item without permissions
        // keeps the navigation item's default.
        if (!Lists.isNullOrEmpty(getPermissions())) {
            result.setPermissions(Arrays.asList(getPermissions()));
        }
        return result;
    }

    /**
     * Создание самого контента
     *
     * @param module
     * Владелец модуля
     * @return Контент
     */
    public SiteItem createSiteItem(Module module) {
        // The instance must be either a SiteItem, used as is, or a Component, which is wrapped
        // with the id "moduleId.id".
        Object obj = createInstance();
        SiteItem result;
        if(obj instanceof SiteItem) {
            result = (SiteItem)obj;
        } else
        if(obj instanceof Component) {
            result = new ComponentSiteItem(module.getId() + "." + id, (Component) obj, title);
        } else {
            throw new IllegalStateException("Аннотация SiteItem не может быть размещена на классе [" + targetClassName + "] т.к. он ен является наследником Component или SiteItem");
        }

        // Applied to both branches, so a SiteItem returned by createInstance has its own closable
        // value overwritten.
        result.setClosable(closable);
        // An icon supplied by the component takes priority over getIcon(); it is never combined
        // with it.
        if(obj instanceof HasIcon) {
            result.setIcon(((HasIcon) obj).getIcon());
        } else {
            result.setIcon(getIcon());
        }
        return result;
    }

    /**
     * Геттер имени класса модуля
     */
    public String getModuleClassName() {
        return moduleClassName;
    }

    /**
     * Геттер имени класса источника для создания контента
     */
    public String getTargetClassName() {
        return targetClassName;
    }

    /**
     * Геттер Id
     */
    public String getId() {
        return id;
    }

    /**
     * Геттер заголовка
     */
    public String getTitle() {
        return title;
    }

    /**
     * Геттер Id родителького элемента
     */
    public String getParentId() {
        return parentId;
    }

    /**
     * Признак "можно ли закрывать"
     */
    public boolean isClosable() {
        return closable;
    }

    /**
     * Список прав, требуемых для создания данного элемента навигации.
     * Опционально.
     */
    public String[] getPermissions() {
        return permissions;
    }

    /**
     * Сеттер списка прав
     *
     * @param permissions
     * Список
     */
    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    /**
     * Устанавливаемая пикторграмма. По-умолчанию не используется, но можно переопределить
     */
    public ImageResource getIcon() {
        // Returns null by default, so items get no icon unless a subclass overrides this.
        return null;
    }

    public boolean isDisableCheckTokenParams() {
        return disableCheckTokenParams;
    }

    public void setDisableCheckTokenParams(boolean disableCheckTokenParams) {
        this.disableCheckTokenParams = disableCheckTokenParams;
    }
}
