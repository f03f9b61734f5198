/*
 * Chooses between whole-key entries and entries stored as one field inside a hash.
 */
package com.lorrato.common.cache.annotation;

public enum CacheType {
    KeyValue,
    KeyFieldValue
}
