/*
 * Holds one messaging token; the empty constructor lets Firebase build it from stored data.
 */
package com.taldatec.wassalny_benha_driver.model;

public class Token {
    private String token;

    public Token() {
    }

    public Token(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
