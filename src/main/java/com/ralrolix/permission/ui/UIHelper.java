package com.ralrolix.permission.ui;

import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.util.KyoriUtil;

import java.util.Comparator;

public class UIHelper {

    // Orders components by their plain text, ignoring case.
    public static final Comparator<Component> PLAIN_COMPARATOR = Comparator.comparing(
            (Component component) -> KyoriUtil.plainSerializeSpongeComponent(KyoriUtil.getSpongeComponent(component)),
            String.CASE_INSENSITIVE_ORDER);
}
