/*
 * Tests the dotted-path rule in ObjectUtils, the placeholder filling in StringUtils and a hex
 * round trip through AESUtil. The arguments mix a String, a User with a nested Dept and a Map, so
 * one set covers positional access, field lookup, Map keys and the fallback to a return value.
 */
package com.lorrato.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrato.core.utils.encrypt.AESUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The path rule that cache keys, lock names, buried descriptions and encrypted fields rest on.
 */
class PathRuleTest {

    static class Dept {
        String code = "D7";
    }

    static class User {
        String name = "ann";
        Dept dept = new Dept();
    }

    static class Order {
        Long orderId = 42L;
    }

    @Test
    void placeholdersResolveAgainstArgumentsThenResult() {
        Map<String, Object> map = new HashMap<>();
        map.put("city", "Oslo");
        // plain is a java.lang.String, so name lookups skip it and go on to User and then the Map.
        Object[] args = {"plain", new User(), map};

        // name and dept.code come from User and city from the Map key; the optional $ is consumed
        // together with the braces.
        assertEquals("u_ann_D7_Oslo", StringUtils.analysisDescription("u_{name}_{dept.code}_${city}", args));
        assertEquals("plain-ann", StringUtils.analysisDescription("{0}-${1.name}", args));
        // No argument has a property called missing and there is no sixth argument, so both
        // placeholders stay as written.
        assertEquals("k_{missing}_{5}", StringUtils.analysisDescription("k_{missing}_{5}", args));
        // orderId is on no argument, so it is read from the Order result, while name still comes
        // from User.
        assertEquals("order_42_ann", StringUtils.analysisDescription("order_{orderId}_{name}", args, new Order()));
        assertNull(ObjectUtils.getAnalysisObject("dept.none", args));
    }

    @Test
    void replaceSetsTheFieldOrTheArgument() {
        User user = new User();
        Object[] args = {"secret", user};
        ObjectUtils.replaceAnalysisObject("dept.code", args, "X");
        // A null value is written as it is, clearing the field.
        ObjectUtils.replaceAnalysisObject("name", args, null);
        // A bare index replaces the argument itself rather than a field.
        ObjectUtils.replaceAnalysisObject("0", args, "cipher");
        assertEquals("X", user.dept.code);
        assertNull(user.name);
        assertEquals("cipher", args[0]);
    }

    @Test
    void aesRoundTripsThroughHex() {
        String key = "0123456789abcdef";
        String hex = AESUtil.encryptHex("13800138000", key);
        // The 11-character input pads to one block, which is 32 lowercase hex characters.
        assertTrue(hex.matches("[0-9a-f]{32}"), hex);
        assertNotEquals(hex, AESUtil.encryptHex("13800138000", "fedcba9876543210"));
        assertEquals("13800138000", AESUtil.decryptHex(hex, key));
    }
}
