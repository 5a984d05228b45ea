/*
 * Models one feedback conversation message, either sent by the client or received from the server,
 * and maps it to and from a database row. Each state enum stores a small numeric code. toString
 * and getCode produce the code when a row is written, and fromString or fromCode turn it back into
 * the enum when a row is read. The constructors fill in defaults for the different ways a message
 * is created (typed text, log text, image, server reply). The Cursor constructor reads the same
 * column names that toContentValues writes.
 */
package com.velberia.modle;

import android.content.ContentValues;
import android.database.Cursor;

import com.velberia.log.LogUtils;

import java.util.Date;

public class FeedbackMessage {
    /**
     * This is Integer.MAX_VALUE as decimal text, used as the initial messageId and refId for
     * messages built by the non-Cursor constructors.
     */
    public static final String maxIdText = String.valueOf(Integer.MAX_VALUE);

    /**
     * Starts at -1 in every non-Cursor constructor and is only filled from the "_id" column, which
     * toContentValues never writes, so the database assigns it.
     */
    public long rowId;
    public String messageId;
    public ContentType type;//类型（文本、图片或日志）
    public Role role;// 客户端还是服务器
    public String content; // 内容
    public Date date; // 日期
    public String imagePath; // 图片本地路径
    public String rawImagePath;// 上传前的原始图片路径
    public String compressImagePath;// 上传前的压缩图片路径
    public String imageUrl; // 图片URL
    public ReadState readState; // 未读/已读
    public MessageCategory category;
    public SendState sendState;
    public PraiseState praiseState;
    /**
     * For praise messages built by FeedbackModel.sendPraise, this holds the messageId of the
     * message being praised.
     */
    public String refId;
    /**
     * This field is not written by toContentValues and not read by the Cursor constructor, so a
     * LogTxt message loaded from the database has a null logText.
     */
    public String logText; // 日志信息

    public enum ContentType {
        Text,  // 文本
        Image,  // 图片
        LogTxt; // 日志信息

        @Override
        public String toString() {
            // These codes are what the "type" column stores, and the Cursor constructor matches
            // the same "0", "1" and "2" strings when it reads a row back.
            switch (this) {
                case Text:
                    return "0";
                case Image:
                    return "1";
                case LogTxt:
                    return "2";
                default:
                    return super.toString();
            }
        }
    }

    public enum Platform {
        Unknown,
        Android,
        IOS,
        PC,
        Web;

        @Override
        public String toString() {
            // Unknown through Web map to "0" through "4"; unlike the other enums here, this one
            // has no parsing counterpart.
            switch (this) {
                case Unknown:
                    return "0";
                case Android:
                    return "1";
                case IOS:
                    return "2";
                case PC:
                    return "3";
                case Web:
                    return "4";
            }
            return super.toString();
        }
    }

    public enum Role {
        ClientSide, ServerSlide;

        @Override
        public String toString() {
            // ClientSide is stored as "1" and ServerSlide as "0", which is the reverse of their
            // declaration order.
            switch (this) {
                case ClientSide:
                    return "1";
                case ServerSlide:
                    return "0";
                default:
                    return super.toString();
            }
        }

        public static Role fromString(String value) {
            // Any value other than "1", including "0" or unexpected text, yields ServerSlide;
            // value must be non-null because equals is called on it.
            if (value.equals("1"))
                return ClientSide;

            return ServerSlide;
        }
    }

    public enum ReadState {
        UnRead(0), Read(1);

        private int code;

        ReadState(int code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return "" + code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Scans the constants linearly and returns null for a code with no match, for example 5;
         * the Cursor constructor passes that null straight into the field.
         */
        public static ReadState fromCode(int code) {
            for (ReadState state : ReadState.values()) {
                if (state.getCode() == code) {
                    return state;
                }
            }

            return null;
        }
    }

    public enum MessageCategory {
        Bugs(0), Function(1), Praise(2);

        private int code;

        MessageCategory(int code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return "" + code;
        }

        public int getCode() {
            return this.code;
        }

        public static MessageCategory fromCode(int code) {
            for (MessageCategory category : values()) {
                if (category.getCode() == code) {
                    return category;
                }
            }

            return null;
        }
    }

    public enum SendState {
        /**
         * Send carries code 1 and UnSend code 0, so the stored value does not follow declaration
         * order.
         */
        Send(1), UnSend(0);

        private int code;

        SendState(int code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return "" + code;
        }

        public int getCode() {
            return this.code;
        }

        public static SendState fromCode(int code) {
            for (SendState state : values()) {
                if (state.getCode() == code) {
                    return state;
                }
            }

            return null;
        }
    }

    public enum PraiseState {
        UnPraise(0), Praised(1);

        private int code;

        PraiseState(int code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return "" + code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * As with the other fromCode methods, an unmatched code returns null instead of a default
         * state.
         */
        public static PraiseState fromCode(int code) {
            for (PraiseState state : values()) {
                if (state.getCode() == code) {
                    return state;
                }
            }

            return null;
        }
    }

    /**
     * 实例化对象
     *
     * @param content 内容
     * @param date    日期
     */
    public FeedbackMessage(String content, Date date, Role role) {
        // A locally typed text message starts as Read and UnSend, with no server id yet;
        // FeedbackModel.sendMessages later replaces the row with the server's copy and marks it
        // Send.
        rowId = -1;
        messageId = maxIdText;
        this.content = content;
        this.date = date;
        this.imagePath = null;
        this.rawImagePath = null;
        this.compressImagePath = null;
        type = ContentType.Text;
        this.role = role;
        readState = ReadState.Read;
        category = MessageCategory.Bugs;
        sendState = SendState.UnSend;
        praiseState = PraiseState.UnPraise;
        refId = maxIdText;
    }

    public FeedbackMessage(ContentType type, String logText, String content, Date date, Role role) {
        rowId = -1;
        messageId = maxIdText;
        this.content = content;
        this.date = date;
        this.imagePath = null;
        this.rawImagePath = null;
        this.compressImagePath = null;
        this.logText = logText;
        this.type = type;
        this.role = role;
        this.readState = ReadState.Read;
        category = MessageCategory.Bugs;
        // Unlike the other constructors, this one starts with SendState.Send.
        sendState = SendState.Send;
        praiseState = PraiseState.UnPraise;
        refId = maxIdText;
    }

    /**
     * Builds a text message whose id and read state come from the caller, such as a server reply,
     * while still defaulting to UnSend.
     */
    public FeedbackMessage(String messageId, String content, Date date, Role role, ReadState readState) {
        rowId = -1;
        this.messageId = messageId;
        this.content = content;
        this.date = date;
        this.imagePath = null;
        this.rawImagePath = null;
        this.compressImagePath = null;
        this.type = ContentType.Text;
        this.role = role;
        this.readState = readState;
        category = MessageCategory.Bugs;
        sendState = SendState.UnSend;
        praiseState = PraiseState.UnPraise;
        refId = maxIdText;
    }

    public FeedbackMessage(String messageId, Date date, Role role, ReadState readState, FeedbackItem feedback) {
        rowId = -1;
        this.messageId = messageId;
        this.content = null;
        this.date = date;
        this.imagePath = feedback.getImagePath();
        this.rawImagePath = feedback.getRawImagePath();
        this.compressImagePath = feedback.getCompressImagePath();
        // This is the only FeedbackItem-based constructor that copies imageUrl; the other two
        // leave it null.
        this.imageUrl = feedback.getImageUrl();
        this.type = ContentType.Image;
        this.role = role;
        this.readState = readState;
        category = MessageCategory.Bugs;
        sendState = SendState.UnSend;
        praiseState = PraiseState.UnPraise;
        refId = maxIdText;
    }

    /**
     * Builds a locally created image message with no server id, taking the three local paths from
     * the item.
     */
    public FeedbackMessage(Date date, FeedbackItem item, Role role) {
        rowId = -1;
        messageId = maxIdText;
        content = null;
        this.date = date;
        imagePath = item.getImagePath();
        rawImagePath = item.getRawImagePath();
        compressImagePath = item.getCompressImagePath();
        type = ContentType.Image;
        this.role = role;
        readState = ReadState.Read;
        category = MessageCategory.Bugs;
        sendState = SendState.UnSend;
        praiseState = PraiseState.UnPraise;
        refId = maxIdText;
    }

    public FeedbackMessage(String messageId, Date date, FeedbackItem item, Role role) {
        rowId = -1;
        this.messageId = messageId;
        content = null;
        this.date = date;
        imagePath = item.getImagePath();
        rawImagePath = item.getRawImagePath();
        compressImagePath = item.getCompressImagePath();
        type = ContentType.Image;
        this.role = role;
        readState = ReadState.Read;
        category = MessageCategory.Bugs;
        sendState = SendState.UnSend;
        praiseState = PraiseState.UnPraise;
        refId = maxIdText;
    }

    /**
     * Every column looked up here must exist in the cursor. Each state column goes through its
     * enum's fromCode or fromString, so an unknown stored code leaves that field null.
     */
    public FeedbackMessage(Cursor cursor) {
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        messageId = cursor.getString(cursor.getColumnIndex("messageid"));
        content = cursor.getString(cursor.getColumnIndex("content"));
        // dateline holds epoch milliseconds, matching the date.getTime() that toContentValues
        // writes.
        date = new Date(cursor.getLong(cursor.getColumnIndex("dateline")));
        imagePath = cursor.getString(cursor.getColumnIndex("imagepath"));
        rawImagePath = cursor.getString(cursor.getColumnIndex("rawimagepath"));
        compressImagePath = cursor.getString(cursor.getColumnIndex("compressimagepath"));
        imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));

        String contentType = cursor.getString(cursor.getColumnIndex("type"));
        if (contentType.equals("0")) {
            type = ContentType.Text;
        } else if (contentType.equals("1")) {
            type = ContentType.Image;
        } else if (contentType.equals("2")) {
            type = ContentType.LogTxt;
        } else {
            // An unrecognised code is only logged, so type stays null on this path.
            LogUtils.error("FeedbackMessage", "ERROR : the type of feedback message is abnormal!");
        }
        role = Role.fromString(cursor.getString(cursor.getColumnIndex("role")));
        readState = ReadState.fromCode(cursor.getInt(cursor.getColumnIndex("isread")));
        category = MessageCategory.fromCode(cursor.getInt(cursor.getColumnIndex("messgetcategory")));
        sendState = SendState.fromCode(cursor.getInt(cursor.getColumnIndex("sendstate")));
        praiseState = PraiseState.fromCode(cursor.getInt(cursor.getColumnIndex("praisestate")));
        refId = cursor.getString(cursor.getColumnIndex("ref_id"));
    }

    /**
     * Writes every persisted field except rowId. date and all the enum fields must be non-null,
     * because getTime, toString or getCode is called on each of them.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("messageid", messageId);
        values.put("content", content);
        values.put("dateline", date.getTime());
        values.put("imagepath", imagePath);
        values.put("rawimagepath", rawImagePath);
        values.put("compressimagepath", compressImagePath);
        values.put("image_url", imageUrl);
        // type and role are stored as their string codes, while the four state enums are stored as
        // integers through getCode.
        values.put("type", type.toString());
        values.put("role", role.toString());
        values.put("isread", readState.getCode());
        values.put("messgetcategory", category.getCode());
        values.put("sendstate", sendState.getCode());
        values.put("praisestate", praiseState.getCode());
        values.put("ref_id", refId);

        return values;
    }
}
