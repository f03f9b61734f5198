/*
 * Runs the OSS file service against a local OSS server on a free port and checks what callers
 * observe. Upload returns the object name, downloads return the stored bytes, scaled images keep
 * their proportions and their PNG format, signed URLs work until they expire, and content types
 * follow the extension. Failed downloads leave no extra client open, and an unreachable endpoint
 * gives E513. Every test except the last shares the one service built in start, so each uses its
 * own object names to stay apart.
 */
package com.lorrato.common.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.oss.OSSException;
import com.aliyun.oss.common.comm.IdleConnectionReaper;
import com.lorrato.core.exception.BaseServiceException;
import com.lorrato.core.message.ErrorMessage;
import com.lorrato.stubs.oss.OssStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AliyunOssFileServiceImplTest {

    static OssStandIn oss;
    static FileService files;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server take any free port, which service then reads back through
        // getPort.
        oss = new OssStandIn(0);
        FileServiceFactory factory = new FileServiceFactory();
        factory.setFileService(service(oss.getPort()));
        files = factory.getFileService();
    }

    @AfterAll
    static void stop() {
        oss.stop();
    }

    /**
     * Builds a service for a local port. It serves both the shared service and the unreachable one
     * in failedUploadIsE513, and init runs only after the endpoint, keys and bucket are set.
     */
    static AliyunOssFileServiceImpl service(int port) {
        AliyunOssFileServiceImpl service = new AliyunOssFileServiceImpl();
        service.setEndPoint("http://127.0.0.1:" + port);
        service.setAccessKeyId("id");
        service.setAccessKeySecret("secret");
        service.setBucketName("test-bucket");
        service.init();
        return service;
    }

    static String upload(String name, byte[] bytes) {
        return files.uploadFile(new ByteArrayInputStream(bytes), (long) bytes.length, name);
    }

    static HttpURLConnection get(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    @Test
    void uploadDownloadExistsScaleSignedUrlAndDelete() throws Exception {
        byte[] pdf = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
        assertEquals("a/report.pdf", upload("a/report.pdf", pdf));
        assertArrayEquals(pdf, files.downloandFile("a/report.pdf"));
        assertTrue(files.isExist("a/report.pdf"));
        assertFalse(files.isExist("a/unknown.pdf"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB), "png", png);
        upload("img/photo.png", png.toByteArray());
        // Scaling with 50 keeps the aspect ratio: the 100 by 80 image comes back 50 by 40. The
        // format check then reads the result as PNG again.
        byte[] scaled = files.downloandImageScale("img/photo.png", 50);
        BufferedImage half = ImageIO.read(new ByteArrayInputStream(scaled));
        assertEquals(50, half.getWidth());
        assertEquals(40, half.getHeight());
        assertEquals("PNG", ImageIO.getImageReaders(ImageIO.createImageInputStream(new ByteArrayInputStream(scaled))).next().getFormatName().toUpperCase());

        HttpURLConnection signed = get(files.getSignedUrl("a/report.pdf", 60000L));
        try (InputStream in = signed.getInputStream()) {
            assertArrayEquals(pdf, com.lorrato.core.utils.IOUtils.toByteArray(in));
        }
        // A negative lifetime yields an already expired URL, which the server refuses with 403.
        assertEquals(403, get(files.getSignedUrl("a/report.pdf", -60000L)).getResponseCode());

        files.deleteFile("a/report.pdf");
        assertFalse(files.isExist("a/report.pdf"));
    }

    @Test
    void contentTypeComesFromTheExtension() throws Exception {
        // The extension decides the type regardless of case, so .TXT gives text/plain. No
        // extension and a compound one like .tar.gz both fall back to application/octet-stream.
        String[][] cases = {{"a/report.pdf", "application/pdf"}, {"b/notes.TXT", "text/plain"}, {"c/page.html", "text/html"},
                {"d/noextension", "application/octet-stream"}, {"e/archive.tar.gz", "application/octet-stream"}};
        for (String[] c : cases) {
            // A one-byte body is enough, because only the content type served through the signed
            // URL is checked.
            upload(c[0], new byte[] {1});
            assertEquals(c[1], get(files.getSignedUrl(c[0], 60000L)).getContentType(), c[0]);
        }
    }

    @Test
    void failedDownloadsShutTheirClientDown() {
        // IdleConnectionReaper counts the SDK clients still open. The count must be unchanged
        // after two failing downloads, so a client created for a download is shut down even when
        // the object is missing.
        int clients = IdleConnectionReaper.size();
        assertThrows(OSSException.class, () -> files.downloandFile("a/missing.pdf"));
        assertThrows(OSSException.class, () -> files.downloandImageScale("img/missing.png", 50));
        assertEquals(clients, IdleConnectionReaper.size());
    }

    @Test
    void failedUploadIsE513() throws Exception {
        int port;
        // Binds a free port and closes it at once, which leaves a port with nothing listening, so
        // the upload cannot connect.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AliyunOssFileServiceImpl down = service(port);
        BaseServiceException e = assertThrows(BaseServiceException.class,
                () -> down.uploadFile(new ByteArrayInputStream(new byte[] {1}), 1L, "x.txt"));
        // The connection failure surfaces as BaseServiceException with E513's code, not as the
        // SDK's own exception.
        assertEquals(ErrorMessage.E513.getCode(), e.getCode());
    }
}
