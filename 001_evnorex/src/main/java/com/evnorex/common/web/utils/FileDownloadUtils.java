/*
 * Streams a file on disk to the current HTTP response as an attachment, taking the response from
 * HttpRequestContextHolder rather than from a parameter. Failures are logged and surface as
 * RuntimeException, and both streams are closed quietly in finally whatever happens.
 */
package com.evnorex.common.web.utils;

import com.evnorex.cloud.web.common.mvc.HttpRequestContextHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDownloadUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileDownloadUtils.class);
    
    public static void doDownload(String filePath, String downloadName) {
        HttpServletResponse response = HttpRequestContextHolder.getResponse();
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            File file = new File(filePath);
            // Missing paths and directories both fail here and reach the caller as a
            // RuntimeException naming the path.
            if (!file.isFile()) {
                LOGGER.warn("文件:" + filePath + "不可读");
                throw new FileNotFoundException("Can't find file " + file.getName());
            }

            downloadName = StringUtils.isBlank(downloadName) ? file.getName() : downloadName;

            response.setContentType("application/octet-stream");
            response.setHeader("Content-disposition",
                    "attachment; filename=" + new String(downloadName.getBytes("utf-8"), "ISO8859-1"));
            response.setHeader("Content-Length", String.valueOf(file.length()));
            bis = new BufferedInputStream(new FileInputStream(file));
            bos = new BufferedOutputStream(response.getOutputStream());
            byte[] buff = new byte[2048];
            int bytesRead;
            // Copies in 2048-byte chunks until read returns -1 at end of file.
            while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
                bos.write(buff, 0, bytesRead);
            }
            bis.close();
            bos.close();
        } catch (FileNotFoundException e) {
            LOGGER.error("下载文件:" + filePath + "异常", e);
            throw new RuntimeException("文件:" + filePath + "不可读");
        } catch (RuntimeException e) {
            LOGGER.error("下载文件:" + filePath + "异常", e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("下载文件:" + filePath + "异常", e);
            throw new RuntimeException("下载文件:" + filePath + "异常");
        } finally {
            IOUtils.closeQuietly(bis);
            IOUtils.closeQuietly(bos);
        }
    }
    
    /**
     * Only builds a path under the JVM temp directory; nothing is created or checked.
     */
    public static String getTempFileName(String name) {
        return FileUtils.getTempDirectory() + File.separator + name;
    }

}
