/*
 * Gson fills contactsList, which stays null when the JSON lacks that key.
 */
package com.velberia.calendar.model;

import java.util.List;

/**
 * The user's latest contacts.
 */
public class ContactResponse {
    private List<Contact> contactsList;

    public List<Contact> getContactsList() {
        return contactsList;
    }
}
