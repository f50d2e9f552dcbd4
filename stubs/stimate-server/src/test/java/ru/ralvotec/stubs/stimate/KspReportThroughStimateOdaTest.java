package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.util.FileSystemUtils;

import ru.ralvotec.abi.gateway.impl.com.async.StimateCallbackResponseHandler;
import ru.ralvotec.abi.gateway.impl.com.dispatcher.DispatchGatewayManager;
import ru.ralvotec.abi.gateway.impl.com.programs.ComProgramsGateway;
import ru.ralvotec.abi.gateway.impl.com.security.ComSecurityGateway;
import ru.ralvotec.birt.spring.core.BirtEngineFactory;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.birt.spring.core.impl.SimpleRequestParameterActionHandler;
import ru.ralvotec.birt.spring.web.HtmlBirtView;

/**
 * The example work plan design of 020_birt/reports rendered as /birt/run renders it: its event handler reads the
 * data set "Данные" through the Stimate ODA driver, the program's gateways and the stand-in's ABL program 101.
 */
class KspReportThroughStimateOdaTest {

    private StimateServer server;
    private GenericApplicationContext context;
    private BirtEngineFactory engineFactory;
    private Path images;

    @BeforeEach
    void start() throws Exception {
        server = new StimateServer(StimateData.load());
        server.start(0);
        // the gateway beans as the program wires them: gw-com-context.xml and the scanned gateways
        context = new GenericApplicationContext();
        Map<String, Object> settings = new HashMap<>();
        settings.put("abi.gw.http.host", "127.0.0.1");
        settings.put("abi.gw.http.port", server.getPort());
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", settings));
        DispatchGatewayManager.start(context.getEnvironment());
        new XmlBeanDefinitionReader(context).loadBeanDefinitions("classpath:gw-com-context.xml");
        new ClassPathBeanDefinitionScanner(context).scan(StimateCallbackResponseHandler.class.getPackage().getName());
        context.registerBean(DeferredFilesManager.class);
        context.registerBean(ComSecurityGateway.class);
        context.registerBean(ComProgramsGateway.class);
        context.refresh();
        engineFactory = new BirtEngineFactory();
        engineFactory.setApplicationContext(context);
        images = Files.createTempDirectory("report-images");
    }

    @AfterEach
    void stop() throws Exception {
        engineFactory.destroy();
        context.close();
        DispatchGatewayManager.stop();
        server.stop();
        FileSystemUtils.deleteRecursively(images);
    }

    @Test
    void workPlanGroupsTheRowsOfItsPlanByTargetObjectAndQuestion() throws Exception {
        HtmlBirtView view = new HtmlBirtView();
        view.setApplicationContext(context);
        view.setServletContext(new MockServletContext());
        view.setBirtEngine(engineFactory.getObject());
        view.setHtmlActionHandler(new SimpleRequestParameterActionHandler(null, null));
        view.setBaseUrl("/birt");
        view.setReportsDirectory("file:" + Paths.get("../../020_birt/reports").toAbsolutePath().normalize());
        view.setImagesDirectory(images + "/");
        view.afterPropertiesSet();
        Map<String, Object> model = new HashMap<>();
        model.put("__report", "ksp-work-plan.rptdesign");
        model.put("RecordId", "1");
        MockHttpServletResponse response = new MockHttpServletResponse();
        view.render(model, new MockHttpServletRequest("GET", "/birt/run"), response);

        String html = response.getContentAsString();
        assertTrue(html.contains("Цель 1. Проверка целевого использования субсидий"), html);
        assertTrue(html.contains("Цель 2. Оценка эффективности закупок"), html);
        assertTrue(html.contains("2. Учет основных средств"), html);
        // the plan's criteria of its first target, one per line
        assertTrue(html.contains("Расходы соответствуют целям субсидии;"), html);
        // the object spans the rows of its three procedures, the question those of its two
        assertEquals(1, html.split("rowspan=\"3\"", -1).length - 1, html);
        assertTrue(html.contains("rowspan=\"2\""), html);
        // the rows of another plan stay out
        assertFalse(html.contains("Проверка бюджетной отчетности"), html);
    }
}
