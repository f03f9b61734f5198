/*
 * Adds two lookups by attribute name on top of Spring's AnnotationUtils: one for a named method of
 * a class and one for the class itself.
 */
package com.lorrato.core.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * 注解工具：Spring 的 AnnotationUtils（查找时包括父类和接口，代理类也可用），加上按名称取属性值
 */
public abstract class AnnotationUtils extends org.springframework.core.annotation.AnnotationUtils {

    /**
     * 类中名为 methodName 且带有该注解的方法上，注解属性 attribute 的值；没有时为 null
     */
    public static Object getMethodAnnotationValue(Class<?> clazz, String methodName,
            Class<? extends Annotation> annotationType, String attribute) {
        // getUniqueDeclaredMethods also covers superclasses and leaves out overridden copies;
        // among overloads of methodName, the first one found with the annotation decides the
        // result.
        for (Method method : ReflectionUtils.getUniqueDeclaredMethods(clazz)) {
            if (method.getName().equals(methodName)) {
                Annotation annotation = findAnnotation(method, annotationType);
                if (annotation != null) {
                    // getValue reads the attribute reflectively and gives null when the annotation
                    // has no attribute of that name.
                    return getValue(annotation, attribute);
                }
            }
        }
        return null;
    }

    /**
     * 类（或其父类、接口）上注解属性 attribute 的值；没有该注解时为 null
     */
    public static Object getClassAnnotationValue(Class<?> clazz, Class<? extends Annotation> annotationType,
            String attribute) {
        // findAnnotation may return null, and Spring's getValue answers null for a null
        // annotation, which covers the absent case without a separate check.
        return getValue(findAnnotation(clazz, annotationType), attribute);
    }
}
