/*
 * Carries the parameters of a log context query on top of the inherited paging fields: the id of a
 * record, how many records to show before and after it, and an optional thread.
 */
package ru.ralvotec.abi.modules.logging.rest;

import ru.ralvotec.abi.common.shared.GridPagingRequest;

public class LogContextRequest extends GridPagingRequest {

    private static final long serialVersionUID = 1L;
    private String id;
    private int beforeRecordsCount;
    private int afterRecordsCount;
    /**
     * When null, neither the current record nor its neighbours are filtered by thread.
     */
    private String thread;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getBeforeRecordsCount() {
        return beforeRecordsCount;
    }

    public void setBeforeRecordsCount(int beforeRecordsCount) {
        this.beforeRecordsCount = beforeRecordsCount;
    }

    public int getAfterRecordsCount() {
        return afterRecordsCount;
    }

    public void setAfterRecordsCount(int afterRecordsCount) {
        this.afterRecordsCount = afterRecordsCount;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }
}
