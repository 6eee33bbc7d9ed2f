// Replacement, written for this plug-in, of the command framework its commands are written for.
package com.ralrolix.lib.aikar.commands.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Root aliases, "a|b" for several, %key replaced. On a class: the root of its commands;
// on a method: an extra root that runs that method directly.
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface CommandAlias {

    String value();
}
