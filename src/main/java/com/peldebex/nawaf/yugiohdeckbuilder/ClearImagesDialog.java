/*
 * Shows a confirmation dialog that, on OK, deletes the stored card images and switches the app to
 * online mode. The dialog is built once in the constructor, so show can be called repeatedly on
 * the same instance.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.io.FileUtils;

import java.io.File;

public class ClearImagesDialog {

    private final Context context;
    private AlertDialog dialog;

    public ClearImagesDialog(Context context) {
        this.context = context;
        buildDialog();
    }

    /**
     * Reuses the update-database dialog layout and overwrites its title, detail and button texts;
     * setCancelable(false) means back presses and outside taps don't close it, so only the two
     * buttons do.
     */
    private void buildDialog() {
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_updatedb, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        dialog = builder.create();
        dialog.setCancelable(false);

        //main text
        ((TextView) view.findViewById(R.id.title_popUpDeck)).setText("Clear Images");
        ((TextView) view.findViewById(R.id.dialog_detail)).setText("All card images will be deleted!");

        final TextView okView = view.findViewById(R.id.dialog_ok);
        okView.setText("OK");
        final TextView cancelView = view.findViewById(R.id.dialog_cancel);
        cancelView.setText("CANCEL");

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // deleteQuietly removes the card_images folder under the app's private filesdir
                // directory with its contents and swallows failures, so the toast below appears
                // even if nothing was deleted.
                FileUtils.deleteQuietly(new File(context.getDir("filesdir", Context.MODE_PRIVATE) + "/card_images"));
                Toast.makeText(context, "All card images has been deleted", Toast.LENGTH_SHORT).show();
                Utils.AppPreferences.setOnlineMode(context, true);
            }
        });
    }

    public void show() {
        dialog.show();
    }
}
