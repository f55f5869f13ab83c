package de.pellatec.truth;

/**
 * Abstract, so never instantiated; each id must equal its generated resource value.
 */
public abstract class ResourceIds {
    // Android resource id
    public static int R_LAYOUT_GET_LOCATION = 2132017880;

}
