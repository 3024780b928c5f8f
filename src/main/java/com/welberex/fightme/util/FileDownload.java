package com.welberex.fightme.util;

import com.welberex.fightme.Fightme;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This utility allow to download a file from a given URL.
 * The download is performed asynchronously and optionally can be cancelled.
 */
public final class FileDownload {
    /** An observer object to receive the event when downloading progress */
    public static interface DownloadObserver {

        /** Invoked whenever a new portion of data is downloaded
         * @param downloaded downloaded already size in bytes
         * @param total full file size in bytes */
        void downloadProgress(long downloaded, long total);

        /** Invoked once if the download is completed without errors. */
        void downloadComplete();

        /** Invoked once if there is an error while download.
         * @param message a human-readable error message. */
        void downloadError(String message);

    }

    AtomicBoolean canceled = new AtomicBoolean();
    DownloadObserver observer;
    AtomicLong contentLength = new AtomicLong();
    AtomicLong downloaded = new AtomicLong();
    volatile HttpURLConnection conn;
    Thread thread;

    File targetFile;

    private FileDownload(DownloadObserver observer) {
        if (observer == null)
            throw new NullPointerException();
        this.observer = observer;
    }

    /** Start a download of a given file and to a destination.
     * Callbacks of the observer would be called during the download.
     * @param link the URL of a file to load
     * @param dest the location to put the downloaded file to.
     * @param toDelete A file or directory from which an additional delete operation needed.
     * @param obs a non-{@code null} callback to get the status of the loading.
     * @return A controlling object. Can be used to cancel the download.
     * @throws IOException If download cannot be started.
     */
    public static FileDownload startDownload(String link, File dest, File toDelete,
            DownloadObserver obs) throws IOException {
        FileDownload fd = new FileDownload(obs);
        fd.download(link, dest, toDelete);
        return fd;
    }
    
    /** Invoked to cancel a downloading. Does nothing if the download is already cancelled. 
     * It may take some time to complete a call. */
    public void cancel() {
        if (!isCanceled()) {
            canceled.set(true);
            conn.disconnect();
            try {
                thread.join();
            }
            catch(InterruptedException e) {}
        }
    }
    
    /** @return The location of the downloaded file */
    public File getTargetFile() {
        return targetFile;
    }
    
    public boolean isCanceled() {
        return canceled.get();
    }
    
    public long getDownloadedLength() {
        return downloaded.get();
    }
    
    public long getContentLength() {
        return contentLength.get();
    }
    
    private void download(final String link, final File dest, final File toDelete) throws IOException {
        targetFile = dest;
        conn = openConnection(link);

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (targetFile.exists()) {
                        downloaded.set(targetFile.length());
                        if (getDownloadedLength() > 0)
                        {
                            contentLength.set(conn.getContentLength());
                            conn.disconnect();
                            if(downloaded.get() == contentLength.get())
                            {
                                //TODO: не проверяет целостность файла. но в принципе все ок.
                                observer.downloadComplete();
                                return;
                            }
                            else
                            {
                                Fightme.DeleteRecursive(toDelete);
                                conn = openConnection(link);//переоткрываем
                                if (isCanceled()) // cancel() may have disconnected the old one
                                    return;
                                if (downloaded.get()<contentLength.get()) //файл докачивается
                                {
                                    //берем хедер
                                    conn.setRequestProperty("Range", "bytes=" + downloaded + "-");

                                } else {
                                    //файл что-то то не то
                                    // такого не должно быть.всетаки грузится больше чем нало.
                                    downloaded.set(0);//начать сначала
                                }
                            }
                        }
                        //else то файл еще не загружается
                    }
                    InputStream in = conn.getInputStream();
                    if (downloaded.get() > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                        downloaded.set(0); // the range was ignored: the full file comes
                    contentLength.set(conn.getContentLength()+downloaded.get());
                    copyInputStream(new BufferedInputStream(in));
                    observer.downloadComplete();
                } catch (final Exception ex) {
                    if (!isCanceled())
                        observer.downloadError(ex.getLocalizedMessage());
                } finally {
                    conn.disconnect();
                }
            }
        });
        
        thread.start();
    }
    
    private static HttpURLConnection openConnection(String link) throws IOException {
        URL url = new URL(link);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setDoInput(true);
        return c;
    }
    
    private void copyInputStream(InputStream in) throws IOException {
        FileOutputStream out = new FileOutputStream(targetFile,downloaded.get()!=0);
        
        try {
            byte[] buffer = new byte[8192];
            for (;;) {
                int len = in.read(buffer);
                if (len < 0)
                    break;
                out.write(buffer, 0, len);
                observer.downloadProgress(downloaded.addAndGet(len), contentLength.get());
            }
        } finally {
            out.close();
        }
    }
}
