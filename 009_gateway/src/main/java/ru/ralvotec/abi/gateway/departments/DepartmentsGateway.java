/*
 * Declares the department operations: listing and linking users, reading and saving department
 * history, reading grade values and saving or deleting their used-date settings, applying section
 * filters, toggling favorites, managing groups and fetching table metadata per section.
 */
package ru.ralvotec.abi.gateway.departments;

import ru.ralvotec.abi.gateway.departments.model.DepartmentFilter;
import ru.ralvotec.abi.gateway.departments.model.DepartmentHistory;
import ru.ralvotec.abi.gateway.departments.model.DepartmentUser;
import ru.ralvotec.abi.gateway.departments.model.DepartmentsGroupsResult;
import ru.ralvotec.abi.gateway.departments.model.DepartmentsTableMetadata;
import ru.ralvotec.abi.gateway.departments.model.FavoriteKind;
import ru.ralvotec.abi.gateway.departments.model.GradeValues;

public interface DepartmentsGateway {
    DepartmentUser[] getUsers(int id);

    /**
     * Links the user userId to the department departmentId when linked is true and unlinks it
     * when linked is false.
     */
    void setUserLinked(int departmentId, int userId, boolean linked);

    DepartmentHistory getDepartmentHistory(int departmentId);

    /**
     * The department id is passed separately from the history object being saved.
     */
    void saveDepartmentHistory(int departmentId, DepartmentHistory departmentHistory);

    GradeValues getGradeValues(int departmentId, int gradeId);

    /**
     * Saving and deleting used-date settings both return the resulting GradeValues for the same
     * department and grade.
     */
    GradeValues saveUsedDateSettings(int departmentId, int gradeId, GradeValues.UsedDateSettings usedDateSettings);

    GradeValues deleteUsedDateSettings(int departmentId, int gradeId, GradeValues.UsedDateSettings usedDateSettings);

    boolean applyFilter(String sectionId, DepartmentFilter filter);

    boolean handleFavoriteState(String recordId, FavoriteKind kind);

    /**
     * Adding and deleting a group return the same result type as getGroups, keyed only by a record
     * id.
     */
    DepartmentsGroupsResult addGroup(String recordId);

    DepartmentsGroupsResult deleteGroup(String recordId);

    DepartmentsGroupsResult getGroups();

    DepartmentsTableMetadata getTableMetadata(String sectionId);
}
