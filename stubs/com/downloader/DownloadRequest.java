/*
 * Stand-in for PRDownloader (com.downloader), which no registry here serves: see DownloadRequest.
 */
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP GET on a background thread, written to dirPath/fileName, with progress as bytes
 * arrive. Every callback runs on the main thread.
 */
public class DownloadRequest {
    private final String url, dirPath, fileName;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnProgressListener onProgressListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest build() {
        return this;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    /** Nothing pauses or cancels a download here. */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    /**
     * Returns no download id, unlike PRDownloader's start, and never resumes: each call opens a
     * new connection and writes the file over from its start.
     */
    public void start(final OnDownloadListener listener) {
        if (onStartOrResumeListener != null) {
            mainThread.post(onStartOrResumeListener::onStartOrResume);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    final int status = connection.getResponseCode();
                    if (status / 100 != 2) {
                        post(listener, new Error(status, null));
                        return;
                    }
                    long totalBytes = connection.getContentLengthLong(), currentBytes = 0;
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(new File(dirPath, fileName))) {
                        byte[] buffer = new byte[4096];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, read);
                            currentBytes += read;
                            if (onProgressListener != null) {
                                final Progress progress = new Progress(currentBytes, totalBytes);
                                mainThread.post(() -> onProgressListener.onProgress(progress));
                            }
                        }
                    }
                    post(listener, null);
                } catch (Exception e) {
                    post(listener, new Error(0, e));
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    private void post(final OnDownloadListener listener, final Error error) {
        mainThread.post(() -> {
            if (error == null) {
                listener.onDownloadComplete();
            } else {
                listener.onError(error);
            }
        });
    }
}
