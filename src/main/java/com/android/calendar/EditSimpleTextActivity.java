/*
 * A full-screen editor for one short text value, such as a title or a location, which it returns
 * to the caller as a result. The launching intent supplies the starting text, a geo string, a
 * maximum length, a title tag and whether location suggestions are wanted. In location mode, each
 * typed change queries getSuggests and fills the list adapter on the UI thread. Tapping a
 * suggestion stores its longitude,latitude pair, writes its name into the field and sets
 * locationPicked. OK returns edit_text and edit_geo_location only when the text changed or a
 * suggestion was picked; otherwise it closes with no result.
 */
package com.android.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velberia.util.ViewUtils;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.calendar.BaiduHelper;
import com.velberia.calendar.R;
import com.velberia.calendar.StatusBarActivity;
import com.velberia.util.AppUtils;
import com.velberia.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class EditSimpleTextActivity extends StatusBarActivity {

    private TextView titleView;
    private ImageView backImage;
    private TextView rightButton;
    private ImageView deleteButton;
    private EditText editText;
    /**
     * The text the editor opened with; OK compares the current text against it to decide whether
     * to return a result.
     */
    private String originalText;
    /**
     * Holds the value passed in, or, after a tap, the picked suggestion's longitude and latitude
     * joined by a comma, or empty when that suggestion had no location.
     */
    private String geoLocation;
    private Boolean needGeoLocation = false;

    private SuggestAdapter suggestAdapter;
    private ListView suggestList;
    /**
     * Set once any suggestion is tapped, so OK returns a result even when the picked name equals
     * the original text.
     */
    private boolean locationPicked = false;
    /**
     * True only while a tapped suggestion's name is being written into the field, so that setText
     * does not start a new query for the chosen name.
     */
    private boolean selectingSuggestion = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_simple_text);

        setupNavigationBar();

        rightButton = (TextView) findViewById(R.id.right_button);
        rightButton.setText(R.string.dialog_ok);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsSender.sendEvent(EditSimpleTextActivity.this, "EVENT-VIEW_EDIT_EVENT-20");
                String currentText = editText.getText().toString();
                // For example, opening with Park and tapping a suggestion named Park still returns
                // a result, because locationPicked is set.
                if (!currentText.equals(originalText) || locationPicked) {
                    Intent intent = new Intent();
                    intent.putExtra("edit_text", currentText);
                    // An empty field sends an empty geo string, so no location goes back without
                    // text.
                    intent.putExtra("edit_geo_location", TextUtils.isEmpty(currentText) ? "" : geoLocation);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
        ViewUtils.applyStyle(rightButton);

        deleteButton = (ImageView) findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText("");
            }
        });

        editText = (EditText) findViewById(R.id.edit_text);
        originalText = getIntent().getStringExtra("edit_text");
        geoLocation = getIntent().getStringExtra("edit_geo_location");
        needGeoLocation = getIntent().getBooleanExtra("need_geo_location", false);
        // The cap is 18 characters when the caller passes none; the LengthFilter stops typing past
        // it.
        int maxLength = getIntent().getIntExtra("max_length", 18);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        editText.setText(originalText);
        // Only an empty field takes focus and opens the keyboard; an existing value opens without
        // the keyboard.
        if (TextUtils.isEmpty(originalText)) {
            editText.requestFocus();
            CommonUtil.toggleKeyboard(this, editText);
        }
        String tagText = getIntent().getStringExtra("tag_text");
        if (!TextUtils.isEmpty(tagText)) {
            setTitleText(tagText);
        }

        // OK starts disabled and grey. The earlier setText runs before setupEditor adds the text
        // watcher, so it does not enable OK, and only a later edit does.
        rightButton.setEnabled(false);
        rightButton.setTextColor(getResources().getColor(R.color.save_btn_disable));

        setupEditor();
        // The list and adapter are created only in location mode; otherwise suggestAdapter stays
        // null, which is why its later uses check it.
        if (needGeoLocation) {
            suggestAdapter = new SuggestAdapter(this);
            suggestList = (ListView) findViewById(R.id.suggest_list);
            suggestList.setAdapter(suggestAdapter);

            suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    selectingSuggestion = true;
                    BaiduHelper.SuggestItem item = suggestAdapter.getSuggestItem(i);
                    if (item.getLocation() != null) {
                        // For example, lng 116.4 and lat 39.9 give the string 116.4,39.9.
                        geoLocation = item.getLocation().getLng() + "," + item.getLocation().getLat();
                    } else {
                        geoLocation = "";
                    }
                    locationPicked = true;
                    editText.setText(item.getName());
                    editText.setSelection(editText.getText().length());
                    if (suggestAdapter != null) {
                        // Clearing the list removes the other suggestions once one is chosen.
                        suggestAdapter.clear();
                    }
                    selectingSuggestion = false;
                }
            });
        }

    }

    private void setupEditor() {
        // No tips with geo location
        if (!needGeoLocation) {
            editText.setCompoundDrawables(null, null, null, null);
            editText.setHint(R.string.input_tips);
        }

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // The Done action or an Enter key (IME_NULL) leaves through finish without passing
                // through OK, so no result is set.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    finish();
                    handled = true;
                }

                return handled;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Skipped while a picked name is being inserted, so only typed changes reach
                // requestSuggests.
                if (!selectingSuggestion && needGeoLocation) {
                    requestSuggests(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                deleteButton.setEnabled(editable.length() != 0);
                // A fixed ceiling of 18 characters, checked after each change. Longer text is cut
                // back to 18 with the cursor at the end, and a warning toast appears. The
                // truncating setText re-enters this watcher with 18 characters, which takes the
                // else branch and enables OK.
                int limitLength = 18;
                if (editable.length() > limitLength) {
                    editText.setText(editable.subSequence(0, limitLength));
                    editText.setSelection(limitLength);
                    AppUtils.showToast(getApplicationContext(), getString(R.string.detail_location_warning));
                } else {
                    rightButton.setEnabled(true);
                    rightButton.setTextColor(getResources().getColor(R.color.btn_blue));
                }
            }
        });
    }

    private void requestSuggests(String query) {
        if (!needGeoLocation) {
            return;
        }
        // An empty query clears the list instead of asking for suggestions, for example after the
        // delete button empties the field.
        if (TextUtils.isEmpty(query)) {
            if (suggestAdapter != null) {
                suggestAdapter.clear();
            }
            return;
        }
        try {
            // Both callbacks hop to the UI thread before they touch the adapter, because the list
            // may only be changed there.
            BaiduHelper.getSuggests(appContext, query, new BaiduHelper.SuggestCallback() {
                @Override
                public void onSuccess(final BaiduHelper.SuggestResult result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only status 0 counts as a usable result; any other status, or a null
                            // result, leaves the current list unchanged.
                            if (result != null && result.getStatus() == 0 && suggestAdapter != null) {
                                suggestAdapter.setSuggestions(result.getResult());
                            }
                        }
                    });
                }

                @Override
                public void onFailure(Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (suggestAdapter != null) {
                                suggestAdapter.clear();
                            }
                        }
                    });
                }
            });
        } catch (Exception ex) {
        }
    }

    public void setTitleText(String text) {
        // titleView is assigned in setupNavigationBar, which onCreate calls first; the null check
        // ignores calls made before that.
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setupNavigationBar() {
        titleView = (TextView) findViewById(R.id.navigator_title);

        findViewById(R.id.left_button).setVisibility(View.GONE);

        backImage = (ImageView) findViewById(R.id.navigator_back_image);
        backImage.setVisibility(View.VISIBLE);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back image acts like the system back key and leaves without a result.
                onBackPressed();
            }
        });
    }

    @Override
    public void finish() {
        // Hiding the keyboard here covers every exit path, including OK, the Done key and back,
        // since each ends in finish.
        CommonUtil.hideKeyboard(editText);
        super.finish();
    }

    /**
     * Backs the suggestion list. Each setSuggestions call replaces the whole list rather than
     * appending, and notifyDataSetChanged redraws it.
     */
    private class SuggestAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private List<BaiduHelper.SuggestItem> items = new ArrayList<BaiduHelper.SuggestItem>();

        @Override
        public Object getItem(int i) {
            return getSuggestItem(i);
        }

        public SuggestAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public void setSuggestions(List<BaiduHelper.SuggestItem> result) {
            items.clear();
            items.addAll(result);
            notifyDataSetChanged();
        }

        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public BaiduHelper.SuggestItem getSuggestItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            BaiduHelper.SuggestItem item = getSuggestItem(i);
            // Row ids come from each item's city id through Long.valueOf; hasStableIds returns
            // false, so the list does not rely on them.
            return Long.valueOf(item.getCityid());
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // A recycled row view is reused as it is; only its title text is rewritten below.
                view = inflater.inflate(R.layout.location_suggest_list_item, null);
            }

            TextView textView = (TextView) view.findViewById(R.id.location_title);
            BaiduHelper.SuggestItem suggestItem = getSuggestItem(i);
            // Shows the name and a space, then the city and district joined with no separator
            // between them, for example Museum CityDistrict.
            textView.setText(suggestItem.getName() + " " + suggestItem.getCity() + suggestItem.getDistrict());
            return view;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return items.isEmpty();
        }
    }
}
