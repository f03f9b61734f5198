/*
 * Resolves and writes values inside method arguments by dotted path, and backs the placeholder
 * filling in StringUtils. getRoot finds the first segment, either an argument by position or a
 * property of the first argument that has it. getProperty reads each further segment from the
 * previous value, handling Map keys and declared fields alike. replaceAnalysisObject reuses the
 * same lookup to find the parent of the last segment and writes there.
 */
package com.lorrato.core.utils;

import java.util.Map;

/**
 * 按路径读写方法参数。路径为点分隔的名称（如 user.name）：第一个名称是第一个拥有该属性
 * （字段或Map的键）的参数上的属性，数字 n 表示第 n 个参数本身（如 0、1.name）；
 * 之后的每个名称都是前一个值的属性。
 */
public class ObjectUtils {

    /**
     * 路径对应的值，找不到时为 null
     */
    public static Object getAnalysisObject(String path, Object[] args) {
        String[] names = path.split("\\.");
        Object value = getRoot(names[0], args);
        // The loop stops as soon as a step yields null, so a path a.b.c with no b returns null
        // rather than throwing.
        for (int i = 1; i < names.length && value != null; i++) {
            value = getProperty(value, names[i]);
        }
        return value;
    }

    /**
     * 将路径对应的位置设为 value；单独的数字替换该参数本身
     */
    @SuppressWarnings("unchecked")
    public static void replaceAnalysisObject(String path, Object[] args, Object value) {
        int last = path.lastIndexOf('.');
        // Only a path that is all digits with no dot replaces an argument slot; an index past the
        // end throws ArrayIndexOutOfBoundsException here, while the read path gives null.
        if (last < 0 && isIndex(path)) {
            args[Integer.parseInt(path)] = value;
            return;
        }
        String name = path.substring(last + 1);
        // For dept.code the owner is the value of dept and the name is code; for a bare name the
        // owner is the first argument with that property, or null when no argument has it.
        Object owner = last >= 0 ? getAnalysisObject(path.substring(0, last), args) : getOwner(name, args);
        // A Map owner gets a put, which adds the key even when it was absent.
        if (owner instanceof Map) {
            ((Map<String, Object>) owner).put(name, value);
        } else if (owner != null) {
            // A null owner is skipped without error; a non-Map owner reached by a dotted path that
            // lacks the field makes setFieldValue throw IllegalArgumentException.
            ReflectionUtils.setFieldValue(owner, name, value);
        }
    }

    private static Object getRoot(String name, Object[] args) {
        if (isIndex(name)) {
            int index = Integer.parseInt(name);
            // An index beyond the arguments reads as null, which lets {5} stay unresolved in
            // descriptions.
            return index < args.length ? args[index] : null;
        }
        Object owner = getOwner(name, args);
        // getOwner has already confirmed the property, so getProperty reads it straight from that
        // argument.
        return owner == null ? null : getProperty(owner, name);
    }

    /**
     * 第一个拥有该属性的参数
     */
    private static Object getOwner(String name, Object[] args) {
        for (Object arg : args) {
            if (hasProperty(arg, name)) {
                return arg;
            }
        }
        return null;
    }

    /**
     * A null target, or an object whose class name starts with java., never owns a property, while
     * a Map owns one only by key; findField also walks superclasses.
     */
    private static boolean hasProperty(Object target, String name) {
        if (target instanceof Map) {
            return ((Map<?, ?>) target).containsKey(name);
        }
        // JDK 自身的类（String、Long…）不是业务对象，不按字段查找
        return target != null && !target.getClass().getName().startsWith("java.")
                && ReflectionUtils.findField(target.getClass(), name) != null;
    }

    private static Object getProperty(Object target, String name) {
        if (target instanceof Map) {
            return ((Map<?, ?>) target).get(name);
        }
        return hasProperty(target, name) ? ReflectionUtils.getFieldValue(target, name) : null;
    }

    private static boolean isIndex(String name) {
        // An empty segment, as produced by two dots in a row, is not treated as an index.
        return !name.isEmpty() && name.chars().allMatch(Character::isDigit);
    }
}
