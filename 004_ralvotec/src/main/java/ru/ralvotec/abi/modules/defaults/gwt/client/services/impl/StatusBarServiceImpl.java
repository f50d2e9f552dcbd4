/*
 * Implements the status bar by prefixing each message id with a group id and forwarding it to the
 * StatusesSiteItem with id "states" in the Status site. The shared group and the per site item
 * groups record the prefixed ids they showed so they can clear them later; site item groups are
 * created lazily and cached by id. Event handlers clear a site item's messages when it is
 * detached, and clear the previously selected item's messages when a new item is selected.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.services.impl;

import com.allen_sauer.gwt.log.client.Log;
import com.google.common.base.Preconditions;
import com.sencha.gxt.core.client.Style.HorizontalAlignment;
import com.sencha.gxt.core.shared.FastMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.modules.defaults.gwt.client.services.StatusBarService;
import ru.ralvotec.abi.modules.defaults.gwt.client.sites.StatusesSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;
import ru.ralvotec.abi.workspace.gwt.client.events.SiteItemDetachedEvent;
import ru.ralvotec.abi.workspace.gwt.client.events.SiteItemSelectedEvent;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.EventBusHandler;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

@Service
public class StatusBarServiceImpl implements StatusBarService {

	/**
	 * Each group records the prefixed ids it has shown; since ids is a list, showing the same id
	 * twice records it twice.
	 */
	private static class MessageGroupImpl implements MessagesGroup {

		private String groupId;

		private StatusesSiteItem stateSiteItem;

		private List<String> ids = new ArrayList<String>();

		private HorizontalAlignment align = HorizontalAlignment.LEFT;

		/**
		 * Resolves the status site item on first use and caches it, so the Status site must
		 * already hold a StatusesSiteItem with id "states"; until then each call throws
		 * IllegalStateException and nothing is cached.
		 */
		private StatusesSiteItem getStateSiteItem() {
			if (stateSiteItem == null) {
				SiteHost site = Application.getWorkspace().getSite(Workspace.Sites.Status.name());
				SiteItem siteItem = site.getById("states");
				if (!(siteItem instanceof StatusesSiteItem)) {
					throw new IllegalStateException("StatusBarService может быть использован "
							+ "только совместно с StateSiteItem");
				}
				stateSiteItem = (StatusesSiteItem) siteItem;
			}
			return stateSiteItem;
		}

		MessageGroupImpl(String id) {
			groupId = id;
		}

		@Override
		public void showText(String id, String text) {
			showText(id, text, align);
		}

		@Override
		public void showText(String id, String text, HorizontalAlignment align) {
			// The prefix keeps groups apart: id "count" in the shared group is stored as
			// "sharedGroup.count".
			getStateSiteItem().showText(groupId + '.' + id, text, align);
			ids.add(groupId + '.' + id);
		}

		@Override
		public void showBoxedText(String id, String text, int width) {
			// Uses the group's current default alignment from setAlign.
			getStateSiteItem().showBoxedText(groupId + '.' + id, text, width, align);
			ids.add(groupId + '.' + id);
		}

		@Override
		public void showBoxedText(String id, String text, int width, HorizontalAlignment align) {
			getStateSiteItem().showBoxedText(groupId + '.' + id, text, width, align);
			ids.add(groupId + '.' + id);
		}

		@Override
		public void remove(String... ids) {
			Preconditions.checkNotNull(ids);
			// Callers pass unprefixed ids, which are mapped to the stored form before removal from
			// both the site item and the record.
			String[] fixedIds = new String[ids.length];
			for (int i = 0; i < ids.length; i++) {
				fixedIds[i] = groupId + '.' + ids[i];
			}
			getStateSiteItem().remove(fixedIds);
			// List.removeAll drops every occurrence, including ids shown more than once.
			this.ids.removeAll(Arrays.asList(fixedIds));
		}

		@Override
		public void removeAll() {
			// Removes everything this group has shown so far, then forgets those ids.
			getStateSiteItem().remove(ids.toArray(new String[0]));
			ids.clear();
		}

		@Override
		public void setAlign(HorizontalAlignment align) {
			this.align = align;
		}

		/**
		 * Every group reports the same order, 0.
		 */
		public int getOrder() {
			return 0;
		}
	}

	private MessagesGroup sharedGroup = new MessageGroupImpl("sharedGroup");

	/**
	 * Site item groups created on demand by getSiteItemGroup; entries are never removed from this
	 * map.
	 */
	private FastMap<MessagesGroup> groups = new FastMap<MessagesGroup>();

	/**
	 * Last selected site item, whose messages are cleared on the next selection.
	 */
	private SiteItem prevSiteItem;

	public StatusBarServiceImpl() {
		// The shared group defaults to right alignment while site item groups keep LEFT.
		sharedGroup.setAlign(HorizontalAlignment.RIGHT);
	}

	@EventBusHandler(SiteItemDetachedEvent.class)
	private void onSiteItemDetached(SiteItemDetachedEvent event) {
		SiteItem siteItem = event.getSiteItem();
		Log.debug("StatusBarService.onSiteItemDetached()");
		// getSiteItemGroup creates and caches a group when none exists, so a detached item with no
		// messages gets an empty group here.
		MessagesGroup group = getSiteItemGroup(siteItem.getId());
		if (group != null) {
			group.removeAll();
		}
	}

	@EventBusHandler(SiteItemSelectedEvent.class)
	private void onContentSiteItemSelected(SiteItemSelectedEvent event) {
		SiteItem siteItem = event.getSiteItem();
		// Clearing runs before prevSiteItem is replaced, so selecting the same item again also
		// clears its messages.
		if (prevSiteItem != null) {
			MessagesGroup group = getSiteItemGroup(prevSiteItem.getId());
			if (group != null) {
				group.removeAll();
			}
		}
		prevSiteItem = siteItem;
	}

	@Override
	public MessagesGroup getSharedGroup() {
		return sharedGroup;
	}

	@Override
	public MessagesGroup getSiteItemGroup(String siteItemId) {
		MessagesGroup group = groups.get(siteItemId);
		if (group == null) {
			group = new MessageGroupImpl(siteItemId);
			groups.put(siteItemId, group);
		}
		return group;
	}
}
