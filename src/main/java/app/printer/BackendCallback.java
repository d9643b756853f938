/*
 * Callback contract that receives either a background request's result or its cancellation.
 */
package app.printer;

public interface BackendCallback {
  void onResult(Object result);
  void onCancel();
}
