// Replacement for the MaterialDesign library's snackbar: a plain dialog with the text and a
// button that closes it and runs the given listener.
package com.gc.materialdesign.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SnackBar extends Dialog {
    public SnackBar(Activity activity, String text, String buttonText,
                    final View.OnClickListener onClickListener) {
        super(activity);
        LinearLayout layout = new LinearLayout(activity);
        TextView textView = new TextView(activity);
        textView.setText(text);
        layout.addView(textView);
        Button button = new Button(activity);
        button.setText(buttonText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onClickListener.onClick(v);
            }
        });
        layout.addView(button);
        setContentView(layout);
    }
}
