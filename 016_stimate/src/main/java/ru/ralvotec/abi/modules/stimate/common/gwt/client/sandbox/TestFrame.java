/*
 * Fills the view with a FrameExt that writes a page 2000px tall into itself each time it loads,
 * giving a frame that can be scrolled, and attaches a one-item context menu to that frame.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;
import ru.ralvotec.common.gwt.client.widgets.FrameExt;

@TestView
public class TestFrame extends Composite {

    private FrameExt frame;

    public TestFrame() {
        VerticalLayoutContainer vlc = new VerticalLayoutContainer();
        initWidget(vlc);

        frame = new FrameExt() {
            @Override
            protected void onLoad() {
                // The base onLoad runs first; the test page is written only after it.
                super.onLoad();


                write("<html><head></head><body><div style='height:2000px;'>test</div></body></html>");
            }
        };

        // Layout data (1,1) makes the frame take the container's full width and height.
        vlc.add(frame, new VerticalLayoutContainer.VerticalLayoutData(1,1));



        Menu menu = new Menu();
        menu.add(new MenuItem("TEST"));

        frame.setFrameContextMenu(menu);
    }

}
