/*
 * Exposes department operations to the GWT client as a Spring service, passing each call unchanged
 * to DepartmentsGateway and returning its result. These operations cover linked users, history,
 * grade date settings, filtering, favourites and groups. No state is held here; every result comes
 * from the gateway.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.server;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.departments.DepartmentsGateway;
import ru.ralvotec.abi.gateway.departments.model.DepartmentFilter;
import ru.ralvotec.abi.gateway.departments.model.DepartmentHistory;
import ru.ralvotec.abi.gateway.departments.model.DepartmentUser;
import ru.ralvotec.abi.gateway.departments.model.DepartmentsGroupsResult;
import ru.ralvotec.abi.gateway.departments.model.DepartmentsTableMetadata;
import ru.ralvotec.abi.gateway.departments.model.FavoriteKind;
import ru.ralvotec.abi.gateway.departments.model.GradeValues;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.DepartmentsRpc;

@Service
public class DepartmentsRpcImpl implements DepartmentsRpc {

    /**
     * Package-private and field-injected, so it is set only when Spring builds the bean.
     */
    @Autowired
    DepartmentsGateway gateway;

    @Override
    public DepartmentUser[] getUsers(int departmentId) {
        return gateway.getUsers(departmentId);
    }

    /**
     * The linked flag chooses the direction: true links the user to the department and false
     * unlinks it.
     */
    @Override
    public void setUserLinked(int departmentId, int userId, boolean linked) {
        gateway.setUserLinked(departmentId, userId, linked);
    }

    @Override
    public DepartmentHistory getDepartmentHistory(int departmentId) {
        return gateway.getDepartmentHistory(departmentId);
    }

    @Override
    public void saveDepartmentHistory(int departmentId, DepartmentHistory departmentHistory) {
        gateway.saveDepartmentHistory(departmentId, departmentHistory);
    }

    @Override
    public GradeValues getGradeValues(int departmentId, int departmentHistoryId) {
        return gateway.getGradeValues(departmentId, departmentHistoryId);
    }

    /**
     * Both save and delete return a GradeValues from the gateway, so the client can redraw from
     * the returned object without calling getGradeValues again.
     */
    @Override
    public GradeValues saveUsedDateSettings(int departmentId, int departmentHistoryId, GradeValues.UsedDateSettings usedDateSettings) {
        return gateway.saveUsedDateSettings(departmentId, departmentHistoryId, usedDateSettings);
    }

    @Override
    public GradeValues deleteUsedDateSettings(int departmentId, int departmentHistoryId, GradeValues.UsedDateSettings usedDateSettings) {
        return gateway.deleteUsedDateSettings(departmentId, departmentHistoryId, usedDateSettings);
    }

    /**
     * The boolean comes straight from the gateway; this class gives it no meaning of its own.
     */
    @Override
    public boolean applyFilter(String sectionId, DepartmentFilter departmentFilter) {
        return gateway.applyFilter(sectionId, departmentFilter);
    }

    @Override
    public boolean handleFavoriteState(String recordId, FavoriteKind kind) {
        return gateway.handleFavoriteState(recordId, kind);
    }

    @Override
    public DepartmentsGroupsResult getGroups() {
        return gateway.getGroups();
    }

    /**
     * Group add and delete each return a DepartmentsGroupsResult built by the gateway, as
     * getGroups does.
     */
    @Override
    public DepartmentsGroupsResult addGroup(String name) {
        return gateway.addGroup(name);
    }

    @Override
    public DepartmentsGroupsResult deleteGroup(String name) {
        return gateway.deleteGroup(name);
    }

    /**
     * The client-facing name getMetadata maps to the gateway's getTableMetadata.
     */
    @Override
    public DepartmentsTableMetadata getMetadata(String sectionId) {
        return gateway.getTableMetadata(sectionId);
    }
}
