/*
 * Fetches a 3D model file into the app's cache and hands the local file to a callback.
 * getCacheFile derives one fixed path per URL, so isModelDownloaded and downloadAndLaunch agree on
 * where a model lives, and both treat a file over 1024 bytes there as ready. downloadAndLaunch
 * skips the network when that file exists. Otherwise it shows a progress dialog and streams the
 * body on a background thread into a temporary file, then moves it into place and calls back on
 * the UI thread. The dialog's cancel button and the worker thread share a cancel flag and the
 * in-flight call.
 */
package com.evlavo.rdhome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ModelDownloader {

    /**
     * One shared client lets all downloads reuse its connection pool; the 60 second read timeout
     * limits each wait for data, not the whole download.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Generates a predictable, clean internal cache file location for a 3D model.
     */
    public static File getCacheFile(Context context, String modelUrl) {
        // Creating the directory here also guarantees it exists for the temp file that
        // downloadAndLaunch writes into it.
        File cacheDir = new File(context.getCacheDir(), "ar_models");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        
        String extension = ".glb";
        if (modelUrl != null) {
            // The .gltf check runs first and matches anywhere in the URL, so a query string does
            // not hide it. Example: ".../chair.GLTF?v=2" lowercases to a match and gives .gltf,
            // while a URL with neither marker keeps .glb.
            if (modelUrl.toLowerCase().contains(".gltf")) {
                extension = ".gltf";
            } else if (modelUrl.toLowerCase().contains(".glb")) {
                extension = ".glb";
            }
        }
        
        // The same URL always maps to the same name. Example: a URL whose hashCode is -1 becomes
        // model_ffffffff.glb.
        String hash = modelUrl != null ? Integer.toHexString(modelUrl.hashCode()) : "unknown";
        return new File(cacheDir, "model_" + hash + extension);
    }

    /**
     * Checks if the model has already been downloaded and is ready for local rendering.
     */
    public static boolean isModelDownloaded(Context context, String modelUrl) {
        if (modelUrl == null || modelUrl.trim().isEmpty()) {
            return false;
        }
        File cacheFile = getCacheFile(context, modelUrl);
        // A file of 1024 bytes or less counts as not downloaded.
        return cacheFile.exists() && cacheFile.length() > 1024;
    }

    public interface ModelReadyCallback {
        void onModelReady(File file);
    }

    /**
     * Shows a sleek progress modal, downloads the model, and calls the callback once it's done.
     */
    public static void downloadAndLaunch(Activity activity, String modelUrl, String overlaySubtitle, ModelReadyCallback callback) {
        // Returns without calling the callback.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        if (modelUrl == null || modelUrl.trim().isEmpty()) {
            Toast.makeText(activity, "Model URL is missing", Toast.LENGTH_SHORT).show();
            return;
        }

        File cacheFile = getCacheFile(activity, modelUrl);
        // Same readiness test as isModelDownloaded; on a hit the callback runs at once on the
        // caller's thread and no dialog is shown.
        if (cacheFile.exists() && cacheFile.length() > 1024) {
            // Already downloaded!
            if (callback != null) {
                callback.onModelReady(cacheFile);
            }
            return;
        }

        // Build dialog
        Dialog progressDialog = new Dialog(activity);
        // Window features have to be requested before setContentView.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.dialog_ar_download);
        // Back and outside taps are ignored, so the cancel button is the only way the user can
        // close the dialog.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Set width to 90% of screen
            int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9);
            // Example: a 1080 pixel wide screen gives a 972 pixel dialog.
            progressDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView tvSubtitle = progressDialog.findViewById(R.id.tv_download_subtitle);
        TextView tvBytes = progressDialog.findViewById(R.id.tv_download_bytes);
        TextView tvPercent = progressDialog.findViewById(R.id.tv_download_percent);
        ProgressBar progressBar = progressDialog.findViewById(R.id.progress_bar_download);
        Button btnCancel = progressDialog.findViewById(R.id.btn_cancel_download);

        if (overlaySubtitle != null && !overlaySubtitle.isEmpty() && tvSubtitle != null) {
            tvSubtitle.setText(overlaySubtitle);
        }

        progressBar.setMax(100);
        progressBar.setProgress(0);
        tvPercent.setText("0%");
        tvBytes.setText("Connecting...");

        // Read by the worker thread and set on the UI thread, so an atomic flag is used.
        AtomicBoolean isCancelled = new AtomicBoolean(false);
        // A one-slot array lets the lambdas share the call, which the worker stores only once it
        // is created; a cancel before then sets the flag without aborting a request.
        Call[] downloadCallHolder = new Call[1];

        // The temp file sits in the same ar_models directory as the final file, so the later
        // renameTo stays within one directory.
        File tempFile = new File(activity.getCacheDir(), "ar_models/temp_" + System.currentTimeMillis() + ".tmp");

        // Cancelling the call makes a blocked execute or read throw; the catch below then sees the
        // flag and skips the error toast, since this handler already shows its own.
        btnCancel.setOnClickListener(v -> {
            isCancelled.set(true);
            if (downloadCallHolder[0] != null) {
                downloadCallHolder[0].cancel();
            }
            if (tempFile.exists()) {
                tempFile.delete();
            }
            if (progressDialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                progressDialog.dismiss();
            }
            Toast.makeText(activity, "Download cancelled", Toast.LENGTH_SHORT).show();
        });

        progressDialog.show();

        new Thread(() -> {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                Request request = new Request.Builder()
                        .url(modelUrl)
                        .build();

                Call call = client.newCall(request);
                downloadCallHolder[0] = call;

                // execute blocks until headers arrive, which is why this runs on a separate
                // thread.
                Response response = call.execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new Exception("HTTP error code: " + response.code());
                }

                ResponseBody body = response.body();
                if (body == null) {
                    throw new Exception("Empty response body from server");
                }

                // -1 when the server sends no length; the progress code then switches to an
                // indeterminate bar.
                long totalBytes = body.contentLength();
                inputStream = body.byteStream();
                outputStream = new FileOutputStream(tempFile);

                byte[] buffer = new byte[8192];
                int read;
                long totalRead = 0;
                long lastUpdateTime = 0;

                while ((read = inputStream.read(buffer)) != -1) {
                    // The flag is checked after every 8 KB read, so a cancel stops writing within
                    // one chunk.
                    if (isCancelled.get()) {
                        outputStream.close();
                        inputStream.close();
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        return;
                    }

                    outputStream.write(buffer, 0, read);
                    totalRead += read;

                    // Update UI at most every 80ms, and once more when the download completes
                    long currentTime = System.currentTimeMillis();
                    // lastUpdateTime starts at 0, so the first chunk always updates; the equality
                    // forces a final update when the length is known.
                    if (currentTime - lastUpdateTime > 80 || (totalRead == totalBytes)) {
                        final long currentRead = totalRead;
                        activity.runOnUiThread(() -> {
                            if (progressDialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                                if (totalBytes > 0) {
                                    // Multiplying first keeps precision in long arithmetic.
                                    // Example: 1,000,000 of 2,000,000 bytes gives 100,000,000 /
                                    // 2,000,000 = 50%.
                                    int percent = (int) ((currentRead * 100) / totalBytes);
                                    progressBar.setIndeterminate(false);
                                    progressBar.setProgress(percent);
                                    tvPercent.setText(percent + "%");
                                    tvBytes.setText(formatFileSize(currentRead) + " / " + formatFileSize(totalBytes));
                                } else {
                                    progressBar.setIndeterminate(true);
                                    tvBytes.setText(formatFileSize(currentRead));
                                    tvPercent.setText("");
                                }
                            }
                        });
                        lastUpdateTime = currentTime;
                    }
                }

                outputStream.flush();
                outputStream.close();
                inputStream.close();

                // Covers a cancel that arrived after the last read.
                if (isCancelled.get()) {
                    if (tempFile.exists()) tempFile.delete();
                    return;
                }

                // Rename temp file to final cache file
                if (tempFile.length() <= 0) {
                    throw new Exception("Downloaded file is empty");
                }

                // How renameTo treats an existing target depends on the platform, so the old file
                // is removed first.
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
                if (!tempFile.renameTo(cacheFile)) {
                    // If move fails, try copy
                    Files.copy(tempFile.toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    tempFile.delete();
                }

                // The callback still runs when the dialog is no longer showing, as long as the
                // activity is alive.
                activity.runOnUiThread(() -> {
                    if (progressDialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                        progressBar.setProgress(100);
                        tvPercent.setText("100%");
                        tvBytes.setText("Download complete!");
                        progressDialog.dismiss();
                    }
                    if (!activity.isFinishing() && !activity.isDestroyed() && callback != null) {
                        callback.onModelReady(cacheFile);
                    }
                });

            } catch (Exception e) {
                // Any failure, including an aborted read after cancel, closes the streams and
                // removes the partial temp file.
                try {
                    if (outputStream != null) outputStream.close();
                    if (inputStream != null) inputStream.close();
                } catch (Exception ignored) {
                }
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                // Errors after a cancel show no toast.
                if (!isCancelled.get()) {
                    activity.runOnUiThread(() -> {
                        if (progressDialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(activity, "Failed to download 3D model. Please check your internet connection.", Toast.LENGTH_LONG).show();
                    });
                }
            }
        }).start();
    }

    private static String formatFileSize(long bytes) {
        // Examples: 512 gives "512 B", 1536 gives "1.5 KB", 3,145,728 gives "3.0 MB"; the default
        // locale decides the decimal separator.
        if (bytes <= 0) return "0 B";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.getDefault(), "%.1f KB", bytes / 1024.0);
        return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
