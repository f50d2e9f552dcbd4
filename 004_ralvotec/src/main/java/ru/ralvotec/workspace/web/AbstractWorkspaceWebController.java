/*
 * Builds the view for a workspace page by setting the view name from templateName and adding HTML
 * fragments contributed by extension beans. process asks each extension, in list order, for four
 * slots (beginHead, endHead, beginBody, endBody) and passes the template name to each hook. inject
 * gathers the non-empty fragments per slot into a shared map. Only slots that received text become
 * model attributes. Subclasses must set templateName before calling process.
 */
package ru.ralvotec.workspace.web;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.ModelAndView;

import ru.ralvotec.abi.workspace.WorkspaceConfigurationProperties;
import ru.ralvotec.abi.workspace.extensions.WorkspaceTemplateExtension;

public abstract class AbstractWorkspaceWebController {
    protected String templateName;
    /**
     * Starts as an empty list so process still works when the optional setter below is never
     * called because no extension beans exist.
     */
    protected List<WorkspaceTemplateExtension> workspaceTemplateExtensions = Collections.emptyList();

    @Autowired(required = false)
    public void setWorkspaceTemplateExtensions(List<WorkspaceTemplateExtension> workspaceTemplateExtensions) {
        this.workspaceTemplateExtensions = workspaceTemplateExtensions;
    }

    @Autowired
    protected WorkspaceConfigurationProperties properties = new WorkspaceConfigurationProperties();

    protected ModelAndView process(ModelAndView modelAndView) {
        modelAndView.setViewName(templateName);

        Map<String, StringBuilder> injections = new HashMap<>();
        for (WorkspaceTemplateExtension extension : workspaceTemplateExtensions) {
            inject("beginHead", extension::beginHead, injections, extension);
            inject("endHead", extension::endHead, injections, extension);
            inject("beginBody", extension::beginBody, injections, extension);
            inject("endBody", extension::endBody, injections, extension);
        }

        for (Map.Entry<String, StringBuilder> entry : injections.entrySet()) {
            if (entry.getValue() != null && entry.getValue().length() != 0) {
                modelAndView.addObject(entry.getKey(), entry.getValue().toString());
            }
        }
        return modelAndView;
    }

    private void inject(String key, Function<String, String> function, Map<String, StringBuilder> injections, WorkspaceTemplateExtension extension) {
        String html;
        // A null or empty result adds nothing and creates no map entry for this slot.
        html = function.apply(templateName);

        if (!Strings.isNullOrEmpty(html)) {
            StringBuilder sb = injections.computeIfAbsent(key, s -> new StringBuilder());
            // Each fragment is prefixed with a newline, so "<a>" then "<b>" for endHead yields
            // "\n<a>\n<b>".
            sb.append("\n" + html);
        }
    }
}
