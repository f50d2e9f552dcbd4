/*
 * Produces markup for the page head: a script that collects GWT statistics events, and a script
 * that exposes the rendered "header" template to page code. beginHead builds a Thymeleaf web
 * context from the current request and response plus a Spring evaluation context. It renders the
 * template and wraps the resulting HTML in a JSON object. Spring supplies the application context
 * through setApplicationContext after construction, and beginHead relies on it being set by then.
 */
package ru.ralvotec.abi.app.extensions;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.convert.ConversionService;
import org.springframework.stereotype.Component;
import org.thymeleaf.IEngineConfiguration;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.WebExpressionContext;
import org.thymeleaf.spring5.expression.ThymeleafEvaluationContext;

import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.workspace.extensions.AbstractWorkspaceTemplateExtension;

/**
 * Template extension that defines the GWT statistics collector read by the debug panel
 * (window.__gwtStatsEvent, __stats) and renders the "header" Thymeleaf template for page scripts.
 * The request and response are constructor-injected and used per call, so each call
 * renders against the request currently being served.
 */
@Component
class AbiAppTemplatesWorkspaceTemplateExtension extends AbstractWorkspaceTemplateExtension implements ApplicationContextAware {
    /**
     * Each event passed to window.__gwtStatsEvent is appended to window.__stats and, when
     * window.__stats_listener is set, forwarded to it; the function always returns true.
     */
    private final static String GWT_STATS_INIT_JS =
            "  <script type=\"text/javascript\" language=\"javascript\">\n" +
                    "  var stats = window.__stats = [];\n" +
                    "  window.__gwtStatsEvent = function(evt) {\n" +
                    "    stats[stats.length] = evt;\n" +
                    "    var listener = window.__stats_listener;\n" +
                    "    listener && listener(evt);\n" +
                    "    return true;\n" +
                    "  }\n" +
                    "  </script>\n";

    private final GsonBean gson;
    private final TemplateEngine templateEngine;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    /**
     * Not final because Spring sets it after construction through ApplicationContextAware.
     */
    private ApplicationContext applicationContext;

    AbiAppTemplatesWorkspaceTemplateExtension(GsonBean gson, TemplateEngine templateEngine, HttpServletRequest request, HttpServletResponse response) {
        this.gson = gson;
        this.templateEngine = templateEngine;
        this.request = request;
        this.response = response;
    }

    public String beginHead(String templateName) {
        Map<String, Object> mergedModel = new HashMap<>();

        // Reads a ConversionService stored as a request attribute under its class name; if none is
        // stored, the cast yields null and null is passed on.
        ConversionService conversionService = (ConversionService) request.getAttribute(ConversionService.class.getName());
        ThymeleafEvaluationContext evaluationContext = new ThymeleafEvaluationContext(this.applicationContext, conversionService);
        // Registering the evaluation context under Thymeleaf's reserved variable name lets
        // expressions in the template reach Spring beans.
        mergedModel.put(ThymeleafEvaluationContext.THYMELEAF_EVALUATION_CONTEXT_CONTEXT_VARIABLE_NAME, evaluationContext);

        IEngineConfiguration configuration = templateEngine.getConfiguration();
        // The JVM default locale is used, not the locale of the request.
        WebExpressionContext context = new WebExpressionContext(configuration, request, response, request.getServletContext(), Locale.getDefault(), mergedModel);

        String headerHtml = templateEngine.process("header", context);

        JsonObject json = new JsonObject();
        // Putting the HTML into a JSON string lets Gson escape quotes and newlines, so the markup
        // survives as a JavaScript string literal.
        json.addProperty("headerTemplate", headerHtml);

        // The result is the stats script followed by a script that assigns, for example,
        // {"headerTemplate":"<div>...</div>"} to the global __ssk_AbiAppTemplates, where page code
        // can read headerTemplate.
        return GWT_STATS_INIT_JS + "<script>\nvar __ssk_AbiAppTemplates = " + gson.toJson(json) + ";\n</script>";
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
