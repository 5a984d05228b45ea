/*
 * Edits one calendar attribute, chosen by an integer mode extra: 1 for the name, 2 for the
 * description, 3 for the color. Modes 1 and 2 show a text field with a length limit, filled with
 * the old text. Mode 3 builds a color list from an int array extra, keyed by color, with names
 * looked up in CalendarColorUtils. Leaving with the toolbar's back arrow or the back key calls
 * saveResult. It sets a result code equal to the mode only when the trimmed text is not blank or a
 * named color was picked; otherwise no result is set.
 */
package com.android.multicalendar;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.calendar.utils.CalendarColorUtils;
import com.android.calendar.state.CollectionUtils;
import com.velberia.calendar.R;
import com.velberia.calendar.widget.swipe.app.SwipeBaseActivity;
import com.velberia.crypto.StringUtils2;

/**
 * 日历预览界面点击日历名称、描述、颜色进入该界面
 */
public class PreviewCalendarEditActivity extends SwipeBaseActivity implements
		ColorPickerAdapter.OnColorClickListener {
	private EditText editText;

	private Toolbar toolbar;

	/**
	 * Maps each offered color int to its name; SparseArray keeps keys sorted, and onColorClick
	 * reads keyAt and valueAt by row position.
	 */
	private SparseArray<String> selectedColorNames;
	private SparseArray<String> colorNames;
	private String colorName;

	private RecyclerView colorList;
	private ColorPickerAdapter colorAdapter;
	private ImageView checkedImage;

	private int mode;
	/**
	 * 0 means no color was passed; onAttachedToWindow then uses a fixed blue.
	 */
	private int initialColor = 0;
	/**
	 * -1 means nothing has been picked yet, and saveResult returns no color while it holds -1.
	 */
	private int selectedColor = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_edit_layout);
		initFromIntent();
	}

	private void initFromIntent() {
		colorNames = CalendarColorUtils.getColorNames(getApplicationContext());

		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("preview_edit_type_key")) {
				// Without this extra mode stays 0, which matches no case: no input is shown and
				// the toolbar gets the app label.
				mode = intent.getIntExtra("preview_edit_type_key", -1);
			}

			if (intent.hasExtra("preview_edit_current_color_value_key")) {
				initialColor = intent.getIntExtra(
						"preview_edit_current_color_value_key", 0);
			}
		}

		switch (mode) {
		case 1:
			setupTextInput(1,
					intent.hasExtra("preview_edit_old_title_text_key") ? intent
							.getStringExtra("preview_edit_old_title_text_key")
							: null);
			break;
		case 2:
			setupTextInput(2,
					intent.hasExtra("preview_edit_old_des_text_key") ? intent
							.getStringExtra("preview_edit_old_des_text_key")
							: null);
			break;
		case 3:
			if (intent.hasExtra("preview_edit_color_array_key")) {
				selectedColorNames = new SparseArray<String>();
				int[] colors = intent
						.getIntArrayExtra("preview_edit_color_array_key");

				if (CollectionUtils.isNotEmpty(colors)) {
					for (int i = 0; i < colors.length; i++) {
						// A color that is not in the name table is stored with a null name.
						selectedColorNames
								.append(colors[i], colorNames.get(colors[i]));
					}
				}
			}
			setupColorList();
			break;
		}

		setupToolbar();
	}

	private void setupTextInput(int type, String oldText) {
		editText = (EditText) findViewById(R.id.preview_edit_text_id);
		editText.setVisibility(View.VISIBLE);

		if (StringUtils2.isNotBlank(oldText)) {
			editText.setText(oldText);
		}

		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();

		// Names are capped at 30 characters and descriptions at 100, and only descriptions get a
		// hint.
		if (1 == type) {
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					30) });
		} else if (2 == type) {
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					100) });

			editText.setHint(R.string.calendar_des_hint_text);
		}
	}

	private void setupColorList() {
		colorList = (RecyclerView) findViewById(R.id.color_recycler_view);
		colorList.setVisibility(View.VISIBLE);

		colorAdapter = new ColorPickerAdapter(this, selectedColorNames,
				initialColor);
		LinearLayoutManager manager = new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false);
		colorList.setHasFixedSize(true);
		colorList.setLayoutManager(manager);
		colorList.setNestedScrollingEnabled(false);
		colorList.setAdapter(colorAdapter);
	}

	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.new_toolbar);
		toolbar.setNavigationContentDescription(R.string.calendar_description);
		toolbar.setNavigationIcon(R.drawable.back_black);

		switch (mode) {
		case 1:
			toolbar.setTitle(R.string.calendar_name);
			break;
		case 2:
			toolbar.setTitle(R.string.calendar_des_hint);
			break;
		case 3:
			toolbar.setTitle(R.string.calendar_color_hint);
			break;
		default:
			toolbar.setTitle(R.string.app_label);
			break;
		}

		setSupportActionBar(toolbar);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveResult();
				finish();
			}
		});
	}

	private void saveResult() {
		final Intent intent = new Intent();

		String content;
		switch (mode) {
		case 1:
			// Trimmed before the blank check, so input made only of spaces sets no result.
			content = editText.getText().toString().trim();
			if (StringUtils2.isNotBlank(content)) {
				intent.putExtra("preview_edit_title_text_key", content);
				setResult(1, intent);
			}
			break;
		case 2:
			content = editText.getText().toString().trim();
			if (StringUtils2.isNotBlank(content)) {
				intent.putExtra("preview_edit_description_text_key", content);
				setResult(2, intent);
			}
			break;
		case 3:
			if (-1 != selectedColor && StringUtils2.isNotBlank(colorName)) {
				intent.putExtra("preview_edit_color_int_key", selectedColor);
				intent.putExtra("preview_edit_color_string_key", colorName);
				intent.putExtra("preview_edit_color_index_key",
						CalendarColorUtils.getColorIndex(selectedColor));
				setResult(3, intent);
			}
			break;
		}
	}

	@Override
	public void onColorClick(View view, int position) {
		// Only one check image is tracked: the one on the previous row is hidden before this row's
		// is shown.
		if (null != checkedImage) {
			checkedImage.setVisibility(View.GONE);
			checkedImage = null;
		}

		ImageView checked = (ImageView) view
				.findViewById(R.id.color_checked_image_id);
		checked.setVisibility(View.VISIBLE);

		checkedImage = checked;
		// position indexes the sorted SparseArray, so it must match the row order the picker
		// adapter shows.
		selectedColor = selectedColorNames.keyAt(position);

		this.colorName = selectedColorNames.valueAt(position);

		applyColor(selectedColor);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Tints the toolbar and status bar once the window exists; with no initial color a fixed
		// blue is used.
		if (initialColor != 0) {
			applyColor(initialColor);
		} else {
			applyColor(Color.parseColor("#43a4ef"));
		}
	}

	/**
	 * Turns the back icon and the title white so they stay visible on the colored bar.
	 */
	private void applyColor(int color) {
		toolbar.setBackgroundColor(color);
		statusBarView.setImageDrawable(new ColorDrawable(color));
		toolbar.setNavigationIcon(R.drawable.back_white);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
	}

	@Override
	public void onBackPressed() {
		// saveResult has to run before super.onBackPressed closes the activity so that the result
		// is set first.
		saveResult();
		super.onBackPressed();
	}
}
