package com.renbera.configuration;

import com.renbera.general.api.Info;

/**
 * The app settings of the configuration, under the names the screens read them by.
 */
public class HomeInfo extends Info {

    public String getPrefLayoutStyle() {
        return layout;
    }

    public String getTags_title() {
        return tagsTitle;
    }

    public String getLocked_tags_error() {
        return lockedTagsError;
    }
}
