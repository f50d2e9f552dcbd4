/*
 * A REST client interface for the grid endpoint under sandbox/rest/grid. It inherits the
 * repository calls of JpaRepositoryRest for TestNamedModel and adds one paging call. pageRequest
 * posts a GridPagingRequest as the body and answers with a TestNamedModelGridPagingResponse, whose
 * models list carries the page. $ is null outside GWT client code.
 */
package ru.ralvotec.abi.common.sandbox.client.rpc;

import com.google.gwt.core.client.GWT;

import javax.ws.rs.POST;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

import ru.ralvotec.abi.common.gwt.client.rpc.JpaRepositoryRest;
import ru.ralvotec.abi.common.sandbox.client.common.TestNamedModel;
import ru.ralvotec.abi.common.sandbox.client.common.TestNamedModelGridPagingResponse;
import ru.ralvotec.abi.common.shared.GridPagingRequest;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;

@ApiRequestMapping("sandbox/rest/grid")
public interface TestGridPagingRest extends JpaRepositoryRest<TestNamedModel> {

	TestGridPagingRest $ = GWT.isClient() ? GWT.create(TestGridPagingRest.class) : null;

	@POST
	@RequestMapping("pagingModel")
	Future<TestNamedModelGridPagingResponse> pageRequest(@RequestBody GridPagingRequest request);

}
