/*
 * Defines how one connection settings set is edited: users, organizations, workplaces, and
 * database and system parameters, with getResource returning the current content as a readable
 * resource. Users and organizations are removed by integer id, and workplaces are added, renamed
 * and removed by name. isModified tells whether edits changed the content since the last
 * resetModified.
 */
package ru.ralvotec.abi.gateway.connection;

import java.util.List;

import ru.ralvotec.abi.gateway.connection.model.ConnectionDbParam;
import ru.ralvotec.abi.gateway.connection.model.ConnectionDbParams;
import ru.ralvotec.abi.gateway.connection.model.ConnectionOrganization;
import ru.ralvotec.abi.gateway.connection.model.ConnectionSysParam;
import ru.ralvotec.abi.gateway.connection.model.ConnectionSysParams;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;

public interface ConnectionConfig {
    public List<ConnectionUser> getUsers();
    ConnectionUser addUser(ConnectionUser user);
    void removeUser(int id);
    void updateUser(ConnectionUser user);
    public ConnectionDbParams getDbParams();
    public ConnectionConfigResource getResource();
    public ConnectionSysParams getParams();
    void updateConnectionSysParam(ConnectionSysParam param);
    public List<ConnectionOrganization> getOrganizations();
    ConnectionOrganization addOrganization(ConnectionOrganization organization);
    void updateOrganization(ConnectionOrganization organization);
    void removeOrganization(int id);
    List<String> getWorkplaces();
    void addWorkplace(String workplace);
    void renameWorkplace(String oldName, String newName);
    void removeWorkplace(String workplace);
    boolean isModified();
    void resetModified();
	void updateConnectionDbParam(ConnectionDbParam param);
}
