/*
 * Binds the feedback conversation, read from a database cursor, into list rows with two layouts
 * chosen by each message's role. Each bind builds a FeedbackMessage from the cursor row and wires
 * taps back to the FeedbackFacade: resending an unsent user message, fetching a support picture
 * whose file could not be decoded, and praising a support reply. All of these report to the one
 * SendCallback. The FeedbackDao the adapter opens itself marks every message read whenever a new
 * cursor is installed, and release closes it.
 */
package com.velberia.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.modle.FeedbackDao;
import com.velberia.modle.FeedbackFacade;
import com.velberia.modle.FeedbackMessage;
import com.velberia.modle.FeedbackModel;
import com.velberia.util.CommonUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The conversation rows: the user's messages on the right, support's on the left, each a text or
 * a picture. A message that did not reach the server can be sent again, a picture of support
 * that failed to download can be fetched again, and a reply of support can be praised. Showing
 * the rows marks them read.
 */
public class FeedbackAdapter extends CursorAdapter {
    /**
     * View type ids; they must stay 0 and 1, because getViewTypeCount returns 2 and the list uses
     * the type as an index below that count.
     */
    private static final int TYPE_SERVER = 0;
    private static final int TYPE_CLIENT = 1;

    private final Activity activity;
    private final FeedbackFacade model;
    private final FeedbackModel.SendCallback listener;
    private final FeedbackDao dao;
    private final LayoutInflater inflater;
    /**
     * Formats in the default locale and time zone; the one instance is shared by all rows and used
     * only from bindView.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public FeedbackAdapter(Activity activity, FeedbackFacade model, FeedbackModel.SendCallback listener) {
        // Flags of 0 mean the adapter does not observe the cursor itself, so new data arrives only
        // through changeCursor; it starts with no cursor and shows no rows until then.
        super(activity, null, 0);
        this.activity = activity;
        this.model = model;
        this.listener = listener;
        this.dao = new FeedbackDao(activity);
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        String role = cursor.getString(cursor.getColumnIndex("role"));
        // Must classify rows the same way newView picks its layout, or a recycled client row could
        // be bound into a server layout; any role other than ClientSide counts as support.
        return FeedbackMessage.Role.fromString(role) == FeedbackMessage.Role.ClientSide ? TYPE_CLIENT : TYPE_SERVER;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        FeedbackMessage message = new FeedbackMessage(cursor);
        // Same role rule as getItemViewType.
        int layout = message.role == FeedbackMessage.Role.ClientSide
                ? R.layout.feedback_item_client : R.layout.feedback_item_server;
        return inflater.inflate(layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final FeedbackMessage message = new FeedbackMessage(cursor);
        TextView timeView = (TextView) view.findViewById(R.id.feedback_time);
        TextView contentView = (TextView) view.findViewById(R.id.feedback_content);
        ImageView imageView = (ImageView) view.findViewById(R.id.feedback_image);
        View stateView = view.findViewById(R.id.feedback_state);

        timeView.setText(timeFormat.format(message.date));
        if (message.type == FeedbackMessage.ContentType.Image) {
            contentView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            // Rows are recycled between text and picture messages, so both branches set both
            // visibilities.
            bindImage(imageView, message);
        } else {
            imageView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(message.content);
        }

        if (message.role == FeedbackMessage.Role.ClientSide) {
            // A message still unsent shows the resend mark.
            if (message.sendState == FeedbackMessage.SendState.UnSend) {
                stateView.setVisibility(View.VISIBLE);
                stateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The mark hides at once, so a second tap cannot send the same message
                        // again; it shows again only if a later rebind still finds the message
                        // unsent.
                        v.setVisibility(View.GONE);
                        List<FeedbackMessage> messages = new ArrayList<FeedbackMessage>();
                        messages.add(message);
                        model.sendMessages(messages, listener, true);
                    }
                });
            } else {
                // Hides the mark on a recycled row whose message has been sent.
                stateView.setVisibility(View.GONE);
            }
        } else {
            // In the server layout, feedback_state must be a TextView, or this cast throws.
            TextView praiseView = (TextView) stateView;
            boolean praised = message.praiseState == FeedbackMessage.PraiseState.Praised;
            praiseView.setText(praised ? R.string.feedback_praised : R.string.feedback_praise);
            praiseView.setEnabled(!praised);
            // An already praised reply gets a null listener, so a recycled row keeps no listener
            // from an earlier message.
            praiseView.setOnClickListener(praised ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled before the request, so repeated taps send one praise; the label
                    // changes only when the row is rebound with the praised state.
                    v.setEnabled(false);
                    model.sendPraise(message, listener, false);
                }
            });
        }
    }

    private void bindImage(ImageView imageView, final FeedbackMessage message) {
        // A missing path and a file BitmapFactory cannot decode both lead to the placeholder
        // branch; the file is decoded at full size on every bind.
        Bitmap bitmap = TextUtils.isEmpty(message.imagePath) ? null : BitmapFactory.decodeFile(message.imagePath);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImage(message);
                }
            });
        } else {
            imageView.setImageResource(R.drawable.feedback_image_placeholder);
            // A picture of support that could not be downloaded is fetched again on a tap.
            if (message.role == FeedbackMessage.Role.ServerSlide && !TextUtils.isEmpty(message.imageUrl)) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<FeedbackMessage> messages = new ArrayList<FeedbackMessage>();
                        messages.add(message);
                        model.downloadImages(messages, listener, activity, dao);
                    }
                });
            } else {
                // Clears any listener a recycled row may still hold.
                imageView.setOnClickListener(null);
            }
        }
    }

    private void openImage(FeedbackMessage message) {
        // Prefers rawImagePath and falls back to imagePath, which bindImage has already decoded
        // whenever this runs from a tap.
        String path = TextUtils.isEmpty(message.rawImagePath) ? message.imagePath : message.rawImagePath;
        CommonUtil.openFile(activity, new File(path));
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // The new cursor is installed first and only then is everything marked read; a null cursor
        // marks nothing.
        super.changeCursor(cursor);
        if (cursor != null) {
            dao.markAllRead();
        }
    }

    public void release() {
        // Closes the FeedbackDao made in the constructor, which changeCursor and image fetching
        // also use.
        dao.close();
    }
}
