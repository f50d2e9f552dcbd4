/*
 * Keeps dashboard widget settings and each user's link list as parameters of the
 * "stimate.dashboard" section of ConfigService, reading and writing whole objects by parameter id.
 * The global widget configuration and the widget positions use fixed ids, while each user's links
 * sit under an id built from that user's id. Every link change loads the stored list, edits it in
 * memory and saves the whole object back. Saving widget configs needs operation "m" on resource
 * "stimate.dashboard.widget".
 */
package ru.ralvotec.abi.modules.stimate.dashboard.item.service.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.modules.config.service.ConfigService;
import ru.ralvotec.abi.modules.security.authz.annotations.RequiresPermission;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.LinkItem;
import ru.ralvotec.abi.modules.stimate.dashboard.item.service.WidgetService;

@Service
@Lazy
public class WidgetServiceImpl implements WidgetService {

	private static final String WIDGETS_CONFIGURATION_PARAM_ID = "widgetsConfiguration";    
	private static final String USER_WIDGETS_POSITIONS_PARAM_ID = "userWidgetsPositions";    
	/**
	 * String.format puts the user id after the prefix, so user 42 gets parameter id
	 * "userLinkItems42".
	 */
	private static final String USER_LINK_ITEMS_PARAM_FORMAT = "userLinkItems%s";    
	private final ConfigService configService;
    
	@Autowired
    public WidgetServiceImpl(ConfigService configService) {
        this.configService = configService;
    }

	@Override
	public WidgetConfigs getWidgetConfigs() {
		return getConfigParamValue(WIDGETS_CONFIGURATION_PARAM_ID, WidgetConfigs.class);
	}

	@RequiresPermission(resourceClass = "stimate.dashboard.widget", operation = "m")
	@Override
	public void saveWidgetConfigs(WidgetConfigs widgetConfigs) {
		saveConfigParamValue(WIDGETS_CONFIGURATION_PARAM_ID, widgetConfigs);
	}
	
	@Override
	public UserWidgetsPositions getUserWidgetsPositions() {
		return getConfigParamValue(USER_WIDGETS_POSITIONS_PARAM_ID, UserWidgetsPositions.class);
	}
	
	@Override
	public void saveUserWidgetsPositions(UserWidgetsPositions positions) {
		saveConfigParamValue(USER_WIDGETS_POSITIONS_PARAM_ID, positions);
	}
	
	/**
	 * Every read in this class goes through here, so the section name is fixed. Callers treat a
	 * null result as nothing stored yet.
	 */
	private <T> T getConfigParamValue(final String paramId, Class<T> clazz) {
		checkNotNull(paramId);
		checkNotNull(clazz);
		return configService.getConfigParamValue("stimate.dashboard", paramId, clazz);		
	}	
	
	/**
	 * A null value fails checkNotNull with a NullPointerException before anything is written.
	 */
	private <T> void saveConfigParamValue(final String paramId, T value) {
		checkNotNull(paramId);
		checkNotNull(value);
		configService.saveConfigParamValue("stimate.dashboard", paramId, value);
	}

	@Override
	public LinkItem[] getUserLinkItems(Integer userId) {
		checkNotNull(userId);
		UserLinkItems userLinkItems = getConfigParamValue(getUserListItemsParamId(userId), UserLinkItems.class);
		// No stored object, or a stored object with no list, gives an empty array. Otherwise the
		// list is copied into a new array.
		return (userLinkItems != null && userLinkItems.getLinkItems() != null)? userLinkItems.getLinkItems().toArray(new LinkItem[0]) : new LinkItem[0];
	}

	@Override
	public LinkItem saveUserLinkItem(Integer userId, LinkItem item) {
		checkNotNull(userId);
		checkNotNull(item);
		UserLinkItems userLinkItems = getConfigParamValue(getUserListItemsParamId(userId), UserLinkItems.class);
		if(userLinkItems == null) {
			userLinkItems = new UserLinkItems();
			userLinkItems.setUserId(userId);
		}	
		if(userLinkItems.getLinkItems() == null) {
			userLinkItems.setLinkItems(new ArrayList<LinkItem>(1));
		}
		// An item that already has an id replaces the stored entry with an equal id. If no entry
		// matches, it is appended.
		if(item.getId() != null) {
			int existIndex = -1;
			for(LinkItem li : userLinkItems.getLinkItems()) {
				if(li.getId().equals(item.getId())) {
					existIndex = userLinkItems.getLinkItems().indexOf(li);
					break;
				}
			}
			if(existIndex >= 0) {
				// Removing and then inserting at the same index keeps the item's place in the
				// list. With ids "1","2","3", saving a changed "2" keeps it second.
				userLinkItems.getLinkItems().remove(existIndex);
				userLinkItems.getLinkItems().add(existIndex, item);
			}
			else {
				userLinkItems.getLinkItems().add(item);
			}
		}
		else {
			// new item gets the next id after the largest existing one
			Optional<LinkItem> maxId = userLinkItems.getLinkItems().stream().max((a, b) -> Integer.compare(Integer.valueOf(a.getId()), Integer.valueOf(b.getId())));
			// Ids are strings parsed with Integer.valueOf, so each stored id must be numeric. Ids
			// "3" and "7" give 8. An empty list gives 1.
			Integer id = maxId.isPresent() ? Integer.valueOf(maxId.get().getId()) + 1 : 1;
			item.setId(String.valueOf(id));
			userLinkItems.getLinkItems().add(item);
		}
		saveConfigParamValue(getUserListItemsParamId(userId), userLinkItems);
		return item;
	}
	
	private String getUserListItemsParamId(Integer userId) {
		checkNotNull(userId);
		return String.format(USER_LINK_ITEMS_PARAM_FORMAT, userId);
	}


	@Override
	public void removeLinkItem(Integer userId, String id) {
		// Only the first entry with a matching id is removed. If none matches, the unchanged list
		// is still saved.
		checkNotNull(id);
		UserLinkItems userLinkItems = getConfigParamValue(getUserListItemsParamId(userId), UserLinkItems.class);
		// When nothing is stored, the method returns without writing a parameter.
		if(userLinkItems == null || userLinkItems.getLinkItems() == null) {
			return;
		}
		for(Iterator<LinkItem> iterator = userLinkItems.getLinkItems().iterator(); iterator.hasNext();) {
			if(iterator.next().getId().equals(id)) {
				iterator.remove();
				break;
			}
		}
		saveConfigParamValue(getUserListItemsParamId(userId), userLinkItems);		
	}
	
    /**
     * The value object stored per user: the owner's id and an ordered list of links.
     */
    private static class UserLinkItems implements Serializable {    	

		private static final long serialVersionUID = 1L;
		
		private Integer userId;
    	private List<LinkItem> linkItems;
    	
    	
    	public UserLinkItems() {
    	}


		public Integer getUserId() {
			return userId;
		}


		public void setUserId(Integer userId) {
			this.userId = userId;
		}


		public List<LinkItem> getLinkItems() {
			return linkItems;
		}


		public void setLinkItems(List<LinkItem> linkItems) {
			this.linkItems = linkItems;
		}    	
    }

}
