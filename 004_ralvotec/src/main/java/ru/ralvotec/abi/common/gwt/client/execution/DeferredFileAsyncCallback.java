/*
 * On success, starts a download of the returned file by its id; failures are left to
 * BaseAsyncCallback.
 */
package ru.ralvotec.abi.common.gwt.client.execution;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.common.io.deferred.gwt.client.DeferredFilesUtils;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

public class DeferredFileAsyncCallback extends BaseAsyncCallback<DeferredFileInfo> {

	@Override
	protected void success(DeferredFileInfo result) {
		DeferredFilesUtils.download(result.getId());
	}
	
}
