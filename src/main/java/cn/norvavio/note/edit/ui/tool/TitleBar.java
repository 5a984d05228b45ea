/*
 * Wires the editor's title bar views found under a root view, so that each click becomes a command
 * on the input's command center, and some also log an analytics event. bind must run first,
 * because it sets the input, the buttons and their themed icons, which the listener and
 * showMoreMenu rely on. showMoreMenu builds a new MorePopup on every call, so its stick entry
 * matches the current star state.
 */
package cn.norvavio.note.edit.ui.tool;

import android.view.View;
import android.widget.ImageView;

import com.velberia.calendar.R;
import cn.norvavio.note.base.ThemeColors;
import com.velberia.analytics.Analytics;
import cn.norvavio.note.base.AppContext;
import cn.norvavio.note.edit.KInputView;

public class TitleBar {

    private KInputView input;
    private View rootView;
    private ImageView backButton;
    private ImageView shareButton;
    private ImageView moreButton;
    private ImageView deleteButton;

    /**
     * One listener shared by the title buttons, which tells them apart by view id and forwards to
     * input's command center. It needs bind to have set input.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.note_edit_title_back) {
                input.getCommandCenter().onCommand("ID_EXIT");
            } else if (v.getId() == R.id.note_edit_title_more) {
                input.getCommandCenter().onCommand("ID_CLICK_MORE");
                Analytics.sendEvent(AppContext.getContext(), "note_edit_more");
            }else if (v.getId() == R.id.note_edit_title_export) {
                input.getCommandCenter().onCommand("ID_CLICK_EXPORT_TEST");
            }else if (v.getId() == R.id.note_edit_title_share) {
                input.getCommandCenter().onCommand("ID_CLICK_SHARE");
                Analytics.sendEvent(AppContext.getContext(), "note_edit_click_share_button");
            }else if (v.getId() == R.id.note_edit_title_delete) {
                input.getCommandCenter().onCommand("ID_DELETE_NOTE");
                Analytics.sendEvent(AppContext.getContext(), "note_edit_click_delete_button");
            }
        }
    };

    /**
     * The root background uses colour level one, and bind attaches the listener to the back,
     * share, more and delete views.
     */
    public void bind(KInputView inputView, View rootView) {
        this.input = inputView;
        this.rootView = rootView;
        this.rootView.setBackgroundDrawable(ThemeColors.getDrawable(R.drawable.note_edit_background, ThemeColors.ColorLevel.one));
        backButton = (ImageView) rootView.findViewById(R.id.note_edit_title_back);
        backButton.setOnClickListener(clickListener);
        shareButton = (ImageView) rootView.findViewById(R.id.note_edit_title_share);
        shareButton.setOnClickListener(clickListener);
        moreButton = (ImageView) rootView.findViewById(R.id.note_edit_title_more);
        moreButton.setOnClickListener(clickListener);
        deleteButton = (ImageView) rootView.findViewById(R.id.note_edit_title_delete);
        deleteButton.setOnClickListener(clickListener);
        applyIcons();
    }

    private void applyIcons() {
        backButton.setImageDrawable(ThemeColors.getDrawable(R.drawable.note_edit_back, ThemeColors.ColorLevel.seven));
        shareButton.setImageDrawable(ThemeColors.getDrawable(R.drawable.note_edit_share, ThemeColors.ColorLevel.seven));
        moreButton.setImageDrawable(ThemeColors.getDrawable(R.drawable.public_more_icon, ThemeColors.ColorLevel.seven));
    }

    public void onResume() {
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Builds a new popup on each call and anchors it below the more button. Because it is built
     * fresh, the stick label reflects the editor's state at that moment.
     */
    public void showMoreMenu() {
        new MorePopup(input.getContext(), input).showAt(moreButton);
    }
}
