/*
 * Builds the save-or-discard confirmation that FileManager shows when the user leaves with a
 * selection. A single factory instance is created on first use, and the dialog fragment keeps the
 * listener in a field so that its two buttons can call onDiscard or onSave.
 */
package com.velberia.filemanager;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

public class FilemanagerDialogFactory {

    /**
     * The discard button calls onDiscard before dismissing the dialog, while the save button
     * dismisses the dialog first and then calls onSave.
     */
    public static interface SaveDialogListener {
        public void onSave();

        public void onDiscard();
    }

    private FilemanagerDialogFactory() {

    }

    private static FilemanagerDialogFactory instance;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static FilemanagerDialogFactory getInstance() {
        if (instance == null) {
            instance = new FilemanagerDialogFactory();
        }
        return instance;
    }

    public DialogFragment createSaveDialog(SaveDialogListener listener) {
        return SaveSelectDoneDialogFragment.newInstance(listener);
    }

    public static class SaveSelectDoneDialogFragment extends DialogFragment {

        /**
         * Set only through newInstance and not kept in the arguments, so a fragment the system
         * recreates has a null listener and its buttons only dismiss.
         */
        private SaveDialogListener listener;

        public static SaveSelectDoneDialogFragment newInstance(SaveDialogListener listener) {
            SaveSelectDoneDialogFragment fragment = new SaveSelectDoneDialogFragment();
            fragment.setListener(listener);
            return fragment;
        }

        private void setListener(SaveDialogListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // show() is called here, before the title, message and buttons are set on the dialog.
            final MessageDialog dialog = new MessageDialog(getActivity());
            dialog.show();
            dialog.showTitle(R.string.alert_title);
            dialog.showMessage(getString(R.string.save_selected_files));
            dialog.setCancelButton(R.string.file_manager_discard, new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    if (listener != null){
                        listener.onDiscard();
                    }
                    dialog.dismiss();
                }});
            dialog.setOkButton(R.string.file_manager_save, new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null){
                        listener.onSave();
                    }
                }});
            return dialog;
        }
    }

}
