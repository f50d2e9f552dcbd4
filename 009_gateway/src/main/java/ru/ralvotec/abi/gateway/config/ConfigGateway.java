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
     * @param section
     *            - имя раздела.
     */
    public ToolsContainer getSectionTools(String section);

    public StimateConfiguration getConfiguration();

    public SimpleTableMetadata getMetadata(String table);

    public RecordValue[] getComboBoxValues(RpcRequest request, String attribute);

    public RecordSet getWorkplaceSections(String[] columns, String workplaceName);

    /**
     * The commands string and the RecordSet are passed through as given; their format is set by
     * the implementation.
     */
    public RecordSet createWorkplaceSection(String commands, String workplaceName, RecordSet info);

    public RecordSet updateWorkplaceSection(String commands, String workplaceName, RecordSet info);

    /**
     * Image bytes are stored per section name; saveWorkplaceSectionImage writes what this method
     * returns.
     */
    public byte[] getWorkplaceSectionImage(String sectionName);

    public void saveWorkplaceSectionImage(String sectionName, byte[] image);

    public StartPage getStartPage();

    public SsoConfig getSsoConfig();

    public PersonalAccount getPersonalAccountContent(String path);
}
