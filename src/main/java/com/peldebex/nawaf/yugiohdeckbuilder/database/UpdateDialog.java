/*
 * A non-cancelable dialog that walks the local database from its stored data version up to a given
 * latest version, one update at a time. Pressing OK shows progress and calls applyNextUpdate,
 * which raises the version by one and starts a DbUpdateTask for that number. The task calls back
 * into applyNextUpdate on success or updateFailed on failure, so the chain runs until the version
 * passes the latest one. For example, stored 5 and latest 7 fetch updates 6 and 7, and the step to
 * 8 closes the dialog.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.database;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.peldebex.nawaf.yugiohdeckbuilder.R;
import com.peldebex.nawaf.yugiohdeckbuilder.Utils.DeckDatabase;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;

public class UpdateDialog {
    /**
     * currentVersion counts up from the stored version and is the number of the update that is
     * being or was just applied.
     */
    private int latestVersion, currentVersion;
    private View dialogView;
    private AlertDialog dialog;
    private final Context context;

    public UpdateDialog(Context context, int version) {
        latestVersion = version;
        currentVersion = DeckDatabase.getDataVersion(context);
        this.context = context;
        buildDialog();
    }

    private void buildDialog(){
        dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_updatedb, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        dialog = builder.create();
        // Back and outside taps are ignored, so the dialog only closes through the cancel button,
        // completion or failure.
        dialog.setCancelable(false);
        Cursor cursor = YugiProvider.rawQuery(context,
                "select count(*) from card;",null);
        cursor.moveToNext();
        cursor.close();
        TextView detail = (TextView) dialogView.findViewById(R.id.dialog_detail);
        TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_cancel);
        TextView ok = (TextView) dialogView.findViewById(R.id.dialog_ok);

        detail.setText("There is new database updates available!");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogView.findViewById(R.id.dialog_progress).setVisibility(View.VISIBLE);
                applyNextUpdate();
            }
        });

    }

    /**
     * Called first by the OK button and then by each successful DbUpdateTask; the pre-increment
     * means the update fetched is always one above the last applied version.
     */
    void applyNextUpdate(){
        ++currentVersion;
        if(currentVersion > latestVersion){
            dialogView.findViewById(R.id.dialog_progress).setVisibility(View.INVISIBLE);
            dialog.dismiss();
            Toast.makeText(context,"Database updated successfully !",Toast.LENGTH_SHORT).show();
            // Only a MainActivity host is told to refresh after the update.
            if(context!=null && context instanceof MainActivity){
                MainActivity mainActivity = (MainActivity) context;
                mainActivity.onDatabaseUpdated();
            }
        }else {
            Log.d("traceDB","DbUpdateTask: Updating number:"+currentVersion);
            new DbUpdateTask(context,this,
                    "https://updates.example/ygodeck/db/updates/"+currentVersion+".txt", currentVersion);
        }
    }

    /**
     * Dismisses the dialog; the stored data version still holds the last update that succeeded.
     */
    void updateFailed(){
        dialog.dismiss();
        Toast.makeText(context,"Database update failed, please try again.",Toast.LENGTH_SHORT).show();
    }

    /**
     * Any exception from showing the dialog is swallowed and the dialog is dismissed instead.
     */
    public void show(){
        try {
            dialog.show();
        }catch (Exception ex){
            dialog.dismiss();
        }

    }
}
