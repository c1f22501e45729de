/*
 * Carries an error's status code and message, exposed only through two getters.
 */
package com.valritro.yooo.bean;

public class APIError {

  private int statusCode;
  private String message;

  public APIError() {
  }

  public int status() {
    return statusCode;
  }

  public String message() {
    return message;
  }


}
