/*
 * Holds the current user's id and name together with their WorkspaceUserDetails, and is read from
 * and written to JSON through the annotated constructor. The super-user and read-only checks pass
 * through to the details and return false when details is null.
 */
package ru.ralvotec.abi.modules.security.context;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class SecurityContext implements Serializable {

    private static final long serialVersionUID = 1L;
    private Integer userId;
    private String userName;
    /**
     * Only the no-arg constructor keeps this empty default; the JSON constructor overwrites it,
     * possibly with null.
     */
    private WorkspaceUserDetails details = WorkspaceUserDetails.create();

    /**
     * There are no setters for userId and userName, so this constructor is the only place they are
     * set.
     */
    @JsonCreator
    public SecurityContext(
            @JsonProperty("userId") Integer userId,
            @JsonProperty("userName") String userName,
            @JsonProperty("details") WorkspaceUserDetails details) {
        this.userId = userId;
        this.userName = userName;
        this.details = details;
    }

    public SecurityContext() {
    }

    public Integer getUserId() {
        return userId;
    }


    public String getUserName() {
        return userName;
    }

    public WorkspaceUserDetails getDetails() {
        return details;
    }

    public void setDetails(WorkspaceUserDetails details) {
        this.details = details;
    }

    @JsonIgnore
    public boolean isSuperUser() {
        return details != null && details.isSuperUser();
    }

    @JsonIgnore
    public boolean isReadonlyUser() {
        return details != null && details.isReadonlyUser();
    }
}
