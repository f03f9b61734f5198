package com.lorrato.common.file;

import java.io.InputStream;

/**
 * The value returned by uploadFile is the key the other methods expect as fileUri.
 */
public interface FileService {

    /**
     * 上传文件并返回文件唯一URI
     *
     * @param inputStream
     * @param fileSize
     * @param fileName
     * @return
     */
    String uploadFile(InputStream inputStream, Long fileSize, String fileName);

    byte[] downloandFile(String fileUri);


    /**
     * 删除文件
     *
     * @param fileUri
     */
    void deleteFile(String fileUri);

    boolean isExist(String fileUri);

    // 根据比例对图片压缩
    byte[] downloandImageScale(String fileUri, int scale);

    /**
     * 获取短时效url
     *
     * @param fileUri
     * @param expiration
     * @return
     */
    String getSignedUrl(String fileUri, Long expiration);
}
