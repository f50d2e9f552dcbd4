/*
 * Binds a GWT editor driver to a form of fields supplied by a subclass, and saves the edited model
 * through a REST repository the subclass also supplies. The constructor lets the subclass add its
 * fields, appends a save button wired to save(), and installs the result as this widget. edit()
 * hands a model to the lazily created driver and clears any violations left over. save() flushes
 * the driver to get the edited model and sends it to the repository. A success fires an after-save
 * event carrying the server's result; constraint violations are shown on the form, and other
 * errors go to the workspace's exception handler.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.gwt.editor.client.Editor;
import com.google.gwt.editor.client.SimpleBeanEditorDriver;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Path;
import javax.validation.metadata.ConstraintDescriptor;

import ru.ralvotec.abi.common.gwt.client.rpc.JpaRepositoryRest;
import ru.ralvotec.abi.common.gwt.client.ui.builders.FormBuilder;
import ru.ralvotec.abi.common.gwt.client.widgets.form.FormWidget;
import ru.ralvotec.abi.data.model.BaseModel;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.client.events.AfterSaveEvent;

/**
 * Редактор объекта T
 * Задача: связать поля из формы с полями из объекта, для всех простых типов.
 *
 * Если редактируемый объект содержит другие, сложные объекты, необходимо использовать механизм
 * вложенных редакторов.
 */
@Deprecated
abstract class AbstractFormEditor<T extends BaseModel> extends Composite
        implements Editor<T>, AfterSaveEvent.HasAfterSaveEventHandlers<T> {

    /**
     * Ties the driver's generic type to a concrete editor subclass E, so that createDriver can
     * return a driver typed for that subclass.
     */
    interface Driver<T extends BaseModel, E extends AbstractFormEditor<T>> extends SimpleBeanEditorDriver<T, E> {}

    private FormWidget form;
    /**
     * Stays null until driver() is first called, and is then reused for the life of this editor.
     */
    private Driver driver;

    /**
     * buildForm is called from this constructor, before any field initializers of the subclass
     * have run, so an override must not rely on subclass fields.
     */
    AbstractFormEditor() {
        FormBuilder<T> builder = FormBuilder.forModel(null);
        buildForm(builder);
        // The button is added after buildForm, so the subclass fields come before it in the
        // builder, and a click runs save().
        builder.saveButton(this::save);
        form = builder.build();
        // GWT's Composite requires initWidget to be called once, before the widget is used.
        initWidget(form);
    }

    @Override
    public HandlerRegistration addAfterSaveHandler(AfterSaveEvent.AfterSaveEventHandler<T> handler) {
        // Registers on this widget, so AfterSaveEvent.fire(this, r) in save() reaches every
        // handler added here.
        return addHandler(handler, AfterSaveEvent.TYPE);
    }

    protected abstract JpaRepositoryRest<T> getRest();

    public void addButton(Widget button) {
        form.addButton(button);
    }

    protected abstract <E extends AbstractFormEditor<T>> Driver<T, E> createDriver();

    protected abstract void buildForm(FormBuilder<T> builder);

    /**
     * Creates and initializes the driver on the first call only; initialize(this) binds it to this
     * editor's sub-editors, and that must happen before edit or flush.
     */
    protected <E extends AbstractFormEditor<T>> Driver<T, E> driver() {
        if (driver == null) {
            driver = createDriver();
            driver.initialize(this);
        }
        return driver;
    }

    public void edit(T t) {
        driver().edit(t);
        // Passes an empty list so that violations from an earlier failed save are cleared from the
        // fields.
        driver().setConstraintViolations(Collections.emptyList());
    }

    protected void handleConstraintViolations(Set<ConstraintViolation<?>> errors) {
        // flush writes the current field values into the edited bean and returns it, and that bean
        // becomes the root of every rewrapped violation.
        T rootBean = driver().flush();
        List<ConstraintViolation<?>> adaptedErrors = new ArrayList<>(errors.size());
        for (ConstraintViolation<?> violation : errors) {
            ConstraintViolation<?> adapted = new ConstraintViolationAdapter(violation, rootBean);
            adaptedErrors.add(adapted);
        }
        driver().setConstraintViolations(adaptedErrors);
    }

    public void save() {
        // The model sent is whatever flush returns from the form at the moment of the click, not
        // the object passed to edit.
        getRest().save((T) driver.flush())
                .success(r -> AfterSaveEvent.fire(this, r))
                .failure(this::onSaveError);
    }

    /**
     * A bean-validation failure is shown field by field on the form; any other failure is reported
     * to the workspace.
     */
    private void onSaveError(Throwable t) {
        if (t instanceof ConstraintViolationException) {
            ConstraintViolationException constraintViolationException = (ConstraintViolationException) t;
            handleConstraintViolations(constraintViolationException.getConstraintViolations());
        } else {
            Application.getWorkspace().handleException(t);
        }
    }

    /**
     * Wraps a server-side violation. Every method passes straight through to the delegate except
     * getRootBean, which returns the locally flushed object.
     */
    private static final class ConstraintViolationAdapter<M> implements ConstraintViolation<M> {

        private ConstraintViolation<M> delegate;
        private M rootBean;

        ConstraintViolationAdapter(ConstraintViolation<M> delegate, M rootBean) {
            this.delegate = delegate;
            this.rootBean = rootBean;
        }

        @Override
        public String getMessage() {
            return delegate.getMessage();
        }

        @Override
        public String getMessageTemplate() {
            return delegate.getMessageTemplate();
        }

        @Override
        public M getRootBean() {
            return rootBean;
        }

        @Override
        public Class<M> getRootBeanClass() {
            return delegate.getRootBeanClass();
        }

        @Override
        public Object getLeafBean() {
            return delegate.getLeafBean();
        }

        @Override
        public javax.validation.Path getPropertyPath() {
            return delegate.getPropertyPath();
        }

        @Override
        public Object getInvalidValue() {
            return delegate.getInvalidValue();
        }

        @Override
        public ConstraintDescriptor<?> getConstraintDescriptor() {
            return delegate.getConstraintDescriptor();
        }

        @Override
        public Object[] getExecutableParameters() {
            return delegate.getExecutableParameters();
        }

        @Override
        public Object getExecutableReturnValue() {
            return delegate.getExecutableReturnValue();
        }

        @Override
        public <U> U unwrap(Class<U> type) {
            return delegate.unwrap(type);
        }

    }

}
