/*
 * Mutable bean that describes a repository: a URL, one current revision and a list of head
 * revisions, each held as a RevisionDto. It has no logic, and the getters return the stored
 * references exactly as they were set.
 */
package ru.ralvotec.abi.modules.stimate.config.dto;

import java.util.List;

public class RepositoryState {
    private String url;
    private RevisionDto revision;
    private List<RevisionDto> headRevisions;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public RevisionDto getRevision() {
        return revision;
    }

    public void setRevision(RevisionDto revision) {
        this.revision = revision;
    }

    public List<RevisionDto> getHeadRevisions() {
        return headRevisions;
    }

    public void setHeadRevisions(List<RevisionDto> headRevisions) {
        this.headRevisions = headRevisions;
    }
}
