/*
 * Session object whose constructor is private, so instances come only from the factories.
 * create(id) sets the inherited id, while create() sets no id.
 */
package ru.ralvotec.abi.gateway;

import ru.ralvotec.abi.common.session.BaseSessionObjectImpl;

public class StimateSession extends BaseSessionObjectImpl {

    private static final long serialVersionUID = 1L;

    private StimateSession() {
        super();
    }

    public static StimateSession create() {
        return new StimateSession();
    }

    public static StimateSession create(String id) {
        StimateSession result = new StimateSession();
        result.setId(id);
        return result;
    }

    @Override
    public String toString() {
        return "StimateSession [" + getId() + "]";
    }
}
