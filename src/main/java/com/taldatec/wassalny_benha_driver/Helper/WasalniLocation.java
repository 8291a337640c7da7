/*
 * Empty class with only a no-argument constructor; it holds no state.
 */
package com.taldatec.wassalny_benha_driver.Helper;

public class WasalniLocation {

    public WasalniLocation() {
    }
}
