package com.bellarex.psplay.preference;

/**
 * The licence activation record, stored encrypted by PreferenceManager as Gson JSON; the field
 * names are the stored keys, so renaming one loses every saved activation.
 */
public class AccessDetails {

    /**
     * Gson sets these final fields by reflection, without running the constructor.
     */
    private final String hash;
    private final String email;

    public AccessDetails(String hash, String email) {
        this.hash = hash;
        this.email = email;
    }

    public String getHash() {
        return hash;
    }

    public String getEmail() {
        return email;
    }
}
