/*
 * Contract for the accounts project. It gives table metadata for the transaction journal, the
 * accounts book and its analytic table, plus journal filter metadata and a string-returning filter
 * apply.
 */
package ru.ralvotec.abi.gateway.accounts;

import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;

/**
 * Шлюз проекта "Лицевые счета".
 *
 */
public interface AccountsGateway {
    RefBookMetadata getTransactionJournalTableMetadata();

    ParamMetadata[] getTransactionJournalFilterMetadata();

    String applyTransFilter();

    RefBookMetadata getAccountsBookTableMetadata();

    RefBookMetadata getAccountsBookAnalyticTableMetadata();

}
