/*
 * Holds the property key and default value that decide whether the reference-book navigation root
 * appears.
 */
package ru.ralvotec.abi.modules.stimate.refbooks;

public final class StimateRefbooksConstants {
    public static final String PROP_NAVIGATION_ROOT_VISIBLE = "stimate.refbooks-navigation-visible";
    public static final boolean PROP_NAVIGATION_ROOT_VISIBLE_DEFAULT = true;

    private StimateRefbooksConstants() {
    }
}
