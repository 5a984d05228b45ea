/*
 * Lets the user rename their nickname. The screen takes a User from the launching intent and fills
 * the text field with its name. A text watcher enables the save button only while the text is
 * non-empty and differs from the current name. A cursor loader queries the users content provider
 * by the user's id and rewrites the field if the stored name differs. Saving validates the name,
 * updates the in-memory User, sends the nickname to the calendar API asynchronously and closes the
 * screen without waiting; a successful reply starts a login refresh through SyncService.
 */
package com.velberia.calendar;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.velberia.calendar.provider.UserContract;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.model.User;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.calendar.service.SyncService;
import com.velberia.log.LogUtils;
import com.velberia.util.AppUtils;
import com.velberia.util.CommonUtil;

import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditUserActivity extends StatusBarActivity implements LoaderManager.LoaderCallbacks {
    private EditText editText;

    private TextView saveButton;

    private User user = new User();

    private ImageView deleteButton;

    private final static String TAG = "EditUserActivity";

    /**
     * Measures the trimmed text, so whitespace-only input counts as empty. Accepts 1 to 30
     * characters: for example, "  Ann  " counts as 3. Each rejection shows its own toast.
     */
    private boolean validateUserName() {
        boolean result = true;
        int length = editText.getText().toString().trim().length();
        if (length == 0) {
            AppUtils.showToast(getApplication(), getString(R.string.user_name_cant_be_empty));
            result = false;
        } else if (length > 30) {
            AppUtils.showToast(getApplication(),
                    getString(R.string.user_name_is_too_long));
            result = false;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user);

        TextView titleTv = (TextView) findViewById(R.id.navigator_title);
        titleTv.setText(R.string.edit_user_name);

        findViewById(R.id.left_button).setVisibility(View.GONE);
        findViewById(R.id.navigator_back_image).setVisibility(View.VISIBLE);

        saveButton = (TextView) findViewById(R.id.right_button);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(R.string.file_manager_save);
        // Save starts disabled; only the text watcher below enables it.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateUserName()) {
                    saveUserName();
                }
            }
        });

        editText = (EditText) findViewById(R.id.edit_text);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Returning true marks Done as handled, so the field takes no default action;
                // saving happens only through the save button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return true;
                }
                return false;
            }
        });
        // Without a user extra there is no id to query and no name to compare against, so the
        // activity logs a warning and ends.
        if (getIntent().getParcelableExtra("extra_user_name") != null) {
            user = getIntent().getParcelableExtra("extra_user_name");
            editText.setText(user.getUserName());
            // nullToEmpty keeps the selection length at 0 for a null name; otherwise the cursor
            // goes to the end of the text.
            editText.setSelection(Strings.nullToEmpty(user.getUserName()).length());
            setTitle(getString(R.string.edit_user_name));
            // The loader must start after user is assigned, because onCreateLoader reads user's
            // id.
            startUserLoader();
            deleteButton = (ImageView) findViewById(R.id.delete_btn);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The in-memory name is cleared too, so the watcher compares against "" and
                    // any later non-empty text counts as a change.
                    user.setUserName("");
                    editText.setText("");
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // For example, if the name is "Ann", typing back to "Ann" hides the clear icon
                    // and disables save, while "Anna" shows the icon and enables save.
                    if (s.length() == 0 || s.toString().equals(user.getUserName())) {
                        deleteButton.setVisibility(View.GONE);
                        saveButton.setEnabled(false);
                        saveButton.setTextColor(getResources().getColor(R.color.save_btn_clicked));
                    } else {
                        deleteButton.setVisibility(View.VISIBLE);
                        saveButton.setEnabled(true);
                        saveButton.setTextColor(getResources().getColor(R.color.save_button_text));
                    }
                }
            });
        } else {
            LogUtils.warn(TAG, "no user info");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonUtil.toggleKeyboard(this, editText);
    }

    @Override
    protected void onDestroy() {

        // Destroys the loader under the same id, 2111, that startUserLoader used.
        stopUserLoader();
        super.onDestroy();
    }

    private void saveUserName() {
        String s = editText.getText().toString();
        // Identical text does nothing and leaves the screen open. The comparison uses the
        // untrimmed text, while validation uses the trimmed length.
        if (validateUserName() && !s.equals(user.getUserName())) {
            user.setUserName(s);
            if (!TextUtils.isEmpty(editText.getText())) {
                // The signed parameter map is built first, and then the nickname is added to it.
                Map<String, Object> paras = CalendarApiClient.signParams(getApplicationContext(), null);
                paras.put("nickname", user.getUserName());
                CalendarApiClient.getInstance(getApplicationContext()).updateNickname(paras, new retrofit.Callback<Result<String>>() {
                    @Override
                    public void success(Result<String> result, Response response) {
                        handleSuccess(result, response);
                    }

                    public void handleSuccess(Result<String> result, Response response) {
                        SyncService.startLoginRefresh(getApplicationContext());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        LogUtils.warn(TAG, error.getMessage());
                    }
                });
            }

            // Finishes right after queueing the request, so the callback runs after the screen is
            // gone; a failure is only logged.
            finish();
        }
    }

    private void startUserLoader() {
        getLoaderManager().initLoader(2111, null, this);
    }

    /**
     * Hides the keyboard before every finish, including the early exit when there is no user.
     */
    @Override
    public void finish() {
        CommonUtil.hideKeyboard(editText);
        super.finish();
    }

    private void stopUserLoader() {
        getLoaderManager().destroyLoader(2111);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects rows whose user_id matches the id of the user passed in the intent.
        CursorLoader loader = new CursorLoader(getApplicationContext(), UserContract.Users.contentUri,
                UserContract.Users.projection, "user_id=?",
                new String[]{String.valueOf(user.getUserId())}, null);

        return loader;
    }

    /**
     * Only the first row is used. The old name is captured before restore() overwrites user, so
     * the field is rewritten only when the stored name differs. For example, intent "Ann" and
     * stored "Anne" sets the field to "Anne", and the watcher then disables save. An empty stored
     * name clears the field and shows a hint.
     */
    public void applyCursor(Loader<Cursor> loader, Cursor cursor) {
        if (cursor.moveToFirst()) {
            String lastUserName = user.getUserName();
            user.restore(cursor);
            if (TextUtils.isEmpty(user.getUserName())) {
                editText.setText("");
                editText.setHint(R.string.no_sign);
            } else if (!user.getUserName().equals(lastUserName)) {
                editText.setText(user.getUserName());
            }
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        applyCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }
}
