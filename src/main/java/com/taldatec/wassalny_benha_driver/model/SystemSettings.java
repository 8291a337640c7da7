package com.taldatec.wassalny_benha_driver.model;

import java.util.Map;

/**
 * The SystemSettings node: the pricing table of each car type, read by car type from the database.
 */
public class SystemSettings {
    private Map<String, Object> pricingSettings;

    public Map<String, Object> getPricingSettings() {
        return pricingSettings;
    }
}
