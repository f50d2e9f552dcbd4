/*
 * Filter variant that carries a parameter map id alongside the inherited master id. The Integer
 * constructor sets only the map id and leaves masterId null.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.model;

/**
 * Параметры фильтрации по идентификатору карты параметров.
 */
public class ParamMapFilter extends Filter {
    private static final long serialVersionUID = 1L;

    public ParamMapFilter() {
    }

    public ParamMapFilter(Integer _paramMapId) {
        paramMapId = _paramMapId;
    }

    private Integer paramMapId;

    public Integer getParamMapId() {
        return paramMapId;
    }

    public void setParamMapId(Integer paramMapId) {
        this.paramMapId = paramMapId;
    }
}
