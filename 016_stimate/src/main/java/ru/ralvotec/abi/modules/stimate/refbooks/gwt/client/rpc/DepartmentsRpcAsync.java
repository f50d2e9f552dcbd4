/*
 * Async mirror of DepartmentsRpc used by client code. Each method keeps the synchronous parameters
 * in order and appends a callback. Primitive results such as boolean arrive boxed, as Boolean.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.departments.model.DepartmentFilter;
import ru.ralvotec.abi.gateway.departments.model.DepartmentHistory;
import ru.ralvotec.abi.gateway.departments.model.DepartmentUser;
import ru.ralvotec.abi.gateway.departments.model.DepartmentsGroupsResult;
import ru.ralvotec.abi.gateway.departments.model.DepartmentsTableMetadata;
import ru.ralvotec.abi.gateway.departments.model.FavoriteKind;
import ru.ralvotec.abi.gateway.departments.model.GradeValues;

public interface DepartmentsRpcAsync {

	/**
	 * The DepartmentUser[] array is serialized whole into the single onSuccess call.
	 */
	void getUsers( int departmentId, AsyncCallback<DepartmentUser[]> callback );

	void setUserLinked( int departmentId, int userId, boolean linked, AsyncCallback<Void> callback );

	void getDepartmentHistory( int departmentId, AsyncCallback<DepartmentHistory> callback );

	void saveDepartmentHistory( int departmentId, DepartmentHistory value, AsyncCallback<Void> callback );

	void getGradeValues( int departmentId, int gradeId, AsyncCallback<GradeValues> callback );

	void saveUsedDateSettings( int departmentId, int gradeId, GradeValues.UsedDateSettings value, AsyncCallback<GradeValues> callback );

	void deleteUsedDateSettings( int departmentId, int gradeId, GradeValues.UsedDateSettings value, AsyncCallback<GradeValues> callback );

	/**
	 * applyFilter and handleFavoriteState deliver their boolean result through
	 * AsyncCallback<Boolean>.
	 */
	void applyFilter( String sectionId, DepartmentFilter departmentFilter, AsyncCallback<Boolean> callback );

	void handleFavoriteState( String recordId, FavoriteKind kind, AsyncCallback<Boolean> callback );

	void getGroups( AsyncCallback<DepartmentsGroupsResult> callback );

	void addGroup( String name, AsyncCallback<DepartmentsGroupsResult> callback );
	
	void deleteGroup( String name, AsyncCallback<DepartmentsGroupsResult> callback );

	void getMetadata( String sectionId, AsyncCallback<DepartmentsTableMetadata> callback );
	
}
