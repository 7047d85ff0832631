/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package it.sydalin.sydalin;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "it.example.magazine.permission.C2D_MESSAGE";
  }
}
