/*
 * Deletion flag whose only constant, NO, maps to the integer 0 through getValue.
 */
package com.lorrato.core.enums;

/**
 * 删除标记
 */
public enum DeletedEnum {

    /** 未删除 */
    NO(0);

    private final int value;

    DeletedEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
