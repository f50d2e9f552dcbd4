/*
 * A runtime type annotation that gives a grid's metadata path and the class that supplies record
 * values. The path is required, and the source defaults to EmptyRecordValuesDatasource. It also
 * embeds an EntityAdapter annotation.
 */
package ru.ralvotec.abi.modules.stimate.entity.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.ralvotec.abi.modules.stimate.config.entity.recordvaluesdatasources.EmptyRecordValuesDatasource;
import ru.ralvotec.abi.modules.stimate.config.entity.recordvaluesdatasources.RecordValuesDatasource;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
public @interface EntityGridMetadata {
	String metadataPath();
	Class<? extends RecordValuesDatasource> recordValuesDatasource() default EmptyRecordValuesDatasource.class;
	// When not set, this is an @EntityAdapter with its own defaults, so the adapter is
	// DefaultEntityAdapter.
	EntityAdapter entityAdapter() default @EntityAdapter();
}
