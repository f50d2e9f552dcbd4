/*
 * Keeps the known secured operations in two indexes: a list per resource class and a map keyed by
 * the (resource class, operation) pair. Each addition goes through register, which writes both
 * indexes. After Spring has injected the extensions, postConstruct reads the permissions
 * configuration from SecurityServerExtensions and registers every operation it lists. Lookups
 * therefore see configured operations once construction has finished.
 */
package ru.ralvotec.abi.modules.security.services;

import com.google.common.base.Objects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensions;
import ru.ralvotec.abi.modules.security.gwt.client.views.SecuredObjectOperation;
import ru.ralvotec.abi.modules.security.gwt.client.views.SecuredObjectPermission;
import ru.ralvotec.abi.workspace.extensions.Extensions;

/**
 * Registry of available permissions
 */
public class PermissionsRegistry {

	/**
	 * A list multimap keeps insertion order and duplicates, so registering the same pair twice
	 * leaves two entries here.
	 */
	private final ListMultimap<String, SecuredObjectOperation> byResourceClass = ArrayListMultimap.create();
	/**
	 * One entry per pair; a later register with the same pair replaces the earlier one.
	 */
	private final Map<PermissionsRegistryEntryKey, SecuredObjectOperation> byKey = new HashMap<>();

	private final Extensions extensions;

	@Autowired
	public PermissionsRegistry(Extensions extensions) {
		this.extensions = extensions;
	}

	/**
	 * Register a new available permission
	 *
	 * @param permission
	 */
	public void register(SecuredObjectOperation permission) {
		// Both indexes are written together so a lookup by pair and a listing by class see the
		// same operations.
		byKey.put(new PermissionsRegistryEntryKey(permission.getResourceClass(), permission.getOperation()), permission);
		byResourceClass.put(permission.getResourceClass(), permission);
	}

	/**
	 * Get all available permissions list for specified resourceClass
	 *
	 * @param resourceClass
	 * @return
	 */
	public List<SecuredObjectOperation> getByResourceClass(String resourceClass) {
		// Guava returns an empty list, not null, for a class with nothing registered, and the list
		// is a view backed by the multimap.
		return byResourceClass.get(resourceClass);
	}

	/**
	 * Get SecuredObjectOperation for specified resourceClass and operation
	 *
	 * @param resourceClass
	 * @param operation
	 * @return
	 */
	public SecuredObjectOperation get(String resourceClass, String operation) {
		// A fresh key works here because lookup goes through the key's equals and hashCode;
		// returns null when the pair was never registered.
		return byKey.get(new PermissionsRegistryEntryKey(resourceClass, operation));
	}

	/**
	 * Runs after constructor injection, so extensions is already set.
	 */
	@PostConstruct
	private void postConstruct() {
		// Each configuration entry contributes its own operations, flattened into one stream and
		// registered in order.
		extensions.group(SecurityServerExtensions.class)
		.getPermissionsConfiguration().stream()
		.flatMap(e -> e.getOperations().stream())
		.forEach(this::register);
	}

	private void register(SecuredObjectPermission e) {
		// The read-only flag is not a constructor argument, so it is copied separately before
		// registering.
		SecuredObjectOperation operation = new SecuredObjectOperation(e.getResourceClass(), e.getOperation(), e.getDescription());
		operation.setReadOnlyOperation(e.isReadOnlyOperation());
		register(operation);
	}

	@SuppressWarnings("CheckReturnValue")
	private static final class PermissionsRegistryEntryKey {
		private final String resourceClass;
		private final String operation;

		PermissionsRegistryEntryKey(String resourceClass, String operation) {
			this.resourceClass = resourceClass;
			this.operation = operation;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(resourceClass, operation);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (!(obj instanceof PermissionsRegistryEntryKey)) {
				return false;
			} else {
				PermissionsRegistryEntryKey other = (PermissionsRegistryEntryKey) obj;
				// Equality needs both fields to match, in step with hashCode above.
				return Objects.equal(resourceClass, other.resourceClass) && Objects.equal(operation, other.operation);
			}
		}
	};

}
