/*
 * Abstract base storing one final int, read through getValue.
 */
package com.renrolix.sdk;

public abstract class NumberedValue {
    private final int value;

    NumberedValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
