/*
 * Reads and writes a field by name on an object. The field is found through Spring's findField on
 * the object's runtime class and its superclasses, and makeAccessible opens it so private fields
 * work.
 */
package com.lorrato.core.utils;

import java.lang.reflect.Field;

/**
 * 反射读写字段（含父类的字段）
 */
public abstract class ReflectionUtils extends org.springframework.util.ReflectionUtils {

    public static Object getFieldValue(Object target, String fieldName) {
        Field field = findField(target.getClass(), fieldName);
        // Reading a missing field yields null but writing one throws, so a read cannot tell a
        // missing field from a null value.
        if (field == null) {
            return null;
        }
        makeAccessible(field);
        return getField(field, target);
    }

    public static void setFieldValue(Object target, String fieldName, Object value) {
        Field field = findField(target.getClass(), fieldName);
        if (field == null) {
            throw new IllegalArgumentException("no field " + fieldName + " in " + target.getClass().getName());
        }
        makeAccessible(field);
        setField(field, target, value);
    }
}
