/*
 * On success, downloads each returned file one at a time on a timer: the first after 100 ms, then
 * each next one 500 ms after the one before. For three files the downloads start at about 100, 600
 * and 1100 ms.
 */
package ru.ralvotec.abi.common.gwt.client.execution;

import com.sencha.gxt.core.client.util.DelayedTask;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.common.io.deferred.gwt.client.DeferredFilesUtils;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

public class DeferredMultiFileAsyncCallback extends BaseAsyncCallback<DeferredFileInfo[]> {
	
	private class DownloadTask extends DelayedTask {
		private final DeferredFileInfo[] deferredFileInfos;
		/**
		 * The position of the next file to download; it only moves forward.
		 */
		private int index = 0;

		DownloadTask(DeferredFileInfo[] deferredFileInfos) {
			this.deferredFileInfos = deferredFileInfos;
		}

		@Override
		public void onExecute() {
			if (index >= deferredFileInfos.length) {
				return;
			}
			DeferredFilesUtils.download(deferredFileInfos[index++].getId());
			// The timer is set again only while files remain, so the chain stops after the last
			// download.
			if (deferredFileInfos.length > index) {
				delay(500);
			}
		}
	}

	@Override
	protected void success(DeferredFileInfo[] result) {
		// An empty array makes the first execute do nothing.
		DownloadTask task = new DownloadTask(result);
		task.delay(100);
	}

}
