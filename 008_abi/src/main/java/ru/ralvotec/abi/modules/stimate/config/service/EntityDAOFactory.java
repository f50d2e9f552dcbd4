/*
 * Declares a lookup that returns an EntityDAO typed to the given Serializable entity class.
 */
package ru.ralvotec.abi.modules.stimate.config.service;

import java.io.Serializable;

import ru.ralvotec.abi.modules.stimate.config.entity.dao.EntityDAO;

public interface EntityDAOFactory {
    <T extends Serializable> EntityDAO<T> getDAO(Class<T> entityClass);

}
