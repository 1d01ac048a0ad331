/*
 * Provides exactly two instances, TRUE and FALSE, compared by identity; the private constructor
 * allows no others.
 */
package com.renrolix.sdk;

public final class Flag
{
  public static final Flag TRUE = new Flag();
  public static final Flag FALSE = new Flag();
  private Flag()
  {
  }
}
