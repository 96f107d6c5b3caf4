/*
 * Shows a titleless confirmation dialog from the dialog_confirm layout with a question and a body
 * text. OK dismisses it and then calls the action; Cancel, and the back key allowed by
 * setCancelable, dismiss it without calling.
 */
package com.taltaren.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.taltaren.R;

public class ConfirmDialog {

    /**
     * Called once, on the UI thread, after the user presses OK.
     */
    public interface Action {
        void OnConfirmed();
    }

    public static void show(Context context, String title, String text, Action action) {

        final Dialog deleteDlg = new Dialog(context);
        deleteDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDlg.setContentView(R.layout.dialog_confirm);
        deleteDlg.setCancelable(true);

        TextView Question = deleteDlg.findViewById(R.id.qTV);
        Question.setText(title);
        TextView Content = deleteDlg.findViewById(R.id.cTV);
        Content.setText(text);

        View dialogButton = deleteDlg.findViewById(R.id.buttonOK);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDlg.dismiss();
                action.OnConfirmed();
            }
        });
        dialogButton = deleteDlg.findViewById(R.id.buttonCancel);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDlg.dismiss();
            }
        });

        deleteDlg.show();
    }
}
