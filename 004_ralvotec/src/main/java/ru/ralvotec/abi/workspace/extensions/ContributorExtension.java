/*
 * Consumer extension whose value is a MappedContribution of K and V.
 */
package ru.ralvotec.abi.workspace.extensions;

import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;

public interface ContributorExtension<K, V> extends ConsumerExtension<MappedContribution<K, V>> {


}
