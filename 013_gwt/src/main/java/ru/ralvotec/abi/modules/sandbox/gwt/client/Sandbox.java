/*
 * Adds a navigation group to the workspace with one child item per test view, and shows the chosen
 * test as content. `contributeNavigation` reads the name-sorted definitions from `TestsDefinition`
 * and stores each one on its item under the key "test", with a token whose "view" parameter is the
 * test name. `initialize` registers a content provider for module "test" and type "test". That
 * provider later reads this data back to build the view, so it only works for items built by
 * `contributeNavigation`.
 */
package ru.ralvotec.abi.modules.sandbox.gwt.client;

import com.google.gwt.core.shared.GWT;
import com.sencha.gxt.widget.core.client.Component;

import java.util.List;

import javax.inject.Inject;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.modules.defaults.gwt.client.services.ContentService;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.Module;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;

@EntryPoint
public class Sandbox extends BaseModule implements Module
{
	/**
	 * Deferred binding supplies the concrete subclass that implements `fill`; the list is filled
	 * and sorted while this field is initialized.
	 */
	private TestsDefinition definitions = GWT.create(TestsDefinition.class);

	@Inject
	private ContentService contentService;

	@Override
	public String getId() {
		return "test";
	}

	@Override
	public void contributeNavigation(MappedContribution<String, NavigationItem> contribution) {
		
		NavigationItem root = new NavigationItem("test", "Для тестов");
		contribution.add("root", root);

		List<TestViewDefinition> tests = definitions.getTests();
		for (TestViewDefinition test : tests) {
			// A test named "Grid" gets the item id "test.Grid" and the label "Grid".
			NavigationItem item = new NavigationItem("test." + test.getName(), test.getName());
			item.setToken(new Token(getId(), "test", "view", test.getName()));
			item.setData("test", test);
			contribution.add(root.getId(), item);
		}
	}

	@Override
	public void initialize() {
		contentService.registerContentProvider(getId(), "test",
				new ContentService.ContentProvider() {

					@Override
					public String getContentViewId(NavigationItem navigationItem) {
						// The view id is the test name, so each test gets its own content view.
						return navigationItem.getToken().getParam("view");
					}

					@Override
					public SiteItem createSiteItem( NavigationItem navigationItem) {
						TestViewDefinition definition = (TestViewDefinition) navigationItem.getData("test");
						Object instance = definition.createInstance();
						// `createInstance` must return a GXT `Component`, or this cast throws
						// `ClassCastException`.
						Component component = (Component) instance;
						TestSiteItem siteItem = new TestSiteItem(definition.getName(), component );
						siteItem.setClosable(true);
						return siteItem;
					}
				}
		);
	}
}
