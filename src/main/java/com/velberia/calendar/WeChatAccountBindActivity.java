/*
 * Lets the user pick one of several offered accounts to finish a ticket-based login. The ticket
 * and the choice list arrive as intent extras from the static start helper, and the screen closes
 * at once when there is no choice list. Tapping a row makes it selectedChoice and enables the
 * confirm button, which sends the ticket, the chosen user code and the delete checkbox state. Each
 * row's bind link sends the ticket and that row's user code. A valid response to either request
 * leads to loginWithConfirm, which stores the new user, starts syncs, notifies observers and
 * closes the screen.
 */
package com.velberia.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bugtags.library.Bugtags;
import com.google.common.base.Strings;
import com.velberia.calendar.provider.CalendarContract2.CalendarColumns2;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.model.UserObservable;
import com.velberia.calendar.model.WeChatLoginConfirm;
import com.velberia.calendar.model.WeChatLoginResponse;
import com.velberia.calendar.model.WeChatSelectAccountRequest;
import com.velberia.calendar.push.MipushMessageReceiver;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.calendar.service.CalendarException;
import com.velberia.calendar.service.LogoutHelper;
import com.velberia.calendar.service.SyncService;
import com.velberia.calendar.utils.AccountUtils;
import com.velberia.log.LogUtils;
import com.velberia.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WeChatAccountBindActivity extends StatusBarActivity {

    private ListView accountList;
    private TextView titleView;
    private ImageView backImage;
    private TextView confirmButton;

    /**
     * Parcelable list from the intent; it also backs the adapter, so row positions index into it.
     */
    private ArrayList<WeChatLoginResponse.Choice> choices;

    /**
     * Read from the intent and sent back unchanged with every selection request.
     */
    private String ticket;

    /**
     * Null until a row is tapped; while it is null, confirm stays disabled and no row shows as
     * checked.
     */
    private WeChatLoginResponse.Choice selectedChoice;

    private CheckBox deleteCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            ticket = intent.getStringExtra("extra_ticket");
            choices = intent.getParcelableArrayListExtra("extra_choices");
        }
        // Only a null list ends the screen early; finish plus return skips setContentView, so none
        // of the view fields is set.
        if (choices == null) {
            LogUtils.warn("WeChatAccountBindActivity", "Invalid choice");
            finish();
            return;
        }

        setContentView(R.layout.activity_we_chat_account_bind);

        findViewById(R.id.right_button).setVisibility(View.GONE);
        findViewById(R.id.left_button).setVisibility(View.GONE);

        backImage = (ImageView) findViewById(R.id.navigator_back_image);
        backImage.setVisibility(View.VISIBLE);

        titleView = (TextView) findViewById(R.id.navigator_title);
        titleView.setText(R.string.tile_of_wechat_account);

        accountList = (ListView) findViewById(R.id.list_view);
        deleteCheckBox = (CheckBox) findViewById(R.id.delete);
        confirmButton = (TextView) findViewById(R.id.ok);
        // Only a row tap in the adapter enables it again, and the click handler also checks
        // selectedChoice for null.
        confirmButton.setEnabled(false);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedChoice != null) {
                    WeChatSelectAccountRequest request = new WeChatSelectAccountRequest();
                    request.setTicket(ticket);
                    request.setUserId(selectedChoice.getUserCode());
                    request.setDelete(deleteCheckBox.isChecked());
                    // Retrofit calls back on completion; the null second argument is passed as is.
                    CalendarApiClient.getInstance(getApplicationContext()).selectAccountAndLogin(request, null, new Callback<Result<WeChatLoginConfirm>>() {
                        @Override
                        public void success(Result<WeChatLoginConfirm> weChatLoginConfirmResult, Response response) {
                            handleSelectResult(weChatLoginConfirmResult, response);
                        }

                        private void handleSelectResult(Result<WeChatLoginConfirm> result, Response response) {
                            try {
                                // isResponseValid can throw CalendarException, which is only
                                // printed; an invalid result is only logged, so the screen stays
                                // open for another try.
                                boolean valid = com.velberia.calendar.model.Response.isResponseValid(result);
                                if (!valid) {
                                    LogUtils.warn("WeChatAccountBindActivity", "select user and login failed!");
                                } else {
                                    WeChatLoginConfirm confirm = result.getData();
                                    loginWithConfirm(confirm);
                                }
                            } catch (CalendarException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Transport and conversion errors are only logged; no message is shown
                            // and the selection stays.
                            LogUtils.warn("WeChatAccountBindActivity", error.getMessage());
                        }
                    });
                }
            }
        });
        ChoiceAdapter adapter = new ChoiceAdapter(this, R.layout.layout_item_choice, choices);
        accountList.setAdapter(adapter);
    }

    private void loginWithConfirm(WeChatLoginConfirm confirm) {
        // A valid response with null data ends here with only a log line.
        if (confirm == null) {
            LogUtils.warn("WeChatAccountBindActivity", "invalid login data!");
        } else {
            // WeChatLoginOrWPSBindActivity.handleLoginResult runs the same steps for a type 0
            // response, except that there the observers are notified before the toast and the
            // content insert.
            SyncService.startSyncAll(getApplication());
            WpsCalendarPrefs.getInstance(getApplication()).setLatestUserServerId(confirm.getUserId());
            WpsCalendarPrefs.getInstance(getApplication()).setLatestUserToken(confirm.getToken());
            Bugtags.setUserData("userId", confirm.getUserId());
            LogoutHelper.logout(WeChatAccountBindActivity.this, confirm.getUserId(), null, false);
            AccountUtils.requestForcedSync(getApplication());

            AppUtils.showToast(getApplicationContext(), R.string.login_successfully);
            // Inserts with null ContentValues; the provider behind contentUri decides what this
            // does.
            getContentResolver().insert(CalendarColumns2.contentUri, null);
            UserObservable.getInstance().notifyObservers();
            MipushMessageReceiver.registerMipush(getApplicationContext());
            finish();
        }
    }

    /**
     * Holds a row's three views in the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        ImageView checkImage;
        TextView nameView;
        TextView bindView;
    }

    private class ChoiceAdapter extends ArrayAdapter<WeChatLoginResponse.Choice> {

        public ChoiceAdapter(Context context, int resource, List<WeChatLoginResponse.Choice> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row is inflated only when convertView is null; otherwise
            // the holder is read back from its tag.
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so the row root's layout parameters from XML are
                // not applied.
                convertView = layoutInflater.inflate(R.layout.layout_item_choice, null);
                viewHolder.checkImage = (ImageView)convertView.findViewById(R.id.check);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.account_name);
                viewHolder.bindView = (TextView) convertView.findViewById(R.id.bind_with_wps_account);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final WeChatLoginResponse.Choice item = getItem(position);
            // The label depends only on the wps id: null or 0 gives the use_wechat_data string,
            // and any other value gives use_wps_data.
            viewHolder.nameView.setText(item.getWpsId() == null || item.getWpsId() == 0 ?
                    getString(R.string.use_wechat_data) : getString(R.string.use_wps_data));
            // The listener is set on every bind, including recycled rows, so it always uses the
            // current position.
            viewHolder.bindView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WeChatSelectAccountRequest request = new WeChatSelectAccountRequest();
                    request.setTicket(ticket);
                    // Reads choices by position, the same list the adapter holds; this request
                    // sets only the ticket and the user id.
                    request.setUserId(choices.get(position).getUserCode());
                    CalendarApiClient.getInstance(getApplicationContext()).selectAccountAndLogin(request, null, new Callback<Result<WeChatLoginConfirm>>() {

                        @Override
                        public void success(Result<WeChatLoginConfirm> weChatLoginConfirmResult, Response response) {
                            handleSelectResult(weChatLoginConfirmResult, response);
                        }

                        private void handleSelectResult(Result<WeChatLoginConfirm> result, Response response) {
                            try {
                                boolean valid = com.velberia.calendar.model.Response.isResponseValid(result);
                                if (!valid) {
                                    LogUtils.warn("WeChatAccountBindActivity", "select user and login failed!");
                                } else {
                                    WeChatLoginConfirm confirm = result.getData();
                                    loginWithConfirm(confirm);
                                }
                            } catch (CalendarException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            LogUtils.warn("WeChatAccountBindActivity", error.getMessage());
                        }
                    });
                }
            });
            // Compares user codes with a null item code treated as "": e.g. item "a" against
            // selected "a" shows checkbox_pressed, and anything else shows checkbox_default.
            if (selectedChoice != null) {
                if (!Strings.nullToEmpty(item.getUserCode()).equals(selectedChoice.getUserCode())) {
                    viewHolder.checkImage.setImageResource(R.drawable.checkbox_default);
                } else {
                    viewHolder.checkImage.setImageResource(R.drawable.checkbox_pressed);
                }
            } else {
                viewHolder.checkImage.setImageResource(R.drawable.checkbox_default);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the tapped item, redraws all rows so only the matching code shows as
                    // checked, and enables confirm.
                    selectedChoice = item;
                    notifyDataSetChanged();
                    confirmButton.setEnabled(true);
                }
            });
            return convertView;
        }
    }

    /**
     * WeChatLoginOrWPSBindActivity calls this for a type 2 login response; the choices go in as a
     * parcelable list under "extra_choices".
     */
    public static void start(Context context, String ticket, ArrayList<WeChatLoginResponse.Choice> choices) {
        Intent intent = new Intent(context, WeChatAccountBindActivity.class);
        intent.putExtra("extra_ticket", ticket);
        intent.putParcelableArrayListExtra("extra_choices", choices);
        context.startActivity(intent);
    }

}
