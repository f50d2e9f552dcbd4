package ru.ralvotec.abi.gateway.impl.com.util;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.shared.GatewayException;

/**
 * Contains utility methods for checking validity of {@link BaseTableMetadata}.
 */
public final class TableMetadataUtils {

    /**
     * Checks consistency of {@link BaseTableMetadata}.
     *
     * @param metadata {@link BaseTableMetadata} instance.
     * @throws GatewayException if this {@link BaseTableMetadata} instance is not
     * consistent.
     */
    public static void validate(BaseTableMetadata<?> metadata) throws GatewayException {
        // A null metadata object, grid or field list fails with NullPointerException, not
        // GatewayException.
        Preconditions.checkNotNull(metadata);//NOSONAR
        Preconditions.checkNotNull(metadata.getGrid());//NOSONAR
        Preconditions.checkNotNull(metadata.getFields());//NOSONAR

        List<String> fields = Arrays.asList(metadata.getFields());
        List<String> ids = new ArrayList<>();
        // Each column's field name must appear in fields, and column ids must be unique; the first
        // violation found throws. Both lookups are linear, so the check is quadratic in the column
        // count.
        for (ColumnMetadata cm : metadata.getGrid().getColumns()) {
            if (!fields.contains(cm.getFieldName())) {
                throw new GatewayException("Колонка с именем [" + cm.getFieldName() + "] отсутствует в массиве fields");
            }
            if (ids.contains(cm.getId())) {
                throw new GatewayException("Одинаковый идентификатор [" + cm.getId() + "] используется для нескольких колонок");
            }
            ids.add(cm.getId());
        }
    }
}
