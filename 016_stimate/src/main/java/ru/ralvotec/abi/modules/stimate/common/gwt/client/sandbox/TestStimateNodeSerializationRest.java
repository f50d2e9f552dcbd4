/*
 * REST client for the path /stimate/common/sandbox/stimnode. A GET returns a Node, and a POST
 * sends a Node as the request body and returns a Node; both return a Future. The proxy $ is
 * created only on the client and is null elsewhere.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.google.gwt.core.shared.GWT;

import org.springframework.web.bind.annotation.RequestBody;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.annotations.Get;
import ru.ralvotec.rest.annotations.Post;
import ru.ralvotec.rest.gwt.client.FutureRestService;

@ApiRequestMapping("/stimate/common/sandbox/stimnode")
public interface TestStimateNodeSerializationRest extends FutureRestService {
	public static TestStimateNodeSerializationRest $ = GWT.isClient()
			? (TestStimateNodeSerializationRest) GWT.create(TestStimateNodeSerializationRest.class)
			: null;

	
	@Get
	public Future<Node> getNode();

	
	@Post
	public Future<Node> sendNode(@RequestBody Node node);
}
