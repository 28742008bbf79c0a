package tv.melsadex.webviewhelper;

/** Contains constants that can be used in the plugin */
class Constants {

  /** Use for injecting WebView JavaScript Interface */
  static final String JAVASCRIPT_INTERFACE_TAG = "MelsadexSDK";

  /**
   * Package-private like the class, so only this package reads it.
   */
  static final int WEBVIEW_TIMEOUT = 4000;
}
