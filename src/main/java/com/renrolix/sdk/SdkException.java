/*
 * Checked exception for SDK errors, with or without a message.
 */
package com.renrolix.sdk;

public final class SdkException extends Exception {

  public SdkException() {
  }

  public SdkException(final String message) {
    super(message);
  }

}
