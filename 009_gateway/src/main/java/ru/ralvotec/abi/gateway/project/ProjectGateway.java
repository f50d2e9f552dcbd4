/*
 * Declares project-level queries: sections, project info, resource base path, version, and a ping
 * whose response carries notifications.
 */
package ru.ralvotec.abi.gateway.project;

import java.util.List;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.project.model.StimatePingResponse;

public interface ProjectGateway {
    List<Section> getSections();

    String getProjectInfo();

    String getResourceBasePath();

    String getVersion();

    StimatePingResponse ping();
}
