// Stands in for LovelyDialog's LovelyStandardDialog (com.yarolegovich.lovelydialog, library not
// served here): an AlertDialog builder with a coloured top (icon and title), a message and
// buttons in the given colour; a button click runs its listener and closes the dialog.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class LovelyStandardDialog {

    public enum ButtonLayout { VERTICAL }

    private final Context context;
    private final AlertDialog.Builder builder;
    private final TextView top;
    private int buttonsColor;
    private boolean hasButtonsColor;

    /**
     * The buttonLayout argument is ignored in this stub, so the buttons keep AlertDialog's own
     * arrangement; the library uses it to choose the layout, stacking the buttons vertically for
     * VERTICAL.
     */
    public LovelyStandardDialog(Context context, ButtonLayout buttonLayout) {
        this.context = context;
        this.builder = new AlertDialog.Builder(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        this.top = new TextView(context);
        top.setPadding(padding, padding, padding, padding);
        top.setCompoundDrawablePadding(padding);
        top.setTextColor(Color.WHITE);
        top.setTextSize(20);
        builder.setCustomTitle(top);
    }

    public LovelyStandardDialog setTopColorRes(int colorRes) {
        top.setBackgroundColor(context.getResources().getColor(colorRes, context.getTheme()));
        return this;
    }

    public LovelyStandardDialog setButtonsColorRes(int colorRes) {
        buttonsColor = context.getResources().getColor(colorRes, context.getTheme());
        hasButtonsColor = true;
        return this;
    }

    public LovelyStandardDialog setIcon(int iconRes) {
        top.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        return this;
    }

    public LovelyStandardDialog setTitle(int titleRes) {
        top.setText(titleRes);
        return this;
    }

    public LovelyStandardDialog setMessage(int messageRes) {
        builder.setMessage(messageRes);
        return this;
    }

    public LovelyStandardDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        builder.setPositiveButton(textRes, clickOf(listener));
        return this;
    }

    public LovelyStandardDialog setNegativeButton(String text, View.OnClickListener listener) {
        builder.setNegativeButton(text, clickOf(listener));
        return this;
    }

    public AlertDialog show() {
        AlertDialog dialog = builder.show();
        if (hasButtonsColor) {
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null) {
                    button.setTextColor(buttonsColor);
                }
            }
        }
        return dialog;
    }

    private static DialogInterface.OnClickListener clickOf(View.OnClickListener listener) {
        return (dialog, which) -> listener.onClick(((AlertDialog) dialog).getButton(which));
    }
}
