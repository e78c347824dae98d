/*
 * Holds an end user's contact details, address and photo links, filled from a server JSON string
 * by populateFromJson and checked by profileIsComplete and validateEndUser. Parsing turns JSON
 * nulls and absent keys into empty strings, which the two checks then treat as missing.
 * validateEndUser relies on profileIsComplete to decide whether to build a message at all, so both
 * must agree on which fields are required.
 */
package com.renbera.general.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO that represents an End User
 */
public class EndUser {

    private String firstName;

    private String lastName;

    private String phoneNumber;

    private String email;

    private String endUserId;

    private String streetAddress;

    private String postalCode;

    private String coverPhotoUrl;

    private String profilePhotoUrl;

    private String deviceId;

    /**
     * Set by populateFromJson from whether the pictures object has a "cover" key, not from whether
     * the URL is non-empty.
     */
    private boolean hasCoverPhoto;

    private boolean hasProfilePhoto;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEndUserId() {
        return endUserId;
    }

    public void setEndUserId(String endUserId) {
        this.endUserId = endUserId;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCoverPhotoUrl() {
        return coverPhotoUrl;
    }

    public void setCoverPhotoUrl(String coverPhotoUrl) {
        this.coverPhotoUrl = coverPhotoUrl;
    }

    public String getProfilePhotoUrl() {
        return profilePhotoUrl;
    }

    public void setProfilePhotoUrl(String profilePhotoUrl) {
        this.profilePhotoUrl = profilePhotoUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isHasCoverPhoto() {
        return hasCoverPhoto;
    }

    public void setHasCoverPhoto(boolean hasCoverPhoto) {
        this.hasCoverPhoto = hasCoverPhoto;
    }

    public boolean isHasProfilePhoto() {
        return hasProfilePhoto;
    }

    public void setHasProfilePhoto(boolean hasProfilePhoto) {
        this.hasProfilePhoto = hasProfilePhoto;
    }

    /**
     * Parses the JSON string and sets the appropriate fields for this class
     * @param data JSON-formatted string
     */
    public void populateFromJson(String data){
        // For each string field, isNull is true for both a JSON null and an absent key, so every
        // such field is reset to "" rather than keeping an earlier value. A JSONException at any
        // step ends parsing: fields already assigned keep their new values, later ones keep their
        // old values, and the error is only printed.
        try {
            JSONObject user = new JSONObject(data);
            String endUserId;
            String firstName;
            String lastName;
            String phoneNumber;
            String email;
            String streetAddress;
            String postalCode;

            if(user.isNull("id")){
                endUserId = "";
            }else{
                endUserId = user.getString("id");
            }
            setEndUserId(endUserId);

            if(user.isNull("first_name")){
                firstName = "";
            }else{
                firstName = user.getString("first_name");
            }
            setFirstName(firstName);

            if(user.isNull("last_name")){
                lastName = "";
            }else{
                lastName = user.getString("last_name");
            }
            setLastName(lastName);

            if(user.isNull("phone")){
                phoneNumber = "";
            }else{
                phoneNumber = user.getString("phone");
            }
            setPhoneNumber(phoneNumber);

            if(user.isNull("email")){
                email = "";
            }else{
                email = user.getString("email");
            }
            setEmail(email);

            if(user.isNull("street_one")){
                streetAddress = "";
            }else{
                streetAddress = user.getString("street_one");
            }
            setStreetAddress(streetAddress);

            if(user.isNull("postal_code")){
                postalCode = "";
            }else{
                postalCode = user.getString("postal_code");
            }
            setPostalCode(postalCode);

            String cover_photo_url;
            String profile_photo_url;

            // The "pictures" value is read as text and parsed again as its own JSON object. If the
            // key is absent, getString throws, so the photo fields and both flags keep their
            // previous values.
            String photos = user.getString("pictures");

            if (photos != null) {
                JSONObject pictures = new JSONObject(photos);

                // Only key presence is tested, so a "cover" key with an empty string still sets
                // the flag to true.
                if (!pictures.has("cover")) {
                    cover_photo_url = "";
                    this.setHasCoverPhoto(false);
                } else {
                    cover_photo_url = pictures.getString("cover");
                    this.setHasCoverPhoto(true);
                }

                if (!pictures.has("profile")) {
                    profile_photo_url = "";
                    this.setHasProfilePhoto(false);
                } else {
                    profile_photo_url = pictures.getString("profile");
                    this.setHasProfilePhoto(true);
                }

                setCoverPhotoUrl(cover_photo_url);
                setProfilePhotoUrl(profile_photo_url);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the profile is complete; otherwise a header plus one bullet line per missing
     * field. For example, with an empty first name and a null email the result is "The following
     * fields are required:\n• First name\n• Email address".
     */
    public String validateEndUser(){
        String requiredFieldsMessage = "";
        if(!profileIsComplete()) {
            requiredFieldsMessage = "The following fields are required:";

            // Comparing to "" with equalsIgnoreCase is only an emptiness test, so a name made of
            // spaces counts as filled in.
            if(this.getFirstName() == null || this.getFirstName().equalsIgnoreCase("")){
                requiredFieldsMessage +="\n\u2022 First name";
            }

            if(this.getLastName() == null || this.getLastName().equalsIgnoreCase("")){
                requiredFieldsMessage +="\n\u2022 Last name";
            }

            if(this.getPhoneNumber() == null || this.getPhoneNumber().equalsIgnoreCase("")){
                requiredFieldsMessage +="\n\u2022 Phone number";
            }

            if(this.getEmail() == null || this.getEmail().equalsIgnoreCase("")){
                requiredFieldsMessage +="\n\u2022 Email address";
            }
        }
        return requiredFieldsMessage;
    }

    /**
     * True only when first name, last name, phone and email are all non-null and non-empty.
     * Address, postal code and photos are never checked.
     */
    public boolean profileIsComplete(){

        if(getFirstName() != null && !getFirstName().equalsIgnoreCase("")){
            if(getLastName() != null && !getLastName().equalsIgnoreCase("")){
                if(getPhoneNumber() != null && !getPhoneNumber().equalsIgnoreCase("")){
                    if(getEmail() != null && !getEmail().equalsIgnoreCase("")){
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
