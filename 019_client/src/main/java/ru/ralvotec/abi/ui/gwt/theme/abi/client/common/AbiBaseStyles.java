/*
 * Typed handles on base.css, which AbiCommonResources binds and injects at load. GWT generates
 * each method from a matching @def value or class name in that stylesheet and fails compilation
 * when one is missing, so adding or renaming a method needs the same change in base.css.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.common;

import com.google.gwt.resources.client.CssResource;

public interface AbiBaseStyles extends CssResource {
    /**
     * CommonConstants.
     */
    String fontSizeSmall();
    /**
     * Values are read as strings, so a size or colour comes back in whatever units or notation
     * base.css writes it.
     */
    String fontSize();
    String fontSizeMedium();
    String fontSizeLarge();
    String labelFontSize();
    String fieldFontSize();
    String fontFamily();
    String fontWeight();
    String lineHeightSmall();
    String lineHeight();
    String lineHeightMedium();
    String lineHeightLarge();
    String labelLineHeight();
    String fieldLineHeight();
    String buttonLineHeight();
    String headerFontSize();
    String headerLineHeight();
    String headerFontWeight();
    String bgColor();
    String mainMenuColor();
    String bgHeaderColor();
    String bgMenuColor();
    String bgNavigatorColor();
    String bgBreadcrumbColor();
    String borderColor();
    String panelBorderColor();
    String color();
    String gridFontSize();
    String gridLineHeight();
    String colorGrey();
    String colorGreyLight();
    String toolbarBackground();
    
    /**
     * Styles.
     */
    String emptyHeader();
    /**
     * Class names may be renamed by the CSS generator, so markup must use the string these methods
     * return rather than the literal name.
     */
    String fontSmall();
    String borderTop();
    String borderRight();
    String borderBottom();
    String borderLeft();
    String alignRight();
    String alignCenter();
    String alignLeft();
    String cursorPointer();
    String lightColor();
    String upperCase();
    String zIndexBig();
    String bold();
    String italic();
    String strike();
    String underline();
    String colorRed();
    String linkColor();
    String linkHoverColor();
    String titleTextStyle();
    String textGrey();
    String navigationScrollBar();
    String breadcrumbScrollBar();
    String overTreeColor();
    String overColor();
    String splitBarColor();
    String breadcrumbSearchBar();
    String navigationSearchBar();
    
}
