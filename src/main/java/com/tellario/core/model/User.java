/*
 * A persisted user with a user name and email; the id comes from Entity. The no-argument
 * constructor and setters are what Jackson needs to build it from JSON.
 */
package com.tellario.core.model;

public class User extends Entity {

    private String userName;
    private String email;

    public User() {
    }

    public User(Long id, String userName, String email) {
        super(id);
        this.userName = userName;
        this.email = email;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
