/*
 * Settings read before anything else loads, from system properties.
 */
package melnovia.common;

/**
 * MelnoVia
 * melnovia.common.PrimitiveSettings
 *
 */
public class PrimitiveSettings {

    /**
     * True when the system property melnovia.isolated is true; NMSProxyLoader then does nothing.
     */
    public static final boolean IS_ISOLATED_MODE = Boolean.getBoolean("melnovia.isolated");
}
