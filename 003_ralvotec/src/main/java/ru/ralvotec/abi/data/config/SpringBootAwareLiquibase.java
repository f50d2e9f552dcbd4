/*
 * Extends SpringLiquibase to supply its own resource opener and to delete temporary Liquibase
 * files once a migration run ends. createResourceOpener keeps the opener it builds in a field.
 * afterPropertiesSet runs the migration and then, even if it fails, has that opener delete files
 * registered for deletion on JVM exit whose names start with liquibase-unzip, and then clears the
 * field. The cleanup reads the JDK's internal DeleteOnExitHook file list by reflection; reflection
 * errors it catches are only logged as a warning.
 */
package ru.ralvotec.abi.data.config;

import java.io.File;
import java.lang.reflect.Field;

import liquibase.exception.LiquibaseException;
import liquibase.integration.spring.SpringLiquibase;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpringBootAwareLiquibase extends SpringLiquibase {
    private static final Logger log = LoggerFactory.getLogger(SpringBootAwareLiquibase.class);
    /**
     * Set by createResourceOpener and cleared after cleanup, so it holds the opener of the run in
     * progress.
     */
    private SpringBootAwareResourceOpener resourceOpener;

    public class SpringBootAwareResourceOpener extends SpringResourceOpener {
        private static final String LIQUIBASE_TMP_DIR_PREFIX = "liquibase-unzip";

        public SpringBootAwareResourceOpener(String parentFile) {
            super(parentFile);
        }

        public boolean isPrefixPresent(String file) {
            if (file == null) {
                return false;
            }

            // True only for names starting with classpath, file:, url: or jar:file:; for example
            // "classpath:db/changelog.xml" is true, and "db/changelog.xml" and null are false.
            if (!file.startsWith("classpath") && !file.startsWith("file:") && !file.startsWith("url:") && !file
                    .startsWith("jar:file:")) {
                return false;
            }

            return true;
        }


        void cleanup() {
            // Deletes Liquibase temp files that are registered in the JVM's delete-on-exit list
            log.debug("Removing Liquibase temporary files...");

            Class<?> deleteOnExitHook;
            try {
                deleteOnExitHook = Class.forName("java.io.DeleteOnExitHook");

                final Field filesField = deleteOnExitHook.getDeclaredField("files");

                if (filesField != null) {
                    filesField.setAccessible(true);
                    // files is a static field, so the argument passed to get is ignored.
                    final Iterable<String> files = (Iterable<String>) filesField.get(deleteOnExitHook);

                    if (files != null) {
                        for (String fileName : files) {
                            final File file = new File(fileName);
                            // Only existing entries whose own name carries the prefix are removed;
                            // deleteQuietly also removes directories recursively and ignores
                            // delete errors.
                            if (file.exists() && file.getName().startsWith(LIQUIBASE_TMP_DIR_PREFIX)) {
                                log.debug("Removing [{}]...", file.getAbsolutePath());
                                FileUtils.deleteQuietly(file);
                            }
                        }
                    }
                }
            } catch (ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                // Errors are logged and not rethrown, so cleanup does not change the result of the
                // migration.
                log.warn("Error while removing temporary Liquibase files", e);
            }
        }
    }

    @Override
    public void afterPropertiesSet() throws LiquibaseException {
        // finally runs cleanup even when the migration throws; clearing the field keeps a later
        // call from reusing this opener.
        try {
            super.afterPropertiesSet();
        } finally {
            if (resourceOpener != null) {
                resourceOpener.cleanup();
                resourceOpener = null;
            }
        }
    }

    /**
     * Rooted at the configured change log and kept in the field so afterPropertiesSet can clean up
     * after the run.
     */
    protected SpringResourceOpener createResourceOpener() {
        resourceOpener = new SpringBootAwareResourceOpener(getChangeLog());

        return resourceOpener;
    }
}
