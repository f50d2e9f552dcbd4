/*
 * Checks that getApplicationFilePath reports the plain file path of the archive its class was
 * loaded from, even when the folder name contains a space and Cyrillic letters. The test writes a
 * war holding only the compiled WorkspaceUpdaterUtils class and loads that class from it through
 * an isolated class loader. It calls the method by reflection and deletes the temp folder in
 * finally.
 */
package ru.ralvotec.workspace.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

/**
 * The path of the archive the updater runs from, which the update command backs up and names in its copy instruction.
 */
class WorkspaceUpdaterUtilsTest {

    @Test
    void archiveInFolderWithSpaceAndCyrillicNameIsFound() throws Exception {
        Path tmp = Files.createTempDirectory("updater-utils-test");
        try {
            Path war = tmp.resolve("Программа abi").resolve("abi.war");
            Files.createDirectories(war.getParent());
            // Resource name of the class file, for example
            // ru/ralvotec/workspace/updater/WorkspaceUpdaterUtils.class, copied byte for byte from
            // the test classpath.
            String entry = WorkspaceUpdaterUtils.class.getName().replace('.', '/') + ".class";
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(war));
                    InputStream in = WorkspaceUpdaterUtils.class.getResourceAsStream("/" + entry)) {
                out.putNextEntry(new JarEntry(entry));
                in.transferTo(out);
            }
            // With the platform loader as parent, the application classpath is not visible, so the
            // class must be loaded from the war rather than from the build output.
            try (URLClassLoader loader = new URLClassLoader(new URL[] { war.toUri().toURL() }, ClassLoader.getPlatformClassLoader())) {
                Class<?> utils = loader.loadClass(WorkspaceUpdaterUtils.class.getName());
                // Reflection is needed because this Class is a different one from the class
                // compiled into the test; the method is static, so the target is null.
                assertEquals(war.toAbsolutePath().toString(), utils.getMethod("getApplicationFilePath").invoke(null));
            }
        } finally {
            FileSystemUtils.deleteRecursively(tmp);
        }
    }
}
