/*
 * Holds one account entry as a boolean flag and a text value, both annotated for the Stiml mapper,
 * and exposes them through plain accessors with no checks.
 */
package ru.ralvotec.abi.gateway.config.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeAttribute;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeContent;

public class PersonalAccount extends BaseStimateModel {

    @StimlNodeAttribute
    private boolean isLink;

    @StimlNodeContent
    private String content;

    public boolean isLink() {
        return isLink;
    }

    /**
     * The field keeps its is prefix, but this setter drops it; the flag stays false until called.
     */
    public void setLink(boolean link) {
        isLink = link;
    }

//<editor-fold defaultstate="collapsed" desc="getter/setter">
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
//</editor-fold>
}
