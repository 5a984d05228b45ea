/*
 * A list dialog of share targets. Its first entry is a made-up target for saving locally, which
 * names NoteShareActivity; after it come the installed activities that accept image sends, in the
 * ShareUtils order. The target list is rebuilt each time the dialog is shown.
 */
package cn.norvavio.note.edit.share;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.norvavio.note.base.dialog.OkCancelDialog;
import cn.norvavio.note.base.recyclerview.BaseListRecyclerView;
import cn.norvavio.note.base.util.DeviceUtil;
import com.velberia.calendar.R;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends OkCancelDialog  {
    private BaseListRecyclerView recyclerView;
    private ShareTargetAdapter adapter;
    /**
     * Read only when show builds the adapter. Set it before show, or the item clicks of that
     * showing reach no one.
     */
    private ShareTargetAdapter.OnTargetSelectedListener targetListener;

    public void setOnTargetSelectedListener(ShareTargetAdapter.OnTargetSelectedListener l) {
        this.targetListener = l;
    }

    public ShareDialog(Context context) {
        super(context);
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        int width = context.getResources().getDimensionPixelOffset(
                R.dimen.note_edit_share_dialog_horizontal_margin);
        // The width leaves the configured margin on both sides. For example, a 1080 px screen with
        // a 48 px margin gives 1080 − 96 = 984 px. The height is a fixed dimension.
        wl.width = DeviceUtil.getScreenWidth(context) - 2 * width;
        wl.height = context.getResources().getDimensionPixelOffset(
                R.dimen.note_edit_share_dialog_height);
        window.setAttributes(wl);
    }

    private void setupAdapter() {
        // Uses recyclerView, which createContentView assigns, and the listener set at that moment.
        adapter = new ShareTargetAdapter().setOnTargetSelectedListener(targetListener);
        List<ResolveInfo> shareTargets = buildShareTargets();
        adapter.setItems(shareTargets);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void show() {
        setupAdapter();
        super.show();
    }

    @Override
    protected View createContentView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.note_edit_share_list, null);
        recyclerView = (BaseListRecyclerView) view.findViewById(R.id.share_recycler);
        return view;
    }

    private List<ResolveInfo> buildShareTargets() {
        List<ResolveInfo> targets = new ArrayList<ResolveInfo>();
        ResolveInfo noteShare = new ResolveInfo();
        noteShare.activityInfo = new ActivityInfo();
        noteShare.activityInfo.packageName = "com.velberia.calendar";
        // NoteShareActivity recognizes a local save by this activity name. ShareUtils.loadIcon and
        // getShareChannel also match it by name.
        noteShare.activityInfo.name = NoteShareActivity.class.getName();
        noteShare.icon = R.drawable.note_edit_share_local;
        noteShare.labelRes = R.string.note_share_to_local;
        targets.add(noteShare);
        List<ResolveInfo> list = ShareUtils.queryShareActivities(getContext());
        // sortShareTargets removes the known targets from the queried list and returns a new
        // ordered list.
        targets.addAll(ShareUtils.sortShareTargets(list));
        return targets;
    }
}
