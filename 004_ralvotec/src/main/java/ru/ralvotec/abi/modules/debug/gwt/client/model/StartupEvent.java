/*
 * Models one application startup step for the debug panel and arranges the startup steps into a
 * tree. Ids have the form module.subsystem.group.type, and the class name is appended only for
 * onModuleLoadStart, so entry points of different classes get different ids. The bootstrap begin
 * step is the root. getParentId returns null for it and for any group/type pair it does not list,
 * and links each listed step either to that root or to an earlier step of its own group. getName
 * and getParentId switch on both group and type, so both must be non-null.
 */
package ru.ralvotec.abi.modules.debug.gwt.client.model;

import com.google.gwt.debugpanel.common.StatisticsEvent;

public class StartupEvent extends StatisticsModel {

    private String className;

    public StartupEvent(StatisticsEvent evt) {
        super(evt);
        // Read from the extra parameter "className". Only onModuleLoadStart events use it, and a
        // missing value shows as "null" in the id.
        className = (String) evt.getExtraParameter("className");
    }


    @Override
    protected String buildId() {
        // Example: module "app", subsystem "startup", group "moduleStartup", type
        // "onModuleLoadStart" and class "Main" give
        // "app.startup.moduleStartup.onModuleLoadStart.Main".
        String id = getModuleName() + "." + getSubSystem() + "." + getEvtGroup() + "." + getType();

        if (StatisticsEventConstants.TYPE_ON_MODULE_LOAD_START.equals(getType())) {
            id += "." + getClassName();
        }

        return id;
    }

    @Override
    public String getName() {
        // Labels depend on both group and type. Each inner switch breaks out to the empty-string
        // return for a type it does not list, and an unknown group ends there too.
        switch (getEvtGroup()) {
            case StatisticsEventConstants.GROUP_BOOTSTRAP: {
                switch (getType()) {
                    case StatisticsEventConstants.TYPE_BEGIN: {
                        return "Инициализация приложения " + getModuleName();
                    }

                    case StatisticsEventConstants.TYPE_SELECTING_PERMUTATION: {
                        return "Выбор версии приложения " + getModuleName();
                    }


                    case StatisticsEventConstants.TYPE_END: {
                        return "Завершение инициализации приложения " + getModuleName();
                    }
                }

                break;
            }

            case StatisticsEventConstants.GROUP_LOAD_EXTERNAL_REFS: {
                switch (getType()) {
                    case StatisticsEventConstants.TYPE_BEGIN: {
                        return "Загрузка внешних ресурсов приложения " + getModuleName();
                    }
                    case StatisticsEventConstants.TYPE_END: {
                        return "Завершение загрузки внешних ресурсов приложения " + getModuleName();
                    }
                }

                break;
            }

            case StatisticsEventConstants.GROUP_MODULE_STARTUP: {
                switch (getType()) {
                    case StatisticsEventConstants.TYPE_MODULE_REQUESTED: {
                        return "Загрузка приложения " + getModuleName();
                    }
                    case StatisticsEventConstants.TYPE_MODULE_EVAL_START: {
                        return "Установка приложения " + getModuleName();
                    }
                    case StatisticsEventConstants.TYPE_MODULE_EVAL_END: {
                        return "Приложение " + getModuleName() + " установлено";
                    }
                    case StatisticsEventConstants.TYPE_ON_MODULE_LOAD_START: {
                        return "Запуск модуля " + getClassName();
                    }
                    case StatisticsEventConstants.TYPE_END: {
                        return "Приложение " + getModuleName() + " запущено и готово к работе";
                    }
                }

                break;
            }
        }

        return "";
    }

    @Override
    public String getParentId() {
        // The parent ids below carry no class name, so they can only match steps whose own id has
        // none, such as bootstrap begin or moduleEvalStart.
        switch (getEvtGroup()) {

            case StatisticsEventConstants.GROUP_BOOTSTRAP: {
                switch (getType()) {
                    // Permutation selection and bootstrap end hang directly under the bootstrap
                    // begin root.
                    case StatisticsEventConstants.TYPE_SELECTING_PERMUTATION:
                    case StatisticsEventConstants.TYPE_END: {
                        return getModuleName() + "." + getSubSystem() + "." +
                                StatisticsEventConstants.GROUP_BOOTSTRAP + "." + StatisticsEventConstants.TYPE_BEGIN;
                    }

                }

                break;
            }

            case StatisticsEventConstants.GROUP_LOAD_EXTERNAL_REFS: {
                switch (getType()) {
                    // Loading of external resources begins under the bootstrap root, while its end
                    // hangs under its own begin step.
                    case StatisticsEventConstants.TYPE_BEGIN: {
                        return getModuleName() + "." + getSubSystem() + "." +
                                StatisticsEventConstants.GROUP_BOOTSTRAP + "." + StatisticsEventConstants.TYPE_BEGIN;
                    }

                    case StatisticsEventConstants.TYPE_END: {
                        return getModuleName() + "." + getSubSystem() + "." +
                                getEvtGroup() + "." + StatisticsEventConstants.TYPE_BEGIN;
                    }
                }

                break;
            }

            case StatisticsEventConstants.GROUP_MODULE_STARTUP: {
                switch (getType()) {
                    // The module request, evaluation start and entry-point start are direct
                    // children of the bootstrap root.
                    case StatisticsEventConstants.TYPE_MODULE_REQUESTED:
                    case StatisticsEventConstants.TYPE_MODULE_EVAL_START:
                    case StatisticsEventConstants.TYPE_ON_MODULE_LOAD_START: {
                        return getModuleName() + "." + getSubSystem() + "." +
                                StatisticsEventConstants.GROUP_BOOTSTRAP + "." + StatisticsEventConstants.TYPE_BEGIN;
                    }

                    // Evaluation end nests under evaluation start. The moduleStartup end nests
                    // under the module request, e.g. "app.startup.moduleStartup.moduleRequested".
                    case StatisticsEventConstants.TYPE_MODULE_EVAL_END: {
                        return getModuleName() + "." + getSubSystem() + "." +
                                getEvtGroup() + "." + StatisticsEventConstants.TYPE_MODULE_EVAL_START;
                    }

                    case StatisticsEventConstants.TYPE_END: {
                        return getModuleName() + "." + getSubSystem() + "." +
                                getEvtGroup() + "." + StatisticsEventConstants.TYPE_MODULE_REQUESTED;
                    }
                }

                break;
            }
        }

        // Reached for bootstrap begin, which is the root, and for any group or type not listed
        // above.
        return null;
    }

    @Override
    public boolean isHidden() {
        // Hides the end step of every group, plus the evaluation end step.
        return StatisticsEventConstants.TYPE_END.equals(getType()) || StatisticsEventConstants.TYPE_MODULE_EVAL_END.equals(getType());
    }

    public String getClassName() {
        return className;
    }


    @Override
    public String[] getPrevIds() {
        // Startup steps report no predecessor list; callers get null here, where RpcEvent gives an
        // array.
        return null;
    }

    @Override
    public String getPrevIdBy(String type) {
        // Example: type "moduleEvalStart" in group "moduleStartup" gives
        // "app.startup.moduleStartup.moduleEvalStart".
        String id = getModuleName() + "." + getSubSystem() + "." + getEvtGroup() + "." + type;

        // The class name is appended based on the requested type, matching buildId().
        if (StatisticsEventConstants.TYPE_ON_MODULE_LOAD_START.equals(type)) {
            id += "." + getClassName();
        }

        return id;
    }
}
