/*
 * Shows and edits the signed-in user's profile: the nickname field, the avatar, a copyable user id
 * and the Google calendar bind state, plus rows for changing the portrait and logging out. The
 * User comes from the "extra_user_name" intent extra, or stays an empty User when that extra is
 * absent. A portrait change goes through onActivityResult in two steps. First, a camera result
 * (request 8) or a picked file (request 9) is cropped into tempPortraitUri. Then the crop result
 * (request 8903) is uploaded by uploadAvatar. Leaving by the back key or the toolbar runs
 * saveUserName first, and logout goes through a confirm dialog and then logOut.
 */
package com.android.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.common.collect.Maps;
import com.velberia.analytics.Analytics;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.analytics.CalendarEvents;
import com.velberia.calendar.BindGoogleCalendarActivity;
import com.velberia.calendar.GoogleCalendarDetail;
import com.velberia.calendar.R;
import com.velberia.calendar.AccountPermissionActivity;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.dialog.BottomActionDialog;
import com.velberia.calendar.dialog.ImagePickDialogFragment;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.model.User;
import com.velberia.calendar.model.UserObservable;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.calendar.service.CalendarException;
import com.velberia.calendar.service.LogoutHelper;
import com.velberia.calendar.service.SyncService;
import com.velberia.calendar.utils.CacheUtils;
import com.velberia.calendar.widget.RoundRectImageView;
import com.velberia.calendar.wxapi.WXEntryActivity;
import com.velberia.crypto.FileUriUtils;
import com.velberia.crypto.StringUtils2;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.log.LogUtils;
import com.velberia.util.AppUtils;
import com.velberia.util.CommonUtil;
import com.velberia.calendar.utils.ActivityHelper;
import com.velberia.util.ViewUtils;
import com.velberia.util2.TextViewUtils;
import com.android.calendar.utils.PermissionHelper;
import com.sdk.session.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PersonalDetailActivity extends AccountPermissionActivity implements View.OnClickListener {

    private RoundRectImageView avatarImage;

    private EditText nickNameEdit;

    /**
     * Built in showAccountExplanation under the app image directory. For request 8 it is passed to
     * CommonUtil.saveImageToDir, whose returned path becomes the crop source.
     */
    private String tempPortraitPath;

    /**
     * The crop target, created before each crop starts and read back when request 8903 arrives. It
     * is written to the saved instance state so it survives the activity being recreated while the
     * crop screen is in front.
     */
    private Uri tempPortraitUri;

    /**
     * Starts as an empty User, so the view setup has an object to read when the intent carries no
     * user.
     */
    private User user = new User();

    private TextView googleBindText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the crop target first, so a crop result delivered after recreation still finds
        // it.
        if (savedInstanceState != null) {
            tempPortraitUri = savedInstanceState.getParcelable("temp_portrait_uri");
        }
        setContentView(R.layout.activity_personal_detail);
        showAccountExplanation();

        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("temp_portrait_uri", tempPortraitUri);
    }

    /**
     * Prepares the temporary portrait path and loads the user from the intent. It must run before
     * initViews, which reads user.
     */
    private void showAccountExplanation() {
        tempPortraitPath = (CommonUtil.getImageDir(getApplicationContext()))
                + "lighting_portrait_temp.jpg";
        if (getIntent().hasExtra("extra_user_name")) {
            user = getIntent().getParcelableExtra("extra_user_name");
        }

    }

    private void initViews() {


        googleBindText = (TextView)this.findViewById(R.id.google_calendar_bind_text);

        nickNameEdit = (EditText) this.findViewById(R.id.nick_name_id);
        avatarImage = (RoundRectImageView) this.findViewById(R.id.user_avatar);
        final TextView userIdTextView = (TextView)findViewById(R.id.user_id_text);
        if (user != null) {
            // String.valueOf of the numeric id. The span makes the whole id clickable, and a tap
            // copies it to the clipboard.
            final String userId = String.valueOf(user.getUserId());
            if (StringUtils2.isBlank(userId)) {
                return;
            }
            TextViewUtils.setClickableText(userId, userId, new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    TextViewUtils.copyToClipboard(PersonalDetailActivity.this, userId);
                }
            },userIdTextView);
        }
        // All three rows share this activity's onClick, which branches on the view id.
        ViewUtils.bindClickListener(this, R.id.bind_google_calendar_linear, this);
        ViewUtils.bindClickListener(this, R.id.portrait_linear_id, this);
        ViewUtils.bindClickListener(this, R.id.log_out_id, this);


        nickNameEdit.setText(user.getUserName());
        ImageLoader.getInstance().displayImage(user.getUserAvatar(), avatarImage, CommonUtil
                .getDefaultAvatarOptions());

        // Returns true for every editor action, so the field consumes it. Only the done action
        // also hides the soft keyboard; the nickname itself is saved later, on back.
        nickNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        InputMethodManager imm = (InputMethodManager) PersonalDetailActivity.this
                                .getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nickNameEdit.getWindowToken(), 0);
                        break;
                }
                return true;
            }
        });


        initToolbar();



    }

    private void initToolbar() {
        Toolbar mToolbar_common = (Toolbar) findViewById(R.id.new_toolbar);
        mToolbar_common.setTitle("个人中心");
        this.setSupportActionBar(mToolbar_common);
        // Sends the toolbar's navigation click through onBackPressed, so the nickname is saved the
        // same way as with the back key.
        mToolbar_common.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onBackPressed();
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume because the bind and detail screens opened from onClick can change
        // this setting. The cast expects the setting to be stored as a Boolean.
        Boolean isBind = (Boolean) CalendarApplication.getInstance().getSetting("google_calendar_is_bind");
        if (isBind) {
            googleBindText.setText(R.string.google_bind);
        } else {
            googleBindText.setText(R.string.google_unbind);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Every click first checks for a signed-in user. With a stored id of 0 or less, the login
        // screen opens, an analytics event is sent and no row action runs.
        long userId = WpsCalendarPrefs.getInstance(getApplication()).getLatestUserIdLong();
        if (userId <= 0) {
            WXEntryActivity.startLogin(this);
            AnalyticsSender.sendEvent(getApplicationContext(), CalendarEvents.CalendarDrawEvents.drawEvent00);
            return;
        }

        switch (v.getId()) {

            // 设置发光肖像
            case R.id.portrait_linear_id:
                ImagePickDialogFragment imagePickDialog = new ImagePickDialogFragment();
                imagePickDialog
                        .show(getFragmentManager(), "ImagePickDialogFragment");
                break;

            // 绑定谷歌日历
            case R.id.bind_google_calendar_linear:
                // A bound account opens the detail screen and an unbound one opens the bind
                // screen. The same setting drives the label set in onResume.
                Boolean isBind = (Boolean) CalendarApplication.getInstance().getSetting("google_calendar_is_bind");
                if (isBind) {
                    startActivity(new Intent(this, GoogleCalendarDetail.class));
                } else {
                    startActivity(new Intent(this, BindGoogleCalendarActivity.class));
                }
                break;

            // 退出登录
            case R.id.log_out_id:
                // 点击退出按钮
				if (PermissionHelper.getInstance().requestPermissions(PersonalDetailActivity.this, 5, Manifest.permission.GET_ACCOUNTS) != 1) {
					LogUtils.warn("PersonalDetailActivity", "permission deny!");
					break;
				}
                // Reached only when requestPermissions returned 1 for GET_ACCOUNTS; any other
                // result logs and leaves the switch.
                Analytics.sendEvent(getApplication(), "EVENT-VIEW_USER_CENTER-04");
                // Reads the id again before the logout checks. A session rejected by
                // ensureLoggedIn or a missing network ends with a toast. Only after both checks
                // pass is the confirm dialog built; its confirm button dismisses it and calls
                // logOut.
                userId = WpsCalendarPrefs.getInstance(getApplication()).getLatestUserIdLong();
                if (userId > 0) {
                    if (!WpsCalendarPrefs.ensureLoggedIn(getApplicationContext())) {
                        AppUtils.showToast(getApplicationContext(),
                                getString(R.string.failed_to_logout));
                        return ;
                    }
                    if (!AppUtils.isNetworkAvailable(this)) {
                        AppUtils.showToast(this, R.string.network_unavailable);
                        return ;
                    }
                    final BottomActionDialog dialog = new BottomActionDialog(this);
                    dialog.setup();
                    dialog.setTitle(getResources().getString(R.string.confirm_exit));
                    dialog.setCancelListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setConfirmListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            logOut();
                        }
                    });
                    dialog.show();
                } else {
                    AppUtils.showToast(getApplicationContext(),
                            getString(R.string.failed_to_logout));
                }
                break;

            default:
                break;
        }
    }


    // 收集返回的路径并进行图片裁剪
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only results marked RESULT_OK; any other result code is ignored and not passed
        // to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                // 拍摄照片
                case 8:
                    // If saveImageToDir returns a path, that file is cropped into a freshly
                    // created tempPortraitUri; a null path skips the crop.
                    String capturePath = CommonUtil.saveImageToDir(
                            getApplicationContext(), tempPortraitPath);
                    if (capturePath != null) {
                        tempPortraitUri = CommonUtil.createImageUri(this);
                        CommonUtil.cropImage(FileUriUtils.getFileUri(this, new File(capturePath)),
                                FileUriUtils.getFileUri(this, new File(tempPortraitUri.getPath())), this, null);
                    }
                    break;

                // 选取相册
                case 9:
                    // Uses the first path of the "selectedFiles" list as the crop source. With no
                    // data, the method returns here without calling the superclass.
                    if (data != null) {
                        List<String> pics = data
                                .getStringArrayListExtra("selectedFiles");
                        if (!pics.isEmpty()) {
                            tempPortraitUri = CommonUtil.createImageUri(this);
                            CommonUtil.cropImage(FileUriUtils.getFileUri(this, new File(pics.get(0))),
                                    FileUriUtils.getFileUri(this, new File(tempPortraitUri.getPath())), this, null);
                        }
                        break;
                    }
                    return;

                // 裁剪肖像
                case 8903:
                    // Wraps the crop output path in a one-entry "selectedFiles" list, so
                    // uploadAvatar reads it the same way as a picked image.
                    Intent selectedData = new Intent();
                    ArrayList<String> imgPaths = new ArrayList<String>(1);
                    imgPaths.add(tempPortraitUri.getPath());
                    selectedData
                            .putStringArrayListExtra("selectedFiles", imgPaths);
                    uploadAvatar(this, selectedData);
                    break;

                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Uploads the first path in the intent's "selectedFiles" list. A null context or intent, a
     * missing or empty list, an empty path or a file that does not exist each end the call before
     * any request.
     */
    public void uploadAvatar(final Context context, Intent data) {
        if (context == null || data == null) {
            LogUtils.warn("PersonalDetailActivity", "context or data is null");
            return;
        }
        Map<String, Object> paramsMap = Maps.newHashMap();
        // 获取选择的图片（仅一张）
        List<String> selectedFiles = data
                .getStringArrayListExtra("selectedFiles");
        if (selectedFiles == null || selectedFiles.isEmpty()) {
            return;
        }
        String filePath = selectedFiles.get(0);
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            return;
        }

        // 获取图片宽高
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills in the image width and height and
        // builds no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(filePath).getAbsolutePath(), options);
        int imgHeight = options.outHeight;
        int imgWidth = options.outWidth;

        // The map is signed first, and the measured height and width plus x and y of 0 are then
        // added to the map that signParams returns.
        paramsMap = CalendarApiClient.signParams(context, paramsMap);
        paramsMap.put("height", imgHeight);
        paramsMap.put("width", imgWidth);
        paramsMap.put("x", 0);
        paramsMap.put("y", 0);

        /*
         * 上传发光头像
         */
        CalendarApiClient.getInstance(context).uploadAvatar(paramsMap, filePath,
                new Callback<Result<User>>() {
                    // An invalid result returns silently, while a CalendarException is passed with
                    // its error code to Response.doError. A valid result updates the stored user
                    // that matches the latest server id and shows the new avatar.
                    public void handleAvatarUploaded(Result<User> result, Response response) {
                        try {
                            if (!com.velberia.calendar.model.Response.isResponseValid(result)) {
                                return;
                            }
                        } catch (CalendarException e) {
                            com.velberia.calendar.model.Response.doError(context, e.getErrorCode());
                            e.printStackTrace();
                            return;
                        }
                        // A server id that does not parse as a long skips the update but still
                        // logs the response. A user missing from local storage returns before the
                        // log.
                        try {
                            long userId = Long.parseLong(
                                    WpsCalendarPrefs.getInstance(context).getLatestUserServerId());
                            User one = User.restoreContentWithServerId(context, userId);
                            if (one == null) {
                                return;
                            }
                            one.setUserAvatar(result.getData().getUserAvatar());
                            one.saveOrUpdate(context, one.toContentValues());
                            ImageLoader.getInstance().displayImage(result.getData().getUserAvatar(),
                                    avatarImage, CommonUtil.getDefaultAvatarOptions());
                        } catch (NumberFormatException e) {
                            // 用户id不合法
                        }
                        LogUtils.warn("PersonalDetailActivity", response.toString());
                    }

                    @Override
                    public void success(Result<User> result, Response response) {
                        handleAvatarUploaded(result, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        LogUtils.warn("PersonalDetailActivity", error.getMessage());
                    }
                });
    }

    /**
     * 退出登录
     */
    private void logOut() {
        // Checks the network again at confirm time. When offline, nothing is sent and no progress
        // dialog appears.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(this, R.string.network_unavailable);
            return;
        }

        ActivityHelper.showProgressDialog(this,
                getResources().getString(R.string.sign_out_now), false);

        Map<String, Object> paramsMap = Maps.newHashMap();
        // The server request carries the user's id under the "wps_sid" key.
        paramsMap.put("wps_sid", user.getUserId());

        CalendarApiClient.getInstance(getApplicationContext()).logout(
                paramsMap, new Callback<Result<String> >() {

                    // Runs on any successful call, whatever the result holds. The session is
                    // cleared first. Then the visible flag of rows with isPrimary=1 is read before
                    // caches, the account, the stored server id and the settings are wiped, and
                    // that flag goes to LogoutHelper.
                    public void handleLogoutResult(Result<String> result, Response response) {
                        SessionManager.clearSession();
                        boolean primaryGroupVisible = true;
                        Cursor cursor = getContentResolver().query(  CalendarContract2.CalendarColumns.contentUri,
                                new String[]{"visible"},
                                "isPrimary=1",
                                null, null);
                        if (cursor != null) {
                            try {
                                // With several primary rows, the last one read decides the flag;
                                // with none, it stays true.
                                while (cursor.moveToNext()) {
                                    int isVisible = cursor.getInt(cursor.getColumnIndexOrThrow("visible"));
                                    primaryGroupVisible = isVisible == 1;
                                }
                            } finally {
                                if (cursor != null && !cursor.isClosed()) {
                                    cursor.close();
                                }
                            }
                        }


                        CacheUtils.clearAllCaches(PersonalDetailActivity.this .getApplicationContext());
                        SyncService.switchAccount(getApplicationContext(),"");
                        WpsCalendarPrefs.getInstance(getApplicationContext()).setLatestUserServerId((String)null);
                        CalendarApplication.getInstance().clearSettings();
                        LogoutHelper.logout(PersonalDetailActivity.this, null, String.valueOf(user.getUserId()), primaryGroupVisible);
                        // 发布 用户被注销或者注册的通告
                        UserObservable.getInstance().notifyObservers();
                        // Observers have already been told after local state was cleared; only
                        // then is the progress dialog closed and the activity finished.
                        ActivityHelper.dismissDialog();
                        AppUtils.showToast(getApplicationContext(),
                                getString(R.string.success_to_logout));
                        finish();
                    }

                    @Override
                    public void success(Result<String> result, Response response) {
                        handleLogoutResult(result, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failed request only closes the progress dialog and shows a toast; no
                        // local state is cleared.
                        ActivityHelper.dismissDialog();
                        AppUtils.showToast(getApplicationContext(),
                                getString(R.string.failed_to_logout));
                    }
                });
    }

    /**
     * 保存设置用户名
     */
    private void saveUserName() {
        // Acts only when checkUserName passes and the text differs from the current name. The new
        // name is stored on user at once and sent to the server, and the activity finishes without
        // waiting for the reply.
        String USERName = nickNameEdit.getText().toString();
        if (checkUserName() && !USERName.equals(user.getUserName())) {
            user.setUserName(USERName);
            if (!TextUtils.isEmpty(nickNameEdit.getText())) {
                Map<String, Object> map = CalendarApiClient.signParams(getApplicationContext(), null);
                map.put("nickname", user.getUserName());
                // A successful update starts the SyncService login refresh; a failure is only
                // logged.
                CalendarApiClient.getInstance(getApplicationContext()).updateNickname(map, new Callback<Result<String>>() {

                    public void handleNicknameUpdated(Result<String> result, Response response) {
                      SyncService.startLoginRefresh(getApplicationContext());
                    }

                    @Override
                    public void success(Result<String> result, Response response) {
                        handleNicknameUpdated(result, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        LogUtils.warn("PersonalDetailActivity", error.getMessage());
                    }
                });
            }
            finish();
        }
    }

    /**
     * 检测用户名是否合法 不合法提示信息
     */
    private boolean checkUserName() {
        // Example: "  Ann  " trims to length 3 and passes. An empty or all-space entry, or one
        // over 30 characters, shows a toast and fails. With no signed-in user, the check fails
        // without a toast.
        long id = WpsCalendarPrefs.getInstance(getApplication()).getLatestUserIdLong();
        if (id > 0) {
            String USERName = nickNameEdit.getText().toString().trim();
            int length = USERName.length();
            if (length == 0) {
                AppUtils.showToast(getApplication(), getString(R.string.user_name_cant_be_empty));
            } else if (length > 30) {
                AppUtils.showToast(getApplication(), getString(R.string.user_name_is_too_long));
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 重写返回建方法 以保存用户名
     */
    @Override
    public void onBackPressed() {
        // saveUserName runs first, so a changed nickname is checked and sent before the activity
        // closes.
        saveUserName();
        super.onBackPressed();

    }

}
