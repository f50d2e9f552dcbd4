/*
 * Shows a path of breadcrumb sections in one horizontal panel and keeps the list of sections in
 * step with the panel's children. addSection gives every section after the first a leading " / "
 * separator and appends it. Removals work from the end: removeLastSections drops a number of
 * trailing sections, and removeSection drops a section together with everything after it.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.sencha.gxt.widget.core.client.Composite;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.workspace.gwt.client.resources.WorkspaceResources;

/** Компонент пути к текущей просмотриваемой записи в РШ. */
@Deprecated
public class DetailsBreadcrumb extends Composite {
    private final HorizontalPanel pathPanel = new HorizontalPanel();
    private final List<DocumentsBreadcrumbSection> sections = new ArrayList<>();

    public DetailsBreadcrumb() {
        pathPanel.addStyleName(WorkspaceResources.CSS.contentPanelPathContainer());
        pathPanel.addStyleName(DetailsBreadcrumbResources.CSS.container());
        pathPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        initWidget(pathPanel);
    }

    public void addSection(DocumentsBreadcrumbSection section) {
        // Only the first section goes in without a separator, so the path reads "A / B / C".
        if (!sections.isEmpty())
            section.addSeparator(" / ");
        sections.add(section);
        pathPanel.add(section.asWidget());
    }
    
    public List<DocumentsBreadcrumbSection> getSections() {
        // Returns the internal list itself. Changes made through it do not touch the panel.
        return sections;
    }

    public void removeAllSections() {
        sections.clear();
        pathPanel.clear();
    }

    public void removeLastSections(int count) {
        if (sections.isEmpty())
            return;
        // A count of 0 or less removes nothing. A count larger than the list stops once the list
        // is empty, so with 3 sections a count of 5 removes all 3.
        for (int i = 1; i <= count && !sections.isEmpty(); i++) {
            DocumentsBreadcrumbSection removed = sections.remove(sections.size() - 1);
            pathPanel.remove(removed.asWidget());
        }
    }

    /** Убрать данный уровень и уровни ниже него*/
    public void removeSection(DocumentsBreadcrumbSection section) {
        // The lookup uses equals. A section that is not in the list changes nothing.
        if (sections.indexOf(section) != -1) {
            sections.subList(sections.indexOf(section), sections.size()).clear();
            // The panel index is found first. Removal then runs from the last child down to that
            // index, so the indices still to be removed do not shift.
            int ind = pathPanel.getWidgetIndex(section.asWidget());
            for (int i = pathPanel.getWidgetCount() - 1; i >= ind; i--)
                pathPanel.remove(i);
        }
    }

}
