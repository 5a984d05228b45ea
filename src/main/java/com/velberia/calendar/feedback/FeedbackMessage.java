/*
 * Models one feedback chat message and converts it to and from a database row. Nested enums each
 * pair a constant with a short code. Type, Role and ClientType return that code from toString,
 * while the state and category enums keep an int and parse it back with a linear search over
 * values(). The constructors fill the public fields for outgoing text, sent files, received text
 * and images. The Cursor constructor reads a stored row, and toContentValues writes the same
 * columns back, so both must keep identical column names and codes.
 */
package com.velberia.calendar.feedback;

import android.content.ContentValues;
import android.database.Cursor;

import com.velberia.mail.utils.LogUtils;

import java.util.Date;

public class FeedbackMessage {

    /**
     * Each constant's code is one of the TYPE_ constants, and toString yields the string stored in
     * the "type" column, e.g. Image becomes "1". The Cursor constructor compares against the same
     * constants to restore it.
     */
    public enum Type {
        Text, Image, LogTxt;

        @Override
        public String toString() {
            switch (this) {
                case Text:
                    return TYPE_TEXT;
                case Image:
                    return TYPE_IMAGE;
                case LogTxt:
                    return TYPE_LOGTXT;
            }
            return super.toString();
        }
    };

    /**
     * Role serializes through toString as ROLE_CLIENT_SIDE "1" or ROLE_SERVER_SIDE "0".
     */
    public enum Role {
        ClientSide, ServerSlide;

        @Override
        public String toString() {
            switch (this) {
                case ClientSide:
                    return ROLE_CLIENT_SIDE;
                case ServerSlide:
                    return ROLE_SERVER_SIDE;
            }
            return super.toString();
        }

        /**
         * Only an exact match of "1" gives ClientSide, and every other string, including "0" or an
         * empty string, gives ServerSlide. A null argument throws NullPointerException because
         * equals is called on it.
         */
        public static Role parseString(String roleString) {
            return roleString.equals(ROLE_CLIENT_SIDE) ? Role.ClientSide : Role.ServerSlide;
        }
    };

    /**
     * 消息状态
     * 
     */
    public enum ReadState {
        /**
         * The int passed to each constant is what getValue returns and what toContentValues stores
         * in the "isread" column.
         */
        UnRead(0), Read(1);
        private int mValue;

        private ReadState(int level) {
            mValue = level;
        }

        /**
         * Returns the numeric code as text, so Read prints as "1" rather than its name.
         */
        public String toString() {
            return mValue + "";
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Scans all constants for a matching code: 1 gives Read, 0 gives UnRead, and any other
         * number returns null.
         */
        public static ReadState parseReadState(int level) {
            ReadState[] readStates = ReadState.values();
            for (ReadState readState : readStates) {
                if (readState.getValue() == level) {
                    return readState;
                }
            }
            return null;
        }
    }

    /**
     * 消息发送状态
     * 
     */
    public enum SendState {
        /**
         * Send carries 1 and UnSend 0, and that int is stored in the "sendstate" column.
         */
        Send(1), UnSend(0);
        private int mValue;

        private SendState(int level) {
            mValue = level;
        }

        public String toString() {
            return mValue + "";
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Works like parseReadState, so a code other than 0 or 1 returns null.
         */
        public static SendState parseSendState(int sendValue) {
            SendState[] sendStates = values();
            for (SendState sendState : sendStates) {
                if (sendState.getValue() == sendValue) {
                    return sendState;
                }
            }
            return null;
        }
    }

    /**
     * 消息分类
     * 
     */
    public enum MessageCategory {
        /**
         * Codes 0 to 2 are stored in the "messgetcategory" column, and every constructor defaults
         * to Bugs.
         */
        Bugs(0), Function(1), Praise(2);

        private int mValue;

        private MessageCategory(int level) {
            mValue = level;
        }

        public String toString() {
            return mValue + "";
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Returns null for any code outside 0 to 2, e.g. 3.
         */
        public static MessageCategory parseMessageType(int typeValue) {
            MessageCategory[] categories = values();
            for (MessageCategory category : categories) {
                if (category.getValue() == typeValue) {
                    return category;
                }
            }
            return null;
        }
    }

    /**
     * Each constant maps to a digit string through toString, from Unknown "0" up to Web "4",
     * following declaration order.
     */
    public enum ClientType {
        Unknown, Android, IOS, PC, Web;

        @Override
        public String toString() {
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

    /**
     * 消息点赞状态
     * 
     */
    public enum PraiseState {
        /**
         * These codes are stored as ints in the "praisestate" column.
         */
        UnPraise(0), Praised(1);
        private int mValue;

        private PraiseState(int level) {
            mValue = level;
        }

        public String toString() {
            return mValue + "";
        }

        public int getValue() {
            return mValue;
        }

        /**
         * 0 or 1 map to a state, and any other value returns null.
         */
        public static PraiseState parsePraiseState(int stateValue) {
            PraiseState[] praiseStates = values();
            for (PraiseState praiseState : praiseStates) {
                if (praiseState.getValue() == stateValue) {
                    return praiseState;
                }
            }
            return null;
        }
    }

    private static final String TAG = "FeedbackMessage";
    /**
     * The string form of Integer.MAX_VALUE, "2147483647", which the constructors put into
     * messageid and refid when no id is supplied.
     */
    public static final String ID_INVALID = String.valueOf(Integer.MAX_VALUE);
    /**
     * These three codes must stay in step with Type.toString and the parsing in the Cursor
     * constructor.
     */
    public static final String TYPE_TEXT = "0";
    public static final String TYPE_IMAGE = "1";
    public static final String TYPE_LOGTXT = "2";
    public static final String ID_NULL = "0";
    /**
     * The client side is "1" and the server side "0", and Role.parseString treats anything but "1"
     * as server side.
     */
    public static final String ROLE_CLIENT_SIDE = "1";
    public static final String ROLE_SERVER_SIDE = "0";

    /**
     * Stays -1 unless the object is read from a Cursor, and toContentValues does not write it.
     */
    public long _id = -1;
    public String messageid;
    public String content;
    public Date dateline;
    public String previewImagePath; // 小视图图片路径[中视图图片]
    public String rawImagePath; // 原始图片路径
    public String compressImagePath; // 压缩图片路径
    public String imageUrl;
    /**
     * Set only by the constructor taking a type and file path, and toContentValues has no column
     * for it, so it is not carried through a stored row.
     */
    public String filePath;
    public Type type;
    public Role role;
    public ReadState isread;
    public MessageCategory messagecategory;
    public SendState sendstate;
    public PraiseState praiseState;
    public String refid;

    /**
     * 直接创建需要发送的消息（文本）
     * 
     * @param msgContent
     * @param msgDateline
     * @param msgRole
     */
    public FeedbackMessage(String msgContent, Date msgDateline, Role msgRole) {
        // Outgoing text gets the ID_INVALID placeholder in both messageid and refid, isread Read
        // and sendstate UnSend, while imageUrl and filePath stay null.
        messageid = ID_INVALID;
        content = msgContent;
        dateline = msgDateline;
        previewImagePath = null;
        rawImagePath = null;
        compressImagePath = null;
        type = Type.Text;
        role = msgRole;
        isread = ReadState.Read;
        messagecategory = MessageCategory.Bugs;
        sendstate = SendState.UnSend;
        praiseState = PraiseState.UnPraise;
        refid = ID_INVALID;
    }

    /**
     * 按指定类型和文件路径创建已发送的消息
     * 
     * @param msgType
     * @param msgFilePath
     * @param msgContent
     * @param msgDateline
     * @param msgRole
     */
    public FeedbackMessage(Type msgType, String msgFilePath, String msgContent, Date msgDateline, Role msgRole) {
        // Unlike the other constructors, this one marks the message Send and stores msgFilePath,
        // with the type taken from the caller, e.g. LogTxt for a log file.
        messageid = ID_INVALID;
        content = msgContent;
        dateline = msgDateline;
        previewImagePath = null;
        rawImagePath = null;
        compressImagePath = null;
        filePath = msgFilePath;
        type = msgType;
        role = msgRole;
        isread = ReadState.Read;
        messagecategory = MessageCategory.Bugs;
        sendstate = SendState.Send;
        praiseState = PraiseState.UnPraise;
        refid = ID_INVALID;
    }

    /**
     * 直接创建接收获得的消息
     * 
     * @param msgID
     * @param msgContent
     * @param msgDateline
     * @param msgRole
     * @param msgReadState
     */
    public FeedbackMessage(String msgID, String msgContent, Date msgDateline, Role msgRole, ReadState msgReadState) {
        // Received text keeps the caller's id and read state, and sendstate is UnSend here as
        // well, so that value is shared by unsent outgoing and incoming messages.
        messageid = msgID;
        content = msgContent;
        dateline = msgDateline;
        previewImagePath = null;
        rawImagePath = null;
        compressImagePath = null;
        type = Type.Text;
        role = msgRole;
        isread = msgReadState;
        messagecategory = MessageCategory.Bugs;
        sendstate = SendState.UnSend;
        praiseState = PraiseState.UnPraise;
        refid = ID_INVALID;
    }

    /**
     * 图片类型的数据库消息
     * 
     * @param msgID
     * @param msgDateline
     * @param msgRole
     * @param msgReadState
     * @param image
     */
    public FeedbackMessage(String msgID, Date msgDateline, Role msgRole, ReadState msgReadState, FeedbackImage image) {
        // image must be non-null because its getters are called directly. This is the only image
        // constructor that also copies the received image URL, and content is null for every image
        // message.
        messageid = msgID;
        content = null;
        dateline = msgDateline;
        //显示中图
        previewImagePath = image.getPreviewViewImagePath();
        //原图
        rawImagePath = image.getRawImagePath();
        compressImagePath = image.getCompressedImagePath();
        // 大图url
        imageUrl = image.getmReceiveImageUrl();
        type = Type.Image;
        role = msgRole;
        isread = msgReadState;
        messagecategory = MessageCategory.Bugs;
        sendstate = SendState.UnSend;
        praiseState = PraiseState.UnPraise;
        refid = ID_INVALID;
    }

    /**
     * 发送图片类型数据
     * 
     * @param msgID 消息ID 
     * @param msgDateline 等同于创建时间
     * @param image 
     */
    public FeedbackMessage(String msgID, Date msgDateline, FeedbackImage image, Role msgRole) {
        // Matches the received-image constructor except that isread is fixed to Read and imageUrl
        // is left null.
        messageid = msgID;
        content = null;
        dateline = msgDateline;
        //显示中图
        previewImagePath = image.getPreviewViewImagePath();
        //原图
        rawImagePath = image.getRawImagePath();
        //压缩原图
        compressImagePath = image.getCompressedImagePath();
        type = Type.Image;
        role = msgRole;
        isread = ReadState.Read;
        messagecategory = MessageCategory.Bugs;
        sendstate = SendState.UnSend;
        praiseState = PraiseState.UnPraise;
        refid = ID_INVALID;
    }

    /**
     * 发送图片类型数据（无消息ID）
     * 
     * @param msgDateline 发送时间
     * @param image
     * @param msgRole
     */
    public FeedbackMessage(Date msgDateline, FeedbackImage image, Role msgRole) {
        // Matches the previous constructor except that messageid is the ID_INVALID placeholder.
        messageid = ID_INVALID;
        content = null;
        dateline = msgDateline;
        //显示中图
        previewImagePath = image.getPreviewViewImagePath();
        //原图
        rawImagePath = image.getRawImagePath();
        //压缩原图
        compressImagePath = image.getCompressedImagePath();
        type = Type.Image;
        role = msgRole;
        isread = ReadState.Read;
        messagecategory = MessageCategory.Bugs;
        sendstate = SendState.UnSend;
        praiseState = PraiseState.UnPraise;
        refid = ID_INVALID;
    }

    /**
     * 构造FeedbackMessage对象
     * 
     * @param cursor
     */
    public FeedbackMessage(Cursor cursor) {
        // Each column is looked up by name, so these names must match the ones written by
        // toContentValues, where previewImagePath lives in "imagepath" and refid in "ref_id".
        this._id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.messageid = cursor.getString(cursor.getColumnIndex("messageid"));
        this.content = cursor.getString(cursor.getColumnIndex("content"));
        // dateline is stored as epoch milliseconds, so a stored 1000 becomes a Date one second
        // after the epoch.
        this.dateline = new Date(cursor.getLong(cursor.getColumnIndex("dateline")));
        this.previewImagePath = cursor.getString(cursor.getColumnIndex("imagepath"));
        this.rawImagePath = cursor.getString(cursor.getColumnIndex("rawimagepath"));
        this.compressImagePath = cursor.getString(cursor.getColumnIndex("compressimagepath"));
        this.imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
        // The cursor constructor maps "0", "1" and "2" back to a Type, so a row stored with any
        // other type code keeps type null after this, and toContentValues would then throw on
        // type.toString(). A null column makes equals throw here.
        String sType = cursor.getString(cursor.getColumnIndex("type"));
        if (sType.equals(TYPE_TEXT)) {
            this.type = Type.Text;
        } else if (sType.equals(TYPE_IMAGE)) {
            this.type = Type.Image;
        } else if (sType.equals(TYPE_LOGTXT)) {
            this.type = Type.LogTxt;
        } else {
            LogUtils.e(TAG, "ERROR : the type of feedback message is abnormal!");
        }
        // The enum columns hold numeric codes read with getInt, and a code no enum knows leaves
        // that field null because the parse methods return null.
        this.role = Role.parseString(cursor.getString(cursor.getColumnIndex("role")));
        this.isread = ReadState.parseReadState(cursor.getInt(cursor.getColumnIndex("isread")));
        this.messagecategory = MessageCategory.parseMessageType(cursor.getInt(cursor
                .getColumnIndex("messgetcategory")));
        this.sendstate = SendState.parseSendState(cursor.getInt(cursor.getColumnIndex("sendstate")));
        this.praiseState = PraiseState.parsePraiseState(cursor.getInt(cursor.getColumnIndex("praisestate")));
        this.refid = cursor.getString(cursor.getColumnIndex("ref_id"));
    }

    /**
     * 转化为ContentValues用于入库
     */
    public ContentValues toContentValues() {
        // The order of puts does not matter, but every key must match a column name read by the
        // Cursor constructor, and null fields such as content for images are put as null.
        ContentValues values = new ContentValues();
        values.put("messageid", messageid);
        values.put("content", content);
        // dateline must be non-null, and getTime converts it to the milliseconds the Cursor
        // constructor reads back.
        values.put("dateline", dateline.getTime());
        values.put("imagepath", previewImagePath);
        values.put("rawimagepath", rawImagePath);
        values.put("compressimagepath", compressImagePath);
        values.put("image_url", imageUrl);
        // Type and Role go in as their code strings via toString, while the state and category
        // enums go in as ints via getValue, matching the getString and getInt calls on the read
        // side.
        values.put("type", type.toString());
        values.put("role", role.toString());
        values.put("isread", isread.getValue());
        values.put("messgetcategory", messagecategory.getValue());
        values.put("sendstate", sendstate.getValue());
        values.put("praisestate", praiseState.getValue());
        values.put("ref_id", refid);
        return values;
    }

}
