/*
 * Returns the current system time as a new java.util.Date on each call.
 */
package com.lorrato.core.utils;

import java.util.Date;

public class DateUtils {

    /**
     * 当前时间
     */
    public static Date getNow() {
        return new Date();
    }
}
