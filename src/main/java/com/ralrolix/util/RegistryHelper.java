package com.ralrolix.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.Function;

public final class RegistryHelper {

    private RegistryHelper() {
    }

    /**
     * Sets each public static, non-final field of the class to what the function makes of the
     * field's name.
     */
    public static void mapFields(Class<?> catalogClass, Function<String, ?> mapper) {
        for (Field field : catalogClass.getFields()) {
            final int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                continue;
            }
            try {
                field.set(null, mapper.apply(field.getName()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot set " + catalogClass.getSimpleName() + "." + field.getName(), e);
            }
        }
    }
}
