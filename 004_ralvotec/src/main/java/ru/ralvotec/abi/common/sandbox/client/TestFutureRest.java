/*
 * Builds a sandbox page that calls each method of a REST service proxy and compares the result's
 * string form with a fixed expected string. The constructor lays out a strip of buttons above two
 * text areas (expected and actual) and a status label. Each test case is made by a supplier method
 * that captures its request arguments once, and it gets a button that re-sends the stored call on
 * every click. onTestCaseClick fills the text areas and turns the label green on an exact match,
 * or red on a mismatch or failure. Three extra buttons send requests that fail on the server and
 * show how the future's failure path behaves.
 */
package ru.ralvotec.abi.common.sandbox.client;

import com.google.common.base.Objects;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.CssFloatLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.form.TextArea;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.sandbox.client.common.TestGroup;
import ru.ralvotec.abi.common.sandbox.client.common.TestManager;
import ru.ralvotec.abi.common.sandbox.client.common.TestUser;
import ru.ralvotec.abi.common.sandbox.client.common.TestWrapper;
import ru.ralvotec.abi.common.sandbox.client.rpc.TestFutureRestClientExceptionConcrete;
import ru.ralvotec.abi.common.sandbox.client.rpc.TestFutureRestService;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.shared.util.SafeUtils;
import ru.ralvotec.rest.RestException;

@TestView
public class TestFutureRest extends CompositeLayout {

    /**
     * The proxy comes from the service interface's static $ field and is shared by every instance
     * of this view.
     */
    private final static TestFutureRestService service = TestFutureRestService.$;
    /**
     * Buttons appear in the order they are added: the three exception buttons first, then one
     * button per addTestCase call in registration order.
     */
    private CssFloatLayoutContainer buttonsContainer = new CssFloatLayoutContainer();
    /**
     * This field and the two below are assigned inside the layout expression passed to initWidget.
     * Click handlers read them later, so the constructor must have finished first.
     */
    private TextArea expectedWidget;
    private Label responseStatus;
    private TextArea responseWidget;

    public TestFutureRest() {
        buttonsContainer.add(new TextButton("throwUnhabdled", this::throwUnhandled));
        buttonsContainer.add(new TextButton("throwException", this::throwException));
        buttonsContainer.add(new TextButton("throwConstraintViolationexception", this::throwConstraintViolationexception));
        // The button strip goes on top, then a horizontal pair of columns: the "Expected" text on
        // the left, and the status line over the actual response on the right.
        initWidget(UI.containers().vertical()
                .add(buttonsContainer, 1, 60)
                .add(UI.containers().horizontal()
                        .add(UI.containers().vertical()
                                .add(new com.google.gwt.user.client.ui.Label("Expected"))
                                .add(expectedWidget = new TextArea(), 400, 300)
                                .build())
                        .add(UI.containers().vertical()
                                .add(UI.containers().horizontal()
                                        .add(new com.google.gwt.user.client.ui.Label("Response: "))
                                        .add(responseStatus = new com.google.gwt.user.client.ui.Label("Status UNKNOWN"))
                                        .build(), -1, 20)
                                .add(responseWidget = new TextArea(), 400, 300)
                                .build())
                        .build())
                .build()
        );

        // addTestCase invokes each supplier at once, so request objects such as the users from
        // createUser are built here, a single time, and reused by every click of that case's
        // button.
        addTestCase(this::getUserTestCase);
        addTestCase(this::onCurrentUser);
        addTestCase(this::onManager);
        addTestCase(this::onSaveUser);
        addTestCase(this::onTestPut);
        addTestCase(this::onSaveManager);
        addTestCase(this::onSaveUsers);
        addTestCase(this::onSaveUserWithGroup);
        addTestCase(this::onSaveUserWithPrimitive);
        addTestCase(this::onSaveWrapper);
        addTestCase(this::onReturnVoid);
        addTestCase(this::onSendGroup);
        addTestCase(this::onCreateUser);
        addTestCase(this::onCreateUserFromUrlParams);
        addTestCase(this::onCreateUserMixed);
        addTestCase(this::onCreateUserMixedFormParam);
        addTestCase(this::onSendLongInFormParam);
        addTestCase(this::onPostWithoutPath);
    }

    private FutureTestCase getUserTestCase() {
        // The method reference is stored without being called; no request is sent until the button
        // is clicked.
        return new FutureTestCase("getUser", service::getUser,
                "TestUser [id=1, name=user, employee=null]");
    }

    /**
     * Only a failure handler is attached. A RestException whose original cause is the concrete
     * client exception logs that exception's property1, and so does a concrete exception that
     * arrives directly. Any other RestException is rethrown as it is, and any other throwable is
     * wrapped in a RuntimeException. The result widgets are not touched.
     */
    private void throwException(SelectEvent e) {
        TestFutureRestService.$.throwException().failure(t -> {
            GWT.log("Exception class: " + t.getClass());
            if (t instanceof RestException) {
                RestException restException = (RestException) t;
                if (restException.getOriginalCause() instanceof TestFutureRestClientExceptionConcrete) {
                    TestFutureRestClientExceptionConcrete concrete = (TestFutureRestClientExceptionConcrete) restException.getOriginalCause();
                    GWT.log(concrete.getProperty1());
                } else {
                    throw restException;
                }
            } else if (t instanceof TestFutureRestClientExceptionConcrete) {
                TestFutureRestClientExceptionConcrete concrete = (TestFutureRestClientExceptionConcrete) t;
                GWT.log(concrete.getProperty1());
            } else {
                throw new RuntimeException(t);
            }
        });
    }

    /**
     * Sends a TestUser with no fields set. The actual text is the exception message followed by
     * one "path: message" line per violation. For example, the message "test" with a single
     * violation on name gives "test\nname: must not be null", which equals the expected text and
     * shows SUCCESS.
     */
    private void throwConstraintViolationexception(SelectEvent e) {
        TestFutureRestService.$.throwConstraintViolationException(new TestUser()).failure(t -> {
            GWT.log("Exception class: " + t.getClass());
            if (t instanceof ConstraintViolationException) {
                ConstraintViolationException concrete = (ConstraintViolationException) t;
                GWT.log(concrete.getMessage());
                String expected = "test\nname: must not be null";
                expectedWidget.setValue(expected);
                String actual = concrete.getMessage();
                for(ConstraintViolation<?> violation : concrete.getConstraintViolations()) {
                    actual += "\n" + violation.getPropertyPath() + ": " + violation.getMessage();
                }
                responseWidget.setValue(actual);
                // Here a mismatch is labelled EXCEPTION, not FAIL as in onTestCaseClick.
                if (expected.equals(actual)) {
                    responseStatus.setText("SUCCESS");
                    responseStatus.getElement().getStyle().setColor("green");
                } else {
                    responseStatus.setText("EXCEPTION");
                    responseStatus.getElement().getStyle().setColor("red");
                }
            } else {
                // Failures that are not constraint violations are wrapped and rethrown from the
                // callback.
                throw new RuntimeException(t);
            }
        });
    }

    /**
     * Calls the same failing endpoint as throwException but attaches no failure handler, so the
     * failure is left unhandled by this view.
     */
    private void throwUnhandled(SelectEvent e) {
        TestFutureRestService.$.throwException();
    }

    private FutureTestCase onCurrentUser() {
        // The expected text nests three employees inside the current user.
        return new FutureTestCase("currentUser", () -> service.currentUser().mask(),
                "TestUser [id=1, name=CurrentUser, employee=[TestUser [id=1, name=user1, employee=null], TestUser [id=2, name=user2, employee=null], TestUser [id=3, name=user3, employee=null]]]");
    }

    private FutureTestCase onManager() {
        return new FutureTestCase("manager", service::manager,
                "TestManager [organization=organization, id=2, name=manager]");
    }

    /**
     * createUser supplies id 3 and "New User", and the expected text is that same user echoed
     * back.
     */
    private FutureTestCase onSaveUser() {
        TestUser user = createUser();
        return new FutureTestCase("saveUser", () -> service.saveUser(user), "TestUser [id=3, name=New User, employee=null]");
    }

    private FutureTestCase onTestPut() {
        TestUser user = createUser();
        return new FutureTestCase("testPut", () -> service.testPut(user), "TestUser [id=3, name=New User, employee=null]");
    }

    private FutureTestCase onSaveManager() {
        TestManager user = createManager();
        // A TestManager is passed to saveUser. The expected text requires it to come back as a
        // TestManager that still has its organization.
        return new FutureTestCase("saveManager", () -> service.saveUser(user), "TestManager [organization=New Manager Organization, id=4, name=New Manager]");
    }

    private FutureTestCase onSaveUsers() {
        // The list mixes a plain user and a manager. Each must keep its own type and fields in the
        // response.
        List<TestUser> users = Arrays.asList(createUser(), createManager());
        return new FutureTestCase("saveUsers", () -> service.saveUsers(users), "[TestUser [id=3, name=New User, employee=null], TestManager [organization=New Manager Organization, id=4, name=New Manager]]");
    }

    private FutureTestCase onSaveUserWithGroup() {
        TestUser user = createUser();
        TestGroup group = new TestGroup(1, "groupName");
        // The expected text has the user's name replaced by the group's string form, including
        // calculated=calculated.
        return new FutureTestCase("saveUserWithGroup", () -> service.saveUserWithGroup(user, group),
                "TestUser [id=3, name=TestGroup [id=1, name=groupName, transientField=null, protectedField=null, defaultField=null, publicField=null, calculated=calculated], employee=null]");
    }

    private FutureTestCase onSaveUserWithPrimitive() {
        TestUser user = createUser();
        // The expected name "New User: 1" is the user's name with the primitive argument appended.
        return new FutureTestCase("saveUserWithPrimitive", () -> service.saveUserWithPrimitive(1, user),
                "TestUser [id=3, name=New User: 1, employee=null]");
    }

    private FutureTestCase onSaveWrapper() {
        TestUser user = createUser();
        TestManager manager = createManager();
        List<TestWrapper<TestUser>> listOfWrappers = Arrays.asList(new TestWrapper<>(user), new TestWrapper<>(manager));
        return new FutureTestCase("SaveWrapper",
                () -> service.wrapper(listOfWrappers),
                "[TestWrapper [value=TestUser [id=3, name=New User, employee=null]], TestWrapper [value=TestManager [organization=New Manager Organization, id=4, name=New Manager]]]");
    }

    private FutureTestCase onReturnVoid() {
        TestManager user = createManager();
        // Overrides the id 4 set by createManager before the manager is sent.
        user.setId(1);
        // The void result is mapped to the constant "[VOID]", so any successful completion
        // compares equal, whatever value the call resolves with.
        return new FutureTestCase("ReturnVoid",
                () -> service.returnVoid(user).<String>map(r -> "[VOID]"),
                "[VOID]");
    }

    private FutureTestCase onSendGroup() {
        TestGroup group = new TestGroup(1, "Group1");
        group.setDefaultFieldValue("default");
        group.setProtectedFieldValue("protected");
        group.publicField = "public";
        group.setTransientField("transient");
        group.setPrivateFieldValue("private");
        // The expected text requires transientField to come back null while the protected, default
        // and public values survive. The private value has no place in the expected string.
        return new FutureTestCase("SendGroup", () -> service.sendGroup(group),
                "TestGroup [id=1, name=Group1, transientField=null, protectedField=protected, defaultField=default, publicField=public, calculated=calculated]");
    }

    private FutureTestCase onCreateUser() {
        // The id and name are sent as separate arguments and must come back as the user's fields.
        return new FutureTestCase("CreateUser",
                () -> service.createUser(101, "New User"),
                "TestUser [id=101, name=New User, employee=null]");
    }
    private FutureTestCase onCreateUserFromUrlParams() {
        return new FutureTestCase("CreateUserFromUrlParams",
                () -> service.createUserFromUrlParams(202, "UserFromUrlParams"),
                "TestUser [id=202, name=UserFromUrlParams, employee=null]");
    }

    private FutureTestCase onCreateUserMixed() {
        // One plain user and one manager are sent as the employee list. The expected text keeps
        // both types in order.
        List<TestUser> employee = Arrays.asList(new TestUser(1, "Employee1"), new TestManager(2, "Employee2", "Org"));
        return new FutureTestCase("CreateUserMixed",
                () -> service.createUserMixed(303, "UserFromMixedParams", employee),
                "TestUser [id=303, name=UserFromMixedParams, employee=[TestUser [id=1, name=Employee1, employee=null], TestManager [organization=Org, id=2, name=Employee2]]]");
    }

    private FutureTestCase onCreateUserMixedFormParam() {
        // The two employees are passed as separate arguments, not as a list. The expected text
        // collects them into the employee field.
        return new FutureTestCase("CreateUserMixedFormParam",
                () -> service.createUserMixedFormParam(404, "UserFromMixedFormParams",
                        new TestUser(1, "Employee1"), new TestManager(2, "Employee2", "Org")),
                "TestUser [id=404, name=UserFromMixedFormParams, employee=[TestUser [id=1, name=Employee1, employee=null], TestManager [organization=Org, id=2, name=Employee2]]]");
    }

    private FutureTestCase onSendLongInFormParam() {
        return new FutureTestCase("SendLongInFormParam",
                () -> {
                    // The no-argument overload is called first and its future is discarded. Only
                    // the two-argument call's result is checked against "1, 2".
                    service.testSendLongInFormParam();
                    return service.testSendLongInFormParam(1L, 2L);
                },
                "1, 2");
    }

    private FutureTestCase onPostWithoutPath() {
        TestUser user = createUser();
        // Uses the same user and expected echo as saveUser, but through the save method.
        return new FutureTestCase("postWithoutPath", () -> service.save(user), "TestUser [id=3, name=New User, employee=null]");
    }

    /**
     * Calls the supplier immediately, labels the button with the case name, and captures the case
     * in the click handler.
     */
    private void addTestCase(Supplier<FutureTestCase> supplier) {
        FutureTestCase futureTestCase = supplier.get();
        buttonsContainer.add(new TextButton(futureTestCase.name, e -> onTestCaseClick(e, futureTestCase)));
    }

    /**
     * Each click sends a new request through action.get(). On failure, the response area shows the
     * throwable's toString in red, and the expected area keeps whatever the previous case left
     * there. On success, the result's string form is compared exactly with the expected text using
     * a null-safe equals, so any difference in spacing or field order gives FAIL.
     */
    private void onTestCaseClick(SelectEvent e, FutureTestCase futureTestCase) {
        futureTestCase.action.get().handle(
            t -> {
                responseWidget.setValue(t.toString());
                responseStatus.setText("EXCEPTION");
                responseStatus.getElement().getStyle().setColor("red");
            },
            r -> {
                String str = SafeUtils.toString(r);
                expectedWidget.setValue(futureTestCase.expectedResponse);
                responseWidget.setValue(str);
                if (Objects.equal(futureTestCase.expectedResponse, str)) {
                    responseStatus.setText("SUCCESS");
                    responseStatus.getElement().getStyle().setColor("green");
                } else {
                    responseStatus.setText("FAIL");
                    responseStatus.getElement().getStyle().setColor("red");
                }
            }
        );
    }

    /**
     * Each call returns a new instance, so cases never share or see one another's changes, such as
     * the id override in onReturnVoid.
     */
    private TestUser createUser() {
        TestUser user = new TestUser();
        user.setId(3);
        user.setName("New User");
        return user;
    }

    private TestManager createManager() {
        TestManager user = new TestManager();
        user.setId(4);
        user.setName("New Manager");
        user.setOrganization("New Manager Organization");
        return user;
    }

    /**
     * Holds a button label, the exact expected text, and an unevaluated call. Each get() on the
     * action produces a new future.
     */
    private static final class FutureTestCase {
        private final String name;
        private final String expectedResponse;
        private final Supplier<Future<?>> action;

        FutureTestCase(String name, Supplier<Future<?>> action, String expectedResponse) {
            this.name = name;
            this.expectedResponse = expectedResponse;
            this.action = action;
        }

    }
}
