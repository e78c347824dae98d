/*
 * Unit checks of two API model classes parsed from JSON, run with HttpRobolectricTestRunner rather
 * than the app service base class. They cover how EndUser treats nulls, missing pictures and
 * required fields, and how Tag reads its flags.
 */
package com.renbera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renbera.general.api.model.EndUser;
import com.renbera.general.api.model.Tag;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import launcher.HttpRobolectricTestRunner;

@RunWith(HttpRobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void endUserReadsNullsAsEmptyAndOnlyThePicturesItHas() {
        EndUser user = new EndUser();
        // first_name and phone are JSON null and must read as empty strings, not as the text null.
        user.populateFromJson("{\"id\":\"7\",\"first_name\":null,\"last_name\":\"King\",\"phone\":null,\"email\":\"ada@example.org\","
                + "\"street_one\":null,\"postal_code\":\"12345\",\"pictures\":{\"profile\":\"p.jpg\"}}");

        assertEquals("7", user.getEndUserId());
        assertEquals("", user.getFirstName());
        assertEquals("", user.getPhoneNumber());
        assertEquals("12345", user.getPostalCode());
        assertTrue(user.isHasProfilePhoto());
        assertEquals("p.jpg", user.getProfilePhotoUrl());
        // Only the profile picture is present, so the cover flag is false and the cover URL is
        // empty.
        assertFalse(user.isHasCoverPhoto());
        assertEquals("", user.getCoverPhotoUrl());

        EndUser withoutPictures = new EndUser();
        withoutPictures.populateFromJson("{\"id\":\"8\",\"first_name\":\"Ada\"}");
        assertEquals("Ada", withoutPictures.getFirstName());
        // With no pictures object at all, the profile URL stays null rather than becoming an empty
        // string.
        assertNull(withoutPictures.getProfilePhotoUrl());
    }

    @Test
    public void validationNamesEachMissingRequiredField() {
        EndUser user = new EndUser();
        user.setLastName("King");
        user.setPhoneNumber("5550100");
        // An empty email counts as missing, like an unset first name.
        user.setEmail("");

        assertFalse(user.profileIsComplete());
        // Missing fields are listed in form order, each on its own bulleted line.
        assertEquals("The following fields are required:\n\u2022 First name\n\u2022 Email address", user.validateEndUser());

        user.setFirstName("Ada");
        user.setEmail("ada@example.org");
        assertTrue(user.profileIsComplete());
        assertEquals("", user.validateEndUser());
    }

    @Test
    public void tagFlagsAreTrueOnlyForOne() throws Exception {
        Tag tag = new Tag();
        // Flags arrive as strings; only the string 1 makes a flag true.
        tag.populateFromJSON(new JSONObject("{\"id\":\"3\",\"title\":\"Music\",\"is_public\":\"1\",\"is_assigned\":\"0\"}"));
        assertEquals("3", tag.getTagId());
        assertTrue(tag.getPublic());
        assertFalse(tag.getAssigned());

        Tag nulls = new Tag();
        nulls.populateFromJSON(new JSONObject("{\"id\":\"4\",\"is_public\":null,\"is_assigned\":null}"));
        assertFalse(nulls.getPublic());
        assertFalse(nulls.getAssigned());

        Tag absent = new Tag();
        absent.populateFromJSON(new JSONObject("{\"id\":\"5\"}"));
        assertFalse(absent.getPublic());
        assertFalse(absent.getAssigned());
        // An absent title stays null.
        assertNull(absent.getTagTitle());
    }
}
