/*
 * Describes one possible value of a classifier column: an object reference, display text, a
 * selection of RecordValue entries and optional parameters for creating a new object. The STIML
 * annotations map the selection from a "Selection" node through RecordValueAttributesValueProvider
 * and the creation parameters from a "CreateNew" node. The nested InsertDialogParams in turn holds
 * a Groups object mapped from a "Groups" node. All three types are mutable beans that store the
 * values they are given.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import java.io.Serializable;
import java.util.Arrays;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.stiml.RecordValueAttributesValueProvider;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNode;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlValueProvider;

/**
 * Описание возможных значений колонки классификатора.
 *
 */
public class ProbableValue extends BaseStimateModel {

    private static final long serialVersionUID = 1L;
    /** Идентификатор сущности в базе данных Оракл (для ActiveServer-а). */
    private String objRef;
    private String text;
    /**
     * The entries are built by the value provider named below rather than by default field
     * mapping. If the node is absent, the field can stay null.
     */
    @StimlNode("Selection")
    @StimlValueProvider(RecordValueAttributesValueProvider.class)
    private RecordValue[] selection;
    @StimlNode("CreateNew")
    private InsertDialogParams insertDialogParams;

    /**
     * Carries the module, object type and object reference for the new-object parameters. It is
     * plain Serializable, not a BaseStimateModel.
     */
    public static class Groups implements Serializable {

        private static final long serialVersionUID = 1L;
        private String module;
        /** Тип записи вставки. */
        private String objType;
        private String objRef;

        public String getModule() {
            return module;
        }

        public void setModule(String module) {
            this.module = module;
        }

        public String getObjType() {
            return objType;
        }

        public void setObjType(String objType) {
            this.objType = objType;
        }

        public String getObjRef() {
            return objRef;
        }

        public void setObjRef(String objRef) {
            this.objRef = objRef;
        }
    }

    /**
     * Параметры добавления нового объекта.
     *
     */
    public static class InsertDialogParams implements Serializable {

        /**
         * Explicit serial version. Changing it makes previously serialized instances fail to
         * deserialize.
         */
        private static final long serialVersionUID = -7973209383142055447L;
        /** Название вставки. */
        private String text;
        private String label;
        private String clsId;
        /**
         * Filled from the nested "Groups" child of the CreateNew node.
         */
        @StimlNode("Groups")
        private Groups groups;

        /**
         * Возвращает название вставки.
         *
         * @return название вставки.
         */
        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getClsId() {
            return clsId;
        }

        public void setClsId(String clsId) {
            this.clsId = clsId;
        }

        public Groups getGroups() {
            return groups;
        }

        public void setGroups(Groups groups) {
            this.groups = groups;
        }
    }

    /**
     * Возвращает идентификатор сущности в базе данных Оракл (для ActiveServer-а).
     *
     * @return идентификатор сущности в базе данных Оракл (для ActiveServer-а).
     */
    public String getObjRef() {
        return objRef;
    }

    public void setObjRef(String objRef) {
        this.objRef = objRef;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the stored array as is; an unset selection comes back as null, not as an empty
     * array.
     */
    public RecordValue[] getSelection() {
        return selection;
    }

    public void setSelection(RecordValue[] selection) {
        this.selection = selection;
    }

    @Override
    public String toString() {
        // Omits null fields. For example, with objRef "A" and everything else null, the result is
        // "ProbableValue [objRef=A, ]". InsertDialogParams has no toString of its own, so it
        // prints in the default Object form.
        return "ProbableValue ["
                + (objRef != null ? "objRef=" + objRef + ", " : "")
                + (text != null ? "text=" + text + ", " : "")
                + (selection != null ? "selection=" + Arrays.toString(selection) + ", " : "")
                + (insertDialogParams != null ? "insertDialogParams=" + insertDialogParams : "")
                + "]";
    }

    public InsertDialogParams getInsertDialogParams() {
        return insertDialogParams;
    }

    public void setInsertDialogParams(InsertDialogParams insertDialogParams) {
        this.insertDialogParams = insertDialogParams;
    }
}
