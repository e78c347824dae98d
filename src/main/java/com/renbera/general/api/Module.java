/*
 * Holds one module's data: its id, title, name, display order, banner id, tile images, type, and
 * nested URL, number and detail objects. Each field has only a plain getter and setter, with no
 * checks. Nothing ties related fields together, so code that changes one field must update any
 * matching field itself.
 */
package com.renbera.general.api;

public class Module {

    /**
     * The created and modified stamps are kept as unparsed strings.
     */
    protected String created;

    protected String modified;

    protected String moduleId;

    protected String moduleTitle;

    protected String moduleName;

    /**
     * This is a primitive int, so a module that never had an order set reads 0.
     */
    protected int moduleOrder;

    /**
     * This is a boxed Integer, so it is null when absent. It must be checked before unboxing.
     */
    protected Integer moduleBannerId;

    protected String moduleTile;

    protected String moduleTileWide;

    protected String moduleType;

    /**
     * The URL list, number list and details are nested objects that the getters return by
     * reference.
     */
    protected UrlList moduleUrls;

    protected NumberList moduleNumbers;

    protected ItemDetails moduleDetails;

    /**
     * useTileWide (String) and wideTile (boolean) are independent fields. Setting one does not
     * change the other, so a caller that relies on either must keep both in step.
     */
    protected String useTileWide;

    /**
     * This boolean defaults to false until setWideTile is called.
     */
    protected boolean wideTile;

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getModuleTitle() {
        return moduleTitle;
    }

    public void setModuleTitle(String moduleTitle) {
        this.moduleTitle = moduleTitle;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public int getModuleOrder() {
        return moduleOrder;
    }

    public void setModuleOrder(int moduleOrder) {
        this.moduleOrder = moduleOrder;
    }

    public Integer getModuleBannerId() {
        return moduleBannerId;
    }

    public void setModuleBannerId(Integer moduleBannerId) {
        this.moduleBannerId = moduleBannerId;
    }

    public String getModuleTile() {
        return moduleTile;
    }

    public void setModuleTile(String moduleTile) {
        this.moduleTile = moduleTile;
    }

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public UrlList getModuleUrls() {
        return moduleUrls;
    }

    public void setModuleUrls(UrlList moduleUrls) {
        this.moduleUrls = moduleUrls;
    }

    public NumberList getModuleNumbers() {
        return moduleNumbers;
    }

    public void setModuleNumbers(NumberList moduleNumbers) {
        this.moduleNumbers = moduleNumbers;
    }

    public ItemDetails getModuleDetails() {
        return moduleDetails;
    }

    public void setModuleDetails(ItemDetails moduleDetails) {
        this.moduleDetails = moduleDetails;
    }

    public String getModuleTileWide() {
        return moduleTileWide;
    }

    public void setModuleTileWide(String moduleTileWide) {
        this.moduleTileWide = moduleTileWide;
    }

    public String  getUseTileWide() { return useTileWide;}

    public void setUseTileWide(String useTileWide) {this.useTileWide = useTileWide;}

    public boolean  isWideTile() { return wideTile;}

    public void setWideTile(boolean wideTile) {this.wideTile = wideTile;}
}
