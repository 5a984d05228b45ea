/*
 * Provides the file manager's confirmation dialog asking whether to save the selected files,
 * wrapped in a DialogFragment that reports the choice through DlgCallback. The shared instance
 * only creates these fragments.
 */
package com.velberia.calendar.filemanager;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.velberia.calendar.R;

/**
 * Lazily created singleton; the nested fragment class below is static so the framework can recreate
 * it.
 */
public class FilemanagerDialogFactory {
    
    private FilemanagerDialogFactory() {
        
    }
    
    /**
     * Receives the user's choice: onNegativeCallback for discard and onPositiveCallback for save.
     */
    public interface DlgCallback {
        void onNegativeCallback();
        void onPositiveCallback();
    }
    
    private static FilemanagerDialogFactory mInstance;
    
    public static FilemanagerDialogFactory getInstance() {
        if (null == mInstance) {
            mInstance = new FilemanagerDialogFactory();
        }
        return mInstance;
    }
    
    public static class SaveSelectDoneDialogFragment extends DialogFragment {
        private DlgCallback callback;
        
        /**
         * Used when the framework recreates the fragment; the callback is then null, which is why
         * both click handlers check it.
         */
        public SaveSelectDoneDialogFragment() {
        }
        
        public SaveSelectDoneDialogFragment(DlgCallback callback) {
            this.callback = callback;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AnswerDialog dialog = new AnswerDialog(getActivity());
            dialog.show();
            dialog.setTitleText(R.string.alert_title);
            dialog.setMessageText(getString(R.string.save_selected_files));
            // On discard the callback runs before the dialog is dismissed.
            dialog.setNegativeClickListener(R.string.file_manager_discard, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onNegativeCallback();
                    }
                    dialog.dismiss();
                }

            });
            // On save the dialog is dismissed first and the callback runs afterwards.
            dialog.setPositveClickListener(R.string.file_manager_save, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onPositiveCallback();
                    }
                }
            });
            return dialog;
        }

    }
    
    /**
     * Each call returns a new fragment holding the given callback; the caller must show it.
     */
    public DialogFragment createSaveSelectDoneDlg(DlgCallback callback) {
        return new SaveSelectDoneDialogFragment(callback);
    }
}
