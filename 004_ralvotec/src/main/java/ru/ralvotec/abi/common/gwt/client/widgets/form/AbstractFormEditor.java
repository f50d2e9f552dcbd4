/*
 * Supplies the base for bean editors built on a FormBuilder form with a save button. The
 * constructor asks the subclass to lay out fields through buildForm, wires the save button to save
 * and wraps the result as the composite's widget. The editor driver is created by the subclass on
 * first use and kept afterwards. A failed save passes its constraint violations to onSaveFailure,
 * which rebinds them to the freshly flushed bean before handing them to the driver.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.form;

import com.google.gwt.editor.client.Editor;
import com.google.gwt.editor.client.SimpleBeanEditorDriver;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Path;
import javax.validation.metadata.ConstraintDescriptor;

import ru.ralvotec.abi.common.gwt.client.ui.builders.FormBuilder;
import ru.ralvotec.common.gwt.client.events.AfterSaveEvent;

public abstract class AbstractFormEditor<T> extends Composite implements Editor<T>, AfterSaveEvent.HasAfterSaveEventHandlers<T> {
	public interface Driver<T, E extends AbstractFormEditor<T>> extends SimpleBeanEditorDriver<T, E> {
	}

	/**
	 * Helper class for substituting {@link ConstraintViolation}.rootBean.
	 */
	private static final class ConstraintViolationAdapter<M> implements ConstraintViolation<M> {
		/**
		 * Every call except getRootBean is passed to this wrapped violation.
		 */
		private ConstraintViolation<M> delegate;
		private M rootBean;

		ConstraintViolationAdapter(ConstraintViolation<M> delegate, M rootBean) {
			super();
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

		@SuppressWarnings("unchecked")
		@Override
		public <U> U unwrap(Class<U> type) {
			return delegate.unwrap(type);
		}
	}

	private FormWidget form;
	/**
	 * Raw type, so driver() casts it to whatever Driver type the caller expects.
	 */
	private Driver driver;

	public AbstractFormEditor() {
		FormBuilder<T> builder = FormBuilder.forModel(null);
		// Runs inside the base constructor, so subclass field initializers have not yet run when
		// buildForm is called.
		buildForm(builder);
		// The save button calls the subclass's save directly; failures come back through
		// onSaveFailure.
		builder.saveButton(this::save);
		form = builder.build();
		initWidget(form);
	}

	@Override
	public HandlerRegistration addAfterSaveHandler(AfterSaveEvent.AfterSaveEventHandler<T> handler) {
		return addHandler(handler, AfterSaveEvent.TYPE);
	}

	public void addButton(Widget button) {
		form.addButton(button);
	}

	public <E extends AbstractFormEditor<T>> Driver<T, E> driver() {
		// The driver is created and initialized with this editor only once; later calls return the
		// same instance.
		if (driver == null) {
			driver = createDriver();
			driver.initialize(this);
		}
		return driver;
	}

	@SuppressWarnings("unchecked")
	public abstract void save();

	protected abstract <E extends AbstractFormEditor<T>> Driver<T, E> createDriver();

	protected abstract void buildForm(FormBuilder<T> builder);

	/**
	 * Shows the given violations in the editor, bound to the currently flushed bean.
	 *
	 * @param errors violations reported by the failed save
	 */
	@SuppressWarnings("unchecked")
	protected void onSaveFailure(Set<ConstraintViolation<?>> errors) {
		// Flushing copies the current field values into the bean, and each violation is then
		// reported against that bean instead of its original root.
		T rootBean = driver().flush();
		List<ConstraintViolation<?>> adaptedErrors = new ArrayList<>(errors.size());
		for (ConstraintViolation<?> violation : errors) {
			ConstraintViolation adapted = new ConstraintViolationAdapter(violation, rootBean);
			adaptedErrors.add(adapted);
		}
		// Hands the adapted violations to the driver to show against the editor.
		driver().setConstraintViolations(adaptedErrors);
	}
}
