/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package me.calvadex.boxgame;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "me.calvadex.boxgame.permission.C2D_MESSAGE";
  }
}
