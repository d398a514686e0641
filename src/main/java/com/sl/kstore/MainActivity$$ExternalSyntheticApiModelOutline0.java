/*
 * Declares an empty final class with no fields or methods.
 */
package com.sl.kstore;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
}
