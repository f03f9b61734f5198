/*
 * Names two value kinds, Object and List, as enum constants.
 */
package com.lorrato.common.cache.annotation;

public enum ValueType {
    Object,
    List,

}
