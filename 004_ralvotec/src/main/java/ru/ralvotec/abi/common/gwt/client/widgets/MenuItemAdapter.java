/*
 * Gives a menu bar item and a menu item one text, HTML and submenu interface by holding whichever
 * the constructor received and forwarding each call to it. Bar items reach their menu through
 * getMenu and setMenu, menu items through getSubMenu and setSubMenu; ensureMenu creates the menu
 * lazily and removeMenu empties or detaches it.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuBarItem;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import ru.ralvotec.abi.modules.defaults.gwt.client.sites.HasMenu;

public class MenuItemAdapter implements HasHTML, HasMenu
{
	private MenuBarItem menuBarItem;
	private MenuItem menuItem;
	
	/**
	 * Any other widget, null included since instanceof is false for null, is rejected with
	 * IllegalArgumentException, so after construction exactly one of the two fields is set.
	 */
	public MenuItemAdapter(Widget menuItem)
	{
		if (menuItem instanceof MenuBarItem)
		{
			this.menuBarItem = (MenuBarItem)menuItem;
		} else if (menuItem instanceof MenuItem)
		{
			this.menuItem = (MenuItem)menuItem;
		} else 
		{
			throw new IllegalArgumentException("menuItemWidget должет быть экземпляром класса MenuBarItem или MenuItem");
		}			
	}

	@Override
	public String getText()
	{
		if (menuBarItem != null)
		{
			return menuBarItem.getText();
		} else if (menuItem != null)
		{
			return menuItem.getText();
		}
		
		return null;
	}

	@Override
	public void setText(String text) 
	{
		if (menuBarItem != null)
		{
			menuBarItem.setText(text);
		} else if (menuItem != null)
		{
			menuItem.setText(text);
		}
	}

	@Override
	public String getHTML()
	{
		if (menuBarItem != null)
		{
			return menuBarItem.getHTML();
		} else if (menuItem != null)
		{
			return menuItem.getHTML();
		}
		
		return null;
	}

	@Override
	public void setHTML(String html) 
	{
		if (menuBarItem != null)
		{
			menuBarItem.setHTML(html);
		} else if (menuItem != null)
		{
			menuItem.setHTML(html);
		}
	}

	@Override
	public Menu getMenu() 
	{
		if (menuBarItem != null)
		{
			return menuBarItem.getMenu();
		} else if (menuItem != null)
		{
			return menuItem.getSubMenu();
		}
		
		return null;
	}

	public void setMenu(Menu menu) 
	{
		if (menuBarItem != null)
		{
			menuBarItem.setMenu(menu);
		} else if (menuItem != null)
		{
			menuItem.setSubMenu(menu);
		}
	}

	public Component asComponent() 
	{
		if (menuBarItem != null)
		{
			return menuBarItem;
		} else if (menuItem != null)
		{
			return menuItem;
		}
		
		return null;
	}

	/**
	 * A bar item keeps its menu and only loses the entries, while a menu item has its submenu
	 * detached.
	 */
	public void removeMenu() 
	{
		if (menuBarItem != null)
		{
			if (menuBarItem.getMenu() != null)
			{
				menuBarItem.getMenu().clear();
			}
		}
		else if (menuItem != null)
		{
			menuItem.setSubMenu(null);
		}
	}

	/**
	 * The handler is attached only to a menu created here; an existing menu is returned as it is,
	 * so a handler passed on a later call is not added to it.
	 */
	public Menu ensureMenu(SelectionHandler<Item> handler)
	{
		if (menuBarItem != null)
		{
			if (menuBarItem.getMenu() == null)
			{
				AbiMenu subMenu = new AbiMenu();
				subMenu.addSelectionHandler(handler);
				menuBarItem.setMenu(subMenu);
			}
			
			return menuBarItem.getMenu();
		} else if (menuItem != null)
		{
			if (menuItem.getSubMenu() == null)
			{
				AbiMenu subMenu = new AbiMenu();
				subMenu.addSelectionHandler(handler);
				menuItem.setSubMenu(subMenu);
			}
			
			return menuItem.getSubMenu();
		}
		
		return null;
	}
}
