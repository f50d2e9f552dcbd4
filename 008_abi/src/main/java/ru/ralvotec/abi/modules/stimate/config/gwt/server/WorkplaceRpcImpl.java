/*
 * Serves workplace configuration: grid metadata, combo box values, workplace sections and their
 * images, and updating or deleting workplaces. Most calls go straight to ConfigGateway, and
 * section images pass through DeferredFilesManager as .bmp downloads or as uploads found by
 * deferred id. Updates and deletions are sent as RpcRequest commands through TableGateway and then
 * mirrored in ConnectionConfigGateway under the config name of the current user, so renamed or
 * removed workplaces stay in step there.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.server;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.TableGateway;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.config.ConfigGateway;
import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.GatewayException;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.WorkplaceRpc;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;
import ru.ralvotec.abi.modules.stimate.utils.RecordValueUtils;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;
import ru.ralvotec.common.io.deferred.shared.DeferredFileNotFoundException;
import ru.ralvotec.common.shared.util.Lists;

@Service
@Lazy
public class WorkplaceRpcImpl implements WorkplaceRpc {

  private final ConfigGateway configGateway;
  private final DeferredFilesManager deferredFilesManager;
  /**
   * These three dependencies are field-injected, unlike the two set in the constructor, so they
   * are usable only after Spring finishes injection, not inside the constructor.
   */
  @Autowired
  private TableGateway tableGateway;
  @Autowired
  private StimateSecurityService stimateSecurityService;
  @Autowired
  private ConnectionConfigGateway connectionConfigGateway;

  @Autowired
  public WorkplaceRpcImpl(ConfigGateway configGateway, DeferredFilesManager deferredFilesManager) {
    this.configGateway = configGateway;
    this.deferredFilesManager = deferredFilesManager;
  }

  /**
   * The object type picks which metadata ConfigGateway returns for the grid.
   */
  @Override
  public SimpleTableMetadata getGridMetadata(String objType) {
    return configGateway.getMetadata(objType);
  }

  @Override
  public RecordValue[] getComboBoxValues(RpcRequest request, String query) {
    RecordValue[] values = configGateway.getComboBoxValues(request, query);
    return RecordValueUtils.normalize(values);
  }

  @Override
  public RecordSet getWorkplaceSections(String[] ids, String workplaceId) {
    return configGateway.getWorkplaceSections(ids, workplaceId);
  }

  @Override
  public RecordSet createWorkplaceSection(String workplaceId, String siblingId, RecordSet recordSet) {
    return configGateway.createWorkplaceSection(workplaceId, siblingId, recordSet);
  }

  @Override
  public RecordSet updateWorkplaceSection(String id, String groupId, RecordSet recordSet) {
    return configGateway.updateWorkplaceSection(id, groupId, recordSet);
  }

  /**
   * Returns null when the section has no image; otherwise the bytes are offered as a download
   * named after the section id with a .bmp extension.
   */
  @Override
  public DeferredFileInfo getWorkplaceSectionImage(String sectionId) {
    byte[] data = configGateway.getWorkplaceSectionImage(sectionId);
    try {
      if (data != null) {
        return deferredFilesManager.allocateFile(sectionId + ".bmp", data, "application/octet-stream");
      }
    } catch (IOException e) {
      throw new GatewayException("Ошибка загрузки файла", e);
    }
    return null;
  }

  @Override
  public void saveWorkplaceSectionImage(String id, String deferredId) {
    try {
      byte[] content = deferredFilesManager.getContent(deferredId);
      // A null result from the deferred store is treated as a missing file and reported with the
      // deferred id in the message.
      if (content == null) {
        throw new GatewayException("Файл " + deferredId + " не найден");
      }

      configGateway.saveWorkplaceSectionImage(id, content);
    } catch (DeferredFileNotFoundException | IOException e) {
      throw new GatewayException("Ошибка сохранения файла", e);
    }
  }

  /**
   * Sends the update first and renames only after it succeeds. When the reply has a WorkPlaceName
   * column, the i-th old name is paired with the i-th returned record, so the reply must list
   * records in the same order and at least as many as the old names.
   */
  @Override
  public RecordSet updateWorkplace(RpcRequest rpcRequest, String[] workplaceOldNames) {
    RecordSet recordSet = tableGateway.sendCommandsWithResult(RecordSet.class, Collections.singletonList(rpcRequest), "RecordSet");
    if (workplaceOldNames != null && recordSet != null) {
      if (Lists.indexOf("WorkPlaceName", recordSet.getAttributes()) >= 0) {
        for (int i = 0; i < workplaceOldNames.length; i++) {
          // Attributes are attached to each record before reading, because getText looks up the
          // new name by column name.
          connectionConfigGateway.renameWorkplace(
                  stimateSecurityService.getUserContext().getConfigName(),
                  workplaceOldNames[i],
                  recordSet.getRecords()[i].setAttributes(recordSet.getAttributes()).getText("WorkPlaceName"));
        }
      }
    }
    return recordSet;
  }

  /**
   * Workplaces are removed from the connection config only after the delete commands are sent, one
   * call per name; a null names array skips that step.
   */
  @Override
  public void deleteWorkplace(RpcRequest[] rpcRequests, String[] workplaceNames) {
    tableGateway.sendCommands(Arrays.asList(rpcRequests));
    if (workplaceNames != null) {
      for (String wp : workplaceNames) {
        connectionConfigGateway.removeWorkplace(stimateSecurityService.getUserContext().getConfigName(), wp);
      }
    }
  }


}
