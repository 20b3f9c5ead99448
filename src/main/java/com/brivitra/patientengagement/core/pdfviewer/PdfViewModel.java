package com.brivitra.patientengagement.core.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds the resolved local PDF file across configuration changes and deletes the cached copy when
 * cleared.
 */
public class PdfViewModel extends ViewModel {

    private MutableLiveData<File> pdfFile = new MutableLiveData<>();
    private PdfDownload downloadTask;
    private Uri currentUri;

    /**
     * Save an InputStream's contents to a temporary file.
     *
     * @param source any InputStream
     * @param cacheDir will be used to get the temporary file
     * @return a Uri pointing to the local version of the file
     */
    static Uri copyToTempFile(InputStream source, File cacheDir) {
        BufferedOutputStream writer = null;
        try {
            // 16 KiB chunks; read returning -1 marks the end of the stream.
            byte[] buffer = new byte[16 * 1024];
            int bytesRead;
            File tempFile = File.createTempFile("PDF_", null, cacheDir);

            writer = new BufferedOutputStream(new FileOutputStream(tempFile));
            while ((bytesRead = source.read(buffer)) != -1) {
                writer.write(buffer, 0, bytesRead);
            }

            writer.flush();
            return Uri.fromFile(tempFile);

        } catch (Exception e) {
            // Any failure, including creating the temp file, yields null, which callers treat as
            // no file. A partially written temp file is left behind.
            return null;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                // Doing nothing here.
            }
        }
    }

    /**
     * Start a new network call to display a PDF file from the specified URL.  Once the PDF has been
     * downloaded, the View Model's getPdfFile observable will be updated by the download task.
     *
     * @param uri the Uri containing the PDF file
     */
    private void startDownload(Uri uri, Context context) {
        downloadTask = new PdfDownload(this, context.getCacheDir());
        try {
            URL url = new URL(uri.toString());
            downloadTask.execute(url);
        } catch (MalformedURLException e) {
            // Posting null sends the observer down the download-failed path.
            downloadTask = null;
            pdfFile.postValue(null);
        }
    }

    /** Delete this file from the temporary cache */
    void deleteCachedFile() {
        File value = pdfFile.getValue();
        if (value != null && value.exists()) {
            // This also deletes files that came from file URIs, not only downloaded temp copies.
            value.delete();
        }
    }

    MutableLiveData<File> getPdfFile() {
        return pdfFile;
    }

    void setSource(Uri uri, Context context) {
        // A stale value whose file is gone, with no download running, is cleared, and currentUri
        // is reset so the same URI is fetched again.
        if (pdfFile.getValue() != null && !pdfFile.getValue().exists() && downloadTask == null) {
            pdfFile.postValue(null);
            currentUri = null;
        }
        if (uri == null) {
            // If we've nulled out the URI, set the live data to null.
            currentUri = null;
            if (pdfFile.getValue() != null) {
                pdfFile.postValue(null);
            }
        } else if (uri.equals(currentUri)) {
            // If we're setting the URI to the same thing, do nothing
            return;
        } else {
            // set the pdf source
            currentUri = uri;

            if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                File file = new File(uri.getPath());
                // The file is posted without checking that it exists; onViewCreated checks
                // existence before loading.
                pdfFile.postValue(file);
            } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                startDownload(uri, context);
            } else {
                // Unsupported scheme
                pdfFile.postValue(null);
            }
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        deleteCachedFile();
    }


    /**
     * Download a PDF file into the cache directory.
     */
    private static class PdfDownload extends AsyncTask<URL, Void, File> {

        private PdfViewModel viewModel;
        private File cacheDir;

        PdfDownload(PdfViewModel viewModel, File cacheDir) {
            this.viewModel = viewModel;
            this.cacheDir = cacheDir;
        }

        /**
         * Save the PDF to the filesystem and return a File, or null.
         */
        @Override
        protected File doInBackground(URL... urls) {
            if (urls.length == 0) {
                return null;
            }

            URL pdfUrl = urls[0];
            HttpURLConnection urlConnection = null;
            Uri fileResult = null;

            try {
                urlConnection = (HttpURLConnection) pdfUrl.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                fileResult = copyToTempFile(urlConnection.getInputStream(), cacheDir);
            } catch (IOException e) {
                // Do nothing here. The PDF display just won't work.
            } finally {
                if (urlConnection != null) {
                    try {
                        // Calling getInputStream again after a failed connect can throw, which is
                        // why it is caught here.
                        urlConnection.getInputStream().close();
                    } catch (IOException e) {
                        //do nothing
                    }
                    urlConnection.disconnect();
                }
            }


            if (fileResult != null && fileResult.getPath() != null) {
                return new File(fileResult.getPath());
            }
            return null;
        }

        /**
         * When this task is complete, clear the View Model's reference to it and update PdfFile.
         */
        @Override
        protected void onPostExecute(File file) {
            if (viewModel != null) {
                // Clearing the task lets setSource treat a later missing file as stale. It runs on
                // the main thread, after the background work finishes.
                viewModel.downloadTask = null;
                viewModel.getPdfFile().postValue(file);
            }
        }
    }
}
