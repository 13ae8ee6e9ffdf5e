package com.adobe.revel.importer.util;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.adobe.revel.importer.R;

/*
 * Custom Alert Dialog that can take a value for user input
 */
public class CaptureDialog {

    /*
     * Builder class to create a CaptureDialog object with specified values:
     * Message String, Positive and Negative button text, Value and it's hint/label,
     * cancelable (or not) property
     */
    public static class Builder {

        private final Context mContext;
        private String mMessage;
        private String mPositiveButtonText;
        private String mNegativeButtonText;
        private String mValue;
        private String mValueHint;
        /**
         * Defaults: negative values accepted, dialog not cancelable, message shown as plain text.
         */
        private boolean mAcceptsNegativeValues = true;
        private View.OnClickListener mPositiveButtonListener;
        private View.OnClickListener mNegativeButtonListener;
        private boolean mIsCancelable = false;
        private boolean mHasHTMLLinks = false;

        /*
         * Creates a new Builder object
         * @param context The Context that will host this Dialog
         */
        public Builder(final Context context) {
            mContext = context;
        }

        /*
         * Sets the message of the CaptureDialog
         * @param message The message String; the app name is used when null
         */
        public void setMessage(final String message) {
            // A null message falls back to the app name. If the context is also null, the message
            // keeps its previous value.
            if (message == null) {
                if (mContext != null) {
                    mMessage = mContext.getString(R.string.app_name);
                }
            } else {
                mMessage = message;
            }
        }

        /*
         * Sets whether the Dialog is cancelable or not
         * @param isCancelable Boolean value that determines whether the Dialog is cancelable
         */
        public void setCancelable(final boolean isCancelable) {
            mIsCancelable = isCancelable;
        }

        /*
         * Sets the initial text of the Edit Text
         * @param value 
         */
        public void setValue(final String value) {
            mValue = value;
        }

        /**
         * When false, the field uses TYPE_CLASS_NUMBER, which has no sign flag, so only unsigned
         * digits can be typed.
         */
        public void setAcceptsNegativeValues(final boolean acceptsNegativeValues) {
            mAcceptsNegativeValues = acceptsNegativeValues;
        }

        /*
         * Sets the label for the Edit Text (the Text that is visible prior to text input)
         * @param valueHint
         */
        public void setValueHint(final String valueHint) {
            mValueHint = valueHint;
        }

        /*
         * Set the Text and the onClick() listener for the Negative Button
         * @param labelResId The resource ID of the String to use as the Negative button's label
         * @param listener The callback that will run (ie: dismissing the dialog)
         */
        public void setNegativeButton(final int labelResId, final View.OnClickListener listener) {
            // Needs a non-null context; the label is resolved now, not at create().
            final String label = mContext.getString(labelResId);
            setNegativeButton(label, listener);
        }

        /*
         * Set the Text and the onClick() label for the Negative Button
         * @param label String of Negative Button's text
         * @param listener The callback for the button
         */       
        public void setNegativeButton(final String label, final View.OnClickListener listener) {
            // A null label is rejected. The listener may be null, and the button then just
            // dismisses the dialog.
            if (label == null) {
                throw new IllegalArgumentException("negativeButton label cannot be null");
            }
            mNegativeButtonText = label;
            mNegativeButtonListener = listener;
        }

        /*
         * Set the Text and the onClick() label for the Positive Button
         * @param labelResId The resource ID of the String to use as the Positive button's label
         * @param listener The callback for the button
         */     
        public void setPositiveButton(final int labelResId, final View.OnClickListener listener) {
            final String label = mContext.getString(labelResId);
            setPositiveButton(label, listener);
        }

        /*
         * Set the Text and the onClick() label for the Positive Button
         * @param label String of Positive Button's text
         * @param listener The callback for the button
         */       
        public void setPositiveButton(final String label, final View.OnClickListener listener) {
            if (label == null) {
                throw new IllegalArgumentException("positiveButton label cannot be null");
            }

            mPositiveButtonText = label;
            mPositiveButtonListener = listener;
        }

        /*
         * Builds the finished CaptureDialog
         */
        public Dialog create() {
            // Each call builds a new Dialog from the current settings; later setter calls don't
            // affect it. requestWindowFeature must run before setContentView, or Android throws.
            final Dialog dialog = new Dialog(mContext);

            // no title bar
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // set dim (background darkness of dialog)
            final WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // Darkens what is behind the dialog to 75% (0 = no dim, 1 = fully black).
            lp.dimAmount = 0.75f; // dim
            dialog.getWindow().setAttributes(lp);
            // set layout
            dialog.setContentView(R.layout.mobile_alert_dialog);
            // set cancelable
            dialog.setCancelable(mIsCancelable);

            final TextView message = (TextView) dialog.findViewById(R.id.message);
            // With no message set, the layout's own text stays.
            if (mMessage != null) {
                if (mHasHTMLLinks) {
                    message.setText(Html.fromHtml(mMessage));
                    message.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    message.setText(mMessage);
                }
            }

            // set value and hint
            final EditText valueEditText = (EditText) dialog.findViewById(R.id.value);
            // The edit field is made visible only when a hint or an initial value is non-empty.
            // Otherwise it keeps the visibility given by the layout.
            if (((mValueHint != null) && (mValueHint.length() > 0))
                    || ((mValue != null) && (mValue.length() > 0))) {
                valueEditText.setVisibility(View.VISIBLE);

                valueEditText.setHint(mValueHint);
                if (!mAcceptsNegativeValues) {
                    valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                
                if ((mValue != null) && (mValue.length() > 0)) {
                    valueEditText.setText(mValue);
                }
            }

            // The null checks let the layout omit either button.
            final Button positiveButton = (Button) dialog.findViewById(R.id.okButton);
            if ((mPositiveButtonText != null) && (positiveButton != null)) {
                positiveButton.setText(mPositiveButtonText);
            }

            // Without a listener the button only dismisses. A supplied listener replaces that, so
            // it must dismiss the dialog itself if needed.
            if ((mPositiveButtonListener != null) && (positiveButton != null)) {
                positiveButton.setOnClickListener(mPositiveButtonListener);
            } else if (positiveButton != null) {
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

            final Button negativeButton = (Button) dialog.findViewById(R.id.cancelButton);
            // The negative button is made visible only when a label was set.
            if ((mNegativeButtonText != null) && (negativeButton != null)) {
                negativeButton.setText(mNegativeButtonText);
                negativeButton.setVisibility(View.VISIBLE);
            }

            // A listener without a label is ignored, and the button falls back to dismissing.
            if ((mNegativeButtonListener != null) && (mNegativeButtonText != null)
                    && (negativeButton != null)) {
                negativeButton.setOnClickListener(mNegativeButtonListener);
            }
            else if (negativeButton != null) {
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

            return dialog;
        }

        /**
         * When true, create() parses the message as HTML and makes its links clickable.
         */
        public void setHasHTMLLinks(final boolean hasHTMLLinks) {
            mHasHTMLLinks = hasHTMLLinks;
        }
    }
}
