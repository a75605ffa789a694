/*
 * Holds the app's cloud-messaging permission name as a constant.
 */
package jp.co.prilevia.mistgears;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="jp.co.prilevia.mistgears.permission.C2D_MESSAGE";
  }
}
