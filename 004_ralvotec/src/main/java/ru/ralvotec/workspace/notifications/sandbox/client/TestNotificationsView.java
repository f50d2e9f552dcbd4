/*
 * A sandbox view for trying out the notification and hint APIs. One form fills a notification and
 * fires it now, after a delay or with a preset action. Another form builds a hint from the chosen
 * type, position, autohide delay, closability, title and text. When the view is attached it fires
 * one notification and registers a handler that logs notification actions. That handler is removed
 * again on detach. A toolbar button throws an exception to test unhandled-error notifications.
 */
package ru.ralvotec.workspace.notifications.sandbox.client;

import com.google.common.base.Strings;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.sencha.gxt.widget.core.client.form.ComboBox;
import com.sencha.gxt.widget.core.client.form.Field;
import com.sencha.gxt.widget.core.client.form.IntegerField;
import com.sencha.gxt.widget.core.client.form.TextArea;
import com.sencha.gxt.widget.core.client.form.TextField;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;
import ru.ralvotec.common.gwt.client.events.MultipleHandlerRegistration;
import ru.ralvotec.common.gwt.client.util.Timers;
import ru.ralvotec.workspace.notifications.client.HintPosition;
import ru.ralvotec.workspace.notifications.client.NotificationActionEvent;
import ru.ralvotec.workspace.notifications.model.NotificationType;

@TestView
public class TestNotificationsView extends CompositeLayout {

    /**
     * Holds the handler registrations made in onLoad so onUnload can remove them all at once.
     */
    private MultipleHandlerRegistration appHandlers = new MultipleHandlerRegistration();

    private ComboBox<NotificationType> hintType;
    private ComboBox<HintPosition> hintPosition;
    private IntegerField hintAutohideDelay;
    private CheckBox closableHint;
    private TextField hintTitle;
    private TextArea hintText;
    private TextField notificationTitle;
    private TextArea notificationText;
    private TextField notificationTextAction;
    private CheckBox notificationModal;

    public TestNotificationsView() {

        // The field assignments inside the builder calls fill the private fields that the action
        // methods read. Fire Delayed calls onFire after a 3000 delay through Timers.
        initWidget(UI.containers().vertical()
                .add(UI.toolbar()
                        .button("Throw exception", this::onThrowException)
                        .build())
                .add(UI.containers().contentPanel("Notifications", UI.form()
                        .field("Title", (Field) (notificationTitle = new TextField()))
                        .label("Text")
                        .field((Field) (notificationText = new TextArea()))
                        .field("Text Action", (Field) (notificationTextAction = new TextField()))
                        .checkboxes("Modal", notificationModal = new CheckBox())
                        .button("Fire", this::onFire)
                        .button("Fire Stimate StartPage", this::onFireStimateStartPage)
                        .button("Fire Delayed", () -> Timers.schedule(3000,this::onFire))
                        .build()),400d,-1d)
                .add(UI.containers().contentPanel("Hints", UI.form()
                        .field("Hint type", hintType = UI.comboBox(NotificationType.class)
                                .values(NotificationType.values())
                                .build())
                        .field("Position", hintPosition = UI.comboBox(HintPosition.class)
                                .values(HintPosition.values())
                                .build())
                        .field("Autohide delay", (Field) (hintAutohideDelay = new IntegerField()))
                        .checkboxes("Closable", closableHint = new CheckBox())
                        .field("Title", (Field) (hintTitle = new TextField()))
                        .label("Text")
                        .field((Field) (hintText = new TextArea()))
                        .button("Show Simple Hint", this::onShowSimpleHint)
                        .build())
                        , 400d, -1d)
                .build()
        );

        // Sample values let the buttons work without typing. The texts include HTML tags, and the
        // hint text also includes a link.
        notificationTitle.setValue("Заголовок тестового уведомления");
        notificationText.setValue("Текст с содержанием тестового уведомления.<br>В тексте уведомления можно использовать <b><i>html</i></b>");
        hintType.setValue(NotificationType.Info);
        hintPosition.setValue(HintPosition.TopRight);
        // This becomes the hint's autohide delay, which GxtHintsUIService passes to setDisplay.
        hintAutohideDelay.setValue(2500);
        closableHint.setValue(true);
        hintTitle.setValue("Заголовок тестового хинта");
        hintText.setValue("Текст с содержанием тестового хинта.<br>В тексте хинта можно использовать <b><i>html</i></b><br><a href='about:blank' target='_blank'>И даже ссылки</a>");
    }

    /**
     * The text is read with getCurrentValue, so unsaved typing is included. An empty action field
     * becomes null rather than an empty string.
     */
    private void onFire() {
        Application.notifications()
                .title(notificationTitle.getValue())
                .text(notificationText.getCurrentValue())
                .textAction(Strings.isNullOrEmpty(notificationTextAction.getValue())?null:notificationTextAction.getValue())
                .modal(notificationModal.getValue())
                .show();
    }

    /**
     * Overwrites the notification form with a start-page preset that carries an action string,
     * then fires it as a normal notification.
     */
    private void onFireStimateStartPage() {
        notificationTitle.setValue("Стартовая страница");
        notificationText.setValue("Стартовая страница");
        notificationTextAction.setValue("stmjson:command:navigate,params:{PageID:-1}");
        onFire();
    }

    /**
     * Each form value is passed on as read. An empty autohide field yields a null Integer, which
     * is handed to autohideAfter unchanged.
     */
    private void onShowSimpleHint() {
        Application.hints()
                .type(hintType.getValue())
                .title(hintTitle.getValue())
                .text(hintText.getValue())
                .position(hintPosition.getValue())
                .closable(closableHint.getValue())
                .autohideAfter(hintAutohideDelay.getValue())
                .show();
    }

    private void onThrowException() {
        // Left uncaught on purpose, so the application's handling of unhandled exceptions shows a
        // notification.
        throw new RuntimeException("Test unhandled exception notification");
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        // Deferred so the notification fires after the current event loop finishes, once the view
        // is attached. Each reattach fires it again.
        Scheduler.get().scheduleDeferred(() -> onFire());
        // Logs the notification title and the chosen action whenever a NotificationActionEvent
        // reaches the application.
        appHandlers.add(
                Application.addHandler(
                        NotificationActionEvent.TYPE,
                        (NotificationActionEvent.NotificationActionEventHandler) e -> GWT.log("Handle notification [" + e.getNotification().getTitle() + "] action [" + e.getAction() + "]")
                )
        );
    }

    @Override
    protected void onUnload() {
        // Removing the handlers stops them from outliving the view; onLoad adds a fresh one on the
        // next attach.
        appHandlers.removeAllHandlers();
        super.onUnload();
    }
}
