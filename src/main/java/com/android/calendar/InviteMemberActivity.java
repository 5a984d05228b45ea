/*
 * Loads the user's contacts from the server into a list and tags each one with an invite status
 * worked out from the members passed in the intent. onCreate reads the extras, looks up the server
 * ids of the event and its calendar, builds the adapter around the shared contacts list and starts
 * the load. The server callback refills that same list in place and notifies the adapter. The
 * adapter also serves as the destroy listener, so onDestroy can tell it the screen is going, and
 * Back returns the member list as the result.
 */
package com.android.calendar;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.calendar.CalendarConstants.AttendeeInfo;
import com.google.common.collect.Maps;
import com.velberia.calendar.R;
import com.velberia.calendar.adapter.ContactAdapter;
import com.velberia.calendar.model.Contact;
import com.velberia.calendar.model.ContactResponse;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.calendar.widget.swipe.app.SwipeBaseActivity;
import com.velberia.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The event's members and the user's latest contacts, each with an invite button that asks the
 * server to invite the contact into the event (extras event_local_id, extra_members). Back hands
 * the members to the editor (extra_members).
 */
public class InviteMemberActivity extends SwipeBaseActivity {

    /** Told when the screen goes, so late server answers leave its views alone. */
    public interface ActivityMonitorListener {
        void onActivityDestroy();
    }

    /**
     * Filled once from the extra in onCreate. statusOf searches it, and onBackPressed returns it
     * as the result.
     */
    private final ArrayList<AttendeeInfo> members = new ArrayList<AttendeeInfo>();
    /**
     * The adapter holds this same list object. The load callback clears and refills it and then
     * notifies, so it must stay the one instance and never be swapped for a new list.
     */
    private final List<Contact> contacts = new ArrayList<Contact>();
    private ContactAdapter adapter;
    private ActivityMonitorListener monitorListener;
    private TextView emptyView;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_member);
        Intent intent = getIntent();
        // A missing extra leaves members empty, and then every contact gets status 0.
        ArrayList<AttendeeInfo> given = (ArrayList<AttendeeInfo>) intent.getSerializableExtra("extra_members");
        if (given != null) {
            members.addAll(given);
        }
        // Defaults to -1 when absent. querySyncIds treats any id at or below zero as no event and
        // returns two nulls.
        long eventId = intent.getLongExtra("event_local_id", -1);

        ((TextView) findViewById(R.id.navigator_title)).setText(R.string.add_members);
        findViewById(R.id.navigator_back_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        emptyView = (TextView) findViewById(R.id.empty_view);

        // Index 0 holds the event's sync id and index 1 the calendar's. The adapter takes them in
        // the opposite order.
        String[] syncIds = querySyncIds(eventId);
        RecyclerView list = (RecyclerView) findViewById(R.id.contact_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ContactAdapter(this, contacts, syncIds[1], syncIds[0]);
        // The adapter is kept under its listener type so onDestroy can tell it the screen is gone.
        monitorListener = adapter;
        list.setAdapter(adapter);
        loadContacts();
    }

    /** The server ids of the event and of its calendar, null while they are not synced. */
    private String[] querySyncIds(long eventId) {
        String[] ids = new String[2];
        if (eventId <= 0) {
            return ids;
        }
        Cursor cursor = getContentResolver().query(
                ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, eventId),
                new String[]{"_sync_id", "calendar_id"}, null, null, null);
        // Stays -1 when the event row is missing. That skips the calendar lookup, so ids[1] stays
        // null.
        long calendarId = -1;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ids[0] = cursor.getString(0);
                    calendarId = cursor.getLong(1);
                }
            } finally {
                cursor.close();
            }
        }
        CalendarModel calendar = calendarId > 0 ? CalendarModel.queryById(this, calendarId) : null;
        ids[1] = calendar != null ? calendar.getSyncId() : null;
        return ids;
    }

    private void loadContacts() {
        // Acts as a loading placeholder until a callback swaps in the no-contacts text.
        emptyView.setText(R.string.loading);
        emptyView.setVisibility(View.VISIBLE);
        CalendarApiClient.getInstance(this).getContacts(Maps.<String, Object>newHashMap(),
                new Callback<Result<ContactResponse>>() {
                    @Override
                    public void success(Result<ContactResponse> result, Response response) {
                        // An answer can arrive after the screen has begun closing. In that case
                        // its views are left untouched.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // The list is cleared before the answer is checked. A result with a
                        // nonzero code or no contact list therefore ends as an empty list with the
                        // empty view showing.
                        contacts.clear();
                        if (result != null && result.getCode() == 0 && result.getData() != null
                                && result.getData().getContactsList() != null) {
                            for (Contact contact : result.getData().getContactsList()) {
                                // Each contact is tagged before it enters the shared list, so the
                                // adapter only ever sees tagged contacts.
                                contact.setUserStatus(statusOf(contact));
                                contacts.add(contact);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        emptyView.setText(R.string.no_contacts);
                        emptyView.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // On failure the previous contacts stay listed. Only the placeholder text
                        // changes, and its visibility is left as it was.
                        emptyView.setText(R.string.no_contacts);
                        AppUtils.showToast(InviteMemberActivity.this, R.string.network_unavailable);
                    }
                });
    }

    /** 2 for a member who accepted, 1 for any other member, 0 for a contact not invited. */
    private int statusOf(Contact contact) {
        // Matching compares the user id as text with the member's identity. For example, user id
        // 42 matches a member whose identity is "42".
        String userId = String.valueOf(contact.getUserId());
        for (AttendeeInfo member : members) {
            if (userId.equals(member.identity)) {
                // A member with status 1 maps to 2, and a member with any other status maps to 1.
                return member.status == 1 ? 2 : 1;
            }
        }
        return 0;
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // Sent back on every Back press, whether or not anything was invited.
        data.putExtra("extra_members", members);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (monitorListener != null) {
            monitorListener.onActivityDestroy();
        }
        super.onDestroy();
    }
}
