/*
 * Holds settings that Spring Boot binds from keys under the stimate prefix, with the field
 * initializers acting as defaults when a key is absent. Spring creates it as a component and fills
 * fields through the setters, matching kebab-case keys such as stimate.auto-commit-enabled to
 * camelCase fields, and it ignores keys it does not recognize. Keys under stimate.wiki bind into
 * the nested wiki object. The static string constants spell out full keys for code that must name
 * a property instead of reading this bean.
 */
package ru.ralvotec.abi.modules.stimate.common;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "stimate", ignoreUnknownFields = true)
public class StimateCommonConfigurationProperties {

    /**
     * Must match the prefix in the annotation above, because the key constants below are built
     * from it.
     */
    public final static String PREFIX = "stimate";
    /**
     * Full keys for wiki.homePage and wiki.helpPage. Relaxed binding maps home-page and help-page
     * onto the camelCase fields of the nested wiki object.
     */
    public final static String WIKI_HOME_PAGE = PREFIX + ".wiki.home-page";
    public final static String WIKI_HELP_PAGE = PREFIX + ".wiki.help-page";
    /**
     * Full key of the documentsExtendedFilterEnabled field. Its default is false here but has no
     * named default constant.
     */
    public final static String DOCUMENTS_EXTENDED_FILTER_ENABLED = PREFIX + ".documents-extended-filter-enabled";
    /**
     * The autoCommitEnabled field starts from AUTO_COMMIT_ENABLED_DEFAULT. Code that reads the raw
     * key with this default therefore sees the same value as the bean when the key is unset.
     */
    public final static String AUTO_COMMIT_ENABLED = PREFIX + ".auto-commit-enabled";
    public final static boolean AUTO_COMMIT_ENABLED_DEFAULT = false;

    /**
     * Nested settings bound from stimate.wiki.help-page and stimate.wiki.home-page. Both stay null
     * when not configured.
     */
    public static class StimateWikiConfigurationProperties {
        private String helpPage;
        private String homePage;

        public String getHelpPage() {
            return helpPage;
        }

        public void setHelpPage(String helpPage) {
            this.helpPage = helpPage;
        }

        public String getHomePage() {
            return homePage;
        }

        public void setHomePage(String homePage) {
            this.homePage = homePage;
        }
    }

    /**
     * Eight of the ten boolean flags default to true. Only documentsExtendedFilterEnabled and
     * autoCommitEnabled start as false.
     */
    private boolean configNameVisible = true;

    private String desktopClientLink = "http://client.example/StimWebClientSetup.msi";

    private boolean desktopClientLinkVisible = true;

    private boolean socialButtonsVisible = true;

    /**
     * Kept as one raw string and not split or parsed here; it is null when unset.
     */
    private String configurationsBlackList;

    private boolean debugBarSiteItemVisible = true;

    /**
     * Null when unset, unlike the two list flags beside it, which default to true.
     */
    private String loginformConfigName;
    private boolean loginformListUsers = true;
    private boolean loginformListWorkplaces = true;

    private boolean refbooksNavigationVisible = true;

    private boolean documentsMarkDifferCfgIds = true;

    private boolean documentsExtendedFilterEnabled = false;

    private boolean autoCommitEnabled = AUTO_COMMIT_ENABLED_DEFAULT;

    /**
     * Created up front so stimate.wiki.* keys bind into an existing object and getWiki returns
     * non-null by default. setWiki can still replace it, including with null.
     */
    private StimateWikiConfigurationProperties wiki = new StimateWikiConfigurationProperties();

    public boolean isConfigNameVisible() {
        return configNameVisible;
    }

    public void setConfigNameVisible(boolean configNameVisible) {
        this.configNameVisible = configNameVisible;
    }

    public String getDesktopClientLink() {
        return desktopClientLink;
    }

    public void setDesktopClientLink(String desktopClientLink) {
        this.desktopClientLink = desktopClientLink;
    }

    public boolean isDesktopClientLinkVisible() {
        return desktopClientLinkVisible;
    }

    public void setDesktopClientLinkVisible(boolean desktopClientLinkVisible) {
        this.desktopClientLinkVisible = desktopClientLinkVisible;
    }

    public boolean isSocialButtonsVisible() {
        return socialButtonsVisible;
    }

    public void setSocialButtonsVisible(boolean socialButtonsVisible) {
        this.socialButtonsVisible = socialButtonsVisible;
    }

    public String getConfigurationsBlackList() {
        return configurationsBlackList;
    }

    public void setConfigurationsBlackList(String configurationsBlackList) {
        this.configurationsBlackList = configurationsBlackList;
    }

    public boolean isDebugBarSiteItemVisible() {
        return debugBarSiteItemVisible;
    }

    public void setDebugBarSiteItemVisible(boolean debugBarSiteItemVisible) {
        this.debugBarSiteItemVisible = debugBarSiteItemVisible;
    }

    public String getLoginformConfigName() {
        return loginformConfigName;
    }

    public void setLoginformConfigName(String loginformConfigName) {
        this.loginformConfigName = loginformConfigName;
    }

    public boolean isLoginformListUsers() {
        return loginformListUsers;
    }

    public void setLoginformListUsers(boolean loginformListUsers) {
        this.loginformListUsers = loginformListUsers;
    }

    public boolean isLoginformListWorkplaces() {
        return loginformListWorkplaces;
    }

    public void setLoginformListWorkplaces(boolean loginformListWorkplaces) {
        this.loginformListWorkplaces = loginformListWorkplaces;
    }

    public boolean isRefbooksNavigationVisible() {
        return refbooksNavigationVisible;
    }

    public void setRefbooksNavigationVisible(boolean refbooksNavigationVisible) {
        this.refbooksNavigationVisible = refbooksNavigationVisible;
    }

    public boolean isDocumentsMarkDifferCfgIds() {
        return documentsMarkDifferCfgIds;
    }

    public void setDocumentsMarkDifferCfgIds(boolean documentsMarkDifferCfgIds) {
        this.documentsMarkDifferCfgIds = documentsMarkDifferCfgIds;
    }

    public StimateWikiConfigurationProperties getWiki() {
        return wiki;
    }

    public void setWiki(StimateWikiConfigurationProperties wiki) {
        this.wiki = wiki;
    }

    public boolean isDocumentsExtendedFilterEnabled() {
        return documentsExtendedFilterEnabled;
    }

    public void setDocumentsExtendedFilterEnabled(boolean documentsExtendedFilterEnabled) {
        this.documentsExtendedFilterEnabled = documentsExtendedFilterEnabled;
    }

    public boolean isAutoCommitEnabled() {
        return autoCommitEnabled;
    }

    public void setAutoCommitEnabled(boolean autoCommitEnabled) {
        this.autoCommitEnabled = autoCommitEnabled;
    }
}
