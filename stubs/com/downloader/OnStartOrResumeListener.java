/*
 * Stand-in for PRDownloader (com.downloader), which no registry here serves: see DownloadRequest.
 */
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
