package de.quadavo.ElementaryDAAP;

/**
 * The username and password that a document server gave with its re-index call.
 */
public class Credential {

    private final String username;
    private final String password;

    public Credential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
