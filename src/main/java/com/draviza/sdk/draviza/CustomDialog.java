/*
 * Builds dialogs from a fixed layout. The Builder stores a title, a message, up to two buttons, a
 * list of items or a custom view, and create() turns them into a CustomDialog. Every button and
 * list item calls its listener and then dismisses the dialog. The body shows one kind of content:
 * a message wins over a custom view, which wins over items. Each constructor makes the dialog
 * cancel when touched outside.
 */
package com.draviza.sdk.draviza;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draviza.sdk.R;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context, boolean cancelable,
                        DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.setCanceledOnTouchOutside(true);
    }

    public CustomDialog(Context context, int theme) {
        super(context, theme);
        this.setCanceledOnTouchOutside(true);
    }

    public CustomDialog(Context context) {
        super(context);
        this.setCanceledOnTouchOutside(true);
    }

    /**
     * Holds the Activity to resolve resources and inflate the layout. Setters return the builder
     * for chaining, except setWidth and setHeight.
     */
    public static class Builder {
        private Activity activity;
        private String title;
        private String message;
        private boolean cancelable = true;
        private String positiveText;
        private String negativeText;
        private String[] items;
        private View customView;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;
        private OnClickListener itemListener;
        /**
         * Width and height become the layout parameters of the whole dialog content in create().
         */
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * The *Res setters resolve text at call time, so the Activity must be usable when they are
         * called.
         */
        public Builder setMessageRes(int message) {
            this.message = activity.getText(message).toString();
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setTitleRes(int title) {
            this.title = activity.getText(title).toString();
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        public Builder setItemsRes(int itemsRes, OnClickListener listener) {
            this.items = activity.getResources().getStringArray(itemsRes);
            this.itemListener = listener;
            return this;
        }

        public Builder setItems(String[] items, OnClickListener listener) {
            this.items = items;
            this.itemListener = listener;
            return this;
        }

        public Builder setPositiveButtonRes(int textRes, OnClickListener listener) {
            this.positiveText = activity.getText(textRes).toString();
            this.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButtonRes(int textRes, OnClickListener listener) {
            this.negativeText = activity.getText(textRes).toString();
            this.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text,
                OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Each call inflates a new layout and wires new listeners, so one builder can create
         * several dialogs.
         */
        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(activity, R.style.MAPI_Dialog);
            // Sets cancelability after construction, whatever the constructor set before.
            dialog.setCancelable(cancelable);
            View layout = inflater.inflate(R.layout.mapi_custom_dialog, null);
            // set the footer visibility
            if (positiveText == null && negativeText == null) {
                // The footer is hidden only when neither button text was given.
                layout.findViewById(R.id.footer).setVisibility(View.GONE);
            }

            // set the dialog title
            if (!TextUtils.isEmpty(title)) {
                ((TextView) layout.findViewById(R.id.title)).setText(title);
            }

            // The title row follows cancelability, not whether a title was set. A non-cancelable
            // dialog hides a given title, and a cancelable one shows the row even without a title.
            if(!cancelable){
                layout.findViewById(R.id.title_layout).setVisibility(View.GONE);
            }else{
                layout.findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
            }

            // set the confirm button
            if (positiveText != null) {
                Button button = ((Button) layout.findViewById(R.id.positiveButton));
                button.setText(this.positiveText);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The listener is optional; the dialog is dismissed either way.
                        if(positiveListener != null){
                            positiveListener.onClick(dialog,
                                    Dialog.BUTTON_POSITIVE);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton).setVisibility(
                        View.GONE);
            }

            // set the cancel button
            if (negativeText != null) {
                Button button = ((Button) layout.findViewById(R.id.negativeButton));
                button.setText(this.negativeText);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Same pattern as the positive button: the listener gets BUTTON_NEGATIVE,
                        // then the dialog is dismissed.
                        if (negativeListener != null) {
                            negativeListener.onClick(dialog,
                                    Dialog.BUTTON_NEGATIVE);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.negativeButton).setVisibility(
                        View.GONE);
            }

            // set the content message
            if (message != null) {
                ((ViewStub) layout.findViewById(R.id.view_message)).inflate();
                ((TextView)layout.findViewById(R.id.text_message)).setText(message);
            } else if (customView != null) {
                // if no message set
                // add the contentView to the dialog body
                LinearLayout linearLayout = ((LinearLayout) layout.findViewById(R.id.content));
                // Any default content of the body is cleared before the custom view is added.
                linearLayout.removeAllViews();
                linearLayout.addView(customView);
            } else if (items != null) {
                ((ViewStub) layout.findViewById(R.id.view_items)).inflate();
                ListView listView = (ListView) layout.findViewById(R.id.list_items);
                // Each string in items becomes one row of the list item layout.
                ArrayAdapter adapter = new ArrayAdapter(this.activity, R.layout.mapi_view_custom_dialog_list_item, items);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // The clicked position, an index into items, is passed as the listener's
                        // "which".
                        itemListener.onClick(dialog, position);
                        dialog.dismiss();
                    }
                });
            }
            // set content layout
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
            // Applies the width and height, so setWidth and setHeight only take effect if called
            // before create().
            dialog.setContentView(layout, params);
            return dialog;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
