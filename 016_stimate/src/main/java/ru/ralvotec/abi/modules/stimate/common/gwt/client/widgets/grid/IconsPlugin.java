/*
 * Adds a narrow grid column of icons for Record rows. The cell values are string arrays from an
 * external provider, and each entry is rendered as an image. Base64 entries are embedded directly.
 * Numeric codes go through StimateIconsHelper and get an index attribute. Hovering an indexed
 * image for 300 ms asks the ImageHintProvider for text asynchronously and shows it as the grid
 * tooltip. hintRequestId, bumped on every hover and mouse-out, lets late replies be discarded.
 * Rendering widens the column when its icons no longer fit.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safecss.shared.SafeStylesUtils;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.safehtml.shared.UriUtils;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.core.client.util.IconHelper;
import com.sencha.gxt.core.client.util.Point;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.widget.core.client.event.HideEvent;
import com.sencha.gxt.widget.core.client.tips.ToolTipConfig;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.FixedColumnConfigGridPlugin;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.model.StimateIcon;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;

public class IconsPlugin extends FixedColumnConfigGridPlugin<Record, String[]> {
    private static final String ICONS_COLUMN_PATH = "icons_column";
    /**
     * Attribute name written into numbered icons' image tags. mouseOverOnImage reads it back to
     * know which icon is under the pointer.
     */
    private static final String iconIndexProperty = "__StimateIconIndex";
    private static final int defaultImageWidth = 16;
    private static final int defaultImageHeight = 16;
    /**
     * One tooltip config is reused for every hint; its body text is replaced before each show.
     */
    final ToolTipConfig toolTipConfig;
    private ShowToolTipTask showToolTipTask;
    /**
     * Incremented on each mouseover and mouseout. A hint reply is used only if the value captured
     * when its request started still matches.
     */
    private int hintRequestId;
    ImageHintProvider imageHintProvider;

    public IconsPlugin() {
        super(new IconsValueProvider());
        // 17 px fits one 16 px icon plus 1, the same rule that render uses when widening the
        // column.
        setWidth(17);
        setHeader(SafeHtmlUtils.EMPTY_SAFE_HTML); //just small icon
        setVerticalAlignment(ALIGN_MIDDLE);
        setColumnTextStyle(SafeStylesUtils.fromTrustedNameAndValue("height", "16px"));


        // Listing mouseover and mouseout makes the cell receive those browser events in
        // onBrowserEvent.
        setCell(new AbstractCell<String[]>("mouseover", "mouseout") {
            @Override
            public void render(Context context, String[] value, SafeHtmlBuilder sb) {
                assert grid != null : "Grid null, must call initPlugin";

                IconsPlugin.this.render(context, value, sb);
            }

            @Override
            public void onBrowserEvent(Context context, Element parent, String[] value, NativeEvent event, ValueUpdater<String[]> valueUpdater) {
                super.onBrowserEvent(context, parent, value, event, valueUpdater);

                // Ignore events outside the cell.
                Element target = event.getEventTarget().cast();
                if (!parent.isOrHasChild(target)) {
                    return;
                }

                // Only image elements are of interest.
                XElement tmp = (XElement) event.getEventTarget().cast();

                if (!tmp.hasTagName("img")) {
                    return;
                }
                if ("mouseover".equals(event.getType())) {
                    // context.getIndex() is passed as the row index, which the tooltip task later
                    // uses to fetch the Record from the grid store.
                    mouseOverOnImage((XElement) event.getEventTarget().cast(), context.getIndex());
                } else if ("mouseout".equals(event.getType())) {
                    mouseOutImage((XElement) event.getEventTarget().cast(), context.getIndex());
                }
            }

        });

        toolTipConfig = new ToolTipConfig();
        toolTipConfig.setMaxWidth(800);
        // Runs once the hover delay has passed, with the parameters of the most recent mouseover.
        // It shows a WAIT cursor on the image until the callback's onAny restores it.
        showToolTipTask = new ShowToolTipTask() {
            @Override
            public void onExecute() {
                final XElement image = getTargetImage();
                final Point point = getPoint();
                final int requestId = hintRequestId;
                image.getStyle().setCursor(Style.Cursor.WAIT);
                if (imageHintProvider != null) {
                    imageHintProvider.getHint(grid.getStore().get(getRowIndex()), getImageIndex(), new BaseAsyncCallback<String>() {
                        @Override
                        protected void success(String result) {
                            // A mouse-out or a newer hover has bumped the counter since this
                            // request started, so the reply is stale and dropped.
                            if (requestId != hintRequestId) {
                                return;
                            }
                            grid.removeToolTip();
                            if (result != null) {
                                toolTipConfig.setBodyText(result);
                                grid.setToolTipConfig(toolTipConfig);
                                // Removing the tooltip when it hides means the next hint starts
                                // from a fresh tooltip.
                                grid.getToolTip().addHideHandler(new HideEvent.HideHandler() {
                                    @Override
                                    public void onHide(HideEvent event) {
                                        grid.removeToolTip();
                                    }
                                });
                                grid.getToolTip().showAt(point);
                            }
                        }

                        @Override
                        public void onFailure(Throwable caught) {
                            grid.removeToolTip();
                        }

                        @Override
                        protected void onAny(String result, Throwable caught) {
                            image.getStyle().setCursor(Style.Cursor.AUTO);
                        }
                    });
                }

            }
        };
    }

    protected void render(Cell.Context context, String[] value, SafeHtmlBuilder sb) {
        // A null or empty array renders nothing and leaves the column width unchanged.
        if (value == null || value.length == 0) {
            return;
        }
        int imageCounter;
        // The counter starts at the entry count and is reduced for each non-empty entry that
        // renders no image. Empty entries are skipped without reducing it.
        imageCounter = value.length;
        for (String imagePath : value) {
            if (!Strings.isNullOrEmpty(imagePath)) {
                if (imagePath.contains("base64")) {
                    sb.appendHtmlConstant(IconHelper.getHTML(IconHelper.getImageResource(UriUtils.fromTrustedString(imagePath), defaultImageWidth, defaultImageHeight)));
                } else if (Util.parseInt(imagePath, -1) > 1) {
                    StimateIcon si = StimateIconsHelper.extractIcon(imagePath);
                    String html = IconHelper.getHTML(StimateIconsHelper.getImageResource(si));
                    // The index attribute is spliced in after the first four characters of the
                    // generated markup, inside the opening tag. Base64 images get no index and
                    // therefore never show hints.
                    sb.appendHtmlConstant(html.substring(0, 4) + " " + iconIndexProperty + "=" + si.getIndex() + " " + html.substring(4));
                } else {
                    imageCounter--;
                }

            }
        }

        // Example: three rendered icons need 48 px. That is more than 17, so the column becomes 49
        // px and is marked as user-resized.
        if (getWidth() < imageCounter * defaultImageWidth) {
            grid.getColumnModel().setUserResized(true);
            grid.getColumnModel().setColumnWidth(columnIndex, imageCounter * defaultImageWidth + 1);
        }
    }


    /**
     * No hint is requested without a provider or for an image lacking the index attribute.
     */
    private void mouseOverOnImage(final XElement targetImage, int rowIndex) {
        if (imageHintProvider == null) {
            return;
        }
        if (!targetImage.hasAttribute(iconIndexProperty)) {
            return;
        }
        final String imageIndex = targetImage.getAttribute(iconIndexProperty);

        Point point = targetImage.getPosition(false);
        // The tooltip point is the image position shifted 8 px right and 8 px down.
        point.setX(point.getX() + 8);
        point.setY(point.getY() + 8);
        showToolTipTask.setImageIndex(imageIndex);
        showToolTipTask.setPoint(point);
        showToolTipTask.setRowIndex(rowIndex);
        showToolTipTask.setTargetImage(targetImage);
        hintRequestId++;
        // delay restarts the timer, so moving between images quickly keeps only the last hover
        // pending.
        showToolTipTask.delay(300);

    }

    /**
     * Cancels any pending hover and invalidates an in-flight request, then hides and removes the
     * tooltip.
     */
    protected void mouseOutImage(final XElement targetImage, int rowIndex) {
        if (showToolTipTask == null) {
            return;
        }
        showToolTipTask.cancel();
        hintRequestId++;
        grid.hideToolTip();
        grid.removeToolTip();
    }

    public ImageHintProvider getImageHintProvider() {
        return imageHintProvider;
    }

    public void setImageHintProvider(ImageHintProvider imageHintProvider) {
        this.imageHintProvider = imageHintProvider;
    }

    @Override
    public IconsValueProvider getValueProvider() {
        // The cast holds because the constructor always passes an IconsValueProvider.
        return (IconsValueProvider) super.getValueProvider();
    }

    public void setExternalIconsProvider(ExternalIconProvider externalIconsProvider) {
        getValueProvider().setExternalIconsProvider(externalIconsProvider);
    }

    /**
     * Implementations call back with the hint text; a null result shows no tooltip.
     */
    public interface ImageHintProvider {
        void getHint(Record record, String imageIndex, BaseAsyncCallback<String> callback);
    }

    public interface ExternalIconProvider {
        String[] getValue(Record o);

    }

    /**
     * Without an external provider every row yields an empty array and so shows no icons. setValue
     * ignores writes.
     */
    public static class IconsValueProvider implements ValueProvider<Record, String[]> {
        private ExternalIconProvider externalIconsProvider;

        @Override
        public String[] getValue(Record object) {
            if (externalIconsProvider != null) {
                return externalIconsProvider.getValue(object);
            } else {
                return new String[0];
            }
        }

        @Override
        public void setValue(Record object, String[] value) {
            //do nothing ! значения вычисляются внешним провайдером
        }

        @Override
        public String getPath() {
            return ICONS_COLUMN_PATH;
        }

        public void setExternalIconsProvider(ExternalIconProvider externalIconsProvider) {
            this.externalIconsProvider = externalIconsProvider;
        }
    }

    /**
     * Holds the parameters of the latest hover. The plugin uses a single instance, so each
     * mouseover overwrites them.
     */
    abstract static class ShowToolTipTask extends DelayedTask {
        private int rowIndex;
        private String imageIndex;
        private Point point;
        private XElement targetImage;

        public int getRowIndex() {
            return rowIndex;
        }

        public void setRowIndex(int rowIndex) {
            this.rowIndex = rowIndex;
        }

        public String getImageIndex() {
            return imageIndex;
        }

        public void setImageIndex(String imageIndex) {
            this.imageIndex = imageIndex;
        }

        public Point getPoint() {
            return point;
        }

        public void setPoint(Point point) {
            this.point = point;
        }

        public XElement getTargetImage() {
            return targetImage;
        }

        public void setTargetImage(XElement targetImage) {
            this.targetImage = targetImage;
        }
    }
}
