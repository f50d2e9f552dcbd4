/*
 * Synchronous contract for the departments reference book, keyed by int department ids. It covers
 * linked users, department history, grade values with their used-date settings, filters,
 * favorites, department groups, and table metadata per section. The client reaches it only through
 * the Async proxy.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.departments.model.DepartmentFilter;
import ru.ralvotec.abi.gateway.departments.model.DepartmentHistory;
import ru.ralvotec.abi.gateway.departments.model.DepartmentUser;
import ru.ralvotec.abi.gateway.departments.model.DepartmentsGroupsResult;
import ru.ralvotec.abi.gateway.departments.model.DepartmentsTableMetadata;
import ru.ralvotec.abi.gateway.departments.model.FavoriteKind;
import ru.ralvotec.abi.gateway.departments.model.GradeValues;

@RemoteServiceRelativePath( "Departments.rpc" )
public interface DepartmentsRpc extends RemoteService {
	
	/**
	 * Async is null wherever GWT.isClient() is false, such as in server code.
	 */
	DepartmentsRpcAsync Async = GWT.isClient() ? GWT.<DepartmentsRpcAsync>create( DepartmentsRpc.class ) : null;

	DepartmentUser[] getUsers( int departmentId );

	void setUserLinked( int departmentId, int userId, boolean linked );

	DepartmentHistory getDepartmentHistory( int departmentId );

	void saveDepartmentHistory( int departmentId, DepartmentHistory value );

	GradeValues getGradeValues( int departmentId, int gradeId );

	/**
	 * Both save and delete return a GradeValues, so the caller gets the grade values back in the
	 * same round trip.
	 */
	GradeValues saveUsedDateSettings( int departmentId, int gradeId, GradeValues.UsedDateSettings value );

	GradeValues deleteUsedDateSettings( int departmentId, int gradeId, GradeValues.UsedDateSettings value );

	boolean applyFilter( String sectionId, DepartmentFilter departmentFilter );

	boolean handleFavoriteState( String recordId, FavoriteKind kind );

	DepartmentsGroupsResult getGroups();

	/**
	 * Adding or deleting a group returns the same DepartmentsGroupsResult type as getGroups, so
	 * one handler can process all three results.
	 */
	DepartmentsGroupsResult addGroup( String name );

	DepartmentsGroupsResult deleteGroup( String name );

	DepartmentsTableMetadata getMetadata( String sectionId );
}
