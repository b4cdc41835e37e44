/*
 * Holds one chat message and converts it between three forms: the XMPP bean objects (BaseMsg
 * subtypes), a database row (ContentValues), and typed view objects (Msg). The buildMessage
 * overloads copy the environment, type, sender or title, and either a body or a media URL from an
 * incoming bean; Base64-encoded text bodies are decoded on the way in. toCV flattens the persisted
 * fields into named columns. getMsg reads the stored type and body back into one of the nested Msg
 * variants, parsing JSON bodies for articles, topics, notifies, notices and team messages. Every
 * Msg variant reports its type code, whether it counts as incoming, and a content URI built from
 * the row id, or null for variants without a row.
 */
package com.sydanix.mobilehealth.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.xmpp.bean.BaseMsg;
import com.sydanix.mobilehealth.xmpp.bean.consult.ConsultMedia;
import com.sydanix.mobilehealth.xmpp.bean.consult.ConsultMsg;
import com.sydanix.mobilehealth.xmpp.bean.consult.ConsultText;
import com.sydanix.mobilehealth.xmpp.bean.consult.ConsultTopic;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalMedia;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalMsg;
import com.sydanix.mobilehealth.xmpp.bean.normal.NormalText;
import com.sydanix.mobilehealth.xmpp.bean.push.PushArticles;
import com.sydanix.mobilehealth.xmpp.bean.push.PushMedia;
import com.sydanix.mobilehealth.xmpp.bean.push.PushMsg;
import com.sydanix.mobilehealth.xmpp.bean.push.PushNotice;
import com.sydanix.mobilehealth.xmpp.bean.push.PushNotify;
import com.sydanix.mobilehealth.xmpp.bean.push.PushText;
import com.sydanix.mobilehealth.xmpp.bean.team.TeamMedia;
import com.sydanix.mobilehealth.xmpp.bean.team.TeamMsg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.util.stringencoder.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable {

    /**
     * Fixed serialization version; changing it makes instances serialized with the old value fail
     * to deserialize.
     */
    private static final long serialVersionUID = 1169037238731778065L;

    /**
     * Used by getMsg to report unsupported types and bodies that are missing or fail to parse.
     */
    private static final Log logger = LogFactory.getLog(Message.class);

    /**
     * 前台消息状态.
     */
    public interface MsgStatus {
        /**
         * 已接受消息.(原地址消息)
         */
        public static final int RECEIVED = 1;
        /**
         * 成功发送消息.
         */
        public static final int SENT = 0;
        /**
         * 草稿型和各种发送状态.
         */
        public static final int DRAFT = 2;
        /**
         * 发送消息中.
         */
        public static final int SENT_QUEUE = 4;
        /**
         * 发送失败.
         */
        public static final int SENT_FAIL = 5;
        /**
         * 多媒体加载中
         */
        public static final int MEDIA_LOAD = 6;
    }

    /**
     * Type codes stored in the type column; getMsg picks a Msg variant from them. Codes 4, 6, 7
     * and 8 have no constant here, so a message carrying one falls into getMsg's default branch
     * and yields null.
     */
    public interface Type {
        public static final int TEXT = 0;
        public static final int IMAGE = 1;
        public static final int VOICE = 2;
        public static final int VIDEO = 3;
        public static final int ARTICLE = 5;
        public static final int TOPIC = 9;
        public static final int NOTIFY = 10;
        public static final int NOTICE = 11;
        public static final int TIP = 12;
        public static final int TEAM = 13;
    }

    /**
     * Row id of the stored message; each Msg variant that has a URI appends it to the message
     * content URI.
     */
    private long mId;
    private String mSelf;
    private String mAddress;
    private long mThreadId;
    private String mBody;
    /**
     * Persisted by toCV as epoch milliseconds, and only when it is non-null.
     */
    private Date mCreatedTime;
    /**
     * One of the Type codes; most factories copy it from the bean's getMsgType, while the TipMsg
     * factory forces TIP.
     */
    private int mType;
    private String mMediaFilePath;
    private String mMediaUrl;
    /**
     * A MsgStatus value; TextMsg and MediaMsg compare it with RECEIVED to decide isInMsg.
     */
    private int mMsgStatus;
    private boolean mSeen = false; // 是否已查阅

    /**
     * When non-null, getMsg returns this object as is instead of building a new one from type and
     * body.
     */
    private Msg mMsg;

    /**
     * Copied from the bean's getEnv; toCV does not write it.
     */
    private int mEvn;

    /**
     * Sender name (getFrom) for normal, consult and team beans, but the push title for push beans;
     * toCV does not write it.
     */
    private String mAddressName;

    /**
     * The bean this message was built from; it stays null for messages from the no-argument or
     * TipMsg factories.
     */
    private BaseMsg mBaseMsg;

    /**
     * Defaults to true; only the PushMsg factory can clear it. This flag is not part of toCV.
     */
    private boolean isActiveThreadMsg = true;

    public BaseMsg getBaseMsg() {
        return mBaseMsg;
    }

    private Message() {
    }

    /**
     * Returns a message with every field at its Java default for callers to fill with setters. The
     * defaults equal real codes: type 0 is Type.TEXT and status 0 is MsgStatus.SENT.
     */
    public static Message buildMessage(){
        Message message = new Message();
        return message;
    }

    /**
     * 构建医院服务号通知消息.
     */
    public static Message buildMessage(NormalMsg nm) {
        // Text beans carry Base64-encoded content, which is decoded into the body. Media beans set
        // only the media URL and leave the body null, so getMsg later falls back to the URL.
        Message message = new Message();
        message.mBaseMsg = nm;
        message.mEvn = nm.getEnv();
        if (nm instanceof NormalText) {
            NormalText text = (NormalText) nm;
            message.mBody = text.getContent();
            // A null or empty body skips decoding and is kept as is; getMsg then treats the
            // message as incomplete.
            if (!TextUtils.isEmpty(message.mBody)) {
                // 消息解码
                message.mBody = Base64.decodeToString(message.mBody);
            }
        } else if (nm instanceof NormalMedia) {
            NormalMedia media = (NormalMedia) nm;
            message.mMediaUrl = media.getMedia();
        }
        // The type comes from the bean and not from the branch taken, so a bean whose type is TEXT
        // but which matches neither subclass keeps a null body.
        message.mType = nm.getMsgType();
        message.mAddressName = nm.getFrom();
        return message;
    }


    /**
     * 构建问诊交谈消息.
     */
    public static Message buildMessage(ConsultMsg cm) {
        // Builds a consult message; topic content is stored raw, because getMsg parses TOPIC
        // bodies as JSON, while text content is Base64-decoded like normal text.
        Message message = new Message();
        message.mBaseMsg = cm;
        message.mEvn = cm.getEnv();
        if (cm instanceof ConsultTopic) {
            ConsultTopic topic = (ConsultTopic) cm;
            message.mBody = topic.getTopicContent();
        }
        // This is a separate if rather than else-if, so a bean that matched the topic check and is
        // also a ConsultText has its body replaced by the decoded text.
        if (cm instanceof ConsultText) {
            ConsultText text = (ConsultText) cm;
            message.mBody = text.getContent();
            if (!TextUtils.isEmpty(message.mBody)) {
                // 消息解码
                message.mBody = Base64.decodeToString(message.mBody);
            }
        } else if (cm instanceof ConsultMedia) {
            ConsultMedia media = (ConsultMedia) cm;
            message.mMediaUrl = media.getMedia();
        }
        message.mType = cm.getMsgType();
        message.mAddressName = cm.getFrom();
        return message;
    }

    /**
     * 医生团队消息.
     */
    public static Message buildMessage(TeamMsg tm) {
        // The body is the bean's toString output. If the stored type is TEAM, getMsg parses this
        // string as ServiceTeamMsg JSON, so it only yields a Msg when that string holds the from
        // and team keys.
        Message message = new Message();
        message.mBaseMsg = tm;
        message.mEvn = tm.getEnv();
        message.mBody = tm.toString();
        message.mType = tm.getMsgType();
        message.mAddressName = tm.getFrom();
        // Media team beans also set the URL, which ServiceTeamMsg.getMsg uses when no local file
        // path exists.
        if (tm instanceof TeamMedia) {
            TeamMedia media = (TeamMedia) tm;
            message.mMediaUrl = media.getMedia();
        }
        return message;
    }

    /**
     * Push messages use the title as the display name, and each subtype supplies its own body
     * field.
     */
    public static Message buildMessage(PushMsg pm) {
        Message message = new Message();
        message.mBaseMsg = pm;
        message.mEvn = pm.getEnv();

        // A thread type of exactly 1 marks the message as not belonging to the active thread;
        // every other value, including 0, leaves it active.
        if (pm.getThreadType() == 1) {
            message.isActiveThreadMsg = false;
        } else {
            message.isActiveThreadMsg = true;
        }

        // Only plain text is Base64-decoded. Article, notify and notice bodies are stored raw
        // because getMsg parses them as JSON arrays or objects.
        if (pm instanceof PushText) {
            PushText text = (PushText) pm;
            message.mBody = text.getContent();
            if (!TextUtils.isEmpty(message.mBody)) {
                // 消息解码
                message.mBody = Base64.decodeToString(message.mBody);
            }
        } else if (pm instanceof PushMedia) {
            PushMedia media = (PushMedia) pm;
            message.mMediaUrl = media.getMedia();

        } else if (pm instanceof PushArticles) {
            PushArticles articles = (PushArticles) pm;
            message.mBody = articles.getArticleBody();
        } else if (pm instanceof PushNotify) {
            System.out.println("--------------------->" + ((PushNotify) pm).getNotifyBody());
            PushNotify notifyMsg = (PushNotify) pm;
            message.mBody = notifyMsg.getNotifyBody();
        } else if (pm instanceof PushNotice) {
            System.out.println("--------------------->" + ((PushNotice) pm).getNoticeBody());
            PushNotice noticeMsg = (PushNotice) pm;
            message.mBody = noticeMsg.getNoticeBody();
        } else {
            System.out.println("yyyyyyyyyyyyyyyyyyyy");
        }
        message.mType = pm.getMsgType();
        message.mAddressName = pm.getTitle();
        return message;
    }

    /**
     * 构建临时消息(非xmpp消息).
     */
    public static Message buildMessage(TipMsg tm) {
        // Builds a local tip that has no bean, so mBaseMsg and mEvn stay at defaults; it is marked
        // RECEIVED and typed TIP, and getMsg rebuilds a TipMsg only while the body is non-empty.
        Message message = new Message();
        message.mType = Type.TIP;
        message.setBody(tm.getContent());
        message.setMsgStatus(MsgStatus.RECEIVED);
        return message;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public long getThreadId() {
        return mThreadId;
    }

    public void setThreadId(long threadId) {
        mThreadId = threadId;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public Date getCreatedTime() {
        return mCreatedTime;
    }

    public void setCreatedTime(Date createdTime) {
        mCreatedTime = createdTime;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getMediaFilePath() {
        return mMediaFilePath;
    }

    public void setMediaFilePath(String mediaFilePath) {
        mMediaFilePath = mediaFilePath;
    }

    public int getMsgStatus() {
        return mMsgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        mMsgStatus = msgStatus;
    }

    public boolean isSeen() {
        return mSeen;
    }

    public void setSeen(boolean seen) {
        mSeen = seen;
    }

    public String getMediaUrl() {
        return mMediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        mMediaUrl = mediaUrl;
    }

    public String getAddressName() {
        return mAddressName;
    }

    public void setAddressName(String addressName) {
        mAddressName = addressName;
    }

    public boolean isActiveThreadMsg() {
        return isActiveThreadMsg;
    }

    public void setActiveThreadMsg(boolean isActiveThreadMsg) {
        this.isActiveThreadMsg = isActiveThreadMsg;
    }

    public void setSelf(String self) {
        mSelf = self;
    }

    public String getSelf() {
        return mSelf;
    }

    /**
     * Maps persisted fields to column names. The id, environment, display name, bean and
     * active-thread flag are not included, so they must be set again after loading a row.
     */
    public ContentValues toCV() {
        ContentValues cv = new ContentValues();
        cv.put("thread_id", mThreadId);
        cv.put("self", mSelf);
        cv.put("address", mAddress);
        cv.put("media_file_path", mMediaFilePath);
        cv.put("body", mBody);
        cv.put("seen", mSeen);
        cv.put("type", mType);
        cv.put("msg_status", mMsgStatus);
        cv.put("media_url", mMediaUrl);
        // The created_time key is left out entirely when no time is set; a Date of 1000 ms is
        // stored as the long 1000.
        if (mCreatedTime != null) {
            cv.put("created_time", mCreatedTime.getTime());
        }
        return cv;
    }

    /**
     * 多媒体消息
     */
    public static class MediaMsg implements Msg {
        private long mId;
        private int msgStatus;
        private String mMediaFilePath;
        private boolean mIsInMsg;
        private String mRawJson;
        private String mMediaId;
        private String mMediaKey;
        private String mMediaUrl;

        /**
         * The constructor defaults this to IMAGE, but both factories overwrite it with the
         * caller's type.
         */
        private int mType;

        private MediaMsg() {
            mType = Type.IMAGE;
        }

        public long getId() {
            return mId;
        }

        /**
         * Media stored as a local file. isInMsg is true only for RECEIVED; for example, status
         * SENT_FAIL (5) or SENT_QUEUE (4) gives an outgoing message.
         */
        public static MediaMsg newFileInstance(long id, String mediaFilePath, int msgStatus, int type) {
            MediaMsg msg = new MediaMsg();
            msg.mId = id;
            msg.msgStatus = msgStatus;
            msg.mMediaFilePath = mediaFilePath;
            if (MsgStatus.RECEIVED == msgStatus) {
                msg.mIsInMsg = true;
            } else {
                msg.mIsInMsg = false;
            }
            msg.mType = type;
            return msg;
        }

        /**
         * Same as the file variant but points at a remote URL; getMsg uses it only when no local
         * file path exists.
         */
        public static MediaMsg newUrlInstance(long id, String mediaUrl, int msgStatus, int type) {
            MediaMsg msg = new MediaMsg();
            msg.mId = id;
            msg.msgStatus = msgStatus;
            msg.mMediaUrl = mediaUrl;
            if (MsgStatus.RECEIVED == msgStatus) {
                msg.mIsInMsg = true;
            } else {
                msg.mIsInMsg = false;
            }
            msg.mType = type;
            return msg;
        }

        public String getMediaFilePath() {
            return mMediaFilePath;
        }

        public void setMediaFilePath(String mediaFilePath) {
            mMediaFilePath = mediaFilePath;
        }

        public int getMsgStatus() {
            return msgStatus;
        }

        @Override
        public boolean isInMsg() {
            return mIsInMsg;
        }

        @Override
        public Uri getMsgUri() {
            // With an unset id of 0 this yields the message URI with 0 appended, not a null URI.
            return ContentUris.withAppendedId(AppDatas.CONTENT_MESSAGE_URI, mId);
        }

        public void setInMsg(boolean isInMsg) {
            mIsInMsg = isInMsg;
        }

        public String getMediaId() {
            return mMediaId;
        }

        public String getMediaKey() {
            return mMediaKey;
        }

        public String getMediaUrl() {
            return mMediaUrl;
        }

        @Override
        public int getType() {
            return mType;
        }
    }

    /**
     * 简单文本消息
     */
    public static class TextMsg implements Msg {
        private long mId;
        private int msgStatus;
        private String mContent;
        private boolean mIsInMsg;

        private TextMsg() {
        }

        /**
         * As with MediaMsg, only status RECEIVED marks the text as incoming; every other status,
         * including DRAFT, is outgoing.
         */
        public static TextMsg newInstance(long id, String body, int msgStatus) {
            TextMsg msg = new TextMsg();
            msg.mId = id;
            msg.mContent = body;
            msg.msgStatus = msgStatus;
            if (MsgStatus.RECEIVED == msgStatus) {
                msg.mIsInMsg = true;
            } else {
                msg.mIsInMsg = false;
            }
            return msg;
        }

        @Override
        public int getType() {
            // Always TEXT, whatever type the source message had.
            return Type.TEXT;
        }

        public long getId() {
            return mId;
        }

        public void setId(long id) {
            mId = id;
        }

        public String getContent() {
            return mContent;
        }

        public void setContent(String content) {
            mContent = content;
        }

        public int getMsgStatus() {
            return msgStatus;
        }

        @Override
        public boolean isInMsg() {
            return mIsInMsg;
        }

        @Override
        public Uri getMsgUri() {
            return ContentUris.withAppendedId(AppDatas.CONTENT_MESSAGE_URI, mId);
        }
    }


    /**
     * Team message whose body is JSON with a top-level from string and a nested team object.
     * getMsg turns it into a TextMsg or MediaMsg for display.
     */
    public static class ServiceTeamMsg implements Msg {
        /**
         * Values of the orient field; the code here only stores and returns it and does not use it
         * for isInMsg.
         */
        public static final int ORIENT_PATIENT_SEND = 0;
        public static final int ORIENT_DOCTOR_SEND = 1;

        private long mId;
        private String mRawJson;
        private int mMsgStatus;
        private String mMediaFilePath;
        private String mMediaUrl;

        private String from;//消息来源
        private String join;//服务号转入服务团队的工号，展示用
        private String joinIm;//服务团队转入服务号的工号，消息的判断标准
        private String asker;//患者转入服务号工号，展示用
        private String askerIm;//患者转入服务号的工号，消息的判断标准
        private int orient;//0患者发送，1医生发送
        private int type;//消息类型，对应Type
        private String content;//消息体
        private String media;//多媒体消息相关

        private ServiceTeamMsg() {
        }

        /**
         * Parses eagerly, so malformed JSON or any missing required key throws JSONException and
         * no instance is returned.
         */
        public static ServiceTeamMsg newInstance(long id, String rawJson, int msgStatus, String mediaFilePath, String mediaUrl) throws JSONException {
            ServiceTeamMsg msg = new ServiceTeamMsg();
            msg.mId = id;
            msg.mRawJson = rawJson;
            msg.mMsgStatus = msgStatus;
            msg.mMediaFilePath = mediaFilePath;
            msg.mMediaUrl = mediaUrl;
            msg.parseJson();
            return msg;
        }

        /**
         * from, team, join, joinIm, asker, askerIm, orient and type are all required. content is
         * read only for TEXT, and media only for IMAGE, VOICE or VIDEO; for any other type both
         * stay null. Example:
         * {"from":"x","team":{"join":"j","joinIm":"a","asker":"k","askerIm":"a","orient":1,"type":0,"content":"hi"}}
         * gives content "hi".
         */
        private void parseJson() throws JSONException {
            JSONObject jsonObj = new JSONObject(mRawJson);
            from = jsonObj.getString(PARAM_FROM);
            JSONObject teamObj = jsonObj.getJSONObject(PARAM_TEAM);
            join = teamObj.getString(PARAM_TEAM_JOIN);
            joinIm = teamObj.getString(PARAM_TEAM_JOIN_IM);
            asker = teamObj.getString(PARAM_TEAM_ASKER);
            askerIm = teamObj.getString(PARAM_TEAM_ASKER_IM);
            orient = teamObj.getInt(PARAM_TEAM_ORIENT);
            type = teamObj.getInt(PARAM_TEAM_TYPE);

            if (type == Message.Type.TEXT) {
                content = teamObj.getString(PARAM_TEAM_CONTENT);
            } else if (type == Message.Type.IMAGE || type == Message.Type.VOICE || type == Message.Type.VIDEO) {
                media = teamObj.getString(PARAM_TEAM_MEDIA);
            }
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public boolean isInMsg() {
            // Incoming when the asker and join IM ids are equal; with askerIm "a" and joinIm "a"
            // this is true. Unlike the other variants, status plays no part here.
            return askerIm.equals(joinIm);
        }

        @Override
        public Uri getMsgUri() {
            return ContentUris.withAppendedId(AppDatas.CONTENT_MESSAGE_URI, mId);
        }

        public String getJoinIm() {
            return joinIm;
        }

        public String getJoin() {
            return join;
        }

        public String getAskerIm() {
            return askerIm;
        }

        public String getAsker() {
            return asker;
        }

        public int getOrient() {
            return orient;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getMedia() {
            return media;
        }

        public void setMedia(String media) {
            this.media = media;
        }

        public String getFrom() {
            return from;
        }

        /**
         * 转化成消息对象
         */
        public Msg getMsg() {
            // The file path wins over the URL, as in Message.getMsg. The result is null for other
            // types or when both are null. The returned variant decides isInMsg from status, not
            // from the IM id comparison above.
            Msg msg = null;
            if (type == Message.Type.TEXT) {
                msg = TextMsg.newInstance(mId, content, mMsgStatus);
            } else if (type == Message.Type.IMAGE || type == Message.Type.VOICE || type == Message.Type.VIDEO) {
                if (mMediaFilePath != null) {
                    // 多媒体文件存在的时候
                    msg = MediaMsg.newFileInstance(mId, mMediaFilePath, mMsgStatus, type);
                } else if (mMediaUrl != null) {
                    msg = MediaMsg.newUrlInstance(mId, mMediaUrl, mMsgStatus, type);
                }
            }
            return msg;
        }

        /**
         * JSON keys read by parseJson; they must match the body produced for team messages.
         */
        public static final String PARAM_FROM = "from";
        public static final String PARAM_TEAM = "team";
        public static final String PARAM_TEAM_JOIN = "join";
        public static final String PARAM_TEAM_JOIN_IM = "joinIm";
        public static final String PARAM_TEAM_ASKER = "asker";
        public static final String PARAM_TEAM_ASKER_IM = "askerIm";
        public static final String PARAM_TEAM_ORIENT = "orient";
        public static final String PARAM_TEAM_TYPE = "type";
        public static final String PARAM_TEAM_CONTENT = "content";
        public static final String PARAM_TEAM_MEDIA = "media";
    }

    /**
     * 话题和问诊提示消息
     */
    public static class TopicMsg implements Msg {
        private long mId;
        private String mRawJson;
        private String mIllness;
        private String mIllnessDesc;
        private String mTopicId;

        private TopicMsg() {
        }

        /**
         * topicId, illness and illnessDesc are all required; any missing key throws JSONException.
         */
        public static TopicMsg newInstance(long id, String rawJson) throws JSONException {
            TopicMsg msg = new TopicMsg();
            msg.mId = id;
            msg.mRawJson = rawJson;
            msg.parseJson();
            return msg;
        }

        private void parseJson() throws JSONException {
            JSONObject jsonObj = new JSONObject(mRawJson);
            mTopicId = jsonObj.getString(PARAM_TOPIC_ID);
            mIllness = jsonObj.getString(PARAM_ILLNESS);
            mIllnessDesc = jsonObj.getString(PARAM_ILLNESS_DESC);
        }

        @Override
        public int getType() {
            return Type.TOPIC;
        }

        @Override
        public boolean isInMsg() {
            // Topic messages are never counted as incoming.
            return false;
        }

        @Override
        public Uri getMsgUri() {
            return ContentUris.withAppendedId(AppDatas.CONTENT_MESSAGE_URI, mId);
        }

        public String getIllness() {
            return mIllness;
        }

        public String getIllnessDesc() {
            return mIllnessDesc;
        }

        public String getTopicId() {
            return mTopicId;
        }

        private static final String PARAM_TOPIC_ID = "topicId";
        private static final String PARAM_ILLNESS = "illness";
        private static final String PARAM_ILLNESS_DESC = "illnessDesc";
    }

    /**
     * 通知消息
     */
    @Deprecated
    public static class NotifyMsg implements Msg {
        private long mId;
        private String mRawJson;
        // 通知类型 0 普通通知 1 问诊会话类通知 2 处方通知
        private int mNotifyType;
        // 通知的标题
        private String mTitle;
        // 通知的子标题
        private String mSubTitle;
        // 通知信息
        private String mMsg;
        // 左侧的footer信息
        private String mFooterLeft;
        // 右侧的footer信息
        private String mFooterRight;

        public static final int MSG_TYPE_NORMAL = 0;
        public static final int MSG_TYPE_CONSULT = 1;
        public static final int MSG_TYPE_RECIPE = 2;

        /**
         * Footers start null so an absent footer object or side reads as null.
         */
        private NotifyMsg() {
            mFooterLeft = null;
            mFooterRight = null;
        }

        /**
         * Without an id, mId stays 0, so getMsgUri points at id 0.
         */
        public static NotifyMsg newInstance(String rawJson) throws JSONException {
            NotifyMsg msg = new NotifyMsg();
            msg.mRawJson = rawJson;
            msg.parseJson();
            return msg;
        }

        public static NotifyMsg newInstance(long id, String rawJson) throws JSONException {
            NotifyMsg msg = new NotifyMsg();
            msg.mId = id;
            msg.mRawJson = rawJson;
            msg.parseJson();
            return msg;
        }

        /**
         * title, subTitle, msg and type are required. The footer is optional: if it is absent or
         * not an object, parsing stops early with both footers null. Each side is read on its own,
         * so {"footer":{"left":"x"}} gives left "x" and right null.
         */
        private void parseJson() throws JSONException {
            JSONObject jsonObj = new JSONObject(mRawJson);
            mTitle = jsonObj.getString(PARAM_TITLE);
            mSubTitle = jsonObj.getString(PARAM_SUB_TITLE);
            mMsg = jsonObj.getString(PARAM_MSG);
            mNotifyType = jsonObj.getInt(PARAM_TYPE);
            JSONObject footerJsonObj;
            try {
                footerJsonObj = jsonObj.getJSONObject(PARAM_FOOTER);
            } catch (JSONException e) {
                // footer 可选
                return;
            }
            try {
                mFooterLeft = footerJsonObj.getString(PARAM_FOOTER_LEFT);
            } catch (JSONException e) {

            }
            try {
                mFooterRight = footerJsonObj.getString(PARAM_FOOTER_RIGHT);
            } catch (JSONException e) {

            }
        }

        public long getId() {
            return mId;
        }

        public void setId(long id) {
            mId = id;
        }

        public int getNotifyType() {
            return mNotifyType;
        }

        public void setmNotifyType(int notifyType) {
            mNotifyType = notifyType;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getSubTitle() {
            return mSubTitle;
        }

        public void setSubTitle(String subTitle) {
            mSubTitle = subTitle;
        }

        public String getMsg() {
            return mMsg;
        }

        public void setmMsg(String msg) {
            mMsg = msg;
        }

        public String getFooterLeft() {
            return mFooterLeft;
        }

        public void setmFooterLeft(String footerLeft) {
            mFooterLeft = footerLeft;
        }

        public String getFooterRight() {
            return mFooterRight;
        }

        public void setmFooterRight(String footerRight) {
            mFooterRight = footerRight;
        }

        @Override
        public int getType() {
            return Type.NOTIFY;
        }

        @Override
        public boolean isInMsg() {
            // Notifications are always counted as incoming.
            return true;
        }

        @Override
        public Uri getMsgUri() {
            return ContentUris.withAppendedId(AppDatas.CONTENT_MESSAGE_URI, mId);
        }

        private static final String PARAM_TITLE = "title";
        private static final String PARAM_SUB_TITLE = "subTitle";
        private static final String PARAM_MSG = "msg";
        private static final String PARAM_TYPE = "type";
        private static final String PARAM_FOOTER = "footer";
        private static final String PARAM_FOOTER_LEFT = "left";
        private static final String PARAM_FOOTER_RIGHT = "right";
    }

    /**
     * 通知信息
     */
    public static class NoticeMsg implements Msg {
        private long mId;
        private String mRawJson;
        private String mTitle;
        private String mContent;
        /**
         * Not filled by parseJson; it stays 0 unless setTime is called.
         */
        private long mTime;
        private String mUrl;

        private NoticeMsg() {
        }

        /**
         * Without an id, mId stays 0, so getMsgUri points at id 0.
         */
        public static NoticeMsg newInstance(String rawJson) throws JSONException {
            NoticeMsg msg = new NoticeMsg();
            msg.mRawJson = rawJson;
            msg.parseJson();
            return msg;
        }

        public static NoticeMsg newInstance(long id, String rawJson) throws JSONException {
            NoticeMsg msg = new NoticeMsg();
            msg.mId = id;
            msg.mRawJson = rawJson;
            msg.parseJson();
            return msg;
        }

        /**
         * title and content are required; url is read only when the key exists, so a missing url
         * leaves it null instead of throwing.
         */
        private void parseJson() throws JSONException {
            JSONObject jsonObj = new JSONObject(mRawJson);
            mTitle = jsonObj.getString(PARAM_TITLE);
            mContent = jsonObj.getString(PARAM_CONTENT);
            if (jsonObj.has(PARAM_URL)) {
                mUrl = jsonObj.getString(PARAM_URL);
            }
        }

        public String getUrl() {
            return mUrl;
        }

        public void setUrl(String url) {
            this.mUrl = url;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getContent() {
            return mContent;
        }

        public void setContent(String content) {
            mContent = content;
        }

        public long getTime() {
            return mTime;
        }

        public void setTime(long time) {
            this.mTime = time;
        }

        @Override
        public int getType() {
            return Type.NOTICE;
        }

        @Override
        public boolean isInMsg() {
            return true;
        }

        @Override
        public Uri getMsgUri() {
            return ContentUris.withAppendedId(AppDatas.CONTENT_MESSAGE_URI, mId);
        }

        private static final String PARAM_TITLE = "title";
        private static final String PARAM_CONTENT = "content";
        private static final String PARAM_URL = "url";
    }

    /**
     * Local tip that has no stored row, so getMsgUri returns null and it is never counted as
     * incoming.
     */
    public static class TipMsg implements Msg {
        private String mContent;

        private TipMsg() {

        }

        public static TipMsg newInstance(String body) {
            TipMsg msg = new TipMsg();
            msg.mContent = body;
            return msg;
        }

        @Override
        public int getType() {
            return Type.TIP;
        }

        @Override
        public boolean isInMsg() {
            return false;
        }

        @Override
        public Uri getMsgUri() {
            return null;
        }

        public String getContent() {
            return mContent;
        }
    }

    /**
     * 多篇文章.
     */
    public static class Articles implements Msg {
        private String mRawJson;
        private List<Article> items = new ArrayList<Article>();
        /**
         * Boxed Long, so the public factory leaves it null rather than 0.
         */
        private Long mId;

        private Articles() {
        }

        /**
         * Public factory without an id; getMsg uses the private overload that also sets the id.
         */
        public static Articles newInstance(String rawJson) throws JSONException {
            Articles msg = new Articles();
            msg.mRawJson = rawJson;
            msg.parseJson();
            return msg;
        }

        private static Articles newInstance(long id, String rawJson) throws JSONException {
            Articles msg = new Articles();
            msg.mId = id;
            msg.mRawJson = rawJson;
            msg.parseJson();
            return msg;
        }

        /**
         * The body must be a JSON array, and each element needs title, desc, iconUrl and url. One
         * bad element throws and aborts the whole parse; a two-element array gives size() 2.
         */
        private void parseJson() throws JSONException {
            JSONArray jsonArray = new JSONArray(mRawJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                Article article = new Article();
                article.setTitle(jsonObj.getString(PARAM_TITLE));
                article.setDesc(jsonObj.getString(PARAM_DESC));
                article.setIconUrl(jsonObj.getString(PARAM_ICON_URL));
                article.setUrl(jsonObj.getString(PARAM_URL));
                items.add(article);
            }
        }

        public String getRawJson() {
            return mRawJson;
        }

        public List<Article> getItems() {
            return items;
        }

        public int size() {
            return items.size();
        }

        public Long getId() {
            return mId;
        }

        @Override
        public int getType() {
            return Type.ARTICLE;
        }

        @Override
        public boolean isInMsg() {
            return true;
        }

        /**
         * Returns null even when an id is set, so article lists have no message URI.
         */
        @Override
        public Uri getMsgUri() {
            return null;
        }

        private static final String PARAM_TITLE = "title";
        private static final String PARAM_DESC = "desc";
        private static final String PARAM_ICON_URL = "iconUrl";
        private static final String PARAM_URL = "url";
    }

    /**
     * 文章.
     */
    public static class Article implements Msg {
        private String mTitle;
        private String mDesc;
        private String mIconUrl;
        private String mUrl;

        /**
         * The private constructor limits creation to this file; Articles.parseJson builds each
         * item.
         */
        private Article() {
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getDesc() {
            return mDesc;
        }

        public void setDesc(String desc) {
            mDesc = desc;
        }

        public String getIconUrl() {
            return mIconUrl;
        }

        public void setIconUrl(String iconUrl) {
            mIconUrl = iconUrl;
        }

        public String getUrl() {
            return mUrl;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        @Override
        public int getType() {
            return Type.ARTICLE;
        }

        @Override
        public boolean isInMsg() {
            return true;
        }

        @Override
        public Uri getMsgUri() {
            return null;
        }
    }

    /**
     * 消息.
     */
    public interface Msg {
        /**
         * One of the Type codes.
         */
        public int getType();

        /**
         * True when the message counts as received rather than sent by the user.
         */
        public boolean isInMsg();

        /**
         * May be null for variants without a stored row (TipMsg, Articles, Article).
         */
        public Uri getMsgUri();
    }

    /**
     * Builds a fresh Msg on each call unless mMsg is set. Each case returns on success; a case
     * whose content is missing or fails to parse breaks out to the incomplete-content log and
     * returns null.
     */
    public Msg getMsg() {
        Msg msg = null;
        if (mMsg != null) {
            return mMsg;
        } else {
            switch (mType) {
                case Type.TEXT:
                    // An empty text body counts as incomplete, so a TEXT message with body "" logs
                    // and returns null.
                    if (!TextUtils.isEmpty(mBody)) {
                        return TextMsg.newInstance(mId, mBody, mMsgStatus);
                    }
                    break;
                case Type.IMAGE:
                case Type.VOICE:
                case Type.VIDEO:
                    // A local file takes priority, so a downloaded media message shows the file
                    // even when a URL is also stored.
                    if (mMediaFilePath != null) {
                        // 多媒体文件存在的时候
                        return MediaMsg.newFileInstance(mId, mMediaFilePath, mMsgStatus, mType);
                    }
                    if (mMediaUrl != null) {
                        return MediaMsg.newUrlInstance(mId, mMediaUrl, mMsgStatus, mType);
                    }
                    break;
                case Type.ARTICLE:
                    if (!TextUtils.isEmpty(mBody)) {
                        try {
                            // Any exception from parsing is logged and the case falls through to
                            // the incomplete-content path.
                            return Articles.newInstance(mId, mBody);
                        } catch (Exception e) {
                            logger.error(e);
                        }
                    }
                    break;
                case Type.TOPIC:
                    if (!TextUtils.isEmpty(mBody)) {
                        try {
                            // Only JSONException is caught here, unlike the article, notify and
                            // notice cases, which catch every Exception.
                            return TopicMsg.newInstance(mId, mBody);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case Type.NOTIFY:
                    if (!TextUtils.isEmpty(mBody)) {
                        try {
                            return NotifyMsg.newInstance(mId, mBody);
                        } catch (Exception e) {
                            logger.error(e);
                        }
                    }
                    break;
                case Type.NOTICE:
                    if (!TextUtils.isEmpty(mBody)) {
                        try {
                            return NoticeMsg.newInstance(mId, mBody);
                        } catch (Exception e) {
                            logger.error(e);
                        }
                    }
                    break;
                case Type.TIP:
                    if (!TextUtils.isEmpty(mBody)) {
                        return TipMsg.newInstance(mBody);
                    }
                    break;
                case Type.TEAM:
                    if (!TextUtils.isEmpty(mBody)) {
                        try {
                            // Passes status, file path and URL so ServiceTeamMsg.getMsg can build
                            // the inner text or media variant.
                            return ServiceTeamMsg.newInstance(mId, mBody, mMsgStatus, mMediaFilePath, mMediaUrl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Unknown type codes return null at once, without the incomplete-content log
                // below.
                default:
                    logger.error("消息类型不支持！");
                    return msg;
            }
            // Logs the whole message through toString, including the bean and body, so the failing
            // content can be seen.
            logger.error("消息内容不完整--》" + this);
            return msg;
        }
    }

    public int getEvn() {
        return mEvn;
    }

    public void setEvn(int evn) {
        mEvn = evn;
    }

    /**
     * Lists every field, including the bean and the cached Msg; getMsg relies on it to log
     * incomplete messages.
     */
    @Override
    public String toString() {
        return "Message{" +
                "mBaseMsg=" + mBaseMsg +
                ", mId=" + mId +
                ", mSelf='" + mSelf + '\'' +
                ", mAddress='" + mAddress + '\'' +
                ", mThreadId=" + mThreadId +
                ", mBody='" + mBody + '\'' +
                ", mCreatedTime=" + mCreatedTime +
                ", mType=" + mType +
                ", mMediaFilePath='" + mMediaFilePath + '\'' +
                ", mMediaUrl='" + mMediaUrl + '\'' +
                ", mMsgStatus=" + mMsgStatus +
                ", mSeen=" + mSeen +
                ", mMsg=" + mMsg +
                ", mEvn=" + mEvn +
                ", mAddressName='" + mAddressName + '\'' +
                ", isActiveThreadMsg=" + isActiveThreadMsg +
                '}';
    }




}
