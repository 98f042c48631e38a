/*
 * Stand-in for PRDownloader (com.downloader), which no registry here serves: see DownloadRequest.
 */
package com.downloader;

public class PRDownloader {
    public static DownloadRequest download(String url, String dirPath, String fileName) {
        return new DownloadRequest(url, dirPath, fileName);
    }
}
