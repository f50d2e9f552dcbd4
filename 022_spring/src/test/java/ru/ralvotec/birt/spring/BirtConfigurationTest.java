/*
 * Checks that the resource handlers registered by the BIRT configuration serve files from the
 * "images" folder of the reports directory under the "/birt/images/" URL path. The test builds the
 * configuration by hand with temporary reports and working directories and lets it register into a
 * resource registry. It then resolves the handler for one request and runs it as the dispatcher
 * would, interceptors first.
 */
package ru.ralvotec.birt.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;

class BirtConfigurationTest {

    @Test
    void servesTheImagesOfTheReportsDirectory() throws Exception {
        Path reports = Files.createTempDirectory("reports");
        Path working = Files.createTempDirectory("birt");
        try {
            Files.createDirectories(reports.resolve("images"));
            // The content "logo" is what the response body is compared with at the end.
            Files.write(reports.resolve("images/logo.txt"), "logo".getBytes(StandardCharsets.UTF_8));
            BirtProperties properties = new BirtProperties();
            // The directory is given as a Spring resource location with the "file:" prefix, so it
            // points at the file system.
            properties.setReportsDirectory("file:" + reports.toAbsolutePath());
            properties.setWorkingDir(working.toAbsolutePath().toString());
            BirtConfiguration configuration = new BirtConfiguration();
            // The configuration reads its properties from a field that is normally injected, so
            // the test sets that field directly.
            ReflectionTestUtils.setField(configuration, "birtProperties", properties);

            // An empty refreshed context is enough for the registry and the handler mapping; no
            // beans are needed.
            GenericApplicationContext context = new GenericApplicationContext();
            context.refresh();
            MockServletContext servletContext = new MockServletContext();
            SimpleUrlHandlerMapping[] mapping = new SimpleUrlHandlerMapping[1];
            // getHandlerMapping is protected, so an anonymous subclass calls it from its
            // initializer. The one-element array carries the result out, because a local variable
            // captured by an inner class must be effectively final.
            new ResourceHandlerRegistry(context, servletContext) {
                {
                    configuration.addResourceHandlers(this);
                    mapping[0] = (SimpleUrlHandlerMapping) getHandlerMapping();
                }
            };
            // The mapping registers its URL handlers when it receives the application context;
            // without this call getHandler would find nothing.
            mapping[0].setApplicationContext(context);

            MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/birt/images/logo.txt");
            HandlerExecutionChain chain = mapping[0].getHandler(request);
            assertNotNull(chain);
            MockHttpServletResponse response = new MockHttpServletResponse();
            // Runs the chain's interceptors before the handler, as the dispatcher does, because
            // they set request attributes such as the path within the mapping, which the resource
            // handler uses to locate the file.
            for (HandlerInterceptor interceptor : chain.getInterceptors()) {
                interceptor.preHandle(request, response, chain.getHandler());
            }
            ((HttpRequestHandler) chain.getHandler()).handleRequest(request, response);

            // A 200 with body "logo" shows that "/birt/images/logo.txt" resolved to
            // images/logo.txt under the temporary reports directory.
            assertEquals(200, response.getStatus());
            assertEquals("logo", response.getContentAsString());
            context.close();
        } finally {
            // Deletes both temporary trees even when an assertion fails.
            FileSystemUtils.deleteRecursively(reports);
            FileSystemUtils.deleteRecursively(working);
        }
    }
}
