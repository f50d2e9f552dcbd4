/*
 * Registers PathImplJsonSerializer, so an ObjectMapper with this module writes validation paths as
 * name/index arrays.
 */
package ru.ralvotec.abi.data.jackson;

import com.fasterxml.jackson.databind.module.SimpleModule;

import org.hibernate.validator.internal.engine.path.PathImpl;

public class WorkspaceDataJacksonModule extends SimpleModule {
	private static final long serialVersionUID = 1L;

	public WorkspaceDataJacksonModule () {
		addSerializer(PathImpl.class, new PathImplJsonSerializer());
	}
}
