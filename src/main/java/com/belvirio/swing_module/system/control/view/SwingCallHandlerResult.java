/*
 * Mutable result holder; result is false and type is null until the handler sets them.
 */
package com.belvirio.swing_module.system.control.view;

/**
 * SwingCallHandler 가 URL 을 직접 처리했는지(result)와 그 종류(type)
 */
public class SwingCallHandlerResult {
  private boolean result;
  private String type;

  public boolean getResult() {
    return result;
  }

  public void setResult(boolean result) {
    this.result = result;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
}
