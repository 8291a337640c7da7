/*
 * Carries one person's phone, password, car type, first name, image URL and wallet balance through
 * plain getters and setters. Tests fill a User with setters and write it whole to a database path,
 * and the wallet balance is later read back there as a number.
 */
package com.taldatec.wassalny_benha_driver.model;

/**
 * A driver or rider record. Field names match the database keys.
 */
public class User {
    private String phone;
    private String password;
    private String carType;
    private String first_Name;
    private String image_url;
    private float walletBalance;

    /**
     * The no-argument constructor lets a User be built empty and then filled one field at a time.
     */
    public User() {
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCarType() {
        return carType;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    public String getFirst_Name() {
        return first_Name;
    }

    public void setFirst_Name(String first_Name) {
        this.first_Name = first_Name;
    }

    public String getImage_url() {
        return image_url;
    }

    public float getWalletBalance() {
        return walletBalance;
    }

    public void setWalletBalance(float walletBalance) {
        this.walletBalance = walletBalance;
    }
}
