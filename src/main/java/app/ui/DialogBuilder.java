/*
 * Every builder setter only stores a value in a field, and nothing touches a dialog until create()
 * copies those fields onto a new DialogBuilder. When several content sources are set, create()
 * shows only one: the item list wins over a custom View, which wins over a layout resource. The
 * list is a plain ListView the builder makes itself, and its click handler closes the dialog only
 * in plain mode. show() is simply create() followed by showing the result.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's alert dialog (an AppCompat AlertDialog), built with {@link AlertDialogBuilder}: title,
 * message, custom view, up to three buttons, or a plain / single-choice list of items.
 */
public class DialogBuilder extends AlertDialog {

    /**
     * Protected, so code outside this package and outside subclasses can get a dialog only through
     * the builder's create.
     */
    protected DialogBuilder(Context context) {
        super(context);
    }

    /** Builder of a {@link DialogBuilder}; every setter returns the builder. */
    public static class AlertDialogBuilder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private Drawable icon;
        /**
         * Zero means no icon resource is set; a Drawable passed to setIcon takes priority over
         * this in create.
         */
        private int iconRes;
        private View view;
        /**
         * Zero means no layout; create inflates it only when neither items nor a View have been
         * set.
         */
        private int viewRes;
        private CharSequence positiveText, negativeText, neutralText;
        private DialogInterface.OnClickListener positiveListener, negativeListener, neutralListener;
        /**
         * Defaults to true, and create applies it both to the back key and to touches outside the
         * dialog.
         */
        private boolean cancelable = true;
        private DialogInterface.OnDismissListener dismissListener;
        private DialogInterface.OnCancelListener cancelListener;
        private CharSequence[] items;
        /**
         * -1 means no item is checked; createList also ignores any value outside the item range.
         */
        private int checkedItem = -1;
        /**
         * Picks the row layout, the choice mode and whether a tap closes the dialog. Both the
         * setItems and setSingleChoiceItems calls overwrite items and this flag, so whichever is
         * called last wins.
         */
        private boolean singleChoice;
        private DialogInterface.OnClickListener itemsListener;

        public AlertDialogBuilder(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public AlertDialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public AlertDialogBuilder setTitle(int titleRes) {
            // getText keeps any styling spans in the string resource, which getString would drop.
            return setTitle(context.getText(titleRes));
        }

        public AlertDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public AlertDialogBuilder setMessage(int messageRes) {
            return setMessage(context.getText(messageRes));
        }

        public AlertDialogBuilder setIcon(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public AlertDialogBuilder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public AlertDialogBuilder setView(View view) {
            this.view = view;
            return this;
        }

        public AlertDialogBuilder setView(int layoutRes) {
            this.viewRes = layoutRes;
            return this;
        }

        public AlertDialogBuilder setCustomView(View view) {
            return setView(view);
        }

        public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public AlertDialogBuilder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textRes), listener);
        }

        public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public AlertDialogBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textRes), listener);
        }

        public AlertDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.neutralText = text;
            this.neutralListener = listener;
            return this;
        }

        public AlertDialogBuilder setNeutralButton(int textRes, DialogInterface.OnClickListener listener) {
            return setNeutralButton(context.getText(textRes), listener);
        }

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public AlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public AlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /** A plain list: a tap tells the listener the item's index and closes the dialog. */
        public AlertDialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.itemsListener = listener;
            this.singleChoice = false;
            return this;
        }

        public AlertDialogBuilder setItems(int itemsRes, DialogInterface.OnClickListener listener) {
            return setItems(context.getResources().getTextArray(itemsRes), listener);
        }

        /** A list with the item at checkedItem selected; same as setSingleChoiceItems. */
        public AlertDialogBuilder setItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            return setSingleChoiceItems(items, checkedItem, listener);
        }

        /** A radio list: a tap selects the item and tells the listener; the dialog stays open. */
        public AlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.checkedItem = checkedItem;
            this.itemsListener = listener;
            this.singleChoice = true;
            return this;
        }

        public AlertDialogBuilder setSingleChoiceItems(int itemsRes, int checkedItem, DialogInterface.OnClickListener listener) {
            return setSingleChoiceItems(context.getResources().getTextArray(itemsRes), checkedItem, listener);
        }

        /**
         * Each call builds a fresh dialog from the fields as they stand at that moment.
         */
        public DialogBuilder create() {
            final DialogBuilder dialog = new DialogBuilder(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (icon != null) {
                dialog.setIcon(icon);
            } else if (iconRes != 0) {
                dialog.setIcon(iconRes);
            }
            // Example: after setView(v) and then setItems(names, l), only the list appears and v
            // is left unused.
            if (items != null) {
                dialog.setView(createList(dialog));
            } else if (view != null) {
                dialog.setView(view);
            } else if (viewRes != 0) {
                // Inflated with no parent, and only at this point, so every create call gets its
                // own copy of the layout.
                dialog.setView(LayoutInflater.from(context).inflate(viewRes, null));
            }
            // A button is added only when its text is set; a null listener still gives a button,
            // which just closes the dialog.
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            if (neutralText != null) {
                dialog.setButton(BUTTON_NEUTRAL, neutralText, neutralListener);
            }
            dialog.setCancelable(cancelable);
            // Outside touches follow the same flag, so a dialog that is not cancelable stays open
            // when the user taps its backdrop.
            dialog.setCanceledOnTouchOutside(cancelable);
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }
            return dialog;
        }

        public DialogBuilder show() {
            DialogBuilder dialog = create();
            dialog.show();
            return dialog;
        }

        /**
         * Builds the list that stands in for AlertDialog's own item list, using the framework's
         * stock row layouts so that plain and radio rows match the platform.
         */
        private ListView createList(final DialogBuilder dialog) {
            ListView list = new ListView(context);
            int row = singleChoice ? android.R.layout.simple_list_item_single_choice
                    : android.R.layout.simple_list_item_1;
            list.setAdapter(new ArrayAdapter<>(context, row, items));
            if (singleChoice) {
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Example: with 3 items and checkedItem 5, no row is checked and the list stays at
                // the top.
                if (checkedItem >= 0 && checkedItem < items.length) {
                    list.setItemChecked(checkedItem, true);
                    // Scrolls the list so that the checked row is visible when the dialog opens.
                    list.setSelection(checkedItem);
                }
            }
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    if (itemsListener != null) {
                        // Hands over the dialog and the tapped row's position, the same arguments
                        // AlertDialog passes to its own item listeners.
                        itemsListener.onClick(dialog, position);
                    }
                    // The dialog closes only after the listener has run, so the listener can still
                    // use it.
                    if (!singleChoice) {
                        dialog.dismiss();
                    }
                }
            });
            return list;
        }
    }

    /** Same builder under the name some screens use. */
    public static class Builder extends AlertDialogBuilder {
        /**
         * Adds nothing of its own, so its setters return AlertDialogBuilder and chained calls keep
         * working.
         */
        public Builder(Context context) {
            super(context);
        }
    }
}
