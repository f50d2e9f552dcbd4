/*
 * Finds the file path of the jar or war archive this class was loaded from, or returns null when
 * no archive path is found.
 */
package ru.ralvotec.workspace.updater;

import java.io.File;
import java.net.URI;
import java.net.URL;

public class WorkspaceUpdaterUtils {

    public static String getApplicationFilePath() {

        URL resource = WorkspaceUpdaterUtils.class.getResource(WorkspaceUpdaterUtils.class.getSimpleName() + ".class");

        // A class loaded from an archive has a jar URL. Any other protocol, such as file for a
        // classes directory, gives null.
        if (!"jar".equals(resource.getProtocol())) {
            return null;
        }

        String path = resource.getFile();
        // getFile of jar:file:/opt/app.war!/x gives file:/opt/app.war!/x. The text before the
        // exclamation mark is the archive path, and an escape such as %20 decodes to a space.
        int idx = path.indexOf('!');
        if (idx == -1) {
            return null;
        }

        // remove file: prefix and decode the escaped path
        return new File(URI.create(path.substring(path.startsWith("file:") ? 5 : 0, idx)).getSchemeSpecificPart()).getAbsolutePath();

    }
}
