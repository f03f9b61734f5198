/*
 * Reads @NotColumn back through reflection. The checks confirm it is kept at run time, that an
 * explicit text comes back as given, that a bare annotation supplies the annotation's default
 * text, and that an unmarked field carries no annotation.
 */
package com.lorrato.common.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class NotColumnTest {

    static class Doc {
        String name;
        @NotColumn(text = "computed")
        String label;
        @NotColumn
        String other;
    }

    @Test
    void marksFieldsReadableAtRunTime() throws Exception {
        assertNull(Doc.class.getDeclaredField("name").getAnnotation(NotColumn.class));
        assertEquals("computed", Doc.class.getDeclaredField("label").getAnnotation(NotColumn.class).text());
        assertEquals("不是属性字段", Doc.class.getDeclaredField("other").getAnnotation(NotColumn.class).text());
    }
}
