/*
 * Post-processes an intermediate response taken from the binary reply of the estimate com server.
 * When the reply node carries data that is not flagged as raw XML, the bytes are stored as a
 * deferred file and the file id goes into the RCDATA parameter. Non-empty node content goes into
 * CONTENT. Both are added to the intermediate response's own parameter map, which is then returned
 * together with the dispatch session id.
 */
package ru.ralvotec.abi.gateway.impl.com.async;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

@Service
@Qualifier("binary")
public class StimateBinaryIntermediateResponsePostProcessor implements StimateIntermediateResponseProcessor {
	private final DeferredFilesManager deferredFilesManager;

	@Autowired
	public StimateBinaryIntermediateResponsePostProcessor(DeferredFilesManager deferredFilesManager, GsonBean gson) {
		this.deferredFilesManager = deferredFilesManager;
	}

	@Override
	public <M> StimateAsyncResponse<M> process(StimateResponse stimateResponse,
			StimateIntermediateResponse intermediateResponse, StimateAsyncCallContext callContext,
			String dispatchSessionId) {
		StimateBinaryResponseObject stimateResult = stimateResponse.readBinary().result();
		Node node = stimateResult.getNode();
		// Example: data present with the FLAG_RAW_XML bit clear takes the file path; with the bit
		// set, or with null data, no file is stored.
		if ((node.getData() != null) && ((node.getFlags() & Node.FLAG_RAW_XML) == 0)) {
			// в сметах можно передавать как файлы полностью, так и RCData
			// (1) определим, что это файл
			// (2) помещаем файл в хранилище, в ответе указываем ссылку для скачивания
			// (2.1) если имя файла отсутствует, то формируем и передаем его в ответе
			handleRcdata(intermediateResponse, stimateResult);
		}
		if (!Strings.isNullOrEmpty(node.getContent())) {
			intermediateResponse.getParams().put("CONTENT",
					new StimateIntermediateResponseParameter(node.getContent()));
		}
		return new StimateAsyncResponse<>(intermediateResponse, dispatchSessionId);
	}

	private void handleRcdata(StimateIntermediateResponse intermediateResponse,
			StimateBinaryResponseObject stimateResult) {
		Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();
		// A random UUID is the fallback name when the response has no FileName parameter.
		String fileName = UUID.randomUUID().toString();
		StimateIntermediateResponseParameter fileNameParam = params.get("FileName");
		if (fileNameParam != null) {
			String fileNameStr = fileNameParam.asString();
			// getName drops any directory part, so C:\docs\report.xlsx and docs/report.xlsx both
			// become report.xlsx.
			fileName = FilenameUtils.getName(fileNameStr);
		}
		try {
			byte[] content = stimateResult.getNode().getData();
			DeferredFileInfo deferredId = deferredFilesManager.allocateFile(fileName, content, null);
			// The parameter carries the deferred file id, not the bytes.
			params.put("RCDATA", new StimateIntermediateResponseParameter(deferredId.getId()));
		} catch (IOException e) {
			// process declares no checked exceptions, so the storage failure is rethrown
			// unchecked.
			throw new UncheckedIOException(e);
		}
	}
}
