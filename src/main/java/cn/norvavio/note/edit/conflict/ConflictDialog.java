/*
 * Lets the user settle an edit conflict between the open note and a conflict copy on disk. The
 * dialog first shows only a tip and one button. Pressing it swaps in a two-tab view: the cloud tab
 * shows text read from the conflict file, the local tab shows the note's own plain text, and
 * cloudSelected tracks the active tab. Applying loads the conflict file into the note only when
 * the cloud tab is active. In both cases it then refreshes the stored note summary and thumbnail,
 * deletes the conflict file and closes the dialog.
 */
package cn.norvavio.note.edit.conflict;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velberia.calendar.R;
import cn.norvavio.note.base.NoteStore;
import cn.norvavio.note.base.ResultCallback;
import cn.norvavio.note.base.ThemeColors;
import cn.norvavio.note.base.dialog.CustomAlertDialog;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.NoteSummary;
import cn.norvavio.note.core.util.FileUtils2;
import cn.norvavio.note.core.util.ImageFinder;
import cn.norvavio.note.edit.image.ImageFiles;

import java.io.File;

public class ConflictDialog {
	private CustomAlertDialog dialog;
	private String cloudContent;
    private String localContent;
    private final String filePath;
    private final NoteCore noteInfo;
    private final String userId;
    /**
     * True while the cloud tab is active; reset to true each time the tab view is built, and read
     * by the apply button to choose which version wins.
     */
    private boolean cloudSelected = true;

    public ConflictDialog(Context context, NoteCore noteInfo, String filePath, String userId) {
    	this.noteInfo = noteInfo;
    	this.userId = userId;    	
    	this.filePath = filePath;
    	createDialog(context);
    }

    private void createDialog(Context context) {
    	dialog = new CustomAlertDialog(context);
    	dialog.setCanceledOnTouchOutside(false);
    	dialog.setCancelable(false);
    	// Back, outside touch and button press cannot close the dialog, so pressing the tip button
    	// leaves it open for the tab view that the handler swaps in.
    	dialog.setCancelOnButtonClick(false);
    	dialog.setMessageRes(R.string.note_edit_conflict_tip);
    	dialog.setPositiveButton(R.string.note_edit_conflict_view_update, 
    			R.color.dialog_item_important_background, updateListener);
    }

	public void show() {
		dialog.show();
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public void dismiss() {
		dialog.dismiss();
	}

    private DialogInterface.OnClickListener updateListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	// Replaces the single tip button with the tab layout, which starts on the cloud tab.
        	ConflictDialog.this.dialog.clearButtons();
        	cloudSelected = true;
        	LayoutInflater inflater = LayoutInflater.from(ConflictDialog.this.dialog.getContext());
        	final View contentView = inflater.inflate(R.layout.note_edit_conflict_layout, null);
        	final TextView contextTv = (TextView) contentView.findViewById(R.id.note_edit_conflict_content_container);
        	ConflictDialog.this.dialog.setCustomView(contentView);
        	ConflictDialog.this.dialog.clearContentPadding();

        	contextTv.setText(getCloudContent());
        	initTabs(contentView);

            final View cloudTabView = contentView.findViewById(R.id.note_edit_conflict_tab_cloud);
            final View locolTabView = contentView.findViewById(R.id.note_edit_conflict_tab_local);
            cloudTabView.setSelected(true);
            locolTabView.setSelected(false);

        	cloudTabView.setOnClickListener(new View.OnClickListener() {
				@Override
        		public void onClick(View v) {
        			// Does nothing when the tapped tab is already active, so repeated taps do not
        			// reset the text.
        			if (!cloudSelected) {
        				cloudSelected = true;
        				cloudTabView.setSelected(true);
        				locolTabView.setSelected(false);
        				contextTv.setText(getCloudContent());
        			}
        		}
        	});
        	locolTabView.setOnClickListener(new View.OnClickListener() {
				@Override
        		public void onClick(View v) {
        			if (cloudSelected) {
        				cloudSelected = false;
        				cloudTabView.setSelected(false);
        				locolTabView.setSelected(true);
        				contextTv.setText(getLocalContent());
        			}
        		}
        	});

        	View.OnClickListener applyListener = new View.OnClickListener() {
				@Override
        		public void onClick(View v) {
        			// Cloud choice: the conflict file is loaded into the note before
        			// resolveConflict, so the summary is built from the cloud text, and the note
        			// is marked unsaved. Local choice keeps the note as it is and marks it saved.
        			if (cloudSelected) {
        				noteInfo.getCursor().load(filePath);
        				resolveConflict();
        				noteInfo.setSaved(false);
        				// The file is deleted only after the load and the summary update, which
        				// are the last reads of it here.
        				deleteConflictFile();
        				dismiss();
        			} else {
        				resolveConflict();
        				noteInfo.setSaved(true);
        				deleteConflictFile();
        				dismiss();
        			}
        		}
        	};

        	contentView.findViewById(R.id.note_edit_conflict_apply).setOnClickListener(applyListener);
        }
    };

    private void initTabs(final View contentView) {
        TextView cloudTabTextView = (TextView) contentView.findViewById(R.id.note_edit_conflict_tab_cloud_textview);
        TextView localTabTextView = (TextView) contentView.findViewById(R.id.note_edit_conflict_tab_local_textview);

        View cloudTabUnderline = contentView.findViewById(R.id.note_edit_conflict_cloud_tab_underline);
        View localTabUnderline = contentView.findViewById(R.id.note_edit_conflict_local_tab_underline);

        Button applyButton = (Button) contentView.findViewById(R.id.note_edit_conflict_apply);

        int importantColor = ThemeColors.getColor(R.color.dialog_item_important_background, ThemeColors.ColorLevel.nine);
        int unselectedColor = contentView.getResources().getColor(R.color.note_edit_conflict_tab_unselected);
        // Entries match in order: the selected state gets the important color, and the empty state
        // set matches any view, so it supplies the unselected color; swapping them would make the
        // fallback always win.
        int[] tabColors = new int[] { importantColor, unselectedColor };
        int[][] tabStates = new int[][] {
                new int[] { android.R.attr.state_selected },
                new int[] {}
        };
        ColorStateList tabColorStateList = new ColorStateList(tabStates, tabColors);

        cloudTabTextView.setTextColor(tabColorStateList);
        localTabTextView.setTextColor(tabColorStateList);
        applyButton.setTextColor(importantColor);     

        // A separate drawable is loaded for each underline and tinted with the same list, so the
        // underline color follows the selected state the same way the tab text does.
        Drawable cloudTabUnderlineDrawable = contentView.getResources().getDrawable(
                R.drawable.note_edit_conflict_tab_underline_selector);
        Drawable localTabUnderlineDrawable = contentView.getResources().getDrawable(
                R.drawable.note_edit_conflict_tab_underline_selector);

        DrawableCompat.setTintList(cloudTabUnderlineDrawable, tabColorStateList);
        cloudTabUnderline.setBackgroundDrawable(cloudTabUnderlineDrawable);

        DrawableCompat.setTintList(localTabUnderlineDrawable, tabColorStateList);
        localTabUnderline.setBackgroundDrawable(localTabUnderlineDrawable);
    }

    /**
     * Stores the note's title, body and directory with a thumbnail id chosen by picture state.
     * With no picture path it passes none. When the picture file exists it saves a thumbnail and
     * passes its id. Otherwise it first stores null, then starts a download that, on success,
     * saves and registers the thumbnail and passes it to setThumbnail.
     */
    private void resolveConflict() {
    	final NoteSummary summary = noteInfo.buildSnapshot();
    	if (TextUtils.isEmpty(summary.picturePath)) {
    		NoteStore.updateNoteSummary(userId, summary.title, summary.body, noteInfo.getDirectory(), null);
    	} else {
    		if (new File(summary.picturePath).exists()) {
    			String guid = ImageFiles.saveThumbnail(summary.picturePath, dialog.getContext());
    			NoteStore.registerThumbnail(guid, ImageFiles.thumbRoot + "/" +guid, true);
    			NoteStore.updateNoteSummary(userId, summary.title, summary.body, noteInfo.getDirectory(), guid);
    		} else {
    			// picture is not available locally: save without thumbnail and attach it once fetched
    			final String guid = ImageFinder.extractGuid(FileUtils2.getFileName(summary.picturePath));
    			NoteStore.updateNoteSummary(userId, summary.title, summary.body, noteInfo.getDirectory(), null);
    			NoteStore.downloadImage(userId, guid, summary.picturePath, new ResultCallback<Boolean>() {
					@Override
					public void onResult(Boolean obj) {
    					// When the download reports false nothing happens, and the stored summary
    					// stays without a thumbnail.
    					if (obj) {
    						String guid = ImageFiles.saveThumbnail(summary.picturePath, dialog.getContext());
    						NoteStore.registerThumbnail(guid, ImageFiles.thumbRoot + "/" +guid, true);
    						NoteStore.setThumbnail(userId, guid);
    					}
    				}
    			});
    		}
    	}
    }

    private void deleteConflictFile() {
    	File conflict = new File(filePath);
    	if (conflict.exists()) {
    		FileUtils2.deleteFile(conflict);
    	}
    }
    
    /**
     * Built from the note on first request and cached, so later changes to the note are not shown
     * while the dialog is open.
     */
    private String getLocalContent() {
    	if (localContent == null) localContent = noteInfo.buildPlainText();
    	return localContent;
    }

    /**
     * Read from the conflict file on first request and cached; this happens when the tab view
     * opens, before apply deletes the file.
     */
    private String getCloudContent() {
    	if (cloudContent == null) cloudContent = NoteCore.readText(filePath);
    	return cloudContent;
    }
}
