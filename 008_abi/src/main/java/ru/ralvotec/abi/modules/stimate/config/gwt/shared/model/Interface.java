/*
 * JPA entity mapped to the interfaces table. It stores interface records with a description, an
 * optional link to a ClassIdResource through the clsidref column, and an integer kind. Its
 * annotations point the grid to a JSON metadata file and use description as the record title. Ids
 * come from the seq_interfaces database sequence.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import ru.ralvotec.abi.modules.stimate.entity.annotation.DisplayName;
import ru.ralvotec.abi.modules.stimate.entity.annotation.EntityAdapter;
import ru.ralvotec.abi.modules.stimate.entity.annotation.EntityGridMetadata;

/**
 * Справочник интерфейсов и интерфейсных элементов.
 */
@Entity
@Table(name = "interfaces")
@EntityGridMetadata(metadataPath = "InterfaceGridMetadata.json", entityAdapter = @EntityAdapter(recordTitle = "description"))
@DisplayName("Интерфейс")
public class Interface implements Serializable, Identified {
    private static final long serialVersionUID = 1L;

    /**
     * With allocationSize 1, the provider asks the sequence for a new value on every insert
     * instead of reserving a block of ids in memory.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_interfaces")
    @SequenceGenerator(sequenceName = "seq_interfaces", name = "seq_interfaces", allocationSize = 1)
    private Integer id;

    /**
     * Free text that the grid adapter shows as the record title.
     */
    private String  description;

    // Класс, к которому относится интерфейс
    @ManyToOne
    @JoinColumn(name = "clsidref")
    private ClassIdResource classIdResource;

    // Тип интерфейса
    private Integer kind;

    /**
     * Null until the entity is persisted and the sequence assigns a value.
     */
    @Override
    public Integer getId() {
        return id;
    }
    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public ClassIdResource getClassIdResource() {
        return classIdResource;
    }
    public void setClassIdResource(ClassIdResource classIdResource) {
        this.classIdResource = classIdResource;
    }

    public Integer getKind() {
        return kind;
    }
    public void setKind(Integer kind) {
        this.kind = kind;
    }
    /**
     * Static accessor that exposes the serialization version constant.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

}
