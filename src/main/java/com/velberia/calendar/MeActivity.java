/*
 * Runs the personal-center screen, which shows the signed-in user's name and avatar, the app
 * version, an unread-feedback badge and the chosen first day of the week, and sends each tap to
 * login, profile edit, sync, feedback, version check or sign-out. The user id comes from
 * CalendarPreference, and a CursorLoader then fills the rest of mUser from the local user table.
 * An Observer restarts that query whenever the user changes. Changing the portrait runs through
 * onActivityResult: a camera shot (8901) or a picked file (8902) is cropped into
 * mOutputPortraitUri, and the crop result (8903) is passed to processPicture. The observer and
 * loader registered in onCreate are removed in onDestroy.
 */
package com.velberia.calendar;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Maps;
import com.velberia.calendar.common.CalendarPreference;
import com.velberia.calendar.dialog.AskDialog;
import com.velberia.calendar.dialog.ImagePickDialogFragment;
import com.velberia.modle.FeedbackModel;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.model.User;
import com.velberia.calendar.model.UserObservable;
import com.velberia.calendar.provider.EventContract;
import com.velberia.calendar.service.HttpServiceProxy;
import com.velberia.calendar.utils.AnalyzeUtil;
import com.velberia.calendar.utils.AndroidAccountUtils;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.utils.DataCleanManager;
import com.velberia.calendar.utils.UiUtilities;
import com.velberia.calendar.utils.Utility;
import com.velberia.upgradelibrary.UpgradeChecker;
import com.velberia.calendar.push.MipushMessageReceiver;
import com.velberia.calendar.service.LogoutHelper;
import com.velberia.view.FeedbackHomeActivity;
import com.velberia.KSO.stat.Utils.AppDeviceInfo;
import com.velberia.mail.utils.LogUtils;
import com.velberia.upgradelibrary.utils.VersionUpgradePref;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
* 个人中心
*/
public class MeActivity extends AbstractCalendarActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Matched in onRequestPermissionsResult, where a granted first permission leads straight to
     * takePicture.
     */
    public static final int CAMERA_REQUEST_CODE = 4;
    /**
     * Request code for StartWeekdaySetActivity, whose result carries the new day under
     * "start_weekday".
     */
    public static final int REQUEST_CODE_WEEK_START_DAY = 3;
    public static final String TAG = "MeActivity";
    /**
     * Only the id is set directly; name and avatar are filled by restore in onLoadFinished. An id
     * of zero or less is treated as not signed in by every check in onClick.
     */
    private User mUser = new User();
    /**
     * Appended to the image directory in onCreate to give the file the camera writes into.
     */
    private static final String TEMP_IMAGE_NAME = "lighting_portrait_temp.jpg";
    private static final String STATE_OUTPUT_PORTRAIT_URI = "state_output_portrait_uri";
    /**
     * Full path of the camera's output file, built once in onCreate and read by takePicture and by
     * the 8901 result.
     */
    private String mTempImagePath;
    private ImageView mFeedbackRemindView;
    private View mPortraitPanel;
    private View mPortratBottomLine;
    private View mLoginPanel;
    private TextView mLoginBtn;

    private TextView mVersionInfo;
    private ImageView mRemindIcon;
    private ImageView mUserAvatar;
    private TextView mUserName;
    private Context mContext;
    /**
     * Crop destination, created fresh before each crop and read back when the 8903 result arrives.
     * It is saved in onSaveInstanceState and restored in onCreate so that the value survives if
     * the activity is recreated while the crop screen is open.
     */
    private Uri mOutputPortraitUri;
    private TextView mTitleTv;
    private ImageView mBackBtn;
    private TextView mWeekStartDayTv;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is read before any views are set up, because the not-signed-in branch below and
        // the first loader query both depend on it.
        mUser.setUserId(CalendarPreference.get(this).getUserId());
        if (savedInstanceState != null) {
            mOutputPortraitUri = savedInstanceState.getParcelable(STATE_OUTPUT_PORTRAIT_URI);
        }
        // The application context stored here is the one handed to HttpServiceProxy and used
        // inside the logout callbacks.
        mContext = getApplicationContext();
        setContentView(R.layout.activity_me);
        initToolbar();
        AnalyzeUtil.onEvent(mContext, "EVENT-VIEW_USER_CENTER-00");
        mLoginBtn = (TextView) findViewById(R.id.sign_out_btn);
        mFeedbackRemindView = (ImageView) findViewById(R.id.action_feedback_remind);
        mVersionInfo = (TextView) findViewById(R.id.action_version_info);
        mRemindIcon = (ImageView) findViewById(R.id.remind_icon);
        mUserAvatar = (ImageView) findViewById(R.id.user_avatar);
        mUserName = (TextView) findViewById(R.id.user_name);
        mPortraitPanel = findViewById(R.id.portrait_panel);
        mPortratBottomLine = findViewById(R.id.portrait_bottom_line);
        mLoginPanel = findViewById(R.id.login_panel);
        mWeekStartDayTv = (TextView) findViewById(R.id.week_start_day_tv);
        mWeekStartDayTv.setText(showStartDay());
        // 小米自启动管理,只对小米相关厂商开启
        if (!CommonUtil.isMadeByXiaomi()) {
            UiUtilities.setVisibilitySafe(this, R.id.action_auto_start_manager, View.GONE);
        }
        // The file name is concatenated directly onto whatever string getImageDir returns, so that
        // string is used unchanged as the path prefix.
        mTempImagePath = com.velberia.util.CommonUtil.getImageDir(getApplicationContext()) + TEMP_IMAGE_NAME;
        // Starts from the signed-out layout. onLoadFinished later sets these same views either
        // way, once the query returns.
        if (mUser.getUserId() <= 0) {
            mUserName.setText(R.string.no_sign);
            mPortraitPanel.setVisibility(View.GONE);
            mPortratBottomLine.setVisibility(View.GONE);
            mLoginPanel.setVisibility(View.GONE);
        }
        // Registered before the first query and removed in onDestroy, so a user change while this
        // screen is alive triggers a new query.
        UserObservable.getInstance().addObserver(mUserObserver);
        initUserLoader();
        initVersionState();
    }

    /**
     * Only reads stored state. When UpgradeChecker reports a newer version, the latest version
     * name from the upgrade preferences is shown with the remind icon; otherwise the installed
     * version name is shown and the icon hidden. The check-version tap also calls this.
     */
    private void initVersionState() {
        final AppDeviceInfo appDeviceInfo = AppDeviceInfo.getInstance(this);
        if (UpgradeChecker.hasNewVersion(this)) {
            mVersionInfo.setText(String.format(getResources().getString(R.string.find_new_version),
                    VersionUpgradePref.get(getApplicationContext()).getLatestVersionName()));
            mRemindIcon.setVisibility(View.VISIBLE);
        } else {
            mVersionInfo.setText(String.format(getResources().getString(R.string.current_version),
                    appDeviceInfo.getAppVersionName()));
            mRemindIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses a shared navigator layout: it hides the left and right buttons and turns the back
     * image into a finish() trigger.
     */
    private void initToolbar() {
        mTitleTv = (TextView) findViewById(R.id.navigator_title);
        mTitleTv.setText(R.string.user_center);
        findViewById(R.id.left_button).setVisibility(View.GONE);
        findViewById(R.id.right_button).setVisibility(View.GONE);
        mBackBtn = (ImageView) findViewById(R.id.navigator_back_image);
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeActivity.this.finish();
            }
        });
    }

    private void initUserLoader() {
        // Kick off the user query
        getLoaderManager().restartLoader(LoaderQuery.LOADER_USER, null, this);
    }

    private void destroyUserLoader() {
        getLoaderManager().destroyLoader(LoaderQuery.LOADER_USER);
    }

    /**
    * 显示设置的周起始日
    */
    private String showStartDay() {
        // Any preference value other than 0 or 1 leaves the result empty; for example, 2 shows a
        // blank label.
        String startDay = "";
        if (CalendarPreference.get(this).getCalendarWeekStartDay() == 0) {
            startDay = getString(R.string.set_sunday);
        } else if (CalendarPreference.get(this).getCalendarWeekStartDay() == 1) {
            startDay = getString(R.string.set_monday);
        }
        return startDay;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. A cancelled result skips every case and also the
        // super call.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_WEEK_START_DAY:
                    if (null != data) {
                        // A missing extra defaults to 0, so it shows the Sunday label.
                        int code = data.getIntExtra("start_weekday", 0);
                        // 根据返回的周起始日代码,适配显示
                        if (code == 0) {
                            mWeekStartDayTv.setText(getString(R.string.set_sunday));
                        } else if (code == 1) {
                            mWeekStartDayTv.setText(getString(R.string.set_monday));
                        }
                    } else {
                        // Returning here skips the super.onActivityResult call at the end.
                        return;
                    }
                    break;
                case 8901:
                    // The camera wrote its image to mTempImagePath, which takePicture passed as
                    // EXTRA_OUTPUT. The returned path is what gets cropped into a newly created
                    // output URI.
                    String filePath = com.velberia.util.CommonUtil.saveImageToDir(getApplicationContext(), mTempImagePath);
                    mOutputPortraitUri =  com.velberia.util.CommonUtil.createImageUri(this);
                    com.velberia.util.CommonUtil.cropImage(Uri.fromFile(new File(filePath)), mOutputPortraitUri
                            ,this, null);
                    break;
                case 8902:
                    if (null != data) {
                        // Only the first selected path is cropped and any others are ignored. An
                        // empty list does nothing.
                        final List<String> files = data.getStringArrayListExtra("selectedFiles");
                        if (!files.isEmpty()) {
                            mOutputPortraitUri =  com.velberia.util.CommonUtil.createImageUri(this);
                            com.velberia.util.CommonUtil.cropImage(Uri.fromFile(new File(files.get(0)))
                                    , mOutputPortraitUri,this, null);
                        }
                    } else {
                        return;
                    }
                    break;
                case 8903:
                    // Wraps the cropped file's path in the same "selectedFiles" list shape that
                    // the 8902 case reads, then hands it to processPicture. This depends on
                    // mOutputPortraitUri having been set by an earlier crop or restored from saved
                    // state.
                    Intent intent = new Intent();
                    ArrayList<String> files = new ArrayList<String>(1);
                    files.add(mOutputPortraitUri.getPath());
                    intent.putStringArrayListExtra("selectedFiles", files);
                    CommonUtil.processPicture(this, intent);
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_OUTPUT_PORTRAIT_URI, mOutputPortraitUri);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the badge is refreshed after returning from the feedback
        // screen.
        FeedbackModel.getInstance(getApplicationContext()).loadMessages(getApplicationContext(), new FeedbackModel.LoadCallback() {
            @Override
            public void onLoaded(final boolean hasUnReadFeedback) {
                // The view changes are posted to the UI thread rather than made directly inside
                // the load callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (hasUnReadFeedback) {
                            mFeedbackRemindView.setVisibility(View.VISIBLE);
                        }
                        else {
                            // INVISIBLE keeps the badge's space in the layout, so the row does not
                            // shift when the badge toggles.
                            mFeedbackRemindView.setVisibility(View.INVISIBLE);
                        }
                    }
                });          
            }
        });
    }
    

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the user loader, unregisters the observer so the singleton UserObservable no
        // longer points at this finished activity, and cleans up the upgrade checker.
        destroyUserLoader();
        UserObservable.getInstance().deleteObserver(mUserObserver);
        UpgradeChecker.cleanUp(this);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // A signed-out user is sent to login; a signed-in user gets the image pick dialog
                // that begins the portrait change.
                case R.id.portrait_panel:
                    if (mUser.getUserId() <= 0) {
                        LoginActivity.start(this);
                    } else {
                        ImagePickDialogFragment dialogFragment = new ImagePickDialogFragment();
                        dialogFragment.show(getFragmentManager()
                                ,"ImagePickDialogFragment");
                    }
                    break;
                case R.id.user_avatar:
                    //预览大图
                    if (mUser.getUserId() <= 0) {
                        LoginActivity.start(this);
                        return;
                    }
                    // Shows the full-size avatar from mUser's stored avatar value, anchored on the
                    // avatar view.
                    CommonUtil.openPicture(this, mUserAvatar, mUser.getUserAvatar());
                    break;
                case R.id.name_panel:
                case R.id.user_name:
                    // The network is checked before the login state, so an offline signed-out user
                    // sees the network toast rather than the login screen.
                    if (!Utility.isNetworkAvailable(getApplicationContext())) {
                        Utility.showToast(getApplicationContext(), R.string.network_unavailable);
                    } else {
                        if (mUser.getUserId() <= 0) {
                            LoginActivity.start(this);
                            return;
                        }
                        Intent intent = new Intent(this, EditUserActivity.class);
                        // The whole mUser object is passed as the extra, carrying whatever restore
                        // last loaded.
                        intent.putExtra("extra_user_name", mUser);
                        startActivity(intent);
                    }
                    break;
                case R.id.sync_btn:
                    // Starts the account sync, shows a toast and finishes this screen, but only
                    // when loginCheck passes.
                    if (CommonUtil.loginCheck(this)) {
                        AndroidAccountUtils.TriggerSync(this);
                        Utility.showToast(getApplicationContext(), R.string.syncing);
                        finish();
                    }
                    break;
                case R.id.action_week_start_set:
                    startWeekStartDaySetActivity();
                    break;
                case R.id.action_auto_start_manager_btn:
                    CommonUtil.startAutoStartActivity(this);
                    break;
                case R.id.action_feedback:
                    if (!Utility.isNetworkAvailable(getApplicationContext())) {
                        Utility.showToast(getApplicationContext(), R.string.network_unavailable);
                    } else {
                        FeedbackHomeActivity.startFeedback(this);
                    }
                    break;
                case R.id.action_check_version:
                    if (!Utility.isNetworkAvailable(getApplicationContext())) {
                        Utility.showToast(getApplicationContext(), R.string.network_unavailable);
                    } else {
                        // No network call happens here. The text is rebuilt from whatever upgrade
                        // state is already stored.
                        initVersionState();
                    }
                    break;
                case R.id.sign_out_btn:
                    if (mUser.getUserId() <= 0) {
                        LoginActivity.start(this);
                        return;
                    }
                    // Sign-out runs only after the user confirms with the dialog's yes button; no
                    // just dismisses.
                    if (CommonUtil.loginCheck(this)) {
                        final AskDialog dialog = new AskDialog(this);
                        dialog.setNoButtonListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setYseButtonListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                doSignout();
                            }
                        });
                        dialog.show();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private void startWeekStartDaySetActivity() {
        final Intent intent = new Intent(this, StartWeekdaySetActivity.class);
        startActivityForResult(intent, REQUEST_CODE_WEEK_START_DAY);
    }

    private void doSignout() {
        // The user id is sent under the "wps_sid" key. On failure only a toast is shown and no
        // local state changes.
        final Map<String, Object> params = Maps.newHashMap();
        params.put("wps_sid", mUser.getUserId());
        final HttpServiceProxy instance = HttpServiceProxy.getInstance(mContext);
        instance.logout(params, new retrofit.Callback<Result<String>>() {
            @Override
            public void success(Result<String> stringResult, Response response) {
                MobclickAgent.onProfileSignOff();
                // Local cleanup runs only after the server confirms logout: app data is cleared,
                // push is unregistered, the stored server id is set to null and LogoutHelper gets
                // the old id.
                DataCleanManager.cleanApplicationData(mContext);
                mLoginBtn.setText(R.string.sign_in);
                Utility.showToast(mContext, getString(R.string.success_to_logout));
                MipushMessageReceiver.unregisterMipush(getApplicationContext());
                CalendarPreference.get(getApplicationContext()).setLatestUserServerID(null);
                // Uses mUser's id before anything resets it; the observer later reloads the id
                // from preferences.
                LogoutHelper.logout(MeActivity.this, null, String.valueOf(mUser.getUserId()), false);
                //更改监听
                UserObservable.getInstance().notifyObservers();
            }

            @Override
            public void failure(RetrofitError error) {
                Utility.showToast(mContext, getString(R.string.failed_to_logout));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request is handled, and only the first permission's result is examined.
        if (requestCode == CAMERA_REQUEST_CODE) {
            // empty results mean the request was cancelled
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            } else if (permissions.length > 0) {
                LogUtils.e(TAG, "permission " + permissions[0] + " has been denied");
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including the back button and the sync tap, so leaving this screen
        // always uses the push-left animation.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void takePicture() {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(mTempImagePath);
        // Creates the file if it is missing. An IOException is only printed, and the camera is
        // still launched with the same URI.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Uri imageUri = Uri.fromFile(file);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // The result arrives in onActivityResult as case 8901, where it is saved and cropped.
        startActivityForResult(camera, 8901);
    }

    /**
    * Observer for User, to update avatar urls
    */
    Observer mUserObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            LogUtils.w(TAG, "user is changed!");
            // update user info
            Utility.getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    mUser.setUserId(CalendarPreference.get(getApplicationContext())
                            .getUserId());
                    initUserLoader();
                }
            });
        }
    };

    private class LoaderQuery {
        /**
         * Identifies the single loader that is restarted and destroyed by the two helper methods
         * above.
         */
        static final int LOADER_USER = 2111;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects user-table rows whose user_id equals the current mUser id as a string. With an
        // id of 0 the query still runs, and an empty cursor falls into the no-user branch of
        // onLoadFinished.
        return new CursorLoader(getApplicationContext()
                , EventContract.User.CONTENT_URI , EventContract.User.CONTENT_PROJECTION
                , "user_id=?", new String[]{mUser.getUserId() + ""}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the first row is used.
        if (data.moveToFirst()) {
            // The previous avatar is captured before restore overwrites it, so the image is
            // reloaded only when the URL changes. An empty avatar shows the default drawable
            // instead.
            String avator = mUser.getUserAvatar();
            mUser.getUserName();
            mUser.restore(data);
            if (TextUtils.isEmpty(mUser.getUserAvatar())) {
                mUserAvatar.setImageResource(R.drawable.default_avatar);
            } else if (!mUser.getUserAvatar().equals(avator)) {
                ImageLoader.getInstance().displayImage(mUser.getUserAvatar(), mUserAvatar,
                        CommonUtil.getAvatarDisplayOptions());
            }
            mUserAvatar.setVisibility(View.VISIBLE);
            mUserName.setText(mUser.getUserName());
            mPortraitPanel.setVisibility(View.VISIBLE);
            mPortratBottomLine.setVisibility(View.VISIBLE);
            mLoginPanel.setVisibility(View.VISIBLE);
            // Even with a row found, the button text still follows the restored id: a positive id
            // shows sign-out, otherwise sign-in.
            mLoginBtn.setText(mUser.getUserId() > 0 ? R.string.sign_out : R.string.sign_in);
        } else {
            // 无用户登录
            mUser.setUserId(0);
            mLoginBtn.setText(R.string.sign_in);
            mUserName.setText(R.string.no_sign);
            mPortraitPanel.setVisibility(View.GONE);
            mPortratBottomLine.setVisibility(View.GONE);
            mLoginPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
