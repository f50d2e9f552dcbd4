/*
 * Runs the console tool's "export user" command. It checks that the written file is a preferences
 * XML document holding a key just put into the JCP class's user preferences.
 */
package ru.ZalteVio.JCP.pref;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import ru.ZalteVio.JCP.JCP;

class ConsoleConfigTest {

    @Test
    void exportsUserSettingsToFile() throws Exception {
        // A key with a test-specific name gives the export a known entry to find; the finally
        // block removes it again.
        JCPPref.getUser(JCP.class).put("ConsoleConfigTest_key", "value");
        Path out = Files.createTempFile("jcp", ".xml");
        try {
            ConsoleConfig.main(new String[] {"export", "user", out.toString()});

            String xml = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
            // The message argument prints the whole file if the assertion fails.
            assertTrue(xml.contains("<!DOCTYPE preferences"), xml);
            assertTrue(xml.contains("ConsoleConfigTest_key"), xml);
        } finally {
            Files.delete(out);
            JCPPref.getUser(JCP.class).remove("ConsoleConfigTest_key");
        }
    }
}
