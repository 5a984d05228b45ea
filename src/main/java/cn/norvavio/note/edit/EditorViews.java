/*
 * Keeps the editor's title bar, bottom toolbar and tool panel, and switches between the soft
 * keyboard and a tool panel. activate makes the switch. Index -1 closes any panel and shows the
 * keyboard again. Any other index opens that panel only while the keyboard is up, and the bottom
 * bar's mode icons follow activeIndex. setScroll stores the offsets that a panel is given when it
 * opens.
 */
package cn.norvavio.note.edit;

import android.app.Activity;

import cn.norvavio.note.base.event.EventBus;
import cn.norvavio.note.base.permission.PermissionHelper;
import cn.norvavio.note.edit.ui.tool.BottomToolBar;
import cn.norvavio.note.edit.ui.tool.TitleBar;
import cn.norvavio.note.edit.ui.tool.ToolPanelController;

public class EditorViews {

	TitleBar commands; //顶部bar
	BottomToolBar bottomToolBar; // 底部bar
	ToolPanelController toolbarViews; // 工具面板
	KEditorView editor;

	int scrollX; // 场景x
	int scrollY; // 场景y
	/**
	 * -1 means no panel is open; reset and activate(-1) set it back to -1, and isActive tests for
	 * it.
	 */
	int activeIndex = -1; //面板类型,-1没有面板

	public EditorViews(KEditorView editor) {
		this.editor = editor;
	}
	/**
	 * A non-null title bar is resumed at once, the same call refreshTitleBar makes later.
	 */
	public void setTitleBar(TitleBar option) {
		commands = option;
		if (commands != null) {
			commands.onResume();
		}
	}
	public void setBottomToolBar(BottomToolBar bottomToolBar) {
		this.bottomToolBar = bottomToolBar;
	}

	public void setToolPanel(ToolPanelController toolbarViews) {
		this.toolbarViews = toolbarViews;
	}
	public void refreshTitleBar() {
		if (commands != null) {
			commands.onResume();
		}
	}
	public void refreshBottomToolBar() {
		if (bottomToolBar != null) {
			bottomToolBar.refreshState();
		}
	}
	public void hideFormatPanel() {
		if (toolbarViews != null) {
			toolbarViews.hideFormatPanel();
		}
	}
	public void setActiveIndex(int index) {
		this.activate(index, true);
	}
	/**
	 * Does nothing until both the bottom bar and the tool panel are attached. For example, index 2
	 * with the keyboard hidden and retry true posts showKeyboard. Its callback waits 200 ms and
	 * calls activate(2, false). That call opens the panel if the keyboard now shows, and otherwise
	 * stops, so there is at most one retry.
	 */
	private void activate(final int index, boolean retry) {
		if (bottomToolBar != null && toolbarViews != null) {
			if (index == -1) {
				activeIndex = -1;
				bottomToolBar.setModeIcons(-1);
				toolbarViews.hide();
				// 显示键盘
				editor.showKeyboard(true, null);
			} else if (!checkPermission(index)) {
				// 无权限隐藏键盘
				editor.hideKeyboard();
			} else if (editor.isKeyboardShowing()) {
				// 键盘已显示: 隐藏键盘并显示面板
				activeIndex = index;
				editor.hideKeyboard();
				// The stored offsets are passed in Y, X order.
				toolbarViews.show(index, scrollY, scrollX);
				bottomToolBar.setModeIcons(index);
			} else if (retry) {
				// 先显示键盘, 稍后再试一次
				final Runnable doShowAction = new Runnable() {
					@Override
					public void run() {
						EventBus.getInstance().postDelayed(new Runnable() {
							@Override
							public void run() {
								activate(index, false);
							}
						}, 200L);
					}
				};
				editor.post(new Runnable() {
					@Override
					public void run() {
						editor.showKeyboard(true, doShowAction);
					}
				});
			}

		}
	}

    public void setScroll(int scrollY, int scrollX) {
		this.scrollY = scrollY;
		this.scrollX = scrollX;
    }
	public boolean isActive() {
		return activeIndex != -1;
	}
	public int getActiveIndex() {
		return activeIndex;
	}
	public void refreshToolbar() {
		toolbarViews.scheduleHide();
	}
	public void reset() {
		activeIndex = -1;
		toolbarViews.hide();
		bottomToolBar.setModeIcons(-1);
		editor.requestLayout();
	}
	/**
	 * Only index 1 needs READ_EXTERNAL_STORAGE. A denied check leaves activeIndex and the panel
	 * unchanged.
	 */
	private boolean checkPermission(int index) {
		if (index == 1 && !PermissionHelper.checkPermission((Activity) editor.getContext(),
				"android.permission.READ_EXTERNAL_STORAGE", true)) {
			return false;
		}
		return true;
	}

}
