/*
 * Provides an abstract dashboard panel that reloads its data on a fixed delay while it is attached
 * or activated, and shows the time of the last reload in a small status label. The constructor
 * takes the delay from the metadata's refresh interval in seconds, raises it to a minimum, and
 * reloads once right away. ReloadDataScheduler wraps one repeating command. Stopping only clears
 * the command's active flag, so the command ends itself on its next run, and a restart before that
 * run reuses the live command instead of scheduling a second one. Subclasses implement reload and
 * place their content through setContent, which keeps the status label below it.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget;

import com.allen_sauer.gwt.log.client.Log;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.Date;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditorMetadata;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.WidgetMetadata;

public abstract class BaseWidget<M extends WidgetMetadata> extends CompositeLayout {
	private static class ReloadRepeatingCommand implements Scheduler.RepeatingCommand {

		private final ReloadHandler reloadHandler;

		private boolean active;

		/**
		 * Starts true, meaning no scheduler loop holds this command yet; start reads this flag to
		 * decide whether a new fixed-delay loop is needed.
		 */
		private boolean disabled = true;

		ReloadRepeatingCommand(ReloadHandler reloadHandler) {
			this.reloadHandler = reloadHandler;
		}

		@Override
		public boolean execute() {
			// While active, returning true keeps GWT repeating the command after each delay. Once
			// inactive, the command marks itself disabled and returns false so the loop ends, and
			// a later start schedules a fresh one.
			if (active) {
				reloadHandler.reload();
				setDisabled(false);
				return true;
			} else {
				setDisabled(true);
				return false;
			}
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		public boolean isDisabled() {
			return disabled;
		}

		public void setDisabled(boolean disabled) {
			this.disabled = disabled;
		}
	}

	private static class ReloadDataScheduler {
		private final int delayMs;

		private ReloadRepeatingCommand cmd;

		private boolean started;

		ReloadDataScheduler(ReloadHandler reloadHandler, int delayMs) {
			this.delayMs = delayMs;
			cmd = new ReloadRepeatingCommand(reloadHandler);
		}

		public void start() {
			if (!started) {
				cmd.setActive(true);

				// Example: stop and then start within one delay. The old loop is still pending and
				// not disabled, so only active is set back to true and that loop keeps reloading.
				// Without this check two loops would each reload once per delay.
				if (cmd.isDisabled()) {
					Scheduler.get().scheduleFixedDelay(cmd, delayMs);
					// Marked as enabled at once because scheduleFixedDelay first runs only after
					// the delay; a stop and start before that first run would otherwise schedule a
					// second loop.
					cmd.setDisabled(false);
				}

				started = true;
			}
		}

		public void stop() {
			if (started) {
				started = false;
				cmd.setActive(false);
			}
		}
	}

	private interface ReloadHandler {
		void reload();
	}

	/**
	 * Used as the lower bound on the refresh delay when no other minimum is given.
	 */
	private static final int MIN_DELAY_MS = 10000;

	protected final Label statusLabel = new Label("");

	private final ReloadDataScheduler scheduler;

	private final M metadata;

	private final DateTimeFormat dtf = DateTimeFormat.getFormat("HH:mm:ss");

	public BaseWidget(M metadata) {
		this(metadata, MIN_DELAY_MS);
	}

	public BaseWidget(M metadata, int minDelayMs) {
		this.metadata = metadata;

		initWidget(new VerticalLayoutContainer());

		// The interval is in seconds. Example: an interval of 5 gives 5000 ms, which is below the
		// default 10000 and is raised to it; an interval of 30 keeps 30000. Zero or negative
		// intervals are also raised to the minimum.
		int delayMs = this.metadata.getRefreshInterval() * 1000;

		if (delayMs < minDelayMs) {
			delayMs = minDelayMs;
		}
		// Timed runs go through reloadData, so each one also refreshes the status label and logs
		// the reload.
		scheduler = new ReloadDataScheduler(() -> reloadData(), delayMs);
		Log.debug("Create dashboard widget \"" + metadata.getName() + "\". Set refresh interval to " + delayMs + "ms");

		statusLabel.getElement().getStyle().setFontSize(8, Style.Unit.PX);
		// The subclass reload runs here, before any subclass constructor body, so it must cope
		// with its own fields not yet being set. GridWidget's reload does nothing while its grid
		// is still null.
		reloadData();
		updateStatusLabel();
	}

	protected abstract void reload();

	/**
	 * Lets subclasses stop timed reloads, for example after a failed load, or start them again.
	 */
	protected void setRefreshEnable(boolean enable) {
		if (enable) {
			scheduler.start();
		} else {
			scheduler.stop();
		}
	}

	private void reloadData() {
		reload();
		updateStatusLabel();
		Log.debug("Reload dashboard widget data \"" + metadata.getName() + "\"");
	}

	private void updateStatusLabel() {
		// The time recorded is when the reload was started. With an asynchronous reload the data
		// may arrive later.
		statusLabel.setText("Последнее обновление: " + dtf.format(new Date()));
	}

	public M getMetadata() {
		return metadata;
	}

	@Override
	protected void onAttach() {
		super.onAttach();
		// Starts timed reloads once the widget is on the page; onDetach stops them, so a detached
		// widget stops reloading after at most one more run.
		scheduler.start();
		Log.debug("Start refresh scheduling dashboard widget \"" + metadata.getName() + "\"");
	}

	@Override
	protected void onDetach() {
		super.onDetach();
		scheduler.stop();
		Log.debug("Stop refresh scheduling dashboard widget \"" + metadata.getName() + "\"");
	}

	/**
	 * Replaces the container's children: the content fills the width and the remaining height, and
	 * the status label goes underneath.
	 */
	protected void setContent(Widget content) {
		((VerticalLayoutContainer) getWidget()).clear();
		((VerticalLayoutContainer) getWidget()).add(content,
				new VerticalLayoutContainer.VerticalLayoutData(1, 1));
		((VerticalLayoutContainer) getWidget()).add(statusLabel);

		/**
		 * Если пересоздаем грид, то активируем layout через отложенный вызов
		 */
		Scheduler.get().scheduleDeferred(() -> {
			// The widget may have been removed before the deferred command runs; in that case no
			// layout is forced.
			if (isAttached()) {
				((VerticalLayoutContainer) getWidget()).forceLayout();
			}
		});
	}

	/**
	 * Reloads at once instead of waiting for the first delay. scheduler.start does nothing if
	 * refresh is already running.
	 */
	public void onActivated() {
		Log.debug("Start refresh scheduling dashboard widget \"" + metadata.getName() + "\"");
		reloadData();
		scheduler.start();
	}

	public void onDeactivated() {
		Log.debug("Stop refresh scheduling dashboard widget \"" + metadata.getName() + "\"");
		scheduler.stop();
	}

	/**
	 * Returns a new array one element longer, with a generated ID column at index 0 and the given
	 * columns shifted right by one; the input array is not changed. Example: [A, B] becomes [ID,
	 * A, B]. A null array fails at columns.length.
	 */
	protected static ColumnMetadata[] insertIdColumnMetadata(ColumnMetadata[] columns, boolean hidden) {
		ColumnMetadata[] newCm = new ColumnMetadata[columns.length + 1];

		ColumnMetadata idCm = new ColumnMetadata();
		idCm.setHeader("");
		idCm.setId("ID");
		idCm.setEditor(new EditorMetadata());
		idCm.setFieldName("ID");
		idCm.setHidden(hidden);
		idCm.setWidth(50);
		newCm[0] = idCm;

		for (int i = 1; i < newCm.length; i++) {
			newCm[i] = columns[i - 1];
		}

		return newCm;
	}
}
