/*
 * Declares an empty, public final class with no fields or methods.
 */
package com.garlafen.ibo;

public final class Atv4kSkin$$ExternalSyntheticBackportWithForwarding0 {
}
