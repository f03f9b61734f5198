/*
 * Extends commons-lang3 StringUtils with template filling. Each placeholder's inner path goes to
 * ObjectUtils.getAnalysisObject against the arguments, and goes against the result only when that
 * lookup yields null and a result is given.
 */
package com.lorrato.core.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 字符串工具：commons-lang3 的检查方法，加上按参数解析描述中的占位符
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /** {path} 或 ${path} */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$?\\{([^{}]+)}");

    /**
     * 将 text 中的每个 {path}、${path} 替换为参数中该路径的值，找不到的占位符原样保留
     */
    public static String analysisDescription(String text, Object[] args) {
        return analysisDescription(text, args, null);
    }

    /**
     * 同上；参数中没有的路径再到返回值 result 上查找
     */
    public static String analysisDescription(String text, Object[] args, Object result) {
        // Nested or empty braces do not match the pattern and stay in the text as they are.
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String path = matcher.group(1);
            Object value = ObjectUtils.getAnalysisObject(path, args);
            // The result is wrapped as the sole argument, so a path like orderId is looked up as
            // its field, and 0 names the result itself.
            if (value == null && result != null) {
                value = ObjectUtils.getAnalysisObject(path, new Object[]{result});
            }
            // quoteReplacement keeps $ and backslashes in values literal; matcher.group() is the
            // whole match, so an unresolved ${x} keeps its dollar sign and braces.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : value.toString()));
        }
        // Copies the text after the last placeholder, or the whole text when there is no
        // placeholder.
        matcher.appendTail(sb);
        return sb.toString();
    }

    public static String getStackTraceAsString(Throwable e) {
        return ExceptionUtils.getStackTrace(e);
    }
}
