/*
 * Sends text over the single XMPP connection held by XmppConnectionManager. Each call opens a new
 * Smack chat to the given user id at the connection's service name. Each send method reports
 * success as a boolean: an exception thrown while sending is logged and gives false, but
 * exceptions from getting the connection or creating the chat are not caught. Messages that arrive
 * on these chats are only logged.
 */
package com.sydanix.mobilehealth.xmpp;

import android.content.Context;

import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.xmpp.bean.consult.ConsultMsg;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

public class IMHelper {
    private static final Log logger = LogFactory.getLog(IMHelper.class);

    /**
     * 发送消息
     *
     * @param msg
     * @return
     */
    public static boolean sendConsultMsg(Context context, ConsultMsg msg) {
        XMPPTCPConnection conn = XmppConnectionManager.getInstance().getConnection(context);
        // The listener only logs what arrives on this chat.
        Chat chat = ChatManager.getInstanceFor(conn).createChat(msg.getUid() + "@" + conn.getServiceName(), new MessageListener() {
            @Override
            public void processMessage(Chat chat, Message message) {
                logger.debug("processMessage=" + chat + ",message=" + message);
            }
        });
        boolean status = false;
        try {
            logger.debug("发送消息>>：" + msg.toString());
            // The body is the bean's toString output, the same text that is logged just above.
            Message message = new Message();
            message.setBody(msg.toString());
            // Adds a delivery receipt request to the stanza. A true result only means sending did
            // not throw; it does not mean a receipt came back.
            DeliveryReceiptManager.addDeliveryReceiptRequest(message);
            chat.sendMessage(message);
            status = true;
        } catch (Exception e) {
            logger.error(e);
        }
        return status;
    }

    /**
     * 发送文字普通聊天消息
     *
     * @param context
     * @param to
     * @param msg
     * @return
     */
    public static boolean sendChatTextMsg(Context context, String to, String msg) {
        XMPPTCPConnection conn = XmppConnectionManager.getInstance().getConnection(context);
        Chat chat = ChatManager.getInstanceFor(conn).createChat(to + "@" + conn.getServiceName(), new MessageListener() {
            @Override
            public void processMessage(Chat chat, Message message) {
                logger.debug("processMessage=" + chat + ",message=" + message);
            }
        });
        boolean status = false;
        try {
            logger.debug("发送点对点普通聊天消息 sendChatTextMsg>>to:" + to + ",msg:" + msg);
            // Sends the raw string as the body with no receipt request, unlike sendConsultMsg.
            chat.sendMessage(msg);
            status = true;
        } catch (Exception e) {
            logger.error(e);
        }
        return status;
    }

    /**
     * 发送文字点对服务团队聊天消息
     *
     * @param context
     * @param to      发送消息目标
     * @param msg     发送的消息内容
     * @return
     */
    public static boolean sendTeamMsg(Context context, String to, String msg) {
        // Takes the same steps as sendChatTextMsg; only the log message differs.
        XMPPTCPConnection conn = XmppConnectionManager.getInstance().getConnection(context);
        Chat chat = ChatManager.getInstanceFor(conn).createChat(to + "@" + conn.getServiceName(), new MessageListener() {
            @Override
            public void processMessage(Chat chat, Message message) {
                logger.debug("processMessage=" + chat + ",message=" + message);
            }
        });
        boolean status = false;
        try {
            logger.debug("发送点对服务团队聊天消息 sendTeamMsg>>to:" + to + ",msg:" + msg);
            chat.sendMessage(msg);
            status = true;
        } catch (Exception e) {
            logger.error(e);
        }
        return status;
    }

    public static String getJid(Context context,String address){
        XMPPTCPConnection conn = XmppConnectionManager.getInstance().getConnection(context);
        return address + "@" +conn.getServiceName()+"/Spark";
    }
}
