/*
 * A Spring MVC view that runs a BIRT report and renders it in the single output format it is
 * configured with. afterPropertiesSet requires the engine and, when no resource path callback is
 * set, builds a default one from the base URL and directories. renderMergedOutputModel resolves
 * the model's report name to a design path, turns matching model entries into parameter values,
 * and runs a run-and-render task whose options come from the subclass's createRenderOption. The
 * servlet request goes into the task's app context, where an action handler such as
 * SimpleRequestParameterActionHandler can read it.
 */
package ru.ralvotec.birt.spring.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.birt.report.engine.api.EngineConstants;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IHTMLActionHandler;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.eclipse.birt.report.engine.api.RenderOption;
import org.eclipse.birt.report.engine.api.ReportParameterConverter;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.view.AbstractView;

import ru.ralvotec.birt.spring.SpringBirtException;
import ru.ralvotec.birt.spring.core.BirtViewResourcePathCallback;
import ru.ralvotec.birt.spring.core.impl.SimpleBirtViewResourcePathPathCallback;

/**
 * Runs the report named by the "__report" parameter and renders it in one output format. Model
 * entries whose names match report parameters become parameter values.
 */
public abstract class AbstractSingleFormatBirtView extends AbstractView implements InitializingBean {
    /**
     * Read from the model, so the controller must put the report name there under this key.
     */
    public static final String REPORT_NAME_PARAMETER = "__report";
    public static final String IMAGES_BASE_URL = "/images";

    private IReportEngine birtEngine;
    private IHTMLActionHandler htmlActionHandler;
    private String reportOutputFormat;
    private String baseUrl;
    private String reportsDirectory;
    private String imagesDirectory;
    private BirtViewResourcePathCallback birtViewResourcePathCallback;

    public void setBirtEngine(IReportEngine birtEngine) {
        this.birtEngine = birtEngine;
    }

    public IReportEngine getBirtEngine() {
        return birtEngine;
    }

    public void setHtmlActionHandler(IHTMLActionHandler htmlActionHandler) {
        this.htmlActionHandler = htmlActionHandler;
    }

    public IHTMLActionHandler getHtmlActionHandler() {
        return htmlActionHandler;
    }

    public void setReportOutputFormat(String reportOutputFormat) {
        this.reportOutputFormat = reportOutputFormat;
    }

    public String getReportOutputFormat() {
        return reportOutputFormat;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setReportsDirectory(String reportsDirectory) {
        this.reportsDirectory = reportsDirectory;
    }

    public void setImagesDirectory(String imagesDirectory) {
        this.imagesDirectory = imagesDirectory;
    }

    public void setBirtViewResourcePathCallback(BirtViewResourcePathCallback birtViewResourcePathCallback) {
        this.birtViewResourcePathCallback = birtViewResourcePathCallback;
    }

    @Override
    public void afterPropertiesSet() {
        // Failing at initialization keeps a view without an engine from ever reaching rendering.
        if (birtEngine == null) {
            throw new SpringBirtException("BIRT report engine is not set");
        }
        if (birtViewResourcePathCallback == null) {
            // The default callback takes the images base URL as its last argument; the two
            // arguments before it are passed as null.
            birtViewResourcePathCallback = new SimpleBirtViewResourcePathPathCallback(baseUrl, reportsDirectory,
                    imagesDirectory, null, null, IMAGES_BASE_URL);
        }
    }

    @Override
    protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // The cast requires the model entry to be a String; any other type throws
        // ClassCastException before the text check.
        String reportName = (String) model.get(REPORT_NAME_PARAMETER);
        // hasText rejects null, empty and whitespace-only names.
        if (!StringUtils.hasText(reportName)) {
            throw new SpringBirtException("Report name is not set: " + REPORT_NAME_PARAMETER);
        }
        String reportPath;
        // Any Throwable from the callback, errors included, is wrapped together with the report
        // name.
        try {
            reportPath = birtViewResourcePathCallback.pathForReport(getServletContext(), getApplicationContext(),
                    request, reportName);
        } catch (Throwable e) {
            throw new SpringBirtException("Could not resolve report " + reportName, e);
        }

        // The design is opened on every request. The task is closed in the finally block even when
        // parameter conversion or the run fails.
        IReportRunnable runnable = birtEngine.openReportDesign(reportPath);
        IRunAndRenderTask task = birtEngine.createRunAndRenderTask(runnable);
        try {
            // Each request gets a fresh app context holding only the servlet request.
            Map<String, Object> appContext = new HashMap<>();
            appContext.put(EngineConstants.APPCONTEXT_BIRT_VIEWER_HTTPSERVET_REQUEST, request);
            task.setAppContext(appContext);
            task.setParameterValues(reportParameters(runnable, model));

            RenderOption options = createRenderOption(request, response, reportName);
            // The format is set after createRenderOption, so it overrides any format the subclass
            // chose. A null action handler is passed through as it is.
            options.setOutputFormat(reportOutputFormat);
            options.setActionHandler(htmlActionHandler);
            task.setRenderOption(options);
            task.run();
        } finally {
            task.close();
        }
    }

    /**
     * Converts the model values of the design's scalar parameters from their text form.
     */
    private Map<String, Object> reportParameters(IReportRunnable runnable, Map<String, Object> model) {
        // Only names defined in the design are looked up; other model entries are ignored. A
        // String value for a scalar parameter is parsed by that parameter's data type and the
        // view's locale, for example "2020" for an integer parameter Year. Values of other types
        // pass through unconverted, and null or missing values are left out of the map.
        Map<String, Object> values = new HashMap<>();
        IGetParameterDefinitionTask paramTask = birtEngine.createGetParameterDefinitionTask(runnable);
        try {
            ReportParameterConverter converter = new ReportParameterConverter("", getLocale());
            for (Object o : paramTask.getParameterDefns(false)) {
                IParameterDefnBase defn = (IParameterDefnBase) o;
                Object value = model.get(defn.getName());
                if (value instanceof String && defn instanceof IScalarParameterDefn) {
                    value = converter.parse((String) value, ((IScalarParameterDefn) defn).getDataType());
                }
                if (value != null) {
                    values.put(defn.getName(), value);
                }
            }
        } finally {
            // Closing in finally releases the definition task even when a conversion throws.
            paramTask.close();
        }
        return values;
    }

    /**
     * Used when parsing parameter text; subclasses may override it, and by default it is the JVM's
     * default locale.
     */
    protected java.util.Locale getLocale() {
        return java.util.Locale.getDefault();
    }

    protected String imageDirectory(HttpServletRequest request, String reportName) {
        // Failures from the callback propagate unwrapped here, unlike baseImageUrl, which wraps
        // every Throwable in SpringBirtException.
        return birtViewResourcePathCallback.imageDirectory(getServletContext(), request, reportName);
    }

    protected String baseImageUrl(HttpServletRequest request, String reportName) {
        try {
            return birtViewResourcePathCallback.baseImageUrl(getServletContext(), request, reportName);
        } catch (Throwable e) {
            throw new SpringBirtException(e);
        }
    }

    /**
     * Sets up the response (content type, headers) and returns the render option writing to it.
     */
    protected abstract RenderOption createRenderOption(HttpServletRequest request, HttpServletResponse response,
            String reportName) throws Exception;
}
