/*
 * The main class of MelnoVia; its code source is the running jar.
 */
package melnovia.common;

/**
 * MelnoVia
 * melnovia.common.MelnoVia
 *
 */
public class MelnoVia {
}
