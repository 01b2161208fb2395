/*
 * Names the stages of downloads, uploads and thumbnail uploads, each with a text label for
 * identifying the step.
 */
package app.transfer;

public enum TransferStep {
  DOWNLOAD_REQUEST_BIZ_HTTP("download_request_biz_http"),
  DOWNLOAD_PREPARE("download_prepare"),
  DOWNLOAD_PREPARE_DECODE_KEY("download_prepare_decode_key"),
  DOWNLOAD_REQUEST_XMS_HTTP("download_request_XMS_http"),
  DOWNLOAD_GET_CONTENT("download_get_content"),
  DOWNLOAD_READ_STREAM("download_read_stream"),
  DOWNLOAD_WRITE_FILE("download_write_file"),
  DOWNLOAD_VERIFY_FILE("download_verify_file"),
  DOWNLOAD_PREPARE_E2EE_APPKEY("download_prepare_e2ee_appKey"),

  UPLOAD_REQUEST_BIZ_HTTP("upload_request_biz_http"),
  UPLOAD_GET_FILE_INFO("upload_get_file_info"),
  UPLOAD_PREPARE("upload_prepare"),
  UPLOAD_PREPARE_ENCODE_KEY("upload_prepare_encode_key"),
  UPLOAD_PREPARE_STREAM("upload_prepare_stream"),
  UPLOAD_REQUEST_XMS_HTTP("upload_request_XMS_http"),
  UPLOAD_REQUEST_COMMIT("upload_request_commit"),
  /**
   * This label is thumbnail_request_biz_http, without the upload_ prefix, so matching labels by
   * that prefix would miss it.
   */
  UPLOAD_THUMBNAIL_REQUEST_BIZ_HTTP("thumbnail_request_biz_http"),
  UPLOAD_THUMBNAIL_REQUEST_COMMIT("upload_thumbnail_request_commit"),
  UPLOAD_THUMBNAIL_PREPARE_ENCODE_KEY("upload_thumbnail_prepare_encode_key"),
  UPLOAD_THUMBNAIL_PREPARE_STREAM("upload_thumbnail_prepare_stream"),
  UPLOAD_THUMBNAIL_REQUEST_XMS_HTTP("upload_thumbnail_request_xms_http");

  /**
   * The label has no getter, so toString is its only outlet.
   */
  private String label;

  private TransferStep(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    // Wraps the label, so DOWNLOAD_PREPARE prints TransferStep{label='download_prepare'}; toString
    // never yields the bare label.
    return "TransferStep{label='" + this.label + '\'' + '}';
  }
}
