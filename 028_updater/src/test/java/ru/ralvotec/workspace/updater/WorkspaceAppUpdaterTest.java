/*
 * Runs the updater against a Maven layout in a temporary folder reached through a "file:" URL.
 * setUp writes a maven-metadata.xml that lists five versions of ru.ralvotec.abi:abi, but it puts a
 * war and a build-info file under 1.0.1 only. It also points the local-repository system property
 * into the same folder, and tearDown clears that property and deletes the folder. Each test builds
 * its updaters through a helper that sets the Dev channel and the war extension and describes the
 * running build by its version alone.
 */
package ru.ralvotec.workspace.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.eclipse.aether.version.Version;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

import ru.ralvotec.abi.common.util.BuildInfo;
import ru.ralvotec.workspace.updater.model.UpdatesChannel;

/**
 * The updater against a Maven repository folder on this machine (a "file:" URL).
 */
class WorkspaceAppUpdaterTest {

    /**
     * Set for each test to a folder inside the temp directory and cleared afterwards, so the value
     * does not carry over into other tests.
     */
    private static final String LOCAL_REPOSITORY_PROPERTY = "workspace.updater.maven.local";

    private Path tmp;

    private Path artifactDir;

    @BeforeEach
    void setUp() throws IOException {
        tmp = Files.createTempDirectory("updater-test");
        System.setProperty(LOCAL_REPOSITORY_PROPERTY, tmp.resolve("local").toString());
        // the Dev channel reads <base url>content/groups/public/
        artifactDir = tmp.resolve("nexus/content/groups/public/ru/ralvotec/abi/abi");
        // Already in ascending order; the listing test expects getVersions to return exactly this
        // sequence, with 1.0.1 at index 1.
        String[] versions = { "1.0.0", "1.0.1", "1.0.2-SNAPSHOT", "1.0.3-SNAPSHOT", "1.1.0" };
        StringBuilder metadata = new StringBuilder("<metadata><groupId>ru.ralvotec.abi</groupId><artifactId>abi</artifactId><versioning><versions>");
        for (String version : versions) {
            metadata.append("<version>").append(version).append("</version>");
        }
        metadata.append("</versions></versioning></metadata>");
        write(artifactDir.resolve("maven-metadata.xml"), metadata.toString());
        // Only 1.0.1 gets artifact files; the other versions exist in the metadata alone, which is
        // enough for listing and choosing versions but not for downloading.
        write(artifactDir.resolve("1.0.1/abi-1.0.1.war"), "war 1.0.1");
        write(artifactDir.resolve("1.0.1/abi-1.0.1-buildinfo.properties"),
                "group=ru.ralvotec.abi\nname=abi\nversion=1.0.1\ntimestamp.utc=20261201120000\n");
    }

    @AfterEach
    void tearDown() throws IOException {
        System.clearProperty(LOCAL_REPOSITORY_PROPERTY);
        FileSystemUtils.deleteRecursively(tmp);
    }

    private static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    private WorkspaceAppUpdater updater(String currentVersion) {
        WorkspaceUpdaterConfigurationProperties properties = new WorkspaceUpdaterConfigurationProperties();
        // The nexus folder exists after setUp, so Path.toUri ends the URI with a slash, and
        // "content/groups/public/" appended to it reaches the folder written above.
        properties.setMavenBaseUrl(tmp.resolve("nexus").toUri().toString());
        properties.setChannel(UpdatesChannel.Dev);
        properties.setAppExtension("war");
        Properties buildInfo = new Properties();
        buildInfo.setProperty("group", "ru.ralvotec.abi");
        buildInfo.setProperty("name", "abi");
        buildInfo.setProperty("version", currentVersion);
        // Differs from the timestamp in the 1.0.1 build info, so the expected getBuildInfo string
        // can only come from the repository file.
        buildInfo.setProperty("timestamp.utc", "20261101000000");
        return new WorkspaceAppUpdater(properties, new BuildInfo(buildInfo));
    }

    @Test
    void readsVersionsAndFetchesTheApplicationOfOne() throws IOException {
        WorkspaceAppUpdater updater = updater("1.0.0");

        List<String> versions = updater.getVersions().stream().map(Version::toString).collect(Collectors.toList());
        assertEquals(List.of("1.0.0", "1.0.1", "1.0.2-SNAPSHOT", "1.0.3-SNAPSHOT", "1.1.0"), versions);

        // Index 1 is 1.0.1, the only version with a war that can be fetched.
        Version version = updater.getVersions().get(1);
        assertArrayEquals("war 1.0.1".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(updater.getFile(version).toPath()));
        assertEquals("abi-1.0.1-20261201120000", updater.getBuildInfo("1.0.1"));
    }

    @Test
    void autoupdateStaysWithinTheMinorVersion() {
        // a release takes the newest release before the next minor version, never a snapshot
        assertEquals("1.0.1", updater("1.0.0").getAutoupdateVersion().toString());
        // 1.0.1 is already the newest release below 1.1.0, so no autoupdate is offered.
        assertNull(updater("1.0.1").getAutoupdateVersion());
        // a snapshot build also takes snapshots when no newer release exists
        assertEquals("1.0.3-SNAPSHOT", updater("1.0.2-SNAPSHOT").getAutoupdateVersion().toString());
        // 1.1.0 is the highest listed version, so no update versions remain.
        assertTrue(updater("1.1.0").getUpdateVersions().isEmpty());
    }
}
