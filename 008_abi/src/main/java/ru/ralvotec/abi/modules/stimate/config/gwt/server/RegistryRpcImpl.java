/*
 * Serves registry editing for the client: values of registry entries, grid metadata, record
 * posting, and export and import of registry nodes. Binary data moves through
 * DeferredFilesManager, where uploads are read by their deferred id and downloads are stored as
 * new deferred files. Record updates go out as RpcRequest commands through StimateCommonGateway,
 * and every returned RecordSet is adjusted by postProcessRegEntryRecordSet so that boolean entries
 * show their integer value in the Info column. Storage and I/O failures surface as
 * GatewayException.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.server;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.StimateCommonGateway;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.registry.RegistryGateway;
import ru.ralvotec.abi.gateway.shared.GatewayException;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.RegistryRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.enums.RegEntryInfoDataType;
import ru.ralvotec.abi.modules.stimate.utils.RegEntryInfoUtils;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;
import ru.ralvotec.common.io.deferred.shared.DeferredFileNotFoundException;
import ru.ralvotec.common.util.FileNameUtils;

@Service
@Lazy
public class RegistryRpcImpl implements RegistryRpc {

  private final DeferredFilesManager deferredFilesManager;
  private final RegistryGateway registryGateway;
  private final StimateCommonGateway stimateCommonGateway;

  @Autowired
  public RegistryRpcImpl(DeferredFilesManager deferredFilesManager, RegistryGateway registryGateway, StimateCommonGateway stimateCommonGateway) {
    this.deferredFilesManager = deferredFilesManager;
    this.registryGateway = registryGateway;
    this.stimateCommonGateway = stimateCommonGateway;
  }

  /**
   * Reads the uploaded bytes by deferred id and stores them as the raw value of entry id in the
   * given module; a missing deferred file or a read failure becomes GatewayException.
   */
  @Override
  public void saveRegEntryInfoFile(String registryModule, String id, String deferredId) {
    try {
      registryGateway.saveRegEntryValue(registryModule, id, deferredFilesManager.getContent(deferredId));
    } catch (DeferredFileNotFoundException | IOException e) {
      throw new GatewayException("Ошибка сохранения файла", e);
    }
  }

  /**
   * Returns null when the registry has no raw value for the entry; otherwise the bytes become a
   * download whose name RegEntryInfoUtils derives from the id and the data itself.
   */
  @Override
  public DeferredFileInfo getRegEntryInfoFile(String registryModule, String id) {
    byte[] data = registryGateway.getRegEntryRawValue(registryModule, id);
    try {
      if (data != null) {
        return deferredFilesManager.allocateFile(RegEntryInfoUtils.getFileName(id, data), data, "application/octet-stream");
      }
    } catch (IOException e) {
      throw new GatewayException("Ошибка загрузки файла", e);
    }
    return null;
  }

  @Override
  public SimpleTableMetadata getRegEntryGridMetadata() {
    return registryGateway.getRegEntryGridMetadata();
  }

  /**
   * Non-string values of the Info column are written to the registry directly before the record is
   * posted, because they have to be converted to bytes first; string values travel only inside the
   * posted record set.
   */
  @Override
  public RecordSet updateRegEntryInfo(String registryModule, String path, String groupId, String id, RegEntryInfoDataType dataType, RecordSet recordSet) {
    // Only single-record updates are accepted; the first record is the one used below.
    if (recordSet.getRecords().length > 1) {
      throw new UnsupportedOperationException();
    }
    Record r = recordSet.getRecords()[0];
    List<String> attrs = Arrays.asList(recordSet.getAttributes());
    // The Info cell is located by attribute name, so its position in the record matches its
    // position in the attribute array.
    if (attrs.contains("Info") && dataType != RegEntryInfoDataType.STRING) {
      byte[] infoData = convertRecordValue(dataType, r.getData()[attrs.indexOf("Info")]);
      registryGateway.saveRegEntryValue(registryModule, id, infoData);
    }

    // A HandleTable request for the module carrying the group and path, with a PostRecord command
    // holding the record set, its key and the group; it goes through the same path as client-built
    // requests so the reply is post-processed the same way.
    RpcRequest rpcRequest = new RpcRequest(registryModule, "HandleTable");
    rpcRequest.addParameter("GroupID", groupId);
    rpcRequest.addParameter("Path", path);
    rpcRequest.setCommand(new RpcCommand("PostRecord"));
    rpcRequest.getCommand().addContent("recordSet", recordSet);
    rpcRequest.getCommand().addContent("Recordkey", id);
    rpcRequest.getCommand().addContent("Group", groupId);

    return sendCommandsReturnRecordSet(new RpcRequest[]{rpcRequest});
  }

  /**
   * Sends all requests in one call, reads the result under the "RecordSet" key, and patches
   * boolean rows in place before returning.
   */
  @Override
  public RecordSet sendCommandsReturnRecordSet(RpcRequest[] rpcRequests) {
    RecordSet rs = stimateCommonGateway.sendCommandsWithResult(RecordSet.class, Arrays.asList(rpcRequests), "RecordSet");
    postProcessRegEntryRecordSet(rs);
    return rs;
  }

  /**
   * Returns null when the export yields no data; otherwise the caller's name is sanitized with "_"
   * as the replacement and ".cfg" is appended.
   */
  @Override
  public DeferredFileInfo exportRegNode(String registryModule, String nodeId, String fileName) {
    byte[] data = registryGateway.exportRegistryNode(registryModule, nodeId);
    try {
      if (data != null) {
        return deferredFilesManager.allocateFile(FileNameUtils.sanitizeFileName(fileName, "_") + ".cfg", data, "application/octet-stream");
      }
    } catch (IOException e) {
      throw new GatewayException("Ошибка загрузки файла", e);
    }
    return null;
  }

  /**
   * Reads the uploaded file by deferred id and passes its bytes to the registry import for the
   * module.
   */
  @Override
  public void importRegNode(String registryModule, String deferredId) {
    try {
      registryGateway.importRegistryNode(registryModule, deferredFilesManager.getContent(deferredId));
    } catch (DeferredFileNotFoundException | IOException e) {
      throw new GatewayException("Ошибка сохранения файла", e);
    }
  }

  /**
   * Turns one cell into registry bytes according to the entry type; UNKNOWN gives null, and a
   * number that fails to parse also gives null instead of an error.
   */
  private byte[] convertRecordValue(RegEntryInfoDataType dataType, RecordValue recordValue) throws UnsupportedOperationException {
    try {
      switch (dataType) {
        case UNKNOWN:
          return null;
        case INTEGER:
        case FLOAT:
        case STRING:
        case BOOLEAN:
        case ICON:
          return RegEntryInfoUtils.convertInfoFromString(dataType.getValue(), recordValue.getText());
        // Program entries store the value's id, while the other listed types convert the displayed
        // text.
        case PROGRAM:
          return RegEntryInfoUtils.convertInfoFromString(dataType.getValue(), recordValue.getId());
        default:
          throw new UnsupportedOperationException();
      }
    } catch (NumberFormatException e) {
      //неправильное число убиваем тихо
      return null;
    }
  }

  /**
   * Finds the DataType, IntegerValue and Info columns by name; for each row whose DataType text
   * equals the BOOLEAN type code, the Info cell is replaced by the same RecordValue object as the
   * IntegerValue cell.
   */
  private void postProcessRegEntryRecordSet(RecordSet rs) {
    List<String> attrs = Arrays.asList(rs.getAttributes());
    int dataTypeIndex = attrs.indexOf("DataType");
    int integerValueIndex = attrs.indexOf("IntegerValue");
    int infoIndex = attrs.indexOf("Info");
    for (Record r : rs.getRecords()) {
      String sDataType = r.getData()[dataTypeIndex].getText();
      if (sDataType != null) {
        if (Integer.valueOf(sDataType).equals(RegEntryInfoDataType.BOOLEAN.getValue())) {
          if (infoIndex > 0 && integerValueIndex > 0) {
            r.getData()[infoIndex] = r.getData()[integerValueIndex];
          }
        }
      }

    }
  }
}
