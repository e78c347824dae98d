/*
 * Holds app-wide settings as a plain data object: the app id and key, background and push
 * settings, display messages, analytics keys, supported version limits, and layout options. Each
 * field has a getter and a setter that copy the value in and out with no validation or defaults.
 * Nested objects are shared by reference, so changes made through a returned Backgrounds or Push
 * are seen by every holder of this Info.
 */
package com.renbera.general.api;

public class Info {

    /**
     * The fields are protected, so subclasses and classes in this package can read or change them
     * without going through the accessors.
     */
    protected String appId;

    protected String appKey;

    /**
     * This is a reference to a nested object. The getter returns the same instance and does not
     * copy it.
     */
    protected Backgrounds backgrounds;

    protected String welcomeMessage;

    protected String aboutUs;

    protected String whoWeAre;

    protected String streamingFbMessage;

    protected String streamingEmailMessage;

    protected String fbPostMessage;

    protected String fbLoginMessage;

    /**
     * Stored as raw text, so any color parsing happens wherever the value is read.
     */
    protected String bannerHexBackground;

    protected String appStatus;

    protected String analyticsKey;

    protected String analyticsAndroid;

    /**
     * This is another nested object shared by reference, like backgrounds.
     */
    protected Push push;

    protected String appleId;

    /**
     * Kept as free text. This class does not compare it or check its format.
     */
    protected String supportedVersion;

    /**
     * This is a boxed Integer, so it is null when not set. Callers that unbox it into an int must
     * check for null first.
     */
    protected Integer supportedAndroid;

    /**
     * Kept as a String rather than a boolean, so callers decide which text values count as set.
     */
    protected String nonprofit;

    protected String layout;

    /**
     * This is also text, not a boolean, so there is no fixed true or false value here.
     */
    protected String hideTileLabels;

    protected String headerBannerLogo;

    /**
     * Both tag-related texts have plain accessors, like the other fields.
     */
    protected String tagsTitle;
    protected String lockedTagsError;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public Backgrounds getBackgrounds() {
        return backgrounds;
    }

    public void setBackgrounds(Backgrounds backgrounds) {
        this.backgrounds = backgrounds;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    public void setWelcomeMessage(String welcomeMessage) {
        this.welcomeMessage = welcomeMessage;
    }

    public String getAboutUs() {
        return aboutUs;
    }

    public void setAboutUs(String aboutUs) {
        this.aboutUs = aboutUs;
    }

    public String getWhoWeAre() {
        return whoWeAre;
    }

    public void setWhoWeAre(String whoWeAre) {
        this.whoWeAre = whoWeAre;
    }

    public String getStreamingFbMessage() {
        return streamingFbMessage;
    }

    public void setStreamingFbMessage(String streamingFbMessage) {
        this.streamingFbMessage = streamingFbMessage;
    }

    public String getStreamingEmailMessage() {
        return streamingEmailMessage;
    }

    public void setStreamingEmailMessage(String streamingEmailMessage) {
        this.streamingEmailMessage = streamingEmailMessage;
    }

    public String getFbPostMessage() {
        return fbPostMessage;
    }

    public void setFbPostMessage(String fbPostMessage) {
        this.fbPostMessage = fbPostMessage;
    }

    public String getFbLoginMessage() {
        return fbLoginMessage;
    }

    public void setFbLoginMessage(String fbLoginMessage) {
        this.fbLoginMessage = fbLoginMessage;
    }

    public String getBannerHexBackground() {
        return bannerHexBackground;
    }

    public void setBannerHexBackground(String bannerHexBackground) {
        this.bannerHexBackground = bannerHexBackground;
    }

    public String getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(String appStatus) {
        this.appStatus = appStatus;
    }

    public String getAnalyticsKey() {
        return analyticsKey;
    }

    public void setAnalyticsKey(String analyticsKey) {
        this.analyticsKey = analyticsKey;
    }

    public String getAnalyticsAndroid() {
        return analyticsAndroid;
    }

    public void setAnalyticsAndroid(String analyticsAndroid) {
        this.analyticsAndroid = analyticsAndroid;
    }

    public Push getPush() {
        return push;
    }

    public void setPush(Push push) {
        this.push = push;
    }

    public String getAppleId() {
        return appleId;
    }

    public void setAppleId(String appleId) {
        this.appleId = appleId;
    }

    public String getSupportedVersion() {
        return supportedVersion;
    }

    public void setSupportedVersion(String supportedVersion) {
        this.supportedVersion = supportedVersion;
    }

    public Integer getSupportedAndroid() {
        return supportedAndroid;
    }

    public void setSupportedAndroid(Integer supportedAndroid) {
        this.supportedAndroid = supportedAndroid;
    }

    public String getNonprofit() { return nonprofit; }

    public void setNonprofit(String nonprofit) { this.nonprofit = nonprofit; }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getHideTileLabels() {
        return hideTileLabels;
    }

    public void setHideTileLabels(String hideTileLabels) {
        this.hideTileLabels = hideTileLabels;
    }

    public String getHeaderBannerLogo() {
        return headerBannerLogo;
    }

    public void setHeaderBannerLogo(String headerBannerLogo) {
        this.headerBannerLogo = headerBannerLogo;
    }

    public String getTagsTitle() {
        return tagsTitle;
    }

    public void setTagsTitle(String tagsTitle) {
        this.tagsTitle = tagsTitle;
    }

    public String getLockedTagsError() {
        return lockedTagsError;
    }

    public void setLockedTagsError(String lockedTagsError) {
        this.lockedTagsError = lockedTagsError;
    }
}
