/*
 * Collects the options for a document view through chained calls, then copies them into a new
 * DocumentViewSettings in build. Unset options keep their defaults: the filter is shown, the view
 * mode is Grid, and every other option is null or false. Overloads take single ids, lists or
 * domain objects and reduce them to the same stored fields. dialogMetadata is a shortcut that
 * turns on the selectable view and fills the detail type and both selections from dialog
 * parameters. DocumentViewSettings is a plain holder with getters and setters. It is a non-static
 * inner class, so each instance is created through a builder instance.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import com.google.common.base.Strings;

import java.util.List;

import ru.ralvotec.abi.gateway.core.model.DocumentType;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;

/**
 * Билдер с настройками представления документов
 *
 */
public class DocumentViewSettingsBuilder {

    /** Обособленный объект с настройками */
    public class DocumentViewSettings {

        /**
         * Each field mirrors the builder field of the same name and is filled by build. The public
         * setters let a caller change a built instance later without affecting the builder.
         */
        private String sectionId, objType;
        private String[] selectIds;
        private String siteItemId;
        private String parentId;
        private String detailObjType;
        private String[] detailSelectedIds;
        private boolean showFilter;
        private ViewMode viewMode;
        private boolean modal;
        private boolean selectableView;
        private StimateIntermediateResponseParameter dialogMetadata;
        
        private boolean selfLoad;
        private boolean natural;

        public String getSectionId() {
            return sectionId;
        }

        public void setSectionId(String sectionId) {
            this.sectionId = sectionId;
        }

        public String getObjType() {
            return objType;
        }

        public void setObjType(String objType) {
            this.objType = objType;
        }

        public String getSiteItemId() {
            return siteItemId;
        }

        public void setSiteItemId(String siteItemId) {
            this.siteItemId = siteItemId;
        }

        public String getParentId() {
            return parentId;
        }
        
        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public String getDetailObjType() {
            return detailObjType;
        }

        public void setDetailObjType(String detailObjType) {
            this.detailObjType = detailObjType;
        }

        public String[] getSelectIds() {
            return selectIds;
        }

        public void setSelectIds(String[] selectIds) {
            this.selectIds = selectIds;
        }

        public String[] getDetailSelectedIds() {
            return detailSelectedIds;
        }

        public void setDetailSelectedIds(String[] detailSelectedIds) {
            this.detailSelectedIds = detailSelectedIds;
        }

        public boolean isShowFilter() {
            return showFilter;
        }

        public void setShowFilter(boolean showFilter) {
            this.showFilter = showFilter;
        }

        public ViewMode getViewMode() {
            return viewMode;
        }

        public void setViewMode(ViewMode viewMode) {
            this.viewMode = viewMode;
        }

        public boolean isModal() {
            return modal;
        }

        public void setModal(boolean modal) {
            this.modal = modal;
        }

        public boolean isSelectableView() {
            return selectableView;
        }

        public void setSelectableView(boolean selectableView) {
            this.selectableView = selectableView;
        }

        public StimateIntermediateResponseParameter getDialogMetadata() {
            return dialogMetadata;
        }

        public void setDialogMetadata(StimateIntermediateResponseParameter dialogMetadata) {
            this.dialogMetadata = dialogMetadata;
        }

        public boolean isSelfLoad() {
            return selfLoad;
        }
        
        public void setSelfLoad(boolean selfLoad) {
            this.selfLoad = selfLoad;
        }
        
        public boolean isNatural() {
            return natural;
        }
        
        public void setNatural(boolean natural) {
            this.natural = natural;
        }
    }

    private String sectionId, objType;
    
    private String[] selectIds;
    private String siteItemId;

    private String parentId;
    private String detailObjType;
    private String[] detailSelectedIds;

    /**
     * The default is true. The deprecated showFilter method is the only way to change it.
     */
    private boolean showFilter = true;

    /**
     * Grid is the default view mode. The builder never leaves it null unless a caller passes null.
     */
    private ViewMode viewMode = ViewMode.Grid;

    /**
     * The builder has no setter of its own for selectableView. Only dialogMetadata turns it on.
     */
    private boolean modal, selectableView;

    private StimateIntermediateResponseParameter dialogMetadata;

    private boolean selfLoad, natural;

    /**
     * Every call returns a new settings object, and the builder stays usable afterwards. The id
     * arrays are handed over by reference, so a later change to an array passed to select or
     * detailSelect shows in both the builder and the built settings.
     */
    public DocumentViewSettings build() {
        DocumentViewSettings dvs = new DocumentViewSettings();
        dvs.setObjType(objType);
        dvs.setDetailObjType(detailObjType);
        dvs.setSectionId(sectionId);
        dvs.setSiteItemId(siteItemId);
        dvs.setDetailSelectedIds(detailSelectedIds);
        dvs.setSelectIds(selectIds);
        dvs.setModal(modal);
        dvs.setViewMode(viewMode);
        dvs.setShowFilter(showFilter);
        dvs.setSelectableView(selectableView);
        dvs.setDialogMetadata(dialogMetadata);
        
        dvs.setSelfLoad(selfLoad);
        dvs.setNatural(natural);
        
        dvs.setParentId(parentId);
        
        return dvs;

    }

    public DocumentViewSettingsBuilder sectionId(String sectionId) {
        this.sectionId = sectionId;
        return this;
    }

    public DocumentViewSettingsBuilder sectionId(Section section) {
        // The section's id is stored. A null section throws a NullPointerException here.
        this.sectionId = section.getId();
        return this;
    }

    public DocumentViewSettingsBuilder objType(String objType) {
        this.objType = objType;
        return this;
    }

    public DocumentViewSettingsBuilder objType(DocumentType documentType) {
        // The document type's configuration id is stored as the object type.
        this.objType = documentType.getDocCfgId();
        return this;
    }

    public DocumentViewSettingsBuilder detailObjType(String detailObjType) {
        this.detailObjType = detailObjType;
        return this;
    }

    public DocumentViewSettingsBuilder selfLoad() {
        this.selfLoad = true;
        return this;
    }

    public DocumentViewSettingsBuilder siteItemId(String siteItemId) {
        this.siteItemId = siteItemId;
        return this;
    }

    public DocumentViewSettingsBuilder select(String[] selectIds) {
        this.selectIds = selectIds;
        return this;
    }

    public DocumentViewSettingsBuilder select(List<String> selectIds) {
        // An empty list gives an empty array, not null, unlike the single-id overload. A null list
        // throws a NullPointerException.
        return select(selectIds.toArray(new String[0]));
    }

    public DocumentViewSettingsBuilder select(String selectId) {
        // A null or empty id clears the selection to null instead of storing an array with an
        // empty string. For example, select("") stores null and select("42") stores {"42"}.
        return select(Strings.isNullOrEmpty(selectId) ? null : new String[] {selectId});
    }

    public DocumentViewSettingsBuilder detailSelect(String[] detailSelectedIds) {
        this.detailSelectedIds = detailSelectedIds;
        return this;
    }

    public DocumentViewSettingsBuilder detailSelect(List<String> detailSelectedIds) {
        return detailSelect(detailSelectedIds.toArray(new String[0]));
    }

    public DocumentViewSettingsBuilder detailSelect(String detailSelectedId) {
        // Follows the same rule as select: a null or empty id stores null, and any other id is
        // stored as a one-element array.
        return detailSelect(Strings.isNullOrEmpty(detailSelectedId) ? null : new String[] {detailSelectedId});
    }

    @Deprecated
    public DocumentViewSettingsBuilder showFilter(boolean showFilter) {
        this.showFilter = showFilter;
        return this;
    }

    public DocumentViewSettingsBuilder viewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        return this;
    }

    public DocumentViewSettingsBuilder modal(boolean modal) {
        this.modal = modal;
        return this;
    }
    
    /**
     * Unlike the other chain methods this one has a set prefix, but it still returns the builder
     * for chaining.
     */
    public DocumentViewSettingsBuilder setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }
    

    public DocumentViewSettingsBuilder dialogMetadata(StimateIntermediateResponseParameter dialogMetadata) {
        this.dialogMetadata = dialogMetadata;
        // Setting dialog metadata always turns on the selectable view. No builder method turns it
        // off again.
        this.selectableView = true;
        // The three values go through the single-string overloads, so a missing or empty parameter
        // becomes null. They overwrite any earlier detailObjType, detailSelect or select, and
        // later calls to those methods overwrite them in turn. A null argument fails at this line.
        detailObjType(dialogMetadata.asString("DocCfgID"));
        detailSelect(dialogMetadata.asString("DocID"));
        select(dialogMetadata.asString("ObjRef"));
        return this;
    }

    public DocumentViewSettingsBuilder natural() {
        this.natural = true;
        return this;
    }
    
    public enum ViewMode {
        Card, Grid, PrintForm
    }
}
