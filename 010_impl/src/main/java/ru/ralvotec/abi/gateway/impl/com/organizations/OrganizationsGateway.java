package ru.ralvotec.abi.gateway.impl.com.organizations;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;

/**
 * Gateway for organization data; its one method merges server field names with a per-object-type
 * JSON layout.
 */
public interface OrganizationsGateway {

    /**
     * Возвращает метаданные дополнительных полей объекта организаций.
     */
    SimpleTableMetadata getOrganzationsJoinTableMetadata(int objType);
}
