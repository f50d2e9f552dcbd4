/*
 * Creates and looks up programs for the config editor. getPrograms asks the config store for
 * object values, and getProgramTitle reads a program's header name. createProgram takes a new key
 * from the programs gateway, then picks how to build the program from the runtime type of the
 * context. Only the ProgramFieldContext branch creates the program through the gateway and, when
 * VCS is enabled for the current user and config, writes it to VCS and saves a lock on it. The
 * other branches build an in-memory Program from a classpath template, and templates are cached by
 * resource name behind the synchronized getProgramTemplate.
 */
package ru.ralvotec.abi.modules.stimate.config.service.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.data.model.NamedModel;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.core.model.ProgramHeader;
import ru.ralvotec.abi.gateway.doccfg.DocCfgGateway;
import ru.ralvotec.abi.gateway.programs.ProgramsGateway;
import ru.ralvotec.abi.gateway.programs.model.ProgramContext;
import ru.ralvotec.abi.gateway.programs.model.ProgramFieldContext;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.programs.RegistryFieldContext;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.programs.WidgetConfigFieldContext;
import ru.ralvotec.abi.modules.stimate.config.service.ConfigVCSService;
import ru.ralvotec.abi.modules.stimate.config.service.ProgramService;
import ru.ralvotec.abi.modules.stimate.config.service.VCSService;
import ru.ralvotec.abi.modules.stimate.programs.model.ProgramLock;
import ru.ralvotec.abi.modules.stimate.programs.service.ProgramLockService;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;

@Service
@Lazy
public class ProgramServiceImpl implements ProgramService {

    /**
     * Название программы по умолчанию
     */
    private final static String DEFAULT_PROGRAM_NAME = "НоваяПрограмма";
    /**
     * Количество программ шаблонов
     */
    private final static int COUNT_PROGRAM_TEMPLATES = 3;
    /**
     * Имя ресурса для формирования программы по умолчанию
     */
    private static final String EMPTY_PROGRAM_RESOURCE_NAME = "EmptyProgramTemplate.txt";
    /**
     * Имя ресурса для формирования программы получения набора данных для диаграмм
     */
    private static final String WIDGET_GET_CHART_DATASET_PROGRAM_RESOURCE_NAME = "WidgetGetChartProgramTemplate.txt";
    /**
     * Имя ресурса для формирования программы получения набора данных для списка и карточки
     */
    private static final String WIDGET_GET_LIST_DATASET_PROGRAM_RESOURCE_NAME = "WidgetGetListAndCardProgramTemplate.txt";

    /**
     * цеш хранения программ шаблонов
     */
    private final Map<String, String> programTemplatesCache = new HashMap<>(COUNT_PROGRAM_TEMPLATES);

    /**
     * шлюз для работы с программами
     */
    @Autowired
    private ProgramsGateway programsGateway;

    /**
     * шлюз к хранилищу конфигурации системы
     */
    @Autowired
    private DocCfgGateway docCfgGateway;

    /**
     * Сервис для хранения в vcs
     */
    @Autowired
    private ConfigVCSService configVcsService;

    @Autowired
    private ServerSecurityService securityService;

    @Autowired
    private ConnectionConfigGateway connectionConfig;

    @Autowired
    private ProgramLockService programLockService;

    @Override
    public RecordValue[] getPrograms() {
        // The request goes to the "programs" object with the "GetObjectValues" operation, filtered
        // by the ObjType parameter, and its attribute values are turned into RecordValue rows.
        RpcRequest request = new RpcRequest("programs", "GetObjectValues");
        request.addParameter("ObjType", 2001);
        return docCfgGateway.getRecordValuesFromAttributes(request, null);
    }

    @Override
    public String getProgramTitle(int id) {
        // A null from the gateway means no program with this id, and that becomes a
        // RuntimeException carrying the id instead of a null title.
        Program prg = programsGateway.getProgram(id);
        if (prg != null) {
            return prg.getHeader().getName();
        } else
            throw new RuntimeException("Программа c [" + id + "] не найдена!");
    }

    @Override
    public Program createProgram(ProgramContext ctx) {
        // The key is taken before the context type is checked, so every call uses up a key, even
        // on branches that never hand it to the gateway; with key 42 the default name is
        // "НоваяПрограмма42".
        final int newId = programsGateway.generateProgramKey();

        Program prg = null;
        if (ctx instanceof ProgramFieldContext) {
            ProgramFieldContext fieldContext = (ProgramFieldContext) ctx;
            // Only a null field name falls back to the generated default name; any other value is
            // used as the name.
            final String name = fieldContext.getFieldName() == null ? getDefaultProgramName(newId) : fieldContext.getFieldName();
            prg = programsGateway.createProgram(newId, name, fieldContext);
            // This is the only branch that writes to VCS and locks the new program; the other
            // branches return a Program that is not stored anywhere here.
            writeNewProgramToVcs(prg);
        } else if (ctx instanceof RegistryFieldContext) {
            RegistryFieldContext registryFieldContext = (RegistryFieldContext) ctx;
            final String name = registryFieldContext.getName() == null ? getDefaultProgramName(newId) : registryFieldContext.getName();
            // Registry fields always start from the empty template, whatever else the context
            // holds.
            prg = new Program(new ProgramHeader(newId, name), getProgramTemplate(EMPTY_PROGRAM_RESOURCE_NAME));
        } else if (ctx instanceof WidgetConfigFieldContext) {
            WidgetConfigFieldContext widgetConfigFieldContext = (WidgetConfigFieldContext) ctx;
            final String name = widgetConfigFieldContext.getWidgetName() == null ? getDefaultProgramName(newId) : widgetConfigFieldContext.getWidgetName();
            String programBody;
            // Chart widgets get the chart dataset template, card and grid widgets get the list
            // template, and a null or any other widget type gets the empty template.
            if (widgetConfigFieldContext.getWidgetType() != null)
                switch (widgetConfigFieldContext.getWidgetType()) {
                    case ColumnChart:
                    case BarChart: {
                        programBody = getProgramTemplate(WIDGET_GET_CHART_DATASET_PROGRAM_RESOURCE_NAME);
                    }
                    break;
                    case DocumentCard:
                    case DocumentsGrid: {
                        programBody = getProgramTemplate(WIDGET_GET_LIST_DATASET_PROGRAM_RESOURCE_NAME);
                    }
                    break;
                    default:
                        programBody = getProgramTemplate(EMPTY_PROGRAM_RESOURCE_NAME);
                        break;
                }
            else
                programBody = getProgramTemplate(EMPTY_PROGRAM_RESOURCE_NAME);
            prg = new Program(new ProgramHeader(newId, name), programBody);
        } else {
            // A null context or any other context type lands here, because instanceof is false for
            // null, and gets the default name and the empty template.
            prg = new Program(new ProgramHeader(newId, getDefaultProgramName(newId)), getProgramTemplate(EMPTY_PROGRAM_RESOURCE_NAME));
        }
        return prg;
    }

    /**
     * Nothing is written or locked unless VCS is enabled for the current user and config.
     */
    private void writeNewProgramToVcs(Program prg) {
        VCSService.Context ctx = getCurrentVCSContext();
        if (configVcsService.checkEnabledVCS(ctx)) {
            // The files are written before the lock is saved, so if the write throws, no lock is
            // stored.
            configVcsService.writeNewProgramFileAndGroupToFolders(ctx, prg);
            //Блокируем программу
            ProgramLock programLock = new ProgramLock();
            programLock.setConfig(ctx.getConfig());
            // getCurrentUser is called here and again inside getCurrentVCSContext, so the user
            // lookup runs twice for each new program.
            programLock.setStimateUser(getCurrentUser());
            programLock.setNote("Автоматическая блокировка выполненная при создании программы");
            programLock.setProgram(new NamedModel(prg.getHeader().getId(), prg.getHeader().getName()));
            programLockService.save(programLock);
        }
    }

    private String getDefaultProgramName(int newId) {
        return DEFAULT_PROGRAM_NAME + newId;
    }

    private VCSService.Context getCurrentVCSContext() {
        // The VCS context pairs the current user's name with the config key read from the security
        // details.
        return new VCSService.Context(getCurrentUser().getName(), getCurrentConfig());
    }

    private StimateConfigKey getCurrentConfig() {
        WorkspaceUserDetails authnDetails = securityService.getSecurityContext().getDetails();
        // The config id and name come from the "stimate.configId" and "stimate.configName"
        // attributes of the current authentication details.
        return StimateConfigKey.of(authnDetails.getAttribute("stimate.configId"), authnDetails.getAttribute("stimate.configName"));
    }

    private NamedModel getCurrentUser() {
        WorkspaceUserDetails details = securityService.getAuthnDetails().getUserDetails();
        // The user is looked up by config name and the "stimate.russName" attribute, and the
        // returned model holds its id and russName.
        ConnectionUser connectionUser = connectionConfig.findUserByName(details.getAttribute("stimate.configName"), details.getAttribute("stimate.russName"));
        return new NamedModel(connectionUser.getId(), connectionUser.getRussName());
    }

    /**
     * Synchronized so that concurrent callers never read and fill the shared HashMap at the same
     * time. A relative resource name resolves against this class's package, and the text is read
     * as UTF-8 on first use. A missing resource returns null and is not cached, so later calls try
     * again. A read error caches "" before throwing, so later calls get "" with no retry.
     */
    public synchronized String getProgramTemplate(String programTemplateResourceName) {
        if (!programTemplatesCache.containsKey(programTemplateResourceName)) {
            InputStream resourceAsStream = getClass().getResourceAsStream(programTemplateResourceName);
            if (resourceAsStream == null) {
                return null;
            }

            try {
                programTemplatesCache.put(programTemplateResourceName, IOUtils.toString(resourceAsStream, "utf-8"));
            } catch (IOException e) {
                programTemplatesCache.put(programTemplateResourceName, "");
                throw new RuntimeException("Error while getting resource [" + programTemplateResourceName + "] for class [" + getClass().getName() + "]", e);
            } finally {
                // The stream is closed whether the read succeeds or fails.
                IOUtils.closeQuietly(resourceAsStream);
            }
        }

        return programTemplatesCache.get(programTemplateResourceName);
    }
}
