/*
 * Renders a small inline report design through HtmlBirtView with a real BIRT engine. It checks
 * both the HTML output and the refusal of report paths outside the reports directory. One engine,
 * built by the engine factory against an empty Spring context, and one temporary reports directory
 * are shared by all tests and torn down after them. Each test writes its design into that
 * directory and renders it through a freshly configured view.
 */
package ru.ralvotec.birt.spring.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.report.engine.api.IReportEngine;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.util.FileSystemUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import ru.ralvotec.birt.spring.SpringBirtException;
import ru.ralvotec.birt.spring.core.BirtEngineFactory;
import ru.ralvotec.birt.spring.core.impl.SimpleRequestParameterActionHandler;

class HtmlBirtViewTest {
    /**
     * The design declares an integer parameter Year, a label and two data items. The first prints
     * "next=" and Year plus one. The second prints "spring=" and whether the report's app context
     * holds an entry named "spring". The test expects "spring=true", so the rendering must place
     * that entry.
     */
    private static final String DESIGN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<report xmlns=\"http://www.eclipse.org/birt/2005/design\" version=\"3.2.23\">\n"
            + " <parameters>\n"
            + "  <scalar-parameter name=\"Year\" id=\"2\">\n"
            + "   <property name=\"valueType\">static</property>\n"
            + "   <property name=\"dataType\">integer</property>\n"
            + "   <property name=\"paramType\">simple</property>\n"
            + "   <property name=\"controlType\">text-box</property>\n"
            + "  </scalar-parameter>\n"
            + " </parameters>\n"
            + " <body>\n"
            + "  <label id=\"3\"><text-property name=\"text\">Hello report</text-property></label>\n"
            + "  <data id=\"4\">\n"
            + "   <list-property name=\"boundDataColumns\">\n"
            + "    <structure>\n"
            + "     <property name=\"name\">next</property>\n"
            + "     <expression name=\"expression\" type=\"javascript\">\"next=\" + (params[\"Year\"].value + 1)</expression>\n"
            + "     <property name=\"dataType\">string</property>\n"
            + "    </structure>\n"
            + "   </list-property>\n"
            + "   <property name=\"resultSetColumn\">next</property>\n"
            + "  </data>\n"
            + "  <data id=\"5\">\n"
            + "   <list-property name=\"boundDataColumns\">\n"
            + "    <structure>\n"
            + "     <property name=\"name\">spring</property>\n"
            + "     <expression name=\"expression\" type=\"javascript\">\"spring=\" + (reportContext.getAppContext().get(\"spring\") != null)</expression>\n"
            + "     <property name=\"dataType\">string</property>\n"
            + "    </structure>\n"
            + "   </list-property>\n"
            + "   <property name=\"resultSetColumn\">spring</property>\n"
            + "  </data>\n"
            + " </body>\n"
            + "</report>\n";

    private static GenericApplicationContext context;
    private static BirtEngineFactory engineFactory;
    private static IReportEngine engine;

    private static Path reports;

    @BeforeAll
    static void startEngine() throws Exception {
        reports = Files.createTempDirectory("reports");
        context = new GenericApplicationContext();
        context.refresh();
        engineFactory = new BirtEngineFactory();
        engineFactory.setApplicationContext(context);
        // getObject creates the one engine that every render in this class shares; destroy in
        // stopEngine shuts it down.
        engine = engineFactory.getObject();
    }

    @AfterAll
    static void stopEngine() throws Exception {
        // Deletes the reports tree, then destroys the engine before closing the context the
        // factory was given.
        FileSystemUtils.deleteRecursively(reports);
        engineFactory.destroy();
        context.close();
    }

    /**
     * Configures a view as the application would: base URL "/birt", the reports directory as a
     * "file:" location, and images in an "images" subfolder. afterPropertiesSet runs last, once
     * every setter has been called.
     */
    private MockHttpServletResponse render(String report, Map<String, Object> model) throws Exception {
        HtmlBirtView view = new HtmlBirtView();
        view.setApplicationContext(context);
        view.setServletContext(new MockServletContext());
        view.setBirtEngine(engine);
        view.setHtmlActionHandler(new SimpleRequestParameterActionHandler(null, null));
        view.setBaseUrl("/birt");
        view.setReportsDirectory("file:" + reports);
        view.setImagesDirectory(reports.resolve("images").toString() + "/");
        view.afterPropertiesSet();

        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/birt/run");
        // The report name travels in the model under "__report". The other entries, such as Year,
        // reach the report as parameter values. The put changes the caller's map.
        model.put("__report", report);
        MockHttpServletResponse response = new MockHttpServletResponse();
        view.render(model, request, response);
        return response;
    }

    @Test
    void rendersDesignToHtmlWithParametersAndSpringContext() throws Exception {
        // Written into the shared directory so the view finds "hello.rptdesign" relative to its
        // reports directory.
        Files.write(reports.resolve("hello.rptdesign"), DESIGN.getBytes(StandardCharsets.UTF_8));
        Map<String, Object> model = new HashMap<>();
        // Passed as a string although the design declares Year an integer. The expected
        // "next=2020" (not "next=20191") shows the value is converted before the expression adds
        // 1.
        model.put("Year", "2019");

        MockHttpServletResponse response = render("hello.rptdesign", model);

        // Spaces are removed so the check holds whether the header is written as "text/html;
        // charset=UTF-8", as the view sets it, or without the space.
        assertEquals("text/html;charset=UTF-8", response.getContentType().replace(" ", ""));
        String html = response.getContentAsString();
        assertTrue(html.contains("Hello report"), html);
        assertTrue(html.contains("next=2020"), html);
        assertTrue(html.contains("spring=true"), html);
    }

    @Test
    void refusesReportOutsideReportsDirectory() {
        // "../hello.rptdesign" climbs one level above the reports directory, so the view must
        // throw SpringBirtException instead of rendering it.
        assertThrows(SpringBirtException.class, () -> render("../hello.rptdesign", new HashMap<>()));
    }
}
