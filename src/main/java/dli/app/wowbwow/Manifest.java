/*
 * Constant naming the app-specific C2D_MESSAGE permission for code use.
 */
package dli.app.wowbwow;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="dli.app.wowbwow.permission.C2D_MESSAGE";
    }
}
