/*
 * Collects the SDK's fixed values: version strings, request timeouts, MIME-type patterns, remote
 * script and config addresses, user-facing messages and an HTML page whose script forwards page
 * errors. Every field is public static final. The int and String fields are compile-time constants
 * that javac copies into any class reading them, so such classes must be rebuilt after a value
 * changes.
 */
package tv.melsadex.sdk.android;

/** Constants */
public class Constants {
  public static final String SDK_VERSION = "4.2.4";
  public static final String ASSET_VERSION = "1.0.3";
  /**
   * Writing 16f makes the division floating point, which gives about 1.7778; 16 / 9 in int
   * arithmetic would give 1 before boxing.
   */
  public static final Float DEFAULT_RATIO = 16f / 9;

  public static final int REQUEST_TIMEOUT = 7000;
  public static final int COMMANDER_GET_REQUEST_TIMEOUT = 15000;
  public static final int COMMANDER_HEAD_REQUEST_TIMEOUT = 2000;
  /**
   * The inline (?i) flag takes effect only from where it appears, so the application/ prefix must
   * match case exactly while the subtype need not. Under a whole-string match,
   * application/JavaScript passes but Application/javascript fails.
   */
  public static final String SUPPORTED_VPAID = "application/(?i)(javascript|x-javascript)";
  /**
   * Any text may sit between video/ and the end, but the string must end with one of the three
   * names, ignoring case. So video/x-matroska matches, while a type followed by parameters such as
   * ;codecs=... fails a whole-string match.
   */
  public static final String SUPPORTED_VIDEO = "video/.*(?i)(mp4|webm|matroska)";
  public static final String PARTNER_NAME = "Teadstv";
  /**
   * Built from ASSET_VERSION at compile time, so the fetched path changes whenever ASSET_VERSION
   * does.
   */
  public static final String MELSADEX_CONFIG_JSON_URL = "https://cdn.sdk-vendor.example/media/sdk/" + ASSET_VERSION + "/remote_config_v4.json";
  public static final String ERROR_SDK_DISABLED = "Melsadex SDK has been disabled to prevent any issues in your app. Contact support-sdk@sdk-vendor.example if needed.";

  public static final String MEDIATION_KEY = "mediation";
  public static final String VIEWCLASS_KEY = "viewclass";
  public static final String COMMANDER_URL = "https://cdn.sdk-vendor.example/media/commander/release/latest/melsadex-commander.min.js";

  /**
   * Page errors are sent as JSON to window.melsadex.error, which must exist on window. Returning
   * false keeps the default error handling. The inline icon needs no network fetch.
   */
  public static final String COMMANDER_CONTAINER = "<html>\n" + "<head><title>TeadsSDK</title>\n" + "    <meta charset=\"utf-8\" name=\"viewport\"\n"
      + "          content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>\n"
      + "    <link rel=\"icon\" type=\"image/png\"\n" + "          href=\"data:image/png;base64,iVBORw0KGgo=\">\n" + "    <style>\n" + "    body {\n"
      + "    overflow: hidden;\n" + "    margin:0;\n" + "    padding:0;\n" + "    }\n" + "    </style>\n" + "</head>\n" + "<body>\n"
      + "<div id=\"vpaid-container\"></div>\n" + "<script>window.onerror = function (msg, url, lineNo, columnNo,\n"
      + "                                                               jsError) {\n"
      + "                                                                   var string = msg.toLowerCase();\n"
      + "                                                                   var substring = \"script jsError\";\n"
      + "                                                                   var errorJson = {\n"
      + "                                                                      message: msg,\n" + "                                                                      url: url,\n"
      + "                                                                      line: lineNo,\n" + "                                                                      column: columnNo,\n"
      + "                                                                      object:  JSON.stringify(jsError)\n"
      + "                                                                      };\n"
      + "                                                                   window.melsadex.error(JSON.stringify(errorJson));\n"
      + "                                                                   return false;\n"
      + "                                                               };\n"
      + "</script>\n" + "</body>\n" + "</html>";

  public static final String MEDIATION_ADMOB = "admob";
  public static final String MEDIATION_MOPUB = "mopub";
  public static final String WARNING_MEDIATION_ADCONTAINERID = "Melsadex SDK is used with mediation but no Adcontainer ID is provided, breaking the stats on Melsadex.\nCheckout https://mobile.sdk-vendor.example/sdk/documentation/ for more info.";
  public static final String SUMO_EVT_OM_ACTIVATED_ERROR = "omer";

}
