/*
 * Consumer extension point typed to MappedContribution values, with behaviour inherited unchanged
 * from ConsumerExtensionPoint.
 */
package ru.ralvotec.abi.workspace.extensions;

import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;

public class ContributorExtensionPoint<K, V> extends ConsumerExtensionPoint<MappedContribution<K, V>> {


    public ContributorExtensionPoint(String id) {
        super(id);
    }

}
