/*
 * Declares operations on the settings of a named connection. Every method takes the connection
 * name first and then reads or edits that connection's users, organizations, workplaces, or
 * database and system parameters. Users can be found by integer id or by name. Users and
 * organizations are removed by id, while workplaces are added, renamed and removed by their string
 * name.
 */
package ru.ralvotec.abi.gateway.connection;

import java.util.List;

import javax.annotation.Nonnull;

import ru.ralvotec.abi.gateway.connection.model.ConnectionDbParams;
import ru.ralvotec.abi.gateway.connection.model.ConnectionOrganization;
import ru.ralvotec.abi.gateway.connection.model.ConnectionSysParams;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;

/**
 * Управление настройками подключения.
 */
public interface ConnectionConfigGateway {
    public List<ConnectionUser> getUsers(@Nonnull String connectionName);
    public ConnectionUser findUserById(@Nonnull String connectionName, int id);
    public ConnectionUser findUserByName(String connectionName, String russName);
    public ConnectionUser addUser(@Nonnull String connectionName, ConnectionUser user);
    public void removeUser(@Nonnull String connectionName, int id);
    public void updateUser(@Nonnull String connectionName, ConnectionUser user);
    public ConnectionDbParams getConnectionDbParams(String connectionName);
    public ConnectionSysParams getConnectionSysParams(String connectionName);
    public List<ConnectionOrganization> getOrganizations(String connectionName);
    public ConnectionOrganization addOrganization(String connectionName, ConnectionOrganization org);
    public void removeOrganization(String connectionName, int id);
    public void updateOrganization(String connectionName, ConnectionOrganization org);
    public List<String> getWorkplaces(String connectionName);
    public void addWorkplace(String connectionName, String workplace);
    public void removeWorkplace(String connectionName, String workplace);
    /**
     * The connection is chosen by connectionName, as in the other methods; oldName is the current
     * workplace name and newName replaces it.
     */
    public void renameWorkplace(String connectionName, String oldName, String newName);
    /**
     * Returns the main configuration named in the parameters of the connection.
     */
    public String getBasicConfiguration(String connectionName);
}
