/*
 * Serves classifier metadata and records to the GWT client from one of two sources. Classifiers
 * that HierarchicalClassifierDataSource recognises as hierarchical get a tree grid built from a
 * fixed code and name column plus the visible gateway layout columns, with rows read from the
 * database. All others get their layout and field list from the gateway commands GetTableLayout
 * and HandleTable. Whichever path builds the metadata, column overrides are applied afterwards.
 * The database path exists only if postConstruct created the hierarchical data source.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.server;

import com.google.common.base.Strings;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.StimateCommonGateway;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.refbook.model.ClassifierMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.registry.RegistryGateway;
import ru.ralvotec.abi.gateway.salary.SalaryGateway;
import ru.ralvotec.abi.gateway.shared.GatewayException;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnMetadataUtils;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.ClassifierRpc;

@Service
public class ClassifierRpcImpl implements ClassifierRpc {

    /**
     * Optional and lazy: without a bean named stimateConfigDs the field holds a proxy that cannot be
     * used, so hierarchical classifiers are disabled rather than failing startup.
     */
    @Autowired(required = false)
    @Qualifier("stimateConfigDs")
    @Lazy
    private DataSource dataSource;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Final fields are set through the constructor, while the data source and application context
     * are field-injected and only usable from postConstruct onward.
     */
    private final RegistryGateway registryGateway;
    private final StimateCommonGateway commonGateway;
    private final SalaryGateway salaryGateway;

    /**
     * Stays null when the optional data source is absent; getClassifierMetadata and
     * getRecordsFromDB both test it before any database access.
     */
    private HierarchicalClassifierDataSource hierarchicalClassifierDataSource;

    @Autowired
    public ClassifierRpcImpl(RegistryGateway registryGateway, StimateCommonGateway commonGateway, SalaryGateway salaryGateway) {
        this.registryGateway = registryGateway;
        this.commonGateway = commonGateway;
        this.salaryGateway = salaryGateway;
    }

    /**
     * Built after injection because the optional data source is only known then; when it is absent
     * every request falls back to the gateway path.
     */
    @PostConstruct
    private void postConstruct() {
        if (dataSource != null && applicationContext.containsBean("stimateConfigDs"))
            hierarchicalClassifierDataSource = new HierarchicalClassifierDataSource(dataSource, registryGateway, salaryGateway);
    }

    @Override
    public ClassifierMetadata getClassifierMetadata(String module, String section, String reference) {
        // Both conditions are needed: without the data source the hierarchical check cannot run,
        // and a classifier whose table lacks the tree columns must still use the gateway layout.
        ClassifierMetadata metadata = hierarchicalClassifierDataSource != null
                && hierarchicalClassifierDataSource.isHierarchicalClassifier(reference) ?
                getDBClassifierMetadata(module, section, reference)
                : getStimateClassifierMetadata(module, section, reference);
        // apply override
        GridMetadata grid = metadata.getGrid();
        // Runs after either branch, so both gateway and database metadata must carry a non-null
        // grid; the overridden list replaces the grid's column array.
        List<ColumnMetadata> overriden = ColumnMetadataUtils.applyOverrides(grid.getColumns());
        grid.setColumns(overriden.toArray(new ColumnMetadata[overriden.size()]));
        return metadata;
    }

    /**
     * Two gateway calls: GetTableLayout returns the metadata object, and a separate HandleTable
     * request through the salary gateway supplies the field names, which fixCase then normalises.
     */
    private ClassifierMetadata getStimateClassifierMetadata(String module, String section, String reference) {
        ClassifierMetadata metadata = commonGateway.sendCommandsWithResult(ClassifierMetadata.class,
                Collections.singletonList(new RpcRequest(module, "GetTableLayout")
                        .addParameter("SectionID", section).addParameter("ObjType", reference)
                ), null);
        metadata.setFields(fixCase(salaryGateway.getFields(new RpcRequest(module, "HandleTable")
                .addParameter("SectionID", section).addParameter("ObjType", reference))));
        return metadata;
    }

    /**
     * Marks the grid as a tree keyed on strcode and sets the db flag. The field list comes from
     * the same column list, so fields and columns share order and count.
     */
    private ClassifierMetadata getDBClassifierMetadata(String module, String section, String reference) {
        List<ColumnMetadata> cms = getDbColumnMetadata(module, section, reference);
        GridMetadata gridMetadata = new GridMetadata();
        gridMetadata.setColumns(cms.toArray(new ColumnMetadata[0]));
        gridMetadata.setTreeColumn("strcode");
        gridMetadata.setTree(true);

        ClassifierMetadata metadata = new ClassifierMetadata();
        metadata.setGrid(gridMetadata);
        metadata.setFields(calculateDbFieldsByMetadata(cms));
        metadata.setDb(true);

        return metadata;
    }

    /**
     * Changes the array in place. Only names equal to code or name, ignoring case, are
     * upper-cased, so Code becomes CODE and Name becomes NAME, while Title stays as it is.
     */
    private String[] fixCase(String[] fields) {
        for (int i = 0; i < fields.length; i++) {
            if (StringUtils.equalsIgnoreCase(fields[i], "code") || StringUtils.equalsIgnoreCase(fields[i], "name"))
                fields[i] = fields[i].toUpperCase();
        }
        return fields;
    }

    /**
     * Keeps column order, so the first two fields are always strcode and name, followed by the
     * visible layout columns.
     */
    private String[] calculateDbFieldsByMetadata(List<ColumnMetadata> cms) {
        return cms.stream().map(cm -> cm.getFieldName()).collect(Collectors.toList()).toArray(new String[0]);
    }

    /**
     * The two fixed columns come first so that tree code and name sit at the head of every
     * hierarchical grid.
     */
    private List<ColumnMetadata> getDbColumnMetadata(String module, String section, String reference) {
        List<ColumnMetadata> cms = new ArrayList<>();

        cms.add(new StimateFieldMetadataBuilder().id("strcode").fieldName("strcode").header("Код")
                .width(100).paramOptions().dataType(Types.VARCHAR).asColumnMetadata());
        cms.add(new StimateFieldMetadataBuilder().id("name").fieldName("name").header("Наименование")
                .width(150).paramOptions().dataType(Types.VARCHAR).asColumnMetadata());


        // Unlike getStimateClassifierMetadata, this reads only the Columns part of the
        // GetTableLayout result as a plain column array.
        ColumnMetadata[] columns = commonGateway.sendCommandsWithResult(ColumnMetadata[].class,
                Collections.singletonList(new RpcRequest(module, "GetTableLayout")
                        .addParameter("SectionID", section).addParameter("ObjType", reference)
                ), "Columns");

        for (ColumnMetadata cm : columns) {
            // Columns with no header or with the header Hidden are dropped, so only titled layout
            // columns reach the tree grid.
            if (!Strings.isNullOrEmpty(cm.getHeader()) && !cm.getHeader().equals("Hidden")) {
                // An id field spelled in any case is stored as ID, so the grid and the record
                // loader see one spelling.
                if (cm.getFieldName().equalsIgnoreCase("ID"))
                    cm.setFieldName("ID");
                // Database rows are read-only in this view, so editing, filtering and sorting are
                // turned off for every gateway column.
                cm.setEditable(false);
                cm.setFilterable(false);
                cm.setSortable(false);
                cms.add(cm);
            }
        }

        return cms;
    }
    
    @Override
    public RecordSet getRecordsFromDB(String module, String reference, String parentId) {
        // Section -1 is passed only to fetch the column layout, whose field names decide which
        // table columns load reads. The classifier is not re-checked for hierarchy here, so the
        // caller must already know it is one.
        if (hierarchicalClassifierDataSource != null)
            return hierarchicalClassifierDataSource
                    .load(module, reference, calculateDbFieldsByMetadata(getDbColumnMetadata(module, "-1", reference)), parentId);
        throw new GatewayException("Невозможно загрузить классификатор");
    }

    @Override
    public void resetFilter(String reference) {
        // Always addressed to the clsbook module whatever module the classifier came from; only
        // the ObjType parameter selects the classifier.
        RpcRequest rpcRequest = new RpcRequest("clsbook", "ResetFilter")
                .addParameter("ObjType", reference);
        commonGateway.sendCommand(rpcRequest);
    }
}
