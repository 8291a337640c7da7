package com.taldatec.wassalny_benha_driver.model;

/**
 * The SystemSettings node. No member is read yet; unknown keys are ignored when mapping.
 */
public class SystemSettings {
}
