/*
 * Stores, fetches, deletes, checks and signs URLs for objects in one Aliyun OSS bucket, using the
 * caller's file name as the object key. Connection fields are filled through the Lombok-generated
 * setters. init then copies supportCname into the shared conf, so it has to run after the setters
 * and before any method that passes conf to the client builder. Each method builds a fresh client
 * for its own call, so no connection is held between calls.
 */
package com.lorrato.common.file;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.lorrato.core.exception.BaseServiceException;
import com.lorrato.core.message.ErrorMessage;
import com.lorrato.core.utils.DateUtils;
import com.lorrato.core.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Date;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
public class AliyunOssFileServiceImpl implements FileService {

    private String endPoint;
    private String accessKeyId;
    private String accessKeySecret;
    private String bucketName;
    /**
     * Defaults to false and reaches the client only when init copies it into conf.
     */
    private Boolean supportCname = false;
    /**
     * One instance per service object, passed to the builder by the download, delete, existence
     * and signing methods.
     */
    private ClientBuilderConfiguration conf = new ClientBuilderConfiguration();

    /**
     * Uploads the stream under fileName with a content type chosen from its extension, and returns
     * that same name as the object key. Any exception from putObject is logged and replaced by
     * BaseServiceException E513.
     */
    @Override
    public String uploadFile(InputStream inputStream, Long fileSize, String fileName) {
        OSS ossClient = new OSSClientBuilder().build(endPoint, accessKeyId, accessKeySecret);
        ObjectMetadata metaData = new ObjectMetadata();
        //设置文件资源类型
        String type = "";
        // The last dot decides the extension: "a.tar.gz" yields ".gz", which has no entry and so
        // maps to application/octet-stream.
        int lastIndex = fileName.lastIndexOf(".");
        if (lastIndex == -1) {
            // "unknow" matches no extension, so names without a dot get application/octet-stream.
            type = this.getContentType("unknow");
        } else {
            // The substring keeps the dot, which getContentType expects. "photo.JPG" gives ".JPG",
            // and the case-insensitive check maps it to image/jpeg.
            type = this.getContentType(fileName.substring(fileName.lastIndexOf(".")));
        }
        metaData.setContentType(type);
        metaData.setContentEncoding("utf-8");

        Date start = DateUtils.getNow();
        try {
            log.info("OSS开始上传文件:{}", fileName);
            ossClient.putObject(bucketName, fileName, inputStream, metaData);
            Date end = DateUtils.getNow();
            // Elapsed time in milliseconds, logged only on success.
            long duration = end.getTime() - start.getTime();
            log.info("OSS完成上传文件:{}，耗时：{}ms", fileName, duration);
        } catch (Exception e) {
            log.error("阿里云上传文件失败", e);
            throw new BaseServiceException(ErrorMessage.E513);
        } finally {
            // Runs on both success and failure, so each upload releases its client.
            ossClient.shutdown();
        }

        return fileName;

    }

    /**
     * Reads the whole object into memory before returning it.
     */
    @Override
    public byte[] downloandFile(String fileName) {
        OSS ossClient = new OSSClientBuilder().build(endPoint, accessKeyId, accessKeySecret, conf);
        // Errors from getObject propagate as they are; an I/O failure while reading the content
        // is logged and thrown as UncheckedIOException. The client is shut down either way.
        byte[] byteArray = null;
        try {
            //获取文件
            OSSObject ossObject = ossClient.getObject(bucketName, fileName);
            byteArray = IOUtils.toByteArray(ossObject.getObjectContent());
            log.info("下载oss文件成功:{}", fileName);
        } catch (IOException ex) {
            log.error("下载oss文件失败:" + fileName, ex);
            throw new UncheckedIOException("下载oss文件失败:" + fileName, ex);
        } finally {
            ossClient.shutdown();
        }

        return byteArray;
    }


    /**
     * Errors from deleteObject reach the caller unchanged. The client is still shut down.
     */
    @Override
    public void deleteFile(String fileName) {
        OSS ossClient = new OSSClientBuilder().build(endPoint, accessKeyId, accessKeySecret, conf);
        try {
            ossClient.deleteObject(bucketName, fileName);
        } finally {
            ossClient.shutdown();
        }
    }

    /**
     * Returns the bucket's own answer for this key. Errors propagate after shutdown.
     */
    @Override
    public boolean isExist(String fileName) {
        OSS ossClient = new OSSClientBuilder().build(endPoint, accessKeyId, accessKeySecret, conf);
        try {
            return ossClient.doesObjectExist(bucketName, fileName);
        } finally {
            ossClient.shutdown();
        }
    }

    @Override
    public byte[] downloandImageScale(String fileName, int scale) {
        OSS ossClient = new OSSClientBuilder().build(endPoint, accessKeyId, accessKeySecret, conf);

        // Asks OSS image processing to resize by percentage. For example, scale 50 gives
        // "image/resize,p_50".
        String style = "image/resize,p_" + scale;
        GetObjectRequest request = new GetObjectRequest(bucketName, fileName);
        request.setProcess(style);

        // Same failure handling as downloandFile.
        byte[] byteArray = null;
        try {
            //获取文件
            OSSObject ossObject = ossClient.getObject(request);
            byteArray = IOUtils.toByteArray(ossObject.getObjectContent());
            log.info("下载oss文件成功:{}", fileName);
        } catch (IOException ex) {
            log.error("下载oss文件失败:" + fileName, ex);
            throw new UncheckedIOException("下载oss文件失败:" + fileName, ex);
        } finally {
            ossClient.shutdown();
        }

        return byteArray;
    }

    @Override
    public String getSignedUrl(String fileName, Long expiration) {
        OSS ossClient = new OSSClientBuilder().build(endPoint, accessKeyId, accessKeySecret, conf);
        // expiration 为从当前时刻起的毫秒数
        Date expireDate = new Date(System.currentTimeMillis() + expiration);
        URL url = ossClient.generatePresignedUrl(bucketName, fileName, expireDate);
        // Shutdown is reached only if URL generation returns normally.
        ossClient.shutdown();
        return url.toString();
    }


    /**
     * Expects the extension with its leading dot. The checks ignore case and the first match wins.
     * New and old Office extensions share one type, for example .pptx and .ppt. Anything unlisted
     * falls through to application/octet-stream.
     */
    private String getContentType(String FilenameExtension) {
        if (FilenameExtension.equalsIgnoreCase(".bmp")) {
            return "image/bmp";
        }
        if (FilenameExtension.equalsIgnoreCase(".gif")) {
            return "image/gif";
        }
        if (FilenameExtension.equalsIgnoreCase(".jpeg") ||
                FilenameExtension.equalsIgnoreCase(".jpg")) {
            return "image/jpeg";
        }
        if (FilenameExtension.equalsIgnoreCase(".png")) {
            return "image/png";
        }

        if (FilenameExtension.equalsIgnoreCase(".html")) {
            return "text/html";
        }
        if (FilenameExtension.equalsIgnoreCase(".txt")) {
            return "text/plain";
        }
        if (FilenameExtension.equalsIgnoreCase(".vsd")) {
            return "application/vnd.visio";
        }
        if (FilenameExtension.equalsIgnoreCase(".pptx") ||
                FilenameExtension.equalsIgnoreCase(".ppt")) {
            return "application/vnd.ms-powerpoint";
        }
        if (FilenameExtension.equalsIgnoreCase(".docx") ||
                FilenameExtension.equalsIgnoreCase(".doc")) {
            return "application/msword";
        }
        if (FilenameExtension.equalsIgnoreCase(".xls") ||
                FilenameExtension.equalsIgnoreCase(".xlsx")) {
            return "application/x-xls";
        }
        if (FilenameExtension.equalsIgnoreCase(".apk")) {
            return "application/vnd.android.package-archive";
        }
        if (FilenameExtension.equalsIgnoreCase(".mp4")) {
            return "video/mpeg4";
        }
        if (FilenameExtension.equalsIgnoreCase(".xml")) {
            return "text/xml";
        }
        if (FilenameExtension.equalsIgnoreCase(".pdf")) {
            return "application/pdf";
        }

        //默认返回类型
        return "application/octet-stream";
    }

    /**
     * Must be called once after the setters have run, because conf is only read when a client is
     * built.
     */
    public void init() {
        conf.setSupportCname(this.supportCname);
    }
}
