/*
 * Holds one application-wide person id and rendering id, reached through get(). Both start as null
 * and are plain fields with no checks.
 */
package ru.ralvotec.abi.modules.stimate.salary.common.gwt.client;

public final class PersonContext {
    /**
     * The instance is created eagerly, and the private constructor keeps it the only one.
     */
    private static final PersonContext context = new PersonContext();
    private String personId;
    private String renderingId;

    private PersonContext() {

    }

    public static PersonContext get() {
        return context;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getRenderingId() {
        return renderingId;
    }

    public void setRenderingId(String renderingId) {
        this.renderingId = renderingId;
    }
}
