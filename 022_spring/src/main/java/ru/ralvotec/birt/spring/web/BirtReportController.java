/*
 * Handles the run URL under the base path by building a fresh report view per request: HTML for
 * format html, and a downloadable view for any other format. It injects the engine, contexts and
 * path settings, lets each BirtViewConfigurer adjust the view, initialises it, and returns it with
 * the request parameters as the model.
 */
package ru.ralvotec.birt.spring.web;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.birt.report.engine.api.IReportEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

import ru.ralvotec.birt.spring.BirtConstants;
import ru.ralvotec.birt.spring.BirtProperties;
import ru.ralvotec.birt.spring.BirtViewConfigurer;
import ru.ralvotec.birt.spring.core.impl.SimpleRequestParameterActionHandler;

@Controller
@RequestMapping(value = "${workspace.reports.birt.base-path:/birt}")
public class BirtReportController {
    @Autowired
    private IReportEngine reportEngine;

    @Autowired
    private ServletContext servletContext;

    @Autowired
    private BirtProperties birtProperties;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Stays empty when no configurer beans exist, so the forEach below does nothing.
     */
    @Autowired(required=false)
    private List<BirtViewConfigurer> birtViewConfigurers = Collections.emptyList();

    @RequestMapping(value = { "/run" })
    public ModelAndView runReport(@RequestParam(value = "__format", defaultValue = "html") String format,
            HttpServletRequest request) throws Exception {

        AbstractSingleFormatBirtView abstractSingleFormatBirtView;
        // Case-insensitive, so HTML also renders inline; the format defaults to html when __format
        // is absent.
        if ("html".equalsIgnoreCase(format )) {
            abstractSingleFormatBirtView = new HtmlBirtView();
        } else {
            abstractSingleFormatBirtView = new DownloadableBirtView();
        }

        abstractSingleFormatBirtView.setServletContext(servletContext);
        abstractSingleFormatBirtView.setApplicationContext(applicationContext);
        abstractSingleFormatBirtView.setBirtEngine(reportEngine);

        abstractSingleFormatBirtView.setHtmlActionHandler(new SimpleRequestParameterActionHandler(null, null));
        abstractSingleFormatBirtView.setReportOutputFormat(format);
        abstractSingleFormatBirtView.setBaseUrl(birtProperties.getBasePath());
        abstractSingleFormatBirtView.setReportsDirectory(birtProperties.getReportsDirectory());
        Path generatedIpagesPath = Paths.get(birtProperties.getWorkingDir(), BirtConstants.GENERATED_IMAGES_DIR_NAME);
        // The same working-dir images folder BirtConfiguration serves over HTTP, with a trailing
        // slash appended.
        abstractSingleFormatBirtView.setImagesDirectory(generatedIpagesPath.toAbsolutePath().toString() + "/");

        // Configurers run before afterPropertiesSet so their settings are in place when the view
        // initialises.
        birtViewConfigurers.forEach(c -> c.configure(abstractSingleFormatBirtView));
        abstractSingleFormatBirtView.afterPropertiesSet();

        Map<String, String> model = new HashMap<String, String>();
        // Only the first value of a repeated parameter reaches the model, e.g. a=1&a=2 yields a=1.
        for (String name : Collections.list(request.getParameterNames())) {
            model.put(name, request.getParameter(name));
        }

        return new ModelAndView(abstractSingleFormatBirtView, model);
    }

}
