/*
 * Models a tag with an id, a title and two flags, filled from a JSON object by populateFromJSON.
 * That method calls one setter per field, and each reads its own key. The id and title keep their
 * previous values when their keys are absent. The two flags fall back to false when their key is
 * absent or null.
 */
package com.renbera.general.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO class that represents a tag
 */
public class Tag {

    private String tagId;

    private String tagTitle;

    /**
     * Boxed Booleans, so both flags read as null until a setter or populateFromJSON has run.
     */
    private Boolean isPublic;

    private Boolean isAssigned;

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    /**
     * Leaves tagId unchanged when "id" is absent; a getString failure is printed and also leaves
     * it unchanged.
     */
    public void setTagIdWithJSON(JSONObject json){
        if(json.has("id")) {
            try {
                this.setTagId(json.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getTagTitle() {
        return tagTitle;
    }

    public void setTagTitle(String tagTitle) {
        this.tagTitle = tagTitle;
    }

    public void setTagTitleWithJSON(JSONObject json){
        if(json.has("title")) {
            try {
                this.setTagTitle(json.getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public Boolean getPublic() {
        return isPublic;
    }

    public void setPublic(Boolean aPublic) {
        isPublic = aPublic;
    }

    /**
     * Only the exact text "1" gives true: an absent key, a JSON null, "0" or even a JSON true
     * (read back as "true") all give false.
     */
    public void setPublicWithJSON(JSONObject json){
        if(json.has("is_public")) {
            try {
                if(json.isNull("is_public")) {
                    this.setPublic(false);
                }
                else {
                    String is_public_string = json.getString("is_public");
                    if(is_public_string.equalsIgnoreCase("1")){
                        this.setPublic(true);
                    }else{
                        this.setPublic(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            this.setPublic(false);
        }
    }

    public Boolean getAssigned() {
        return isAssigned;
    }

    public void setAssigned(Boolean assigned) {
        isAssigned = assigned;
    }

    /**
     * Same rule as for the public flag, applied to "is_assigned".
     */
    public void setAssignedWithJSON(JSONObject json){
        if(json.has("is_assigned")) {
            try {
                if(json.isNull("is_assigned")) {
                    this.setAssigned(false);
                }
                else {
                    String is_assigned_string = json.getString("is_assigned");
                    if(is_assigned_string.equalsIgnoreCase("1")){
                        this.setAssigned(true);
                    }else{
                        this.setAssigned(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            this.setAssigned(false);
        }
    }

    /**
     * Each step has no effect on the others, so a failure reading one key does not stop the later
     * keys from being applied.
     */
    public void populateFromJSON(JSONObject json){
        this.setTagIdWithJSON(json);
        this.setTagTitleWithJSON(json);
        this.setPublicWithJSON(json);
        this.setAssignedWithJSON(json);
    }
}
