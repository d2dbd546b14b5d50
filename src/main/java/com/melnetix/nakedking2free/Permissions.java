/*
 * Holds one string constant naming a custom permission in this package.
 */
package com.melnetix.nakedking2free;

public final class Permissions {

    public static final String C2D_MESSAGE_PERMISSION = "com.melnetix.nakedking2free.permission.C2D_MESSAGE";
}
