/*
 * Downloads a zip archive of card images into the app's private "filesdir" directory and unpacks
 * it there, all driven from a dialog that cannot be cancelled by a back press or an outside tap.
 * startDownload shows the dialog and runs ContentLengthTask, which fetches the archive size and
 * either shows it in megabytes or reports an error and dismisses. Tapping OK runs the single
 * ArtDownloadTask created in setupDialog. That task reports phases to the UI thread through
 * publishProgress, using negative codes for phase changes and 0 to 100 for percentages. Both tasks
 * reach the dialog, its text and its progress bar only through weak references, so a collected
 * dialog simply stops getting updates.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ArtDownloadDialog {
    private final Context context;
    private AlertDialog dialog;
    private TextView detailText;
    private NumberProgressBar progressBar;

    public ArtDownloadDialog(Context context) {
        this.context = context;
        setupDialog();
    }

    /**
     * Called from ContentLengthTask.onPostExecute, so the 300 ms pause runs on the UI thread
     * before the size text appears. An interrupt is only logged, and the text is still set.
     */
    private void showTotalSize(final int totalSize) {
        try {
            TimeUnit.MILLISECONDS.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        detailText.setText("Total card images size is " + totalSize + " MB.");
    }

    /**
     * Runs the download phase, then the extraction phase, then cleanup. The codes sent to
     * onProgressUpdate are -1 for download started, -2 for extraction started, -3 for an I/O
     * failure and -99 for finished; any other value is a percentage.
     */
    private static class ArtDownloadTask extends AsyncTask<Void, Integer, Void> {
        private WeakReference<ArtDownloadDialog> dialogRef;
        /**
         * Static, so every task shares this one flag, and constructing any new task resets it to
         * false. The cancel button reads it.
         */
        private static boolean downloadStarted;

        public ArtDownloadTask(ArtDownloadDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
            downloadStarted = false;
        }

        private void markDownloadStarted() {
            downloadStarted = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                publishProgress(-1);

                String connectionURL = "http://cards.example/ygodeck/images/card_images.zip";
                URL url = new URL(connectionURL);
                URLConnection connection = url.openConnection();

                InputStream in = connection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(in, 5 * 1024);

                // The dialog may have been collected while the connection was opening; in that
                // case nothing is written and the task ends quietly.
                if (dialogRef.get() == null) return null;

                String dirPath = dialogRef.get().context.getDir("filesdir", Context.MODE_PRIVATE) + "";
                File f = new File(dirPath + "/card_images" + ".zip");

                // Any archive left from an earlier run is removed before the new file is created.
                if (f.exists()) {
                    f.delete();
                }

                f.createNewFile();

                FileOutputStream fos = new FileOutputStream(f);
                byte[] b = new byte[5 * 1024];
                int read;
                int lastTotal = 0;

                while ((read = bis.read(b)) != -1) {
                    fos.write(b, 0, read);
                    lastTotal += read;
                    // Percentage of bytes read against the reported length. For example, 2,621,440
                    // of 10,485,760 bytes gives 0.25 * 100 = 25.
                    publishProgress((int) ((lastTotal / (float) connection.getContentLength()) * 100f));
                }

                // 100 is sent after the loop so the bar ends full even when the last chunk rounded
                // down.
                publishProgress(100);

                fos.flush();
                fos.close();
                bis.close();

                /* Extracting */
                publishProgress(-2);

                // The archive is reopened from disk only after its output stream has been flushed
                // and closed, so the zip reader sees the whole file.
                FileInputStream fis = new FileInputStream(dirPath  + "/card_images.zip");
                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
                ZipEntry entry;
                int length = 1024;
                byte[] buffer = new byte[length];
                int unzipProgress = 0;
                // The trailing separator matters for the prefix check: without it, a sibling
                // directory whose name merely begins with the target's name would also pass.
                String targetDirPath = new File(dirPath).getCanonicalPath() + File.separator;

                while ((entry = zis.getNextEntry()) != null) {
                    String outFile = entry.getName();

                    // Skip entries that would be written outside the target directory.
                    if (!new File(dirPath + "/" + outFile).getCanonicalPath().startsWith(targetDirPath)) {
                        // For example, an entry named "../x.png" resolves one level above the
                        // target directory, so its canonical path fails the prefix test and the
                        // entry is skipped.
                        zis.closeEntry();
                        continue;
                    }

                    // Directory entries only create folders and write no data.
                    if (entry.isDirectory()) {
                        (new File(dirPath + "/" + outFile)).mkdirs();
                        continue;
                    }

                    FileOutputStream fout = new FileOutputStream(dirPath + "/" + outFile);
                    int count;
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                        // Extraction progress is how far the raw archive file has been read, which
                        // counts compressed bytes, measured against the downloaded length, which
                        // is that same archive's size. For example, position 5,242,880 of
                        // 10,485,760 shows 50.
                        unzipProgress = (int) fis.getChannel().position();
                        publishProgress((int) ((unzipProgress / (float) connection.getContentLength()) * 100f));
                    }

                    fout.close();
                    zis.closeEntry();
                }

                publishProgress(100);
                // -99 comes after 100, so the bar shows full just before onProgressUpdate
                // dismisses the dialog.
                publishProgress(-99);

                // The archive is deleted once every entry has been handled, so only the unpacked
                // images stay on disk.
                f.delete();
                zis.close();

            } catch (IOException e) {
                e.printStackTrace();
                // An I/O failure in either phase ends up here as code -3, which onProgressUpdate
                // turns into the connection-error message.
                publishProgress(-3);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (dialogRef.get() == null) return;

            if (values[0] == -1) {
                dialogRef.get().detailText.setText("Downloading Card Images ..");
            } else if (values[0] == -2) {
                dialogRef.get().detailText.setText("Extracting Card images ..");
            } else if (values[0] == -3) {
                // -2 is passed so that handleDownloadError shows the connection message and
                // dismisses the dialog.
                dialogRef.get().handleDownloadError(-2);
            } else if (values[0] == -99) {
                // Download & unzipping task done.
                dialogRef.get().dialog.dismiss();
                // A finished download switches the app out of online mode.
                Utils.AppPreferences.setOnlineMode(dialogRef.get().context, false);
            } else {
                dialogRef.get().progressBar.setMax(100);
                dialogRef.get().progressBar.setProgress(values[0]);
            }
        }
    }

    /**
     * Reads only the reported length of the archive. It returns -1 when the server reports no
     * length and -2 on an I/O failure, the two codes handleDownloadError understands.
     */
    private static class ContentLengthTask extends AsyncTask<Void, Integer, Integer> {
        private WeakReference<ArtDownloadDialog> dialogRef;

        public ContentLengthTask(ArtDownloadDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                URL imagesURL = new URL("http://cards.example/ygodeck/images/card_images.zip");
                // Open a connection to that URL.
                URLConnection connection = imagesURL.openConnection();
                return connection.getContentLength();
            } catch (IOException e) {
                e.printStackTrace();
                return -2;
            }
        }

        @Override
        protected void onPostExecute(Integer contentLength) {
            if (dialogRef.get() == null) return;

            if (contentLength == -1 || contentLength == -2) {
                dialogRef.get().handleDownloadError(contentLength);
            } else {
                // Integer division rounds down: 15,990,000 bytes / 1024 / 1024 shows 15 MB, and an
                // archive under 1 MB shows 0.
                dialogRef.get().showTotalSize((contentLength / 1024 / 1024));
            }
        }
    }

    /**
     * The argument is an error code, not a length: -1 shows the not-available message and -2 shows
     * the connection message. The dialog is dismissed for any value.
     */
    private void handleDownloadError(int contentLength) {
        if (contentLength == -1)
            Toast.makeText(context, "Sorry download image not available now!", Toast.LENGTH_SHORT).show();
        if (contentLength == -2)
            Toast.makeText(context, "Please check your internet connection and try again!", Toast.LENGTH_LONG).show();

        dialog.dismiss();
    }

    /**
     * Builds the dialog once per instance, so the one ArtDownloadTask created here is the only
     * download this dialog can run.
     */
    private void setupDialog() {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_download_arts, null);
        detailText = (TextView) dialogView.findViewById(R.id.dialog_txtV_detail);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        dialog = builder.create();
        dialog.setCancelable(false);

        progressBar = (NumberProgressBar) dialogView.findViewById(R.id.dialog_progress);
        View cancelBtn = dialogView.findViewById(R.id.dialog_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling is no longer possible once the download has started.
                if (!ArtDownloadTask.downloadStarted)
                    dialog.dismiss();
            }
        });

        final ArtDownloadTask task = new ArtDownloadTask(this);

        View okBtn = dialogView.findViewById(R.id.dialog_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isInternetConnected(context)) {
                    // An AsyncTask can be executed only once. After the first execute, the flag is
                    // set and the OK button gets a do-nothing listener, so no later tap reaches
                    // execute again.
                    task.execute();
                    task.markDownloadStarted();
                    ((TextView)dialogView.findViewById(R.id.dialog_cancel)).setTextColor(context.getResources().getColor(R.color.cardList_gray));
                    // Disable ok button.
                    dialogView.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                } else {
                    Toast.makeText(context, "Internet Not Connected", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The dialog is shown before the size is known; ContentLengthTask then fills in the text or
     * dismisses the dialog on error.
     */
    public void startDownload() {
        if (Utils.isInternetConnected(context)) {
            dialog.show();
            new ContentLengthTask(this).execute();
        } else {
            Toast.makeText(context, "Internet Not Connected", Toast.LENGTH_SHORT).show();
        }
    }
}
