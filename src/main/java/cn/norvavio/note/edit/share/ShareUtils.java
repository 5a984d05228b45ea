/*
 * Helpers for share targets: build an explicit image-send intent for a file, query the activities
 * that accept image sends, order the known activities first, and load each target's icon and
 * label. The array order in KNOWN_SHARE_ACTIVITIES is the order those activities appear in the
 * share dialog.
 */
package cn.norvavio.note.edit.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.velberia.calendar.R;
import com.velberia.crypto.FileUriUtils;

import cn.norvavio.note.base.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {
    // sorted in the rule: WeChat -> Microblog -> QQ -> Qzone -> My PC
    public static final String[] KNOWN_SHARE_ACTIVITIES = {
            "com.tencent.mm.ui.tools.ShareImgUI", // forward to WeChat friend
            "com.tencent.mm.ui.tools.ShareToTimeLineUI", // forward to WeChat friends' circle
            "com.sina.weibo.ComposerDispatchActivity", // forward to Weibo
            "com.sina.weibo.composerinde.ComposerDispatchActivity", // forward to Weibo
            "com.sina.weibo.EditActivity", // forward to Weibo
            "com.tencent.mobileqq.activity.JumpActivity", // forward to QQ friend
            "com.qzonex.module.operation.ui.QZonePublishMoodActivity", // forward to QZone
            "com.tencent.mobileqq.activity.qfileJumpActivity" // forward to QQ's my computer
    };

    public static Intent createShareIntent(ResolveInfo resolveInfo, File shareFile) {
        // The intent names one activity, package and class, so the system chooser is skipped. The
        // read-permission flag gives that app access to the file's content URI.
        Intent i = createBaseIntent(shareFile);
        i.setAction(Intent.ACTION_SEND);
        i.setType("image/png");
        i.setClassName(resolveInfo.activityInfo.packageName,
                resolveInfo.activityInfo.name);
        return i;
    }

    private static Intent createBaseIntent(File shareFile) {
        Intent i = new Intent();
        i.putExtra(Intent.EXTRA_SUBJECT, "WPS Note");
        // The file is passed as a URI from FileUriUtils rather than as a path, because the
        // receiving app needs a URI it can read.
        Uri uri = FileUriUtils.getFileUri(AppContext.getContext(), shareFile);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return i;
    }

    public static List<ResolveInfo> queryShareActivities(Context context) {
        Intent i = new Intent(Intent.ACTION_SEND);
        // Matches any image type, so apps that accept images in general are listed, while the sent
        // intent declares image/png.
        i.setType("image/*");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> lai = pm
                .queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        return lai;
    }

    /**
     * Moves the first match for each known activity name into the result, in array order, then
     * appends the rest in their original order. For example, [A, ShareToTimeLineUI, ShareImgUI]
     * becomes [ShareImgUI, ShareToTimeLineUI, A]. The passed list is modified, because matched
     * items are removed from it.
     */
    public static ArrayList<ResolveInfo> sortShareTargets(List<ResolveInfo> resolveInfos) {
        ArrayList<ResolveInfo> sorts = new ArrayList<ResolveInfo>(resolveInfos.size());
        // 首先是已知的应用
        for (int i = 0; i < KNOWN_SHARE_ACTIVITIES.length; i++) {
            ResolveInfo sortItem = null;
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (KNOWN_SHARE_ACTIVITIES[i].equals(resolveInfo.activityInfo.name)) {
                    sortItem = resolveInfo;
                    break;
                }
            }
            if (sortItem != null) {
                sorts.add(sortItem);
                resolveInfos.remove(sortItem);
            }
        }
        // 最后把没有排序的项目加入
        sorts.addAll(resolveInfos);

        return sorts;
    }

    public static CharSequence loadLabel(Context context, ResolveInfo target) {
        return target.loadLabel(context.getPackageManager());
    }

    public static Drawable loadIcon(Context context, ResolveInfo target) {
        // the "save to local" entry uses the app's own icon
        if ("cn.norvavio.note.edit.share.NoteShareActivity".equals(target.activityInfo.name)) {
            return context.getResources().getDrawable(R.drawable.note_edit_share_local);
        }

        return target.loadIcon(context.getPackageManager());
    }
}
