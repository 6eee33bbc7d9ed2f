package com.ralrolix.configuration.category;

public class ChatCategory {

    // Chat capture through the packet-gate plug-in; it only takes effect when that plug-in is present.
    public boolean packetgate = false;
}
