/*
 * Serves the dashboard's remote calls. It builds typed widget metadata for the current user's
 * workplace, supplies chart, document and dataset data, keeps per-user widget positions and link
 * items, and turns stored images into small PNG data URIs. getCurrentWorkplaceWidgets resolves the
 * workplace through getCurrentWorkplaceId, drops rows that fail validate, and passes the rest to
 * createWidgetMetadatas, where a saved user position replaces the workplace's default row and
 * column. The position methods read the whole UserWidgetsPositions object from WidgetService,
 * change the current user's entries and write the whole object back. Workplace and section lookups
 * each send a GetKeys command followed by a GetRecords command through commonGateway.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.server;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.Base64Utils;

import ru.ralvotec.abi.common.gwt.client.RpcException;
import ru.ralvotec.abi.gateway.common.StimateCommonGateway;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.DataSet;
import ru.ralvotec.abi.gateway.document.DocumentsGateway;
import ru.ralvotec.abi.gateway.programs.ProgramsGateway;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.shared.GatewayException;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.rpc.DashboardRpc;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.enums.WidgetType;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.item.WidgetConfigItem;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.BarChartWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.ChartData;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.ChartValue;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.DataSetCardWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.DataSetListWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.DocumentCardWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.DocumentsListWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.LinkItem;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.LinkItemsWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.ListWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.WidgetMetadata;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.WorkplaceWidgetInfo;
import ru.ralvotec.abi.modules.stimate.dashboard.item.dao.WorkplaceWidgetItemDAO;
import ru.ralvotec.abi.modules.stimate.dashboard.item.service.WidgetService;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.common.io.deferred.shared.DeferredFileNotFoundException;

/**
 * Spring creates this service lazily, on its first use rather than at context start-up.
 */
@Service
@Lazy
public class DashboardRpcImpl
        implements DashboardRpc {

    /**
     * Side length in pixels of the square canvas that fixSize draws into, so every image returned
     * by getBase64Image is 64 by 64.
     */
    private static final int MAX_IMAGE_SIZE = 64;
    private final WorkplaceWidgetItemDAO workplaceWidgetItemDAO;
    private final ServerSecurityService securityService;
    private final StimateCommonGateway commonGateway;
    private final DocumentsGateway gateway;
    private final ProgramsGateway programsGateway;
    private final WidgetService widgetService;
    private final DeferredFilesManager deferredFilesManager;
    /**
     * Supplies the workplace name that getCurrentWorkplaceId matches against config records;
     * unlike the other dependencies this field is not final.
     */
    private StimateSecurityService stimateSecurityService;

    @Autowired
    public DashboardRpcImpl(WorkplaceWidgetItemDAO workplaceWidgetItemDAO, ServerSecurityService securityService, StimateCommonGateway commonGateway, DocumentsGateway gateway, ProgramsGateway programsGateway, WidgetService widgetService, DeferredFilesManager deferredFilesManager, StimateSecurityService stimateSecurityService) {
        this.workplaceWidgetItemDAO = workplaceWidgetItemDAO;
        this.securityService = securityService;
        this.commonGateway = commonGateway;
        this.gateway = gateway;
        this.programsGateway = programsGateway;
        this.widgetService = widgetService;
        this.deferredFilesManager = deferredFilesManager;
        this.stimateSecurityService = stimateSecurityService;
    }

    @Override
    public WidgetMetadata[] getCurrentWorkplaceWidgets() {
        // When no workplace matches, getCurrentWorkplaceId returns 0 and the DAO is queried with
        // that id.
        List<WorkplaceWidgetInfo> workplaceWidgetInfos = workplaceWidgetItemDAO.findByWorkplaceId(getCurrentWorkplaceId());
        // Invalid rows are removed through the iterator so the list can shrink while it is walked;
        // this needs the DAO to return a modifiable list.
        Iterator<WorkplaceWidgetInfo> it = workplaceWidgetInfos.iterator();
        while (it.hasNext()) {
            WorkplaceWidgetInfo widgetData = it.next();
            if (!validate(widgetData)) {
                it.remove();
            }
        }
        return createWidgetMetadatas(workplaceWidgetInfos);
    }

    /**
     * Maps each widget row to the metadata subclass for its type, then fills the fields shared by
     * all types: id, name, row, column, height, resizable flag and refresh interval.
     * Document-based widgets cost extra remote lookups here, because each one resolves its section
     * id.
     */
    private WidgetMetadata[] createWidgetMetadatas(List<WorkplaceWidgetInfo> workplaceWidgetInfos) {
        List<WidgetMetadata> result = new ArrayList<>(workplaceWidgetInfos.size());
        for (WorkplaceWidgetInfo widgetInfo : workplaceWidgetInfos) {
            WidgetMetadata metadata;
            switch (widgetInfo.getWidgetConfigItem().getWidgetType()) {
                case DocumentsGrid:
                case DocumentsStripe:
                    ListWidgetMetadata listWidgetMetadata;
                    // A document configuration id takes precedence over a program id when both are
                    // set, so such a widget becomes a document list rather than a dataset list.
                    if (widgetInfo.getWidgetConfigItem().getDocCfgId() != null) {
                        DocumentsListWidgetMetadata docListMetadata = new DocumentsListWidgetMetadata();
                        String docCfgId = String.valueOf(widgetInfo.getWidgetConfigItem().getDocCfgId());
                        // Each document widget repeats the workplace lookup and the section
                        // queries inside getSectionIdForDocument, so the number of remote calls
                        // grows with the number of such widgets.
                        String sectionId = getSectionIdForDocument(String.valueOf(widgetInfo.getWidgetConfigItem().getDocCfgId()));
                        docListMetadata.setDocCfgId(docCfgId);
                        docListMetadata.setSectionId(sectionId);
                        listWidgetMetadata = docListMetadata;
                    } else if (widgetInfo.getWidgetConfigItem().getProgramId() != null) {
                        DataSetListWidgetMetadata recListMetadata = new DataSetListWidgetMetadata();
                        recListMetadata.setProgramId(widgetInfo.getWidgetConfigItem().getProgramId());
                        listWidgetMetadata = recListMetadata;
                    } else {
                        throw new RuntimeException("Ошибочная конфигурация виджета");
                    }
                    // Only DocumentsGrid maps to Grid; DocumentsStripe maps to Strip, which
                    // changes the height handling further down.
                    listWidgetMetadata.setType(widgetInfo.getWidgetConfigItem().getWidgetType() == WidgetType.DocumentsGrid ? ListWidgetMetadata.Type.Grid : ListWidgetMetadata.Type.Strip);
                    metadata = listWidgetMetadata;
                    break;
                case DocumentCard:
                    if (widgetInfo.getWidgetConfigItem().getDocCfgId() != null) {
                        DocumentCardWidgetMetadata cardMetadata = new DocumentCardWidgetMetadata();
                        String docCfgId = String.valueOf(widgetInfo.getWidgetConfigItem().getDocCfgId());
                        String sectionId = getSectionIdForDocument(String.valueOf(widgetInfo.getWidgetConfigItem().getDocCfgId()));
                        cardMetadata.setDocCfgId(docCfgId);
                        cardMetadata.setSectionId(sectionId);
                        metadata = cardMetadata;
                    } else if (widgetInfo.getWidgetConfigItem().getProgramId() != null) {
                        DataSetCardWidgetMetadata recListMetadata = new DataSetCardWidgetMetadata();
                        recListMetadata.setProgramId(widgetInfo.getWidgetConfigItem().getProgramId());
                        metadata = recListMetadata;
                    } else {
                        throw new GatewayException("Ошибочная конфигурация виджета");
                    }
                    break;
                // BarChart and ColumnChart both produce BarChartWidgetMetadata; only ColumnChart
                // sets the columns flag. Both require a program id and throw without one.
                case BarChart:
                    if (widgetInfo.getWidgetConfigItem().getProgramId() != null) {
                        BarChartWidgetMetadata barChartWidgetMetadata = new BarChartWidgetMetadata();
                        barChartWidgetMetadata.setProgramId(widgetInfo.getWidgetConfigItem().getProgramId());
                        metadata = barChartWidgetMetadata;
                    } else {
                        throw new GatewayException("Ошибочная конфигурация виджета");
                    }
                    break;
                case ColumnChart:
                    if (widgetInfo.getWidgetConfigItem().getProgramId() != null) {
                        BarChartWidgetMetadata barChartWidgetMetadata = new BarChartWidgetMetadata();
                        barChartWidgetMetadata.setProgramId(widgetInfo.getWidgetConfigItem().getProgramId());
                        barChartWidgetMetadata.setColumns(true);
                        metadata = barChartWidgetMetadata;
                    } else {
                        throw new GatewayException("Ошибочная конфигурация виджета");
                    }
                    break;
                case Links:
                    LinkItemsWidgetMetadata linkWidgetMetadata = new LinkItemsWidgetMetadata();
                    // A Links widget carries the current user's own link items, so two users see
                    // different content in the same workplace widget.
                    linkWidgetMetadata.setLinkItems(widgetService.getUserLinkItems(securityService.getSecurityContext().getUserId()));
                    metadata = linkWidgetMetadata;
                    break;
                // Any other widget type gets plain WidgetMetadata, carrying only the common fields
                // set below.
                default:
                    metadata = new WidgetMetadata();
                    break;
            }
            // A position the user has saved overrides the workplace default. For example, a widget
            // stored at column 1, row 2 and saved by this user at column 0, row 5 is sent as
            // column 0, row 5.
            WidgetService.UserWidgetPosition userPosition = findCurrentUserWidgetPosition(widgetInfo.getWorkplaceWidgetItem().getId());
            int column = userPosition == null ? widgetInfo.getWorkplaceWidgetItem().getColumn() : userPosition.getColumn();
            int row = userPosition == null ? widgetInfo.getWorkplaceWidgetItem().getRow() : userPosition.getRow();

            metadata.setWorkplaceWidgetId(widgetInfo.getWorkplaceWidgetItem().getId());
            metadata.setName(widgetInfo.getWidgetConfigItem().getName());
            metadata.setColumn(column);
            // Strip lists are sent with height -1 and cannot be resized; every other widget uses
            // its stored height and is resizable.
            if (metadata instanceof ListWidgetMetadata && ((ListWidgetMetadata) metadata).getType() == ListWidgetMetadata.Type.Strip) {
                metadata.setHeight(-1);
                metadata.setResizable(false);
            } else {
                metadata.setHeight(widgetInfo.getWorkplaceWidgetItem().getHeight());
                metadata.setResizable(true);
            }

            metadata.setRow(row);
            metadata.setRefreshInterval(widgetInfo.getWidgetConfigItem().getRefreshInterval());

            result.add(metadata);
        }

        return result.toArray(new WidgetMetadata[result.size()]);
    }

    /**
     * Loads all saved positions from WidgetService on each call. It keeps those whose widget id
     * and user id both match the current user and this widget, and returns the first such entry,
     * or null when none is stored or no positions exist at all.
     */
    private WidgetService.UserWidgetPosition findCurrentUserWidgetPosition(int workplaceWidgetId) {
        WidgetService.UserWidgetsPositions userWidgetsPositions = widgetService.getUserWidgetsPositions();
        if (userWidgetsPositions != null) {
            List<WidgetService.UserWidgetPosition> result = userWidgetsPositions.getPositions().stream()
                    .filter(p -> Integer.valueOf(workplaceWidgetId).equals(p.getWorkplaceWidgetId()) && p.getUserId() == securityService.getSecurityContext().getUserId().intValue())
                    .collect(Collectors.toList());
            return result.isEmpty() ? null : result.get(0);
        } else {
            return null;
        }
    }

    /**
     * A row with neither a document configuration id nor a program id is kept only for a Links
     * widget. Chart types also need a program id. For example, a BarChart with only a document id
     * is rejected, while a DocumentCard with only a document id is kept.
     */
    private boolean validate(WorkplaceWidgetInfo widgetInfo) {
        WidgetConfigItem widgetConfig = widgetInfo.getWidgetConfigItem();
        if ((widgetConfig.getDocCfgId() == null && widgetConfig.getProgramId() == null)) {
            return widgetConfig.getWidgetType() == WidgetType.Links;
        }
        if ((widgetConfig.getWidgetType() == WidgetType.ColumnChart || widgetConfig.getWidgetType() == WidgetType.BarChart) && widgetConfig.getProgramId() == null) {
            return false;
        }
        return true;
    }

    /**
     * Finds the numeric id of the workplace named in the user context by fetching all records of
     * object type 24047 and matching WorkPlaceName. It returns 0 when the user context has no
     * workplace name or when no record matches.
     */
    private int getCurrentWorkplaceId() {
        String workplaceName = stimateSecurityService.getUserContext().getWorkplaceName();
        if (workplaceName == null) return 0;
        RpcRequest request = new RpcRequest("config", "HandleRecords");
        // The request object is reused: only its command is replaced, so the ObjType parameter
        // added above also goes with the GetRecords call.
        request.setCommand(new RpcCommand("GetKeys"));
        request.addParameter("ObjType", 24047);
        String keys = commonGateway.sendCommandReturnStringFromAttribute(request, null, "Keys");

        request.setCommand(new RpcCommand("GetRecords"));
        request.getCommand().addContent("Keys", keys);
        RecordSet rs = commonGateway.sendCommandsWithResult(RecordSet.class, Arrays.asList(request), "RecordSet");

        // Each record gets the record set's attributes before WorkPlaceName is read by name. This
        // happens inside the filter, so only the records up to the first match receive them.
        Optional<Record> record = Arrays.stream(rs.getRecords()).filter(r -> {
            r.setAttributes(rs.getAttributes());
            return workplaceName.equals(r.get("WorkPlaceName").getText());
        }).findFirst();
        // The ID text is parsed as an integer, so a non-numeric value fails with
        // NumberFormatException.
        return record.isPresent() ? Integer.valueOf(record.get().getText("ID")) : 0;
    }

    /**
     * Reads the list of keys of object type 24045 grouped under the current workplace, then asks
     * each key in turn for a section holding the document configuration. The first non-null PageID
     * wins; null is returned when no key yields one.
     */
    private String getSectionIdForDocument(String docCfgId) {
        int workplaceId = getCurrentWorkplaceId();
        RpcRequest request = new RpcRequest("config", "HandleRecords");
        request.setCommand(new RpcCommand("GetFields"));
        request.addParameter("ObjType", 24045);
        request.getCommand().addContent("Group", workplaceId);
        String workplaceSectionIds = commonGateway.sendCommandReturnStringFromAttribute(request, null, "Keys");
        // The Keys attribute is split on commas; a value without a comma is queried as a single
        // key.
        for (String wsId : workplaceSectionIds.split(",")) {
            // The overload's first parameter is named workplaceId, but here it receives each entry
            // of the split key list.
            String id = getSectionIdForDocument(wsId, docCfgId);
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    /**
     * Fetches the records of object type 24052 in the given group and returns the PageID of the
     * first record whose DocCfgID id equals docCfgId, or null when none matches. Objects.equals
     * keeps a null id from throwing.
     */
    private String getSectionIdForDocument(String workplaceId, String docCfgId) {
        RpcRequest request = new RpcRequest("doccfg", "HandleRecords");
        request.setCommand(new RpcCommand("GetKeys"));
        request.addParameter("ObjType", 24052);
        request.getCommand().addContent("Group", workplaceId);
        String keys = commonGateway.sendCommandReturnStringFromAttribute(request, null, "Keys");

        request.setCommand(new RpcCommand("GetRecords"));
        request.getCommand().addContent("Keys", keys);
        // The command was replaced just above, so the Group content is added again for GetRecords.
        request.getCommand().addContent("Group", workplaceId);

        RecordSet rs = commonGateway.sendCommandsWithResult(RecordSet.class, Arrays.asList(request), "RecordSet");
        Optional<Record> record = Arrays.stream(rs.getRecords()).filter(r -> {
            r.setAttributes(rs.getAttributes());
            return Objects.equals(docCfgId, r.get("DocCfgID").getId());
        }).findFirst();
        return record.isPresent() ? record.get().getText("PageID") : null;
    }

    @Override
    public ChartData getChartData(int programId) {
        DataSet dataSet = getDataSet(programId, -1);
        // At least two columns are required; the error message names the program by title and id.
        if (dataSet.getColumns().length < 2) {
            throw new RpcException("Ошибка получения данных для диаграммы. Данные должны содержать как минимум два поля. " +
                    "Программа \"" + programsGateway.getProgram(programId).getHeader().getName() + "\" [" + programId + "]");
        }
        ChartData result = new ChartData();
        result.setxAxisName(dataSet.getColumns()[0].getFieldName());
        result.setyAxisName(dataSet.getColumns()[1].getFieldName());
        List<ChartValue> values = new ArrayList<>(dataSet.getData().getRecordSet().getRecords().length);
        for (int i = 0; i < dataSet.getData().getRecordSet().getRecords().length; i++) {
            Record record = dataSet.getData().getRecordSet().getRecords()[i];
            ChartValue chartValue = new ChartValue();
            chartValue.setId(i);
            chartValue.setName(record.getData()[0].getText());
            try {
                // A decimal comma is accepted: "12,5" becomes 12.5. Any failure, such as
                // non-numeric text or a missing value, is reported as the second field not being
                // numeric.
                chartValue.setValue(Double.valueOf(record.getData()[1].getText().replace(",", ".")));
            } catch (Exception e) {
                throw new RpcException("Ошибка получения данных для диаграммы. Второе поле " + dataSet.getColumns()[1].getFieldName() +
                        " должно быть числового типа. Программа \"" + programsGateway.getProgram(programId).getHeader().getName() + "\" [" + programId + "]");
            }
            // Colour is set only when the record has a third field; otherwise the point keeps its
            // default colour.
            if (record.getData().length > 2) {
                chartValue.setColor(record.getData()[2].getText());
            }
            values.add(chartValue);
        }
        result.setValues(values.toArray(new ChartValue[0]));
        return result;
    }

    @Override
    public void saveCurrentUserWorkplaceWidgetPosition(WidgetMetadata[] metadata) {
        List<WidgetService.UserWidgetPosition> forSave = new ArrayList<>(metadata.length);
        for (WidgetMetadata widgetMetadata : metadata) {
            WidgetService.UserWidgetPosition pos = findCurrentUserWidgetPosition(widgetMetadata.getWorkplaceWidgetId());
            if (pos == null) {
                pos = new WidgetService.UserWidgetPosition();
                pos.setUserId(securityService.getSecurityContext().getUserId());
                pos.setWorkplaceWidgetId(widgetMetadata.getWorkplaceWidgetId());
            }
            pos.setColumn(widgetMetadata.getColumn());
            pos.setRow(widgetMetadata.getRow());
            forSave.add(pos);
        }
        WidgetService.UserWidgetsPositions userWidgetsPositions = widgetService.getUserWidgetsPositions();
        // With nothing stored yet, an empty container is created so the first save has a list to
        // add to.
        if (userWidgetsPositions == null) {
            userWidgetsPositions = new WidgetService.UserWidgetsPositions();
            userWidgetsPositions.setPositions(new ArrayList<>(1));
        }
        // Positions are indexed by id so that an updated entry can replace the stored one; a
        // duplicate id in the stored list makes Collectors.toMap throw IllegalStateException.
        Map<Integer, WidgetService.UserWidgetPosition> posMap = userWidgetsPositions.getPositions().stream().collect(Collectors.toMap(p -> p.getId(), p -> p));
        Integer nextId = null;
        for (WidgetService.UserWidgetPosition pos : forSave) {
            if (pos.getId() == null) {
                if (nextId == null) {
                    // The next id is computed once, on the first new entry, as the largest stored
                    // id plus one, or 1 when the list is empty; later new entries increment it.
                    nextId = posMap.keySet().stream().max((id1, id2) -> id1.compareTo(id2)).orElse(0) + 1;
                }
                pos.setId(nextId++);
            } else if (posMap.containsKey(pos.getId())) {
                // The stored entry with the same id is removed before the updated one is added, so
                // each id appears once in the saved list.
                userWidgetsPositions.getPositions().remove(posMap.get(pos.getId()));
            }
            userWidgetsPositions.getPositions().add(pos);
        }
        widgetService.saveUserWidgetsPositions(userWidgetsPositions);
    }

    @Override
    public void cleanCurrentUserWidgetPositions() {
        Integer userId = securityService.getSecurityContext().getUserId();
        WidgetService.UserWidgetsPositions positions = widgetService.getUserWidgetsPositions();
        if (positions != null) {
            Iterator<WidgetService.UserWidgetPosition> it = positions.getPositions().iterator();
            while (it.hasNext()) {
                WidgetService.UserWidgetPosition pos = it.next();
                if (userId.equals(pos.getUserId())) {
                    it.remove();
                }
            }
        }
        widgetService.saveUserWidgetsPositions(positions);
    }

    @Override
    public Record[] getLastDocuments(String sectionId, String doccfgid, int count) {
        String keys = gateway.getEmptyDocuments(sectionId, doccfgid, null, null, null);
        if (keys != null) {
            String[] ids;
            if (keys.contains(",")) {
                String[] keysArr = keys.split(",");
                ids = count < keysArr.length ? Arrays.copyOf(keysArr, count) : keysArr;
            } else {
                ids = new String[]{keys};
            }
            return gateway.getValuesByIds(sectionId, doccfgid, null, ids).getRecords();
        } else {
            return new Record[0];
        }
    }

    @Override
    public DataSet getDataSet(int programId, int recordsCount) {
        DataSet dataSet = programsGateway.executeGetDatasetProgram(programId);
        if (recordsCount <= 0) {
            return dataSet;
        }
        RecordSet rs = dataSet.getData().getRecordSet();
        if (recordsCount <= rs.getRecords().length) {
            dataSet.getData().setRecordCount(recordsCount);
            rs.setRecords(Arrays.copyOf(rs.getRecords(), recordsCount));
        }
        return dataSet;
    }

    @Override
    public LinkItem saveCurrentUserLinkItems(LinkItem item) {
        return widgetService.saveUserLinkItem(securityService.getSecurityContext().getUserId(), item);
    }

    @Override
    public void removeLinkItem(String id) {
        // Removal is scoped to the current user's id together with the item id.
        widgetService.removeLinkItem(securityService.getSecurityContext().getUserId(), id);
    }

    @Override
    public String getBase64Image(String deferredId) {
        try {
            byte[] content = deferredFilesManager.getContent(deferredId);
            BufferedImage image;
            try (ByteArrayInputStream input = new ByteArrayInputStream(content)) {
                image = ImageIO.read(input);
            }
            if (image == null) {
                throw new GatewayException("Файл не является картинкой");
            }
            byte[] bmpContent = null;
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // ImageIO.write returns false when no writer handles the format, in which case
                // bmpContent stays null.
                if (ImageIO.write(fixSize(image), "png", out)) {
                    bmpContent = out.toByteArray();
                }
            }
            return ("data:image/png;base64," + Base64Utils.encodeToString(bmpContent));
        } catch (DeferredFileNotFoundException | IOException e) {
            throw new GatewayException("Ошибка сохранения картинки", e);
        }
    }

    // Centers the image on a transparent square canvas, scaling it down when it does not fit
    private RenderedImage fixSize(BufferedImage image) {
        // The ARGB canvas is first cleared with the Clear composite so that uncovered pixels are
        // transparent. The previous composite is then restored so the drawn image blends normally
        // instead of clearing.
        BufferedImage newBufferedImage = new BufferedImage(MAX_IMAGE_SIZE, MAX_IMAGE_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = newBufferedImage.createGraphics();
        Composite oldComposite = graphics.getComposite();
        graphics.setComposite(AlphaComposite.Clear);
        graphics.fillRect(0, 0, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
        graphics.setComposite(oldComposite);
        int width = image.getWidth();
        int height = image.getHeight();
        // An image no larger than 64 on either side is drawn at its own size and centred with
        // integer halving. For example, 40 by 20 lands at x 12, y 22.
        if (height <= MAX_IMAGE_SIZE && width <= MAX_IMAGE_SIZE) {
            int x = (MAX_IMAGE_SIZE - width) / 2;
            int y = (MAX_IMAGE_SIZE - height) / 2;
            graphics.drawImage(image, x, y, null);
            graphics.dispose();
        } else {
            int newWidth, newHeight, x, y;
            // The longer side is scaled to 64 and the other side in proportion, truncated. For
            // example, 200 by 100 becomes 64 by 32 at y 16, and 50 by 128 becomes 25 by 64 at x
            // 19.
            if (width > height) {
                newWidth = MAX_IMAGE_SIZE;
                newHeight = (int) (height * (MAX_IMAGE_SIZE / (float) width));
                x = 0;
                y = (MAX_IMAGE_SIZE - newHeight) / 2;
            } else {
                newHeight = MAX_IMAGE_SIZE;
                newWidth = (int) (width * (MAX_IMAGE_SIZE / (float) height));
                x = (MAX_IMAGE_SIZE - newWidth) / 2;
                y = 0;
            }
            // This branch draws with a white background colour, so transparent source pixels end
            // up white, whereas the unscaled branch above keeps them transparent.
            graphics.drawImage(image.getScaledInstance(newWidth, newHeight, Image.SCALE_AREA_AVERAGING), x, y, Color.WHITE, null);
            graphics.dispose();
        }
        return newBufferedImage;
    }

}
