/*
 * A reply to a transfer request with a status, a body, a message, URLs and indexed items. Each
 * ResponseItem pairs a name with a validity flag.
 */
package app.transfer;

public interface TransferResponse {
  int getStatusCode();

  byte[] getBody();

  String getMessage();

  boolean isSuccess();

  ResponseItem getItem(int index);

  String[] getUrls();

  public static class ResponseItem {
    public String name;
    public boolean valid;

    public ResponseItem(String name, boolean valid) {
      this.name = name;
      this.valid = valid;
    }

    public boolean isValid() {
      return valid;
    }
  }
}
