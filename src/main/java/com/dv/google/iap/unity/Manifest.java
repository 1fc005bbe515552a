/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package com.dv.google.iap.unity;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE="com.teen.patti.indian.poker.permission.C2D_MESSAGE";
    }
}
