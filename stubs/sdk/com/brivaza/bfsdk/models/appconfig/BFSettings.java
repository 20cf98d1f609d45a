// Stand-in for the maker's SDK: the settings row of a layout. Java, as its callers read its fields as platform types.
package com.brivaza.bfsdk.models.appconfig;

import java.util.ArrayList;
import java.util.List;

public class BFSettings {
    public BFSearch search;
    public BFEditSites editSites;
    public BFEditNotifications editNotifications;
    public BFAbout about;
    public BFUserManagement userManagement;

    /** The settings that are set, in menu order. */
    public List<BFSetting> getItems() {
        List<BFSetting> items = new ArrayList<>();
        for (BFSetting setting : new BFSetting[] {search, editSites, editNotifications, about, userManagement}) {
            if (setting != null) {
                items.add(setting);
            }
        }
        return items;
    }
}
