/*
 * Holds the name of the app's custom C2D_MESSAGE permission as a nested string constant.
 */
package jp.co.velmenia.app.rightpj;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "jp.co.right.cleanponworldcl.permission.C2D_MESSAGE";
  }
}
