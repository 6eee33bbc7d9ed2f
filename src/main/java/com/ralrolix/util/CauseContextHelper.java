package com.ralrolix.util;

import java.util.regex.Pattern;

public class CauseContextHelper {

    // A context argument such as "group=base" or "type=admin".
    public static final Pattern CONTEXT_PATTERN = Pattern.compile("^([^=\\s]+)=([^=\\s]+)$");
}
