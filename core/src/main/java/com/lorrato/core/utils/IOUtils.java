/*
 * Delegates to Spring's StreamUtils, which reads until the end of the stream, holds all bytes in
 * memory and leaves the stream open.
 */
package com.lorrato.core.utils;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.util.StreamUtils;

public class IOUtils {

    /**
     * 读出流中全部字节，流由调用者关闭
     */
    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        return StreamUtils.copyToByteArray(inputStream);
    }
}
