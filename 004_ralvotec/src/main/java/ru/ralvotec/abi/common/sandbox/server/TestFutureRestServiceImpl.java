/*
 * Serves the dev-profile REST test endpoints by answering each call with canned or echoed data
 * wrapped in Future.of, so a client can check how parameters, return types and errors cross the
 * wire. Most handlers print their arguments to standard output and return them, some after
 * changing fields so the client can see the change come back. The error endpoints throw a client
 * exception carrying two properties, a ConstraintViolationException built from the injected
 * Validator, or a RuntimeException when the id is -1. currentUser and manager also read a private
 * in-memory repository that is seeded with three users when the controller is built.
 */
package ru.ralvotec.abi.common.sandbox.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.common.sandbox.client.common.TestGroup;
import ru.ralvotec.abi.common.sandbox.client.common.TestManager;
import ru.ralvotec.abi.common.sandbox.client.common.TestUser;
import ru.ralvotec.abi.common.sandbox.client.common.TestWrapper;
import ru.ralvotec.abi.common.sandbox.client.rpc.TestFutureRestClientExceptionConcrete;
import ru.ralvotec.abi.common.sandbox.client.rpc.TestFutureRestService;
import ru.ralvotec.common.gwt.shared.future.Future;

@RestController
@Profile("dev")
public class TestFutureRestServiceImpl implements TestFutureRestService {

  /**
   * Bean Validation validator, used only by throwConstraintViolationException.
   */
  @Autowired
  private Validator validator;

  /** In-memory stand-in for a user repository. */
  private static final class TestUserRepository {
    /**
     * Static, so every repository instance shares this list and the map below.
     */
    private static final List<TestUser> users = new ArrayList<>();
    /**
     * Kept in step with the list only through addUser; a lookup by id goes here instead of
     * scanning the list.
     */
    private static final Map<Integer, TestUser> usersById = new HashMap<>();

    /**
     * Seeds ids 1, 2 and 3 through addUser so the list and the map hold the same users.
     */
    TestUserRepository() {
      addUser(new TestUser(1, "user1"));
      addUser(new TestUser(2, "user2"));
      addUser(new TestUser(3, "user3"));
    }

    /**
     * Returns null for an id that was never added.
     */
    public TestUser findOne(Integer id) {
      return usersById.get(id);
    }

    public List<TestUser> findAll() {
      // Read-only view: callers cannot change it, but later additions to the list show through it.
      return Collections.unmodifiableList(users);
    }


    public void saveAndFlush(TestUser newUser) {
    }

    /**
     * A repeated id replaces the map entry but adds a second entry to the list.
     */
    private void addUser(TestUser testUser) {
      users.add(testUser);
      usersById.put(testUser.getId(), testUser);
    }
  }

  @Override
  public Future<TestUser> getUser() {
    return Future.of(new TestUser(1, "user"));
  }

  @Override
  public Future<Void> throwException() {
    // The cause and both properties are set before the throw, so the client can check that
    // property1 "p1", property2 "p2" and the cause all reach it; no Future is ever returned.
    Throwable cause = new IllegalArgumentException("test");
    TestFutureRestClientExceptionConcrete ex = new TestFutureRestClientExceptionConcrete("Some test exception2", cause);
    ex.setProperty1("p1");
    ex.setProperty2("p2");
    throw ex;
  }

  @Override
  public Future<TestUser> throwConstraintViolationException(TestUser user) {
    // An empty set means the user passed every constraint, and the same object is then echoed
    // back.
    Set<ConstraintViolation<Object>> violations = validator.validate(user);
    if (!violations.isEmpty()) {
      throw new ConstraintViolationException("test", violations);
    }
    return Future.of(user);
  }

  /**
   * Built by the field initializer each time a controller instance is created.
   */
  private TestUserRepository userRepository = new TestUserRepository();

  @Transactional
  @Override
  public Future<TestUser> currentUser() {
    // Waits two seconds before answering, so the client can exercise a slow call; an interruption
    // is only printed and the method carries on.
    sleep(2000);
    // Id 1 is seeded, so user2 is "user1"; it goes into a fixed-size list together with a manager
    // that holds user 11.
    TestUser user2 = userRepository.findOne(1);
    TestUser user = new TestUser(1, "CurrentUser", Arrays.asList(user2,
        new TestManager(3, "Manager3", Arrays.asList(new TestUser(11, "User11")), "Manager 3 Organization")));

    // Employees are the read-only view of all seeded users.
    user.setEmployee(userRepository.findAll());
    return Future.of(user);
  }

  @Override
  @Transactional
  public Future<TestUser> manager() {
    TestUser newUser = new TestUser(null, "new User");
    userRepository.saveAndFlush(newUser);

    // The result is a TestManager, so the client gets a subtype where TestUser is declared.
    TestManager user = new TestManager();
    user.setId(2);
    user.setName("manager");
    user.setOrganization("organization");
    return Future.of(user);
  }

  @Override
  public Future<TestUser> saveUser(TestUser user) {
    System.out.println(user);
    return Future.of(user);
  }

  @Override
  public Future<TestUser> testPut(TestUser user) {
    System.out.println(user);
    return Future.of(user);
  }

  @Override
  public Future<List<TestUser>> saveUsers(List<TestUser> users) {
    System.out.println(users);
    return Future.of(users);
  }

  @Override
  public Future<TestUser> saveUserWithGroup(TestUser user, TestGroup group) {
    System.out.println(user);
    System.out.println(group);
    // The user's name becomes the text of group.toString(), which shows both arguments arrived.
    user.setName(group.toString());
    return Future.of(user);
  }

  @Override
  public Future<List<TestWrapper<TestUser>>> wrapper(List<TestWrapper<TestUser>> manager) {
    System.out.println(manager);

    return Future.of(manager);
  }

  @Override
  public Future<Void> returnVoid(TestUser user) {
    System.out.println(user);
    // An id of -1 makes the call fail; any other id completes the Void result with
    // Future.of(null).
    if (user.getId() == -1) {
      throw new RuntimeException("Test error");
    }
    return Future.of(null);
  }

  @Override
  public Future<TestGroup> sendGroup(TestGroup group) {
    System.out.println(group);
    // Sets one field of each visibility plus a transient one, so the client can see which of them
    // survive the round trip.
    group.setDefaultFieldValue("default");
    group.setProtectedFieldValue("protected");
    group.publicField = "public";
    group.setTransientField("transient");
    group.setPrivateFieldValue("private");
    return Future.of(group);
  }

  @Override
  public Future<TestUser> saveUserWithPrimitive(int id, TestUser user) {
    System.out.println("Primitive: " + id);
    System.out.println(user);
    // For example, name "Bob" with id 5 comes back as "Bob: 5".
    user.setName(user.getName() + ": " + id);
    return Future.of(user);
  }

  @Override
  public Future<TestUser> createUser(Integer id, String name) {
    TestUser user = new TestUser(id, name);
    return Future.of(user);
  }

  @Override
  public Future<TestUser> createUserFromUrlParams(Integer id, String name) {
    TestUser user = new TestUser(id, name);
    return Future.of(user);
  }

  @Override
  public Future<TestUser> createUserMixed(Integer id, String name, List<TestUser> employee) {
    TestUser user = new TestUser(id, name);
    user.setEmployee(employee);
    return Future.of(user);
  }

  @Override
  public Future<TestUser> createUserMixedFormParam(Integer id, String name, TestUser e1, TestUser e2) {
    TestUser user = new TestUser(id, name);
    // Arrays.asList keeps null arguments, so a missing e1 or e2 shows up as a null employee.
    user.setEmployee(Arrays.asList(e1, e2));
    return Future.of(user);
  }

  @Override
  public Future<String> testSendLongInFormParam() {
    return Future.of("ok");
  }

  @Override
  public Future<String> testSendLongInFormParam(long longPrimitive, Long longObject) {
    // For example, 7 and a null Long give "7, null".
    return Future.of(String.valueOf(longPrimitive) + ", " + longObject);
  }

  @Override
  public Future<TestUser> save(TestUser user) {
    // Both save and save2 go through saveUser, so they print and echo the user the same way.
    return saveUser(user);
  }

  @Override
  public Future<TestUser> save2(TestUser user) {
    return saveUser(user);
  }

  /**
   * Catches InterruptedException and prints it rather than rethrowing, so callers never see the
   * interruption.
   */
  private void sleep(int sleep) {
    try {
      Thread.sleep(sleep);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

}
