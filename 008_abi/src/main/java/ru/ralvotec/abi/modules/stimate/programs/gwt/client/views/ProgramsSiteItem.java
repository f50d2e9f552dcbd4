/*
 * Hosts the programs view as a workspace site item and keeps the history token's progId parameter
 * in step with the program tab the user selects. On activation it reads progId from the current
 * token. If progId is present, it asks the view to edit that program on a deferred tick; otherwise
 * it writes the view's current program into the token. Tab selection also rewrites the token
 * through replaceItem, so no new history entry is added.
 */
package ru.ralvotec.abi.modules.stimate.programs.gwt.client.views;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.workspace.gwt.client.IsComponent;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.annotations.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;

@SiteItem(value = "manager", title = "Менеджер программ", permissions = "stimate.programs:r")
public class ProgramsSiteItem extends CompositeLayout implements IsComponent.IsActivationAware {
	private static final String PROG_ID = "progId";

	public ProgramsSiteItem() {
		initWidget(new ProgramsView() {
			@Override
			protected void onTabSelection(SelectionEvent<Widget> e) {
				super.onTabSelection(e);
				// Runs after the default tab handling, so getCurrentProgramId already reflects the
				// newly selected tab.
				updateToken(getProgramsView().getCurrentProgramId());
			};
		});
	}

	public static String getProgramNavigationToken(int progId) {
		// Produces the format parsed by getSelectIdFromToken, e.g. id 42 gives
		// "stimate.programs;manager;progId=42".
		return "stimate.programs;manager;progId=" + progId;
	}

	public static String getNavigationToken() {
		return "stimate.programs;manager";
	}
	
	@Override
	public void onActivated(SiteHost siteHost) {
		syncToken();
	}

	@Override
	public void onDeactivated(SiteHost siteHost) {
	}

	protected ProgramsView getProgramsView() {
		return (ProgramsView)getWidget();
	}
	
	private void syncToken() {
		Integer id = getSelectIdFromToken();
		if (id != null) {
			clearToken();
			// Deferred until the current browser event finishes, after the id has been captured
			// from the token.
			Scheduler.get().scheduleDeferred(() -> {
				getProgramsView().editProgram(id);
			});
		} else {
			Scheduler.get().scheduleDeferred(() -> {
				updateToken(getProgramsView().getCurrentProgramId());
			});
		}
	}

	private void updateToken(Integer currentProgramId) {
		Token token = Token.fromFragment(History.getToken());
		if (currentProgramId != null) {
			Integer docIdfromToken = getSelectIdFromToken();
			// Returns early when the token already names this program, so an unchanged selection
			// causes no history replace.
			if (currentProgramId.equals(docIdfromToken)) {
				return;
			}
			token.setParam(PROG_ID, String.valueOf(currentProgramId));
		} else {
			// A null id means no program tab is current, so the parameter is dropped instead of
			// set.
			token.removeParam(PROG_ID);
		}
		History.replaceItem(token.toFragment(), false);
	}

	private static void clearToken() {
		Token token = Token.fromFragment(History.getToken());
		token.removeParam(PROG_ID);
	}
	
	private Integer getSelectIdFromToken() {
		try {
			// A non-numeric progId such as "abc" makes valueOf throw, which becomes null, so
			// callers treat it as no selection.
			return Integer.valueOf(Token.fromFragment(History.getToken()).getParam(PROG_ID));
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	public void openProgram(Program p) {
		getProgramsView().openProgram(p);
	}
}
