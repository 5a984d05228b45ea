/*
 * Shows a preview of a note, loaded from a file path in the launching intent, and lets the user
 * share it as an image. Tapping the share button starts an AsyncTask that builds the image off the
 * main thread through previewView.buildPreview. Back on the main thread, it either opens a
 * ShareDialog or shows a toast for low storage or failure. Picking a target sends the image file
 * to that activity, or saves it locally for the entry naming this activity, and every pick is
 * reported to analytics. pendingShare carries the built result across the storage-permission round
 * trip that ends in onActivityResult.
 */
package cn.norvavio.note.edit.share;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.ThemeColors;
import com.velberia.analytics.Analytics;
import cn.norvavio.note.base.AppContext;
import cn.norvavio.note.base.util.ColorUtil;
import cn.norvavio.note.base.util.FileUtil;
import cn.norvavio.note.base.permission.PermissionHelper;
import cn.norvavio.note.edit.share.KCheckedPreviewView.PreviewResult;
import cn.norvavio.note.edit.ui.pic.photoview.PhotoFileUtil;
import com.velberia.calendar.R;

/**
 * activity for note share
 */

public class NoteShareActivity extends BaseActivity {
    View rootView;
    /**
     * Builds the share image, holds the sharePreviewState flags used for analytics, and exposes
     * the cancelled state that handleResult checks.
     */
    KCheckedPreviewView previewView;
    /**
     * One listener serves both the back button and the share button, and it branches on the
     * clicked view's id. Each share tap starts a new AsyncTask.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (view.getId() == R.id.back) {
                NoteShareActivity.this.finish();
            } else if (view.getId() == R.id.note_edit_share_share) {
                new AsyncTask<Void, Void, PreviewResult>() {
                    @Override
                    protected void onPreExecute() {
                        // The progress bar is shown only when refreshScroll returns false.
                        if (!previewView.refreshScroll()) {
                            showProgress();
                        }
                    }

                    @Override
                    protected PreviewResult doInBackground(Void... params) {
                        // Runs on a worker thread, so buildPreview must not touch views; only the
                        // returned PreviewResult crosses back to onPostExecute.
                        return buildInBackground(params);
                    }

                    @Override
                    protected void onPostExecute(PreviewResult previewResult) {
                        handleResult(previewResult);
                    }

                    protected PreviewResult buildInBackground(Void... params) {
                        return previewView.buildPreview();
                    }

                    // Runs on the main thread. It turns the PreviewResult into a share dialog, a
                    // low-storage toast or a failure toast, and each outcome also sends its own
                    // analytics event.
                    protected void handleResult(final PreviewResult result) {
                        try {
                            // onDestroy calls previewView.cancel. This early return keeps a build
                            // that finishes after that from hiding the progress bar or opening a
                            // dialog.
                            if (previewView.cancelled) {
                                return;
                            }
                            hideProgress();
                            // status 0: ok, 1: not enough space, otherwise: failed
                            if (result.status == 0) {
                                // The listener must be set before show, because ShareDialog builds
                                // its adapter from the listener at show time.
                                final ShareDialog shareDialog = new ShareDialog(view.getContext());
                                shareDialog.setOnTargetSelectedListener(new ShareTargetAdapter.OnTargetSelectedListener() {
                                    @Override
                                    public void onTargetSelected(ResolveInfo resolveInfo) {
                                        // ShareDialog adds a first entry whose activity name is
                                        // this class. That entry means "save to local": the result
                                        // is kept in pendingShare so the save can finish after a
                                        // permission prompt. Any other entry gets an explicit
                                        // ACTION_SEND intent that carries result.file.
                                        if (resolveInfo.activityInfo.name.equals(NoteShareActivity.class.getName())) {
                                            pendingShare = result;
                                            saveImage();
                                        } else
                                            view.getContext().startActivity(ShareUtils.createShareIntent(resolveInfo, result.file));
                                        // The dialog is dismissed and the choice reported for both
                                        // branches, local save or external target.
                                        shareDialog.dismiss();
                                        reportShareEvent(resolveInfo);
                                    }
                                });
                                shareDialog.show();
                            } else if (result.status == 1) {
                                Toast.makeText(view.getContext(), R.string.note_pic_save_space_not_enough, Toast.LENGTH_SHORT).show();
                                Analytics.sendEvent(AppContext.getContext(), "note_public_storage_full");
                            } else {
                                Toast.makeText(view.getContext(), R.string.note_edit_preview_fail_tip, Toast.LENGTH_SHORT).show();
                                Analytics.sendEvent(AppContext.getContext(), "note_edit_share_too_large");
                            }
                        } catch (Throwable e) {
                            // Any Throwable raised while handling the result is printed and
                            // swallowed, so a failed share does not close the activity.
                            e.printStackTrace();
                        }
                    }
                }.execute();
            }
        }
    };
    /**
     * Set just before saveImage and read again in onActivityResult. Reset to null in onCreate, so
     * the activity's first save request cannot use a stale result.
     */
    private PreviewResult pendingShare;

    private void saveImage() {
        // If the write permission is already held, the photo is saved right away. Otherwise
        // onActivityResult saves it when the permission result comes back granted.
        if (PermissionHelper.checkPermission(NoteShareActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, true)) {
            if (pendingShare != null) {
                // The saved picture keeps the base name of the generated file with a .jpg suffix.
                // For example, a file "screenshot.png" is saved as "screenshot.jpg".
                String picName = FileUtil.getBaseName(pendingShare.file) + ".jpg";
                PhotoFileUtil.savePhoto(this, pendingShare.file, picName);
            }
        }
    }

    /**
     * Maps a target activity's class name to the channel label used in analytics. Three different
     * class names all map to "weibo". The last check matches this activity's own name, the
     * local-save entry, and returns "save_image". Any unknown name, or null, gives "other".
     */
    public static final String getShareChannel(String share) {
        //微信好友
        if ("com.tencent.mm.ui.tools.ShareImgUI".equals(share)) {
            return "we_chat_friend";
        }
        //微信朋友圈
        if ("com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(share)) {
            return "we_chat_moment";
        }
        //微博
        if ("com.sina.weibo.ComposerDispatchActivity".equals(share) || "com.sina.weibo.composerinde.ComposerDispatchActivity".equals(share) || "com.sina.weibo.EditActivity".equals(share)) {
            return "weibo";
        }
        //qq好友
        if ("com.tencent.mobileqq.activity.JumpActivity".equals(share)) {
            return "qq_friend";
        }
        //qzone分享
        if ("com.qzonex.module.operation.ui.QZonePublishMoodActivity".equals(share)) {
            return "qzone";
        }
        //分享到我的电脑
        if ("com.tencent.mobileqq.activity.qfileJumpActivity".equals(share)) {
            return "qq_to_pc";
        }
        //分享到本地
        if ("cn.norvavio.note.edit.share.NoteShareActivity".equals(share)) {
            return "save_image";
        }
        return "other";
    }

    private void reportShareEvent(ResolveInfo resolveInfo) {
        Analytics.sendEventWithParam(AppContext.getContext(), "note_edit_share_picture_app", "note_edit_share_picture_app", getShareChannel(resolveInfo.activityInfo.name));
        // Besides the channel event, it sends exactly one of the big or small picture events, plus
        // one event for each other content flag that is set.
        ShareContentFlags flags = previewView.sharePreviewState;
        if (flags.isBigPicture) {
            Analytics.sendEvent(AppContext.getContext(), "note_edit_share_big_picture");
        } else {
            Analytics.sendEvent(AppContext.getContext(), "note_edit_share_small_picture");
        }

        if (flags.isPureText) {
            Analytics.sendEvent(AppContext.getContext(), "note_edit_share_pure_text");
        }
        if (flags.isLongText) {
            Analytics.sendEvent(AppContext.getContext(), "note_edit_share_long_text");
        }
        if (flags.hasChecklist) {
            Analytics.sendEvent(AppContext.getContext(), "note_edit_share_has_checklist");
        }
        if (flags.hasFontFormat) {
            Analytics.sendEvent(AppContext.getContext(), "note_edit_share_has_font_format");
        }
        if (flags.isPureImage) {
            Analytics.sendEvent(AppContext.getContext(), "note_edit_share_pure_picture");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.note_edit_preview_activity);
        rootView = findViewById(R.id.rootLayout);
        previewView = (KCheckedPreviewView) findViewById(R.id.note_edit_share_preview);
        //设点击事件
        findViewById(R.id.note_edit_share_share).setOnClickListener(clickListener);
        findViewById(R.id.back).setOnClickListener(clickListener);
        final View bottomShadow = findViewById(R.id.title_bar_bottom_shadow);
        // The title bar's bottom shadow is visible only while the preview is scrolled away from
        // the top. The visibility checks skip calls that would change nothing.
        previewView.setScaleScrollListener(new KCheckedPreviewView.ScrollStateListener() {
            @Override
            public void onScrolledToTop() {
                if (bottomShadow.getVisibility() == View.VISIBLE) {
                    bottomShadow.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScrolledDown() {
                if (bottomShadow.getVisibility() != View.VISIBLE) {
                    bottomShadow.setVisibility(View.VISIBLE);
                }
            }
        });
        //加载预览
        String filePath = getIntent().getStringExtra("cn.norvavio.note.edit.share.KCheckedPreviewView.filePath");
        // Clears any result left from an earlier share before a new note loads.
        pendingShare = null;
        // If the note at the given path cannot be loaded, the activity closes, since there is
        // nothing to preview or share.
        if (!previewView.loadNote(filePath)) {
            finish();
        }
        applyTheme();
    }


    private void applyTheme() {
        rootView.setBackgroundColor(ThemeColors.getColor(R.color.note_edit_share_background, ThemeColors.ColorLevel.five));
        ((ImageView) findViewById(R.id.back)).setImageDrawable(
                ThemeColors.getDrawable(R.drawable.public_back, ThemeColors.ColorLevel.seven)
        );
        ((TextView) findViewById(R.id.title)).setTextColor(ThemeColors.getColor(R.color.public_title_color, ThemeColors.DrawableScale.one));
        View shareBtn = findViewById(R.id.note_edit_share_share);
        // The share button gets a tint that depends on its state: the normal theme color, and a
        // darker shade of it while pressed.
        int buttonNormal = ThemeColors.getColor(R.color.dialog_item_important_background, ThemeColors.ColorLevel.nine);
        int buttonPressed = ColorUtil.darken(buttonNormal);
        int[] colors = new int[]{buttonPressed, buttonNormal};
        // ColorStateList uses the first state set that matches. Pressed and enabled picks
        // colors[0], the darkened color. The empty set matches every other state and picks
        // colors[1], the normal color.
        int[][] stateSet = new int[][]{
                {android.R.attr.state_pressed, android.R.attr.state_enabled},
                {},
        };
        ColorStateList colorStateList = new ColorStateList(stateSet, colors);
        Drawable drawable = getResources().getDrawable(R.drawable.note_edit_share_button_selector);
        // The tint is applied with DrawableCompat so that tint lists also work on older platform
        // versions.
        DrawableCompat.setTintList(drawable, colorStateList);
        shareBtn.setBackgroundDrawable(drawable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results confirmed by PermissionHelper are read. A grant status missing from the
        // result defaults to -1, which is not PERMISSION_GRANTED, so nothing is saved.
        if (PermissionHelper.isPermissionConfirmed(data)) {
            String name = data.getStringExtra("KEY_PERMISSION");
            final int result = data.getIntExtra("KEY_PERMISSION_GRANT_STATUS", -1);
            // The same save as in saveImage runs here once the write permission is granted,
            // provided pendingShare still holds a result.
            if (result == PackageManager.PERMISSION_GRANTED && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(name)) {
                if (pendingShare != null) {
                    String picName = FileUtil.getBaseName(pendingShare.file) + ".jpg";
                    PhotoFileUtil.savePhoto(this, pendingShare.file, picName);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        previewView.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels preview work when the activity is destroyed. While previewView.cancelled is set,
        // a pending AsyncTask result is dropped in handleResult.
        previewView.cancel();
    }

    private void hideProgress() {
        // Posts the change to the main thread, so hideProgress can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progressbar).setVisibility(View.GONE);
            }
        });
    }

    private void showProgress() {
        findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
    }

}
