package ru.ralvotec.abi.gateway.departments;

import ru.ralvotec.abi.gateway.departments.model.DepartmentFilter;
import ru.ralvotec.abi.gateway.departments.model.DepartmentHistory;
import ru.ralvotec.abi.gateway.departments.model.DepartmentUser;
import ru.ralvotec.abi.gateway.departments.model.DepartmentsGroupsResult;
import ru.ralvotec.abi.gateway.departments.model.DepartmentsTableMetadata;
import ru.ralvotec.abi.gateway.departments.model.FavoriteKind;
import ru.ralvotec.abi.gateway.departments.model.GradeValues;

/**
 * Gateway for departments. It covers their users, history, grade values, filters, favourites and
 * groups.
 */
public interface DepartmentsGateway {
    DepartmentUser[] getUsers(int id);

    /**
     * Links the user with this id to the department when linked is true and unlinks it when linked
     * is false.
     */
    void setUserLinked(int id, int departmentId, boolean linked);

    DepartmentHistory getDepartmentHistory(int id);

    void saveDepartmentHistory(int id, DepartmentHistory certStateItem);

    GradeValues getGradeValues(int id, int grade);

    /**
     * Returns the grade values as they stand after the change, so the caller does not have to read
     * them again.
     */
    GradeValues saveUsedDateSettings(int id, int grade, GradeValues.UsedDateSettings usedDateSettings);

    GradeValues deleteUsedDateSettings(int id, int grade, GradeValues.UsedDateSettings item);

    boolean applyFilter(String table, DepartmentFilter filter);

    boolean handleFavoriteState(String table, FavoriteKind kind);

    /**
     * Adding or deleting a group returns the resulting group list.
     */
    DepartmentsGroupsResult addGroup(String name);

    DepartmentsGroupsResult deleteGroup(String uid);

    DepartmentsGroupsResult getGroups();

    DepartmentsTableMetadata getTableMetadata(String key);
}
