package com.melritec.kuende.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone contact as the host receives it: name, photo URI and all of its phone numbers.
 */
public class Contact {

    private String name;
    private String photoUri;
    private List<String> phoneNumbers = new ArrayList<>();

    public Contact(String name, String photoUri) {
        this.name = name;
        this.photoUri = photoUri;
    }

    public void addPhoneNumber(String phoneNumber) {
        phoneNumbers.add(phoneNumber);
    }
}
