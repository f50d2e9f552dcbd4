/*
 * Static registry that maps each clsId to its ExecuteModalDialogView. It is filled once during
 * class initialisation and read through get, which never returns null.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.ralvotec.abi.modules.stimate.reports.gwt.client.views.ExecuteModalDialogReport;

public class ExecuteModalDialogViews {

    private static final Map<String, ExecuteModalDialogView> views = new HashMap<>();
    /**
     * Fallback returned by get for unregistered clsIds, so callers need no null checks.
     */
    private static final ExecuteModalDialogView missingView = new MissingView();


    static {
        // Registration happens in the static initialiser. A duplicate or null clsId makes class
        // initialisation fail on first use of this class.
        register(new ExecuteModalDialogParams());
        register(new ExecuteModalDialogTabs());
        register(new ExecuteModalDialogReport());
        register(new ExecuteModalDialogDocumentsView());
        register(new ExecuteModalDialogRefBook());
        register(new ExecuteModalDialogTarification());
        register(new ExecuteModalDialogTransact());
        register(new ExecuteModalDialogTimesheetCalendar());
        register(new ExecuteModalDialogDepartments());
        register(new ExecuteModalDialogOperation());
        register(new ExecuteModalDialogPersonalAccount());
    }

    public static ExecuteModalDialogView get(String clsid) {
        ExecuteModalDialogView result = views.get(clsid);
        return result != null ? result : missingView;
    }

    /**
     * Returns the backing map's entry-set view, not a copy.
     */
    public static Set<Map.Entry<String,ExecuteModalDialogView>> viewsSet(){
        return views.entrySet();
    }

    private static void register(ExecuteModalDialogView view) {
        Preconditions.checkNotNull(view);
        // Each getClsId result is a constant in the shown implementations. The message reads that
        // a clsId must be set for the view.
        Preconditions.checkNotNull(view.getClsId(), "Для view должен быть задан clsId");
        // Rejects a second view with the same clsId instead of silently replacing the first one.
        if (views.containsKey(view.getClsId())) {
            throw new IllegalArgumentException("View с ключом " + view.getClsId() + " уже зарегистрирована");
        }

        views.put(view.getClsId(), view);
    }
}
