/*
 * Passes every method call on to the wrapped DetailView and adds no behaviour of its own, so a
 * subclass can override just the calls it needs to change. The delegate is not checked, so a null
 * delegate fails on the first call.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.refbook.model.Record;

public class DelegatingDetailView implements DetailView {
	private final DetailView delegate;
	
	public DelegatingDetailView(DetailView delegate) {
		this.delegate = delegate;
	}
	
	public void setEditable(boolean editable) {
		delegate.setEditable(editable);
	}

	public void applyMask(String mask) {
		delegate.applyMask(mask);
	}

	public boolean isDirty() {
		return delegate.isDirty();
	}

	public boolean isEditable() {
		return delegate.isEditable();
	}

	public void clearData() {
		delegate.clearData();
	}

	public void markDirty() {
		delegate.markDirty();
	}

	public void forceRemoveMask() {
		delegate.forceRemoveMask();
	}

	public boolean supportLazyLoad() {
		return delegate.supportLazyLoad();
	}

	public void loadData(Record config) {
		delegate.loadData(config);
	}

	public void removeMask() {
		delegate.removeMask();
	}

	public boolean isReadyToReload() {
		return delegate.isReadyToReload();
	}

	public Widget asWidget() {
		return delegate.asWidget();
	}
}
