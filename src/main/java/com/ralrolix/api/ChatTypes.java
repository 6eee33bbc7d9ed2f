/*
 * The two places a message can be shown: normal chat, or the action bar.
 */
package com.ralrolix.api;

public final class ChatTypes {

    public static final ChatType CHAT = new ChatType("chat");
    public static final ChatType ACTION_BAR = new ChatType("action_bar");

    private ChatTypes() {
    }
}
