/*
 * Holds four strings fixed at construction, except the password, which setPassword can replace
 * later; the getters return the fields as stored, and no field is checked for null.
 */
package ru.galbeto.messages.model;

/**
 * A saved account: one row of the userAuthCredits table.
 */
public class LoginMultiUser {

    private String thumbnail;
    private String name;
    private String email;
    private String password;

    public LoginMultiUser(String thumbnail, String name, String email, String password) {
        this.thumbnail = thumbnail;
        this.name = name;
        this.email = email;
        this.password = password;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
