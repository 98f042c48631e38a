/*
 * Stand-in for PRDownloader (com.downloader), which no registry here serves: see DownloadRequest.
 */
package com.downloader;

public class Error {
    private final int responseCode;
    private final Exception connectionException;

    Error(int responseCode, Exception connectionException) {
        this.responseCode = responseCode;
        this.connectionException = connectionException;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Exception getConnectionException() {
        return connectionException;
    }
}
