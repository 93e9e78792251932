/*
 * Wraps the support AlertDialog.Builder in a fluent Builder. Messages, buttons and list items go
 * straight to the wrapped builder, while the title, its colour and the button colours are held
 * back and applied in show(). Button colours can only be set once the dialog exists, so show()
 * first builds and shows the dialog, then looks up the positive and negative buttons and colours
 * them. A value of -1 stands for the default colour throughout.
 */
package com.pelmevan.cid.fido.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import com.pelmevan.cid.fido.db.CidAccount;

import java.util.List;

/**
 * The app's alert dialog: a builder over the support AlertDialog with a coloured title, styled
 * buttons and a pickable list of local accounts.
 */
public class MyCFAlertDialog {

    public enum CFAlertStyle { ALERT }

    /** POSITIVE and NEGATIVE become the dialog's positive and negative buttons. */
    public enum CFAlertActionStyle { POSITIVE, NEGATIVE }

    public enum CFAlertActionAlignment { END }

    public static class Builder {

        private final AlertDialog.Builder builder;
        private CharSequence title;
        /**
         * -1 means leave the title's colour alone; show() checks for it before adding a colour
         * span.
         */
        private int titleColor = -1;
        /**
         * Indexed by CFAlertActionStyle ordinal: slot 0 holds POSITIVE's {text, background}
         * colours and slot 1 NEGATIVE's. A slot stays null until addButton fills it, and show()
         * then skips that button.
         */
        private int[][] buttonColors = new int[2][];

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder setDialogStyle(CFAlertStyle style) {
            return this;
        }

        /**
         * Only stored here; the title reaches the wrapped builder in show(), where the colour can
         * be applied to it.
         */
        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTextTitleColor(int color) {
            titleColor = color;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setMessage(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        /**
         * @param textColor the text colour, -1 for the default
         * @param backgroundColor the background colour, -1 for the default
         */
        public Builder addButton(String text, int textColor, int backgroundColor,
                                 CFAlertActionStyle style, CFAlertActionAlignment alignment,
                                 DialogInterface.OnClickListener listener) {
            // Any style other than POSITIVE becomes the negative button; calling addButton twice
            // with the same style replaces both the button and its colours.
            if (style == CFAlertActionStyle.POSITIVE) {
                builder.setPositiveButton(text, listener);
            } else {
                builder.setNegativeButton(text, listener);
            }
            // ordinal() follows the enum's order, so POSITIVE lands in slot 0 and NEGATIVE in slot
            // 1, the slots show() reads; reordering the enum would swap the colours.
            buttonColors[style.ordinal()] = new int[] {textColor, backgroundColor};
            return this;
        }

        /**
         * Lists the accounts by login id and environment id; the listener gets the picked index.
         */
        public Builder setAccountItems(List<CidAccount> accounts, DialogInterface.OnClickListener listener) {
            // Each item reads as login id then env id in brackets, e.g. login id u1 with env id
            // test shows as "u1 (test)"; the listener's which argument is the index into the same
            // accounts list.
            CharSequence[] items = new CharSequence[accounts.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = accounts.get(i).getClientLoginId() + " (" + accounts.get(i).getClientEnvId() + ")";
            }
            builder.setItems(items, listener);
            return this;
        }

        /**
         * Must be the last call: the title and button colours are applied here, and builder calls
         * made afterwards do not reach the dialog already shown.
         */
        public AlertDialog show() {
            if (title != null) {
                SpannableString styled = new SpannableString(title);
                // With the default -1 the title is still wrapped in a SpannableString, just
                // without a colour span.
                if (titleColor != -1) {
                    styled.setSpan(new ForegroundColorSpan(titleColor), 0, styled.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                builder.setTitle(styled);
            }
            // builder.show() both creates and displays the dialog, and getButton only finds the
            // buttons once the dialog is created, which is why colouring comes after.
            AlertDialog dialog = builder.show();
            colour(dialog.getButton(DialogInterface.BUTTON_POSITIVE), buttonColors[0]);
            colour(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), buttonColors[1]);
            return dialog;
        }

        /**
         * Does nothing for a button the dialog lacks (null) or a style never added (null slot); a
         * colour of -1 leaves that property at its default.
         */
        private static void colour(Button button, int[] colors) {
            if (button == null || colors == null) {
                return;
            }
            if (colors[0] != -1) {
                button.setTextColor(colors[0]);
            }
            if (colors[1] != -1) {
                button.setBackgroundColor(colors[1]);
            }
        }
    }
}
