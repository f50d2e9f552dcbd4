/*
 * Queries a Maven repository for the versions and artifacts of the running application, whose
 * group, name, version and build timestamp come from BuildInfo. The constructor fixes the
 * group:name prefix, the archive extension and a repository factory built from the configured base
 * URL and channel. Each query builds coordinate strings from these, opens a new Aether repository
 * system and session, and resolves against one remote repository. Resolution and read failures are
 * rethrown as WorkspaceUpdaterException. The current version, held as VersionData, is both the
 * lower bound when searching for newer versions and the version used for snapshot checks.
 */
package ru.ralvotec.workspace.updater;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.ArtifactResolutionException;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.VersionRangeRequest;
import org.eclipse.aether.resolution.VersionRangeResolutionException;
import org.eclipse.aether.resolution.VersionRangeResult;
import org.eclipse.aether.resolution.VersionRequest;
import org.eclipse.aether.resolution.VersionResolutionException;
import org.eclipse.aether.resolution.VersionResult;
import org.eclipse.aether.util.version.GenericVersionScheme;
import org.eclipse.aether.version.InvalidVersionSpecificationException;
import org.eclipse.aether.version.Version;
import org.eclipse.aether.version.VersionScheme;

import ru.ralvotec.abi.common.util.BuildInfo;
import ru.ralvotec.workspace.updater.maven.Maven;
import ru.ralvotec.workspace.updater.services.MavenRemoteRepostoriesFactory;

public class WorkspaceAppUpdater {

    /**
     * Metadata of the running build; hasUpdatedSnapshot compares its timestamp with the
     * repository's.
     */
    private final BuildInfo buildInfo;

    private final String group;
    private final String name;
    private final MavenRemoteRepostoriesFactory repostoriesFactory;
    private final String extension;

    /**
     * Prefix of every coordinate string: group a.b and name app give a.b:app.
     */
    private String groupAndName;
    private VersionData version;

    /**
     * Parses version strings into Aether Version objects so they compare like resolved versions.
     */
    private VersionScheme versionScheme = new GenericVersionScheme();

    public WorkspaceAppUpdater(WorkspaceUpdaterConfigurationProperties properties) {
        // Uses the build metadata of the running application.
        this(properties, BuildInfo.get());
    }

    public WorkspaceAppUpdater(WorkspaceUpdaterConfigurationProperties properties, BuildInfo buildInfo) {
        this.buildInfo = buildInfo;
        group = buildInfo.getGroup();
        name = buildInfo.getName();
        version = new VersionData(buildInfo.getVersion());

        groupAndName = group + ":" + name;

        // An explicit appExtension wins. Otherwise the extension of the archive this code runs
        // from is used, so /opt/app.jar gives jar. When no archive path is found, the extension is
        // war.
        if (!Strings.isNullOrEmpty(properties.getAppExtension())) {
            extension = properties.getAppExtension();
        } else {
            String applicationFilePath = WorkspaceUpdaterUtils.getApplicationFilePath();
            extension = applicationFilePath != null ? FilenameUtils.getExtension(applicationFilePath) : "war";
        }

        repostoriesFactory = new MavenRemoteRepostoriesFactory(properties.getMavenBaseUrl(), properties.getChannel());
    }

    /**
     * Lists every version of the application in the repository, because the range [0,) has no
     * upper bound.
     */
    public List<Version> getVersions() {

        RepositorySystem system = Maven.newRepositorySystem();
        RepositorySystemSession session = Maven.newRepositorySystemSession(system);

        // get the version range
        Artifact artifact = new DefaultArtifact(groupAndName + ":" + "[0,)");
        VersionRangeRequest versionRangeRequest = new VersionRangeRequest();
        versionRangeRequest.setArtifact(artifact);
        versionRangeRequest.setRepositories(Arrays.asList(repostoriesFactory.createRemoteRepository()));

        try {
            VersionRangeResult versionRangeResult = system.resolveVersionRange(session, versionRangeRequest);
            return versionRangeResult.getVersions();
        } catch (VersionRangeResolutionException e) {
            throw new WorkspaceUpdaterException("Error while getting versions list for " + groupAndName, e);
        }
    }

    public String getGroupAndName() {
        return groupAndName;
    }

    // is passed version the current version
    public boolean isCurrentVersion(String version) {
        // Compares with the full version text, so 1.6.3 does not match a running 1.6.3-SNAPSHOT.
        return version.equals(this.version.toString());
    }

    public boolean isSnapshot() {
        return version.isSnapshot();
    }

    // is current snapshot updated
    public boolean hasUpdatedSnapshot() {
        // find snapshot artifact
        Artifact artifact = getArtifactForCurrentVersion(":properties:buildinfo");
        // The coordinates group:name:properties:buildinfo:version select the file with extension
        // properties and classifier buildinfo for the current version. Resolution yields a local
        // copy of that file.
        File buildPropertiesFile = artifact.getFile();
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(buildPropertiesFile)) {
            properties.load(in);
        } catch (IOException e) {
            throw new WorkspaceUpdaterException("Error while loading build properties artifact " + artifact, e);
        }

        String timestampUtc = properties.getProperty("timestamp.utc");

        // The timestamps are compared as strings, so true means the repository's timestamp sorts
        // after the running build's timestamp.
        return buildInfo.getTimestampUtc().compareTo(timestampUtc) < 0;
    }

    // get snapshot file
    public File getLatestSnapshotFile() {
        // Resolves the application archive (for example the war) for the current version and
        // returns its local file.
        Artifact artifact = getArtifactForCurrentVersion(":" + extension);
        return artifact.getFile();
    }

    // Returns file for passed version
    public File getFile(Version version) {
        // Resolves the application archive of any given version and returns its local file.
        Artifact artifact = getApplicationArtifact(version.toString());
        return artifact.getFile();
    }

    // get minor version for updates
    // 1.6.1 --> 1.7.0-SNAPSHOT
    // 1.6.3-SNAPSHOT --> 1.7.0-SNAPSHOT
    public Version getAutoupdateVersion() {

        // Worked example: for 1.6.1, next is 7 and to is 1.7.0-SNAPSHOT. The exclusive range
        // (1.6.1,1.7.0-SNAPSHOT) then covers the 1.6.x versions above 1.6.1 but no 1.7 version.
        int next = version.getMinorAsint() + 1;
        String to = version.getMajor() + "." + next + ".0-SNAPSHOT";

        List<Version> versions = getVersions(groupAndName + ":(" + version + "," + to + ")");
        // Aether returns range results in ascending order, so the last element of a list is the
        // newest match.
        if (versions.isEmpty()) {
            return null;
        } else {
            // get latest release
            List<Version> releases = versions.stream().filter(v -> !v.toString().endsWith("-SNAPSHOT"))
                    .collect(Collectors.toList());
            // A release is preferred over any snapshot, even when a newer snapshot exists.
            if (!releases.isEmpty()) {
                return releases.get(releases.size() - 1);
            }

            // get snapshots only for snapshot version
            if (isSnapshot()) {
                // Snapshot builds are offered only to an instance that itself runs a snapshot. A
                // release instance with only snapshots available gets null.
                return versions.get(versions.size() - 1);
            }

            return null;
        }
    }

    public Version getCurrentVersion() {
        try {
            // Lets callers compare the running version with resolved Version objects under the
            // same generic scheme.
            return versionScheme.parseVersion(version.toString());
        } catch (InvalidVersionSpecificationException e) {
            throw new WorkspaceUpdaterException("Error while parsing version " + version, e);
        }
    }

    public String getBuildInfo(String version) {
        // Reads the same properties file with classifier buildinfo that hasUpdatedSnapshot reads,
        // but for any version. The result is rendered through BuildInfo.asString.
        String coordinates = groupAndName + ":properties:buildinfo:" + version;
        Artifact artifact = getArtifactInternal(coordinates);
        // A null artifact gives a null result instead of an exception.
        if (artifact == null) {
            return null;
        }
        File file = artifact.getFile();
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new WorkspaceUpdaterException("Error while readin build.info fot artifact [" + coordinates + "]", e);
        }
        return new BuildInfo(properties).asString();
    }

    public List<Version> getUpdateVersions() {
        // An open-ended exclusive range, for example (1.6.1,), matches every version above the
        // current one.
        return getVersions(groupAndName + ":(" + version + ",)");
    }

    public Artifact getApplicationArtifact(String version) {
        // The coordinates take the form group:name:extension:version.
        return getArtifactInternal(groupAndName + ":" + extension + ":" + version);
    }

    public String getApplicationDownloadUrl(String version) {
        // Resolves the version first, so that a snapshot version maps to the concrete file version
        // the repository holds.
        RepositorySystem system = Maven.newRepositorySystem();
        RepositorySystemSession session = Maven.newRepositorySystemSession(system);
        Artifact artifact = new DefaultArtifact(groupAndName + ":" + extension + ":" + version);

        VersionRequest versionRequest = new VersionRequest(artifact,
                Arrays.asList(repostoriesFactory.createRemoteRepository()), null);
        versionRequest.setArtifact(artifact);

        VersionResult res = null;
        try {
            res = system.resolveVersion(session, versionRequest);
        } catch (VersionResolutionException e) {
            throw new WorkspaceUpdaterException("Error occured while resolving version of artifact " + artifact, e);
        }

        // Builds the Maven layout path: group a.b and name app give the repository URL plus
        // a/b/app/<version>/app-<resolved>.<extension>. No separator is added after the repository
        // URL.
        String url = repostoriesFactory.createRemoteRepository().getUrl();
        url += groupAndName.replaceAll("[\\.:]", "/");
        url += "/";
        url += version;
        url += "/";
        url += name + "-" + res.getVersion() + "." + extension;

        return url;
    }

    /**
     * Returns the versions matching a range embedded in the coordinates, such as a.b:app:(1.6.1,).
     * The error message names only the group and name.
     */
    private List<Version> getVersions(String coordinates) {
        RepositorySystem system = Maven.newRepositorySystem();
        RepositorySystemSession session = Maven.newRepositorySystemSession(system);

        // get the version range
        
        Artifact artifact = new DefaultArtifact(coordinates);
        VersionRangeRequest versionRangeRequest = new VersionRangeRequest();
        versionRangeRequest.setArtifact(artifact);
        versionRangeRequest.setRepositories(Arrays.asList(repostoriesFactory.createRemoteRepository()));

        try {
            VersionRangeResult versionRangeResult = system.resolveVersionRange(session, versionRangeRequest);
            return versionRangeResult.getVersions();
        } catch (VersionRangeResolutionException e) {
            throw new WorkspaceUpdaterException("Error while getting versions list for " + groupAndName, e);
        }

    }

    /**
     * The argument must start with a colon, as in :war or :properties:buildinfo, because it is
     * appended directly to group:name.
     */
    private Artifact getArtifactForCurrentVersion(String extensionAndClassifier) {
        return getArtifactInternal(groupAndName + extensionAndClassifier + ":" + version);
    }

    /**
     * Resolves one artifact against the single remote repository. The returned artifact carries
     * the resolved local file.
     */
    private Artifact getArtifactInternal(String coordinates) {
        RepositorySystem system = Maven.newRepositorySystem();
        RepositorySystemSession session = Maven.newRepositorySystemSession(system);

        Artifact artifact = new DefaultArtifact(coordinates);

        ArtifactRequest req = new ArtifactRequest(artifact,
                Arrays.asList(repostoriesFactory.createRemoteRepository()), null);

        ArtifactResult res;
        try {
            res = system.resolveArtifact(session, req);
        } catch (ArtifactResolutionException e) {
            throw new WorkspaceUpdaterException("Error while getting artifact " + req, e);
        }
        artifact = res.getArtifact();
        return artifact;
    }

}
