/*
 * Handles a pick from the search results. It first asks the server whether the indexed item is
 * orphaned, then either warns the user or dispatches the item to the extension registered for its
 * type.
 */
package ru.ralvotec.abi.modules.search.gwt.client.services;

import javax.inject.Inject;

import ru.ralvotec.abi.modules.search.gwt.client.extensions.SearchClientExtensions;
import ru.ralvotec.abi.modules.search.gwt.client.extensions.points.SearchClientExtension;
import ru.ralvotec.abi.modules.search.model.SearchResultItem;
import ru.ralvotec.abi.modules.search.rest.SearchRest;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

@Service
public class SearchClientService {

    @Inject
    private Extensions extensions;

    @Inject
    private Workspace workspace;

    public void handleSearchItemSelecton(SearchResultItem item) {
        // The call is asynchronous, so nothing happens until the server answers, and only the
        // success callback is handled here.
        SearchRest.$.isOrphan(item.getType(), item.getExternalId())
            .success(orphan -> {
                if (orphan) {
                    // An orphaned item gets a warning dialog and is not passed to any extension.
                    workspace.warning("Предупреждение",
                                        "Похоже, что страница, которую Вы искали, была удалена. " +
                                        "Мы постараемся больше не выводить ее в результатах поиска.",
                                        null);
                    } else {
                        SearchClientExtension extension = extensions.group(SearchClientExtensions.class)
                                .getExtension(item.getType());
                        // Types with no registered extension are silently ignored.
                        if (extension != null)
                            extension.onSearchItemSelected(item);
                    }
            });
    }

}
