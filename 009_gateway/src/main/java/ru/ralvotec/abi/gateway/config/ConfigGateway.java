package ru.ralvotec.abi.gateway.config;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.config.model.PersonalAccount;
import ru.ralvotec.abi.gateway.config.model.SsoConfig;
import ru.ralvotec.abi.gateway.config.model.StartPage;
import ru.ralvotec.abi.gateway.config.model.StimateConfiguration;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.ToolsContainer;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

/**
 * Gateway to workplace and section configuration: tools, table metadata, combo box values,
 * workplace sections with their images, start page and SSO settings.
 */
public interface ConfigGateway {

    /**
     * Возвращает набор инструментов, которые должны использоваться в рабочем месте.
     */
    public ToolsContainer getWorkPlaceTools();

    /**
     * Возвращает набор инструментов, которые должны использоваться в данном разделе.
     *
     * @param sectionId
     *            - идентификатор раздела.
     */
    public ToolsContainer getSectionTools(String sectionId);

    public StimateConfiguration getConfiguration();

    public SimpleTableMetadata getMetadata(String objType);

    public RecordValue[] getComboBoxValues(RpcRequest request, String prefix);

    public RecordSet getWorkplaceSections(String[] ids, String workplaceId);

    /**
     * The RecordSet is passed through as given; its format is set by the implementation.
     */
    public RecordSet createWorkplaceSection(String workplaceId, String siblingId, RecordSet recordSet);

    public RecordSet updateWorkplaceSection(String id, String groupId, RecordSet recordSet);

    /**
     * Image bytes are stored per section id; saveWorkplaceSectionImage writes what this method
     * returns.
     */
    public byte[] getWorkplaceSectionImage(String sectionId);

    public void saveWorkplaceSectionImage(String sectionId, byte[] image);

    public StartPage getStartPage();

    public SsoConfig getSsoConfig();

    public PersonalAccount getPersonalAccountContent(String path);
}
