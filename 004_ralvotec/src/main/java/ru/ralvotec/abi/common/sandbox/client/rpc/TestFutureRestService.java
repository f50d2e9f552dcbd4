/*
 * Declares client calls for the REST endpoint under sandbox/rest/future, each returning a Future
 * of its response. The methods mix the library's own @Get and @Post, JAX-RS @GET and @POST, and
 * Spring mapping and parameter annotations. Between them they cover path variables, query
 * parameters, form parameters, request bodies, polymorphic users and void results. $ holds the
 * generated implementation only in GWT client code and is null elsewhere.
 */
package ru.ralvotec.abi.common.sandbox.client.rpc;

import com.google.gwt.core.client.GWT;

import java.util.List;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ralvotec.abi.common.sandbox.client.common.TestGroup;
import ru.ralvotec.abi.common.sandbox.client.common.TestUser;
import ru.ralvotec.abi.common.sandbox.client.common.TestWrapper;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.annotations.Get;
import ru.ralvotec.rest.annotations.Post;
import ru.ralvotec.rest.gwt.client.FutureRestService;

@ApiRequestMapping("sandbox/rest/future")
public interface TestFutureRestService extends FutureRestService {

	/**
	 * GWT.create is only usable on the client, which is why the guard yields null otherwise.
	 */
	TestFutureRestService $ = GWT.isClient() ? GWT.create(TestFutureRestService.class) : null;

	@Get("getUser")
	Future<TestUser> getUser();

	@Get("throwException")
	Future<Void> throwException();

	@Get("throwConstraintViolationException")
	Future<TestUser> throwConstraintViolationException(TestUser user);

	@GET
	@RequestMapping("user")
	Future<TestUser> currentUser();

	@POST
	@RequestMapping("saveUser")
	Future<TestUser> saveUser(@RequestBody TestUser user);

	/**
	 * There is no JAX-RS verb here, so the verb comes from the Spring method attribute. It uses
	 * the same path as saveUser, so the two calls differ only by PUT versus POST.
	 */
	@RequestMapping(value = "saveUser", method = org.springframework.web.bind.annotation.RequestMethod.PUT)
	Future<TestUser> testPut(@RequestBody TestUser user);

	/**
	 * Each form parameter carries a whole object, instead of one request body holding both.
	 */
	@POST
	@RequestMapping("saveUserWithGroup")
	Future<TestUser> saveUserWithGroup(@FormParam("user") TestUser user, @FormParam("group") TestGroup group);

	@POST
	@RequestMapping("saveUsers")
	Future<List<TestUser>> saveUsers(@RequestBody List<TestUser> users);

	@GET
	@RequestMapping("manager")
	Future<TestUser> manager();

	@POST
	@RequestMapping("wrapper")
	Future<List<TestWrapper<TestUser>>> wrapper(@RequestBody List<TestWrapper<TestUser>> wrappers);

	@POST
	@RequestMapping("returnVoid")
	Future<Void> returnVoid(@RequestBody TestUser user);

	@POST
	@RequestMapping("group")
	Future<TestGroup> sendGroup(@RequestBody TestGroup group);

	@POST
	@RequestMapping("saveUserWithPrimitive")
	Future<TestUser> saveUserWithPrimitive(@FormParam("id") int id, @FormParam("user") TestUser user);

	@GET
	@RequestMapping("user/{id}/{name}")
	Future<TestUser> createUser(@PathVariable Integer id, @PathVariable String name);

	@GET
	@RequestMapping("createUserFromUrlParams")
	Future<TestUser> createUserFromUrlParams(@RequestParam Integer id, @RequestParam String name);

	/**
	 * Takes its values from three places: id from the path, name from the query string, and users
	 * from the body.
	 */
	@POST
	@RequestMapping("user/{id}")
	Future<TestUser> createUserMixed(@PathVariable Integer id, @RequestParam String name, @RequestBody List<TestUser> users);

	@POST
	@RequestMapping("userForm/{id}")
	Future<TestUser> createUserMixedFormParam(@PathVariable Integer id, @RequestParam String name, @FormParam("e1") TestUser e1, @FormParam("e2") TestUser e2);

	/**
	 * Shares its path with the next method; the two are told apart only by GET versus POST.
	 */
	@Get("SendLongInFormParam")
	Future<String> testSendLongInFormParam();

	@Post("SendLongInFormParam")
	Future<String> testSendLongInFormParam(@FormParam("longPrimitive") long longPrimitive, @FormParam("longObject") Long longObject);

	@Post
	Future<TestUser> save(@RequestBody TestUser user);

	@RequestMapping(method = RequestMethod.PUT)
	Future<TestUser> save2(@RequestBody TestUser user);

}
