/*
 * Checks that the report path callback, given the default properties the application binds at
 * start, resolves a report name to a file in a "reports" folder of the current working directory.
 * The defaults are loaded and bound under the BIRT prefix, and only the reports directory is
 * passed on; the callback's other constructor arguments are null.
 */
package ru.ralvotec.birt.spring.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

import ru.ralvotec.birt.spring.BirtProperties;
import ru.ralvotec.common.spring.boot.env.SpringBootPropertiesLoader;

class SimpleBirtViewResourcePathPathCallbackTest {

    @Test
    void findsReportsInTheReportsFolderOfTheWorkingFolderByDefault() throws Throwable {
        // the program's defaults, as the executable war starts with them
        BirtProperties properties = Binder.get(new SpringBootPropertiesLoader().load())
                .bind(BirtProperties.PREFIX, BirtProperties.class).get();
        SimpleBirtViewResourcePathPathCallback callback = new SimpleBirtViewResourcePathPathCallback(
                null, properties.getReportsDirectory(), null, null, null, null);

        // try-with-resources closes the context even when the assertion fails.
        try (GenericApplicationContext context = new GenericApplicationContext()) {
            context.refresh();
            String path = callback.pathForReport(new MockServletContext(), context, new MockHttpServletRequest(), "hello.rptdesign");
            // getAbsolutePath resolves against the current working directory, so "hello.rptdesign"
            // is expected at <working dir>/reports/hello.rptdesign.
            assertEquals(new File("reports", "hello.rptdesign").getAbsolutePath(), path);
        }
    }
}
