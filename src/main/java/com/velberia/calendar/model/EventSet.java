/*
 * Models an event set three ways: as a Gson-mapped server object, as a row in the
 * EventContract.EventSet provider table, and as a Parcelable. toContentValues and restore convert
 * between object and row, and the static helpers query or delete rows through the ContentResolver
 * and rebuild objects with restore. Only eight scalar fields pass through the table and the
 * parcel. The title image, the subscription state and the member lists exist only in the in-memory
 * object, as Gson fills them. Colours are held as packed ARGB ints, with helpers that derive one
 * from a hex string or from a title's first character.
 */
package com.velberia.calendar.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.velberia.calendar.provider.EventContract;
import com.velberia.mail.utils.LogUtils;

import java.util.List;

public class EventSet extends BasicContent implements Parcelable {
    public static final String TAG = "EventSet";
    /**
     * 共享数据的事件集ID设置为0
     */
    public static final long EVENT_SET_ID_BASE = 0;
    /**
     * 系统默认创建的事件集，映射到客户端内部任务和日历事件
     */
    public static final long EVENT_SET_ID_SYSTEM_DEFAULT = 0;
    /**
     * 显示内部创建的所有日历事件，不包括共享日历事件
     */
    public static final long EVENT_SET_ID_SYSTEM_EVENTS = -1;
    /**
     * 显示内部创建的所有类型的事件，不包括共享日历事件
     */
    public static final long EVENT_SET_ID_ALL = -2;
    /**
     * Hex colour that getDefaultColor parses, used for the system set and for null or empty
     * titles.
     */
    public static final String SYSTEM_EVENT_SET_COLOR = "#919eaa";
    @SerializedName("id")
    private long eventSetId;
    @SerializedName("user_id")
    private long userId;
    @SerializedName("title")
    private String title;
    /**
     * 是否是共享事件集
     */
    @SerializedName("is_public")
    private int isPublic = IS_PUBLIC_PRIVATE;
    /**
     * 事件集是否被当前用户订阅
     */
    @SerializedName("already_subscribed")
    private int isSubscribed;
    /**
     * 事件集的封面图片
     */
    @SerializedName("title_image")
    private String titleImage;
    /**
     * 当没有自定义封面图片时，显示标题对应的颜色
     */
    private int color = Color.GRAY;
    /**
     * Local sync state, with no Gson mapping. EventSetAsyncHandler writes 1 on insert, 2 on update
     * and 3 for a pending delete.
     */
    private int syncFlag;
    /**
     * 是否允许任意成员向共享事件集添加活动
     */
    @SerializedName("allow_add")
    private int allowAdd;
    /**
     * 事件集成员列表
     */
    private List<Long> members;
    /**
     * 邀请成员列表
     */
    @SerializedName("add_members")
    private List<Long> addMembers;
    /**
     * 从共享事件集中删除成员列表
     */
    @SerializedName("del_members")
    private List<Long> delMembers;

    public static final int IS_PUBLIC_PRIVATE = 0;
    public static final int IS_PUBLIC_PUBLIC = 1;
    public static final int SUBSCRIBED_NO = 0;
    public static final int SUBSCRIBED_YES = 1;
    public static final int ALLOW_ADD_NO = 0;
    public static final int ALLOW_ADD_YES = 1;

    /**
     * Palette indexed by getColorForTitle, so changing its length or order changes the colour
     * every title maps to.
     */
    public static final String[] EVENT_SET_COLORS ={
            "#52acf2",
            "#60d466",
            "#f9c22e",
            "#f9667a",
            "#f78bfe",
            "#9072f1",
    };
 
    public static final Creator<EventSet> CREATOR = new Creator<EventSet>() {
        @Override
        public EventSet createFromParcel(Parcel source) {
            return new EventSet(source);
        }

        @Override
        public EventSet[] newArray(int size) {
            return new EventSet[size];
        }
    };

    /**
     * Sets the base URI that BasicContent uses for this table. The Parcel constructor below does
     * not set it.
     */
    public EventSet() {
        mBaseUri = EventContract.EventSet.CONTENT_URI;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. titleImage, isSubscribed and
     * the member lists keep their defaults.
     */
    protected EventSet(Parcel in) {
        mId = in.readLong();
        eventSetId = in.readLong();
        userId = in.readLong();
        title = in.readString();
        isPublic = in.readInt();
        color = in.readInt();
        syncFlag = in.readInt();
        allowAdd = in.readInt();
    }

    public int isSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(int subscribed) {
        isSubscribed = subscribed;
    }

    public String getTitleImage() {
        return titleImage;
    }

    public void setTitleImage(String titleImage) {
        this.titleImage = titleImage;
    }

    public int getAllowAdd() {
        return allowAdd;
    }

    public void setAllowAdd(int allowAdd) {
        this.allowAdd = allowAdd;
    }

    public List<Long> getMembers() {
        return members;
    }

    public void setMembers(List<Long> members) {
        this.members = members;
    }

    public List<Long> getDelMembers() {
        return delMembers;
    }

    public void setDelMembers(List<Long> delMembers) {
        this.delMembers = delMembers;
    }

    public List<Long> getAddMembers() {
        return addMembers;
    }

    public void setAddMembers(List<Long> addMembers) {
        this.addMembers = addMembers;
    }

    public static int getDefaultColor() {
        return getColorValue(SYSTEM_EVENT_SET_COLOR);
    }

    /**
     * Indexes the palette by the first UTF-16 char of the title. A one-char string's hashCode is
     * that char's code, which is never negative, so the modulo is always a valid index. For
     * example, "A" hashes to 65, and 65 % 6 = 5 selects "#9072f1".
     */
    public static int getColorForTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            return getDefaultColor();
        }

        final String ch = title.substring(0, 1);
        final String color = EVENT_SET_COLORS[ch.hashCode() % EVENT_SET_COLORS.length];
        return getColorValue(color);
    }

    /**
     * Returns Color.GRAY without parsing for null, empty or blank input. It also returns
     * Color.GRAY, after logging a warning, for any string Color.parseColor rejects.
     */
    public static int getColorValue(String colorString) {
        int colorInt = Color.GRAY;
        if (!TextUtils.isEmpty(colorString) && !TextUtils.isEmpty(colorString.trim())) {
            try {
                colorInt = Color.parseColor(colorString);
            } catch (IllegalArgumentException e) {
                LogUtils.w(TAG, "invalid color: " + colorString);
            }
        }

        return colorInt;
    }

    public static void main(String[] args) {
        for (String color : EVENT_SET_COLORS) {
            System.out.print(Integer.toHexString(getColorValue(color)) + ",");
        }
    }

    /**
     * mId is left out of the values, as are titleImage, isSubscribed and the member lists, so none
     * of them are written through this method.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("event_set_id", eventSetId);
        values.put("user_id", userId);
        values.put("title", title);
        values.put("is_public", isPublic);
        values.put("color", color);
        values.put("sync_flag", syncFlag);
        values.put("allow_add", allowAdd);
        return values;
    }

    /**
     * Reads columns by position: 0 _id, 1 event_set_id, 2 title, 3 user_id, 4 color, 5 is_public,
     * 6 sync_flag, 7 allow_add. The cursor must therefore come from CONTENT_PROJECTION or a
     * projection in the same order.
     */
    @Override
    public void restore(Cursor cursor) {
        mId = cursor.getLong(0);
        eventSetId = cursor.getLong(1);
        userId = cursor.getLong(3);
        title = cursor.getString(2);
        isPublic = cursor.getInt(5);
        color = cursor.getInt(4);
        syncFlag = cursor.getInt(6);
        allowAdd = cursor.getInt(7);
    }

    public static EventSet restoreContentWithId(Context context, long id) {
        return BasicContent.restoreContentWithId(context, EventSet.class, EventContract.EventSet.CONTENT_URI,
                EventContract.EventSet.CONTENT_PROJECTION, id);
    }

    /**
     * Matches on the server-side event_set_id rather than the local _id. Returns the first
     * matching row, or null when there is no cursor or no row, and closes the cursor in finally
     * even if restore throws.
     */
    public static EventSet restoreContentWithEventSetId(Context context, long eventSetId) {
        EventSet eventSet = null;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(EventContract.EventSet.CONTENT_URI, EventContract.EventSet.CONTENT_PROJECTION, "event_set_id=?", new String[]{String.valueOf(eventSetId)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    eventSet = new EventSet();
                    eventSet.restore(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return eventSet;
    }

    /**
     * Deletes every row with this event_set_id and returns the count. A null context returns 0
     * without touching the provider, and a count of 0 is logged but still returned.
     */
    public static int deleteWithEventSetId(Context context, long eventSetId) {
        if (context == null) {
            LogUtils.d(LogUtils.TAG, "deleteWithEventSetId context is invalid");
            return 0;
        }
        ContentResolver resolver = context.getContentResolver();
        int deletedRows = resolver.delete(EventContract.EventSet.CONTENT_URI, "event_set_id=?", new String[]{String.valueOf(eventSetId)});
        if (deletedRows <= 0) {
            LogUtils.w(TAG, "delete tag error, eventSetId: " + eventSetId);
        }
        return deletedRows;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor, so a new field has to be added at the
     * same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(eventSetId);
        dest.writeLong(userId);
        dest.writeString(title);
        dest.writeInt(isPublic);
        dest.writeInt(color);
        dest.writeInt(syncFlag);
        dest.writeInt(allowAdd);
    }


    @Override
    public String toString() {
        return "EventSet{" +
                "eventSetId=" + eventSetId +
                ", userId=" + userId +
                ", title=" + title +
                ", isPublic=" + isPublic +
                ", color='" + color +
                ", syncFlag=" + syncFlag + "'" +
                '}';
    }

    public long getEventSetId() {
        return eventSetId;
    }

    public void setEventSetId(long eventSetId) {
        this.eventSetId = eventSetId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(int isPublic) {
        this.isPublic = isPublic;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getSyncFlag() {
        return syncFlag;
    }

    public void setSyncFlag(int syncFlag) {
        this.syncFlag = syncFlag;
    }

    /**
     * Returns the row with the lowest _id, or null for a null context, a null cursor or an empty
     * table. " LIMIT 1" is appended to the sort-order string so that only that row is fetched.
     */
    public static EventSet getDefaultEventSet(Context context) {
        EventSet eventSet = null;
        if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(EventContract.EventSet.CONTENT_URI, EventContract.EventSet.CONTENT_PROJECTION, null, null, "_ID LIMIT 1");
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        eventSet = new EventSet();
                        eventSet.restore(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return eventSet;
    }
}
