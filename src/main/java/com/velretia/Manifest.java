/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package com.velretia;

public final class Manifest {
    public static final class permission {
        public static final String PERMISSION="com.velretia.PERMISSION";
    }
}
