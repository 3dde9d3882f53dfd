// Stand-in for Hyphenate (Easemob) IM's EMChatManager (IM service, cannot run here): the signed-in
// user's conversations in memory, keyed by the peer's IM user name. A message from the peer counts
// as unread until its conversation is marked read; the user's own messages never do.
package com.hyphenate.chat;

import java.util.LinkedHashMap;
import java.util.Map;

public class EMChatManager {
    private final Map<String, EMConversation> conversations = new LinkedHashMap<>();

    EMChatManager() {
    }

    /** Keeps a message sent by or to the signed-in user in the conversation with the other side. */
    public void saveMessage(EMMessage message) {
        String me = EMClient.getInstance().getCurrentUser();
        boolean mine = message.getFrom() != null && message.getFrom().equals(me);
        message.unread = !mine;
        getConversation(mine ? message.getTo() : message.getFrom(), true).add(message);
    }

    public EMConversation getConversation(String id) {
        return conversations.get(id);
    }

    public EMConversation getConversation(String id, boolean createIfNotExists) {
        EMConversation conversation = conversations.get(id);
        if (conversation == null && createIfNotExists) {
            conversation = new EMConversation(id);
            conversations.put(id, conversation);
        }
        return conversation;
    }

    public Map<String, EMConversation> getAllConversations() {
        return new LinkedHashMap<>(conversations);
    }

    public int getUnreadMessageCount() {
        int count = 0;
        for (EMConversation conversation : conversations.values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    void clear() {
        conversations.clear();
    }
}
