/*
 * The one instance of each create mode, UNDEFINED among them. Code outside this package cannot add
 * modes, as the constructor is package-private.
 */
package com.ralrolix.api.permission.option.type;

public final class CreateModeTypes {

    public static final CreateModeType UNDEFINED = new CreateModeType("undefined");
    public static final CreateModeType AREA = new CreateModeType("area");
    public static final CreateModeType VOLUME = new CreateModeType("volume");

    private CreateModeTypes() {
    }
}
