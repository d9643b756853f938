/*
 * Runs one backend request off the main thread and hands the parsed outcome to a BackendCallback.
 * A constructor turns the configured or given address into a base URL. doInBackground may swap
 * that base for an address scraped from a lookup page, then appends the operation as a path
 * segment and the other parameters as a query string, adds a date-based key, and performs a GET or
 * a POST. It passes the body to parseResponse, which picks a parser by the first parameter's
 * value. Static helpers turn the JSON into ContentValues, order and product lists or decoded file
 * entries, and any failure yields null.
 */
package app.printer;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Patterns;

import androidx.fragment.app.LoginCallback;

import br.com.torvelio.ixmefen.activities.SetupActivity;

import app.ixmefen.tasks.FetchCallback;

import common.KeyMixer;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.Text;

import org.htmlparser.filters.NodeClassFilter;

import org.htmlparser.lexer.Cursor;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.lexer.Page;

import org.htmlparser.scanners.Scanner;

import org.htmlparser.util.DefaultParserFeedback;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.htmlparser.util.ParserFeedback;

import util.AppUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a raw AsyncTask: the parameters are an Object[] holding RequestParam elements, and the
 * type of the result depends on the request name.
 */
public final class BackendRequestTask extends AsyncTask {
  /**
   * Milliseconds used for the connect and read timeouts in the first two constructors, and for the
   * read timeout when fetching the lookup page.
   */
  public static final Integer defaultTimeout = 5000;
  public final Context context;
  public final String baseUrl;
  /**
   * Selects the branch in doInBackground: TRANSCEIVE sends a GET with every parameter in the URL,
   * while SEND posts the data parameter as the body. Each constructor here sets TRANSCEIVE.
   */
  public final String transportMode;
  public final int timeout;
  public BackendCallback callback = null;
  /**
   * The base the last request actually went to, either baseUrl or the address scraped by
   * extractWebUrl. The first constructor leaves it null until doInBackground runs.
   */
  public String resolvedUrl;

  public BackendRequestTask(Context context, FetchCallback callback) {
    this.context = context;
    this.callback = callback;

    // Reads the server address from the shared settings, so the base is fixed when the task is
    // built, not when it runs.
    final AppSettings settings = AppSettings.getInstance(context);
    this.baseUrl = buildUrl(settings.serverUrl);
    this.transportMode = "TRANSCEIVE";
    this.timeout = defaultTimeout;
  }

  public BackendRequestTask(SetupActivity context, String baseUrl, LoginCallback callback) {
    this.context = context;
    this.callback = callback;
    this.baseUrl = buildUrl(baseUrl);
    this.transportMode = "TRANSCEIVE";
    this.resolvedUrl = "";
    this.timeout = defaultTimeout;
  }

  public BackendRequestTask(Context context, String baseUrl, FetchCallback callback) {
    this.context = context;
    this.callback = callback;
    this.baseUrl = buildUrl(baseUrl);
    this.transportMode = "TRANSCEIVE";
    this.resolvedUrl = "";
    // This constructor uses a 500 ms connect and read timeout instead of defaultTimeout.
    this.timeout = 500;
  }

  @Override
  public final Object doInBackground(Object[] paramsObj) {
    // Copies the parameters into a typed array. An element that is not a RequestParam makes this
    // throw ArrayStoreException, outside any catch and before the online check.
    final RequestParam[] params = Arrays.copyOf(paramsObj, paramsObj.length, RequestParam[].class);
    // When the device is offline no request is attempted and null is returned, which onPostExecute
    // hands to the callback.
    if (AppUtils.isOnline(context)) {
      switch (transportMode) {
        case "TRANSCEIVE":
          try {
            String url = baseUrl + "/api/ixmefen";
            resolvedUrl = baseUrl;

            // An empty string means no address was scraped, so the configured base stays in use.
            final String inner = extractWebUrl(baseUrl);
            if (!inner.isEmpty()) {
              url = inner + "/api/ixmefen";
              resolvedUrl = inner;
            }

            for (RequestParam p : params) {
              final String name = p.name;
              final String value = p.value;
              final String separator = url.contains("?") ? "&" : "?";
              if (name.equals("op")) {
                url = url + "/" + value.replace(" ", "%20");
              } else {
                // URLEncoder writes a space as +, which is then rewritten to %20. A literal + in
                // the value was already encoded as %2B and is left alone.
                url = url + separator + name + "=" + URLEncoder.encode(value, "UTF-8").replace("+", "%20");
              }
            }

            // Captured before the key is appended, so the logged URL never contains the key.
            final String loggedUrl = url;
            // Any URL that contains the text connect, whether in the path or in a parameter, is
            // sent without a key.
            if (!url.contains("connect")) {
              final String name = "key";
              final String apiKey = buildApiKey();
              url = url + (url.contains("?") ? "&" : "?") + name + "=" + apiKey;
            }

            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("accept-charset", "UTF-8");
            connection.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("GET");
            AppUtils.log(context, "BackendRequest", String.format("Request started: %s.", loggedUrl));
            // getResponseCode performs the request, so connection and timeout failures throw here
            // and land in the catch below.
            final int code = connection.getResponseCode();
            AppUtils.log(context, "BackendRequest", String.format("Request Status Code: %d.", code));
            if (code == HttpURLConnection.HTTP_OK) {
              BufferedReader reader = null;
              try {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                final StringBuffer response = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                  response.append(line);
                }
                reader.close();
                // The request name is the first parameter's value, so callers must put op first.
                // An unknown name or a parse failure gives null, which falls through to the error
                // path.
                final Object result = parseResponse(String.valueOf(params[0].value), response.toString());
                if (result != null) {
                  return result;
                }
              } finally {
                if (reader != null) {
                  reader.close();
                }
              }
            }
            AppUtils.log(context, "BackendRequest", "Request response error.");
            // A non-200 status or a null parse result reaches this throw, so both failures are
            // logged the same way and the method ends by returning null.
            throw new Exception();
          } catch (Exception e) {
            AppUtils.log(context, "BackendRequest", String.format("Request error: %s.", e.getMessage()));
            e.printStackTrace();
          }
          break;
        case "SEND":
          try {
            String url = baseUrl + "/api/ixmefen";
            resolvedUrl = baseUrl;

            final String inner = extractWebUrl(baseUrl);
            if (!inner.isEmpty()) {
              url = inner + "/api/ixmefen";
              resolvedUrl = inner;
            }

            // Only the data and op parameters are used here. Spaces in data become %20, but the
            // value is otherwise sent as given, and all other parameters are dropped.
            String data = "";
            for (RequestParam p : params) {
              final String name = p.name;
              final String value = p.value;
              if (name.equals("data")) {
                data = value.replace(" ", "%20");
              } else if (name.equals("op")) {
                url = url + "/" + value.replace(" ", "%20");
              }
            }

            final String name = "key";
            final String apiKey = buildApiKey();
            // Unlike the GET branch, the key is always added here. The url variable, which is
            // logged below, does not include it.
            final String fullUrl = url + (url.contains("?") ? "&" : "?") + name + "=" + apiKey;
            final HttpURLConnection connection = (HttpURLConnection) new URL(fullUrl).openConnection();
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            AppUtils.log(context, "BackendRequest", String.format("Request started: %s.", url));
            // The body has to be written before the status is read, because an HttpURLConnection
            // accepts no output once the response has been requested.
            final OutputStream outputStream = connection.getOutputStream();
            final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(data);
            writer.flush();
            writer.close();
            outputStream.close();
            connection.connect();
            final int code = connection.getResponseCode();
            AppUtils.log(context, "BackendRequest", String.format("Request Status Code: %d.", code));
            if (code == HttpURLConnection.HTTP_OK) {
              BufferedReader reader = null;
              try {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                final StringBuffer response = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                  response.append(line);
                }
                reader.close();
                final Object result = parseResponse(String.valueOf(params[0].value), response.toString());
                if (result != null) {
                  return result;
                }
              } finally {
                if (reader != null) {
                  reader.close();
                }
              }
            }
            AppUtils.log(context, "BackendRequest", "Request response error.");
            throw new Exception();
          } catch (Exception e) {
            AppUtils.log(context, "BackendRequest", String.format("Request error: %s.", e.getMessage()));
            e.printStackTrace();
          }
          break;
      }
    }
    return null;
  }

  @Override
  public final void onCancelled() {
    // AsyncTask calls this on the main thread instead of onPostExecute when the task was
    // cancelled.
    callback.onCancel();
  }

  @Override
  public final void onPostExecute(Object result) {
    // Runs on the main thread with doInBackground's return value, which is null after any failure.
    callback.onResult(result);
  }

  /**
   * Absent numeric keys become 0 through optInt and NaN through optDouble, and absent or JSON-null
   * strings become empty, so every key is present in the result.
   */
  static public ContentValues configToValues(JSONObject config) {
    final ContentValues values = new ContentValues();
    values.put("productCode", optStringOrEmpty(config, "productCode"));
    values.put("productOverride", optStringOrEmpty(config, "productOverride"));
    values.put("maxValue", config.optDouble("maxValue"));
    values.put("printLogo", config.optInt("printLogo"));
    values.put("printContent", config.optInt("printContent"));
    values.put("printEAN", config.optInt("printEAN"));
    values.put("barCodeOk", config.optInt("barCodeOk"));
    values.put("printLineChars", config.optInt("printLineChars"));
    values.put("mode", config.optInt("mode"));
    values.put("productType", config.optInt("productType"));
    values.put("productOverrideType", config.optInt("productOverrideType"));
    values.put("orderCode39", config.optInt("orderCode39"));
    return values;
  }

  /**
   * Same mapping as configToValues, plus the user's id, enterprise and szImage fields.
   */
  static public ContentValues userToValues(JSONObject config) {
    final ContentValues values = new ContentValues();
    values.put("id", config.optInt("id"));
    values.put("enterprise", config.optInt("enterprise"));
    values.put("szImage", optStringOrEmpty(config, "szImage"));
    values.put("productCode", optStringOrEmpty(config, "productCode"));
    values.put("productOverride", optStringOrEmpty(config, "productOverride"));
    values.put("maxValue", config.optDouble("maxValue"));
    values.put("printLogo", config.optInt("printLogo"));
    values.put("printContent", config.optInt("printContent"));
    values.put("printEAN", config.optInt("printEAN"));
    values.put("barCodeOk", config.optInt("barCodeOk"));
    values.put("printLineChars", config.optInt("printLineChars"));
    values.put("mode", config.optInt("mode"));
    values.put("productType", config.optInt("productType"));
    values.put("productOverrideType", config.optInt("productOverrideType"));
    values.put("orderCode39", config.optInt("orderCode39"));
    return values;
  }

  static public ArrayList parseOrders(JSONObject response) {
    final JSONArray orders = response.optJSONArray("orders");
    ArrayList result = new ArrayList();
    // Builds one Order per array element, keeping the server's order.
    for (int i = 0; i < orders.length(); ++i) {
      final JSONObject o = orders.optJSONObject(i);
      final String szImage = optStringOrEmpty(o, "szImage");
      // Data do pedido
      Date orderDate = new Date();
      // A new formatter is made for each order and uses the device's default time zone. An
      // unparsable or empty szDate leaves orderDate at the current time.
      final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
      try {
        orderDate= dateFormat.parse(optStringOrEmpty(o, "szDate"));
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Criar pedido e adicionar à lista
      final Order order = new Order(o.optInt("IdPosOrder"), optStringOrEmpty(o, "Code"), optStringOrEmpty(o, "Description"), optStringOrEmpty(o, "Barcode"), szImage, o.optDouble("Total"), orderDate, o.optInt("OrderStatus"));
      result.add(order);
    }
    return result;
  }

  static public FetchResult parseAddOrder(JSONObject data) {
    // Result
    final int result = data.optInt("result");
    final JSONArray orders = data.optJSONArray("orders");
    ArrayList orderList = new ArrayList();
    for (int i = 0; i < orders.length(); ++i) {
      final JSONObject o = orders.optJSONObject(i);
      final String szImage = optStringOrEmpty(o, "szImage");
      // Data do pedido
      Date orderDate = new Date();
      final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
      try {
        orderDate = dateFormat.parse(optStringOrEmpty(o, "szDate"));
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Criar pedido e adicionar à lista
      final Order order = new Order(o.optInt("IdPosOrder"), optStringOrEmpty(o, "Code"), optStringOrEmpty(o, "Description"), optStringOrEmpty(o, "Barcode"), szImage, o.optDouble("Total"), orderDate, o.optInt("OrderStatus"));
      orderList.add(order);
    }
    return new FetchResult(result, orderList);
  }

  static public ArrayList parseProducts(JSONObject response) {
    final JSONArray products = response.optJSONArray("products");
    ArrayList result = new ArrayList();
    // Builds one ProductItem per element. An absent Price becomes NaN.
    for (int i = 0; i < products.length(); ++i) {
      final JSONObject o = products.optJSONObject(i);
      final String szImage = optStringOrEmpty(o, "szImage");
      // Criar produto e adicionar à lista
      final ProductItem product = new ProductItem(o.optInt("IdProduct"), optStringOrEmpty(o, "Code"), optStringOrEmpty(o, "Description"), o.optDouble("Price"), szImage, optStringOrEmpty(o, "Unit"));
      result.add(product);
    }
    return result;
  }

  static public String optStringOrEmpty(JSONObject object, String key) {
    // isNull is true both for an absent key and for an explicit JSON null, so neither case yields
    // the text null that optString would return.
    if (object.isNull(key)) {
      return "";
    } else {
      return object.optString(key, "");
    }
  }

  public final Object parseResponse(String requestName, String response) {
    try {
      // Removes every backslash, so a body holding escaped JSON inside a string becomes plain
      // JSON. Backslashes inside real values are removed as well.
      final String json = response.replace("\\", "");
      switch (requestName) {
        case "connect":
          // For connect only the integer result field is returned, or 0 when it is absent.
          return new JSONObject(json).optInt("result");
        case "login":
          return userToValues(new JSONObject(json));
        case "configs":
          return configToValues(new JSONObject(json));
        case "orders":
          // Drops the first and last character. Example: the body "{\"orders\":[]}" with its
          // quotes becomes "{"orders":[]}" after the backslash strip, and then {"orders":[]}.
          final String orderString = json.substring(1, json.length() - 1);
          return parseOrders(new JSONObject(orderString));
        case "products":
          final String productString = json.substring(1, json.length() - 1);
          return parseProducts(new JSONObject(productString));
        case "content":
          final String contentString = json.substring(1, json.length() - 1);
          final JSONObject o = new JSONObject(contentString);
          final JSONArray list = o.optJSONArray("content");
          ArrayList contentList = new ArrayList();
          for (int i = 0; i < list.length(); i++) {
            final JSONObject item = list.optJSONObject(i);
            final String filename = optStringOrEmpty(item, "Filename");
            final String content = optStringOrEmpty(item, "Content");
            // Each entry pairs the file name with the Base64-decoded bytes of its content.
            final byte[] decodedContent = content != null ? Base64Codec.decode(content) : null;
            final NamedBytes entry = new NamedBytes(filename, decodedContent);
            contentList.add(entry);
          }
          return contentList;
        case "addorder":
          final String addOrderString = json.substring(1, json.length() - 1);
          return parseAddOrder(new JSONObject(addOrderString));
      }
    } catch (JSONException e) {
      final String message = String.format("Error parsing response: %s.", e.getMessage());
      AppUtils.log(context, "BackendRequest", message);
      e.printStackTrace();
    }
    return null;
  }

  public final String buildUrl(String url) {
    boolean isCustomIp = false;
    try {
      if (url != null && !url.isEmpty()) {
        final String[] parts = url.split("\\.");
        if (parts.length == 4) {
          boolean valid = true;
          for (String part : parts) {
            final int n = Integer.parseInt(part);
            if (n < 0 || n > 255) {
              valid = false;
              break;
            }
          }
          // split drops a trailing empty part, so four numbers followed by a trailing dot still
          // give four parts. The endsWith check rejects that case.
          if (valid && !url.endsWith(".")) {
            isCustomIp = true;
          }
        }
      }
    } catch (NumberFormatException ignored) {
    }
    String finalUrl;
    if (isCustomIp) {
      finalUrl = String.format("http://%s:82", url);
    } else if (Patterns.WEB_URL.matcher(url).matches()) {
      if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
        finalUrl = url;
      } else {
        finalUrl = String.format("https://%s", url);
      }
    } else {
      // Anything else is treated as a name, lowercased and appended to the fixed lookup-service
      // path. Its host is the one extractWebUrl checks for.
      finalUrl = String.format("%s%s", "https://service.example/dns/", url.toLowerCase());
    }
    final String result = finalUrl;
    AppUtils.log(context, "BackendRequest", String.format("Connection URL: %s.", result));
    return result;
  }

  // Parses the page behind the address and returns the first web URL found in a node mentioning "url"
  public static String extractWebUrl(String url) {
    String inner = "";
    try {
      // Only addresses on the lookup-service host, ignoring the scheme, are fetched. Any other
      // address returns an empty string at once.
      if (url.toLowerCase().replace("http://", "").replace("https://", "").startsWith("service.example")) {
        // This is a static setting, so it applies to every later HttpURLConnection in the process,
        // not just this one.
        HttpURLConnection.setFollowRedirects(true);
        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setReadTimeout(defaultTimeout);
        final Parser parser = new Parser(conn, new DefaultParserFeedback(DefaultParserFeedback.NORMAL));
        final NodeFilter selector = new NodeClassFilter(Text.class);
        final NodeList nodes = new NodeList();
        final Lexer lexer = parser.getLexer();
        final ParserFeedback errorLog = parser.getFeedback();
        // The cursor only reads the character at the lexer's current position to detect the end of
        // the page. It never moves the lexer itself.
        final Cursor cursor = new Cursor(lexer.getPage(), 0);
        // Walk the whole page, collecting the selected nodes
        while (true) {
          cursor.setPosition(lexer.getPosition());
          if (lexer.getPage().getCharacter(cursor) == Page.EOF) {
            break;
          }
          Node node;
          try {
            node = lexer.nextNode();
            if (node != null && node instanceof Tag) {
              final Tag tag = (Tag) node;
              if (!tag.isEndTag()) {
                // A tag with a scanner is expanded into a composite node holding its children, so
                // text inside such tags is collected too.
                final Scanner scanner = tag.getThisScanner();
                if (scanner != null) {
                  node = scanner.scan(tag, lexer, new NodeList());
                }
              }
            }
          } catch (ParserException e) {
            throw e;
          } catch (Exception e) {
            // Errors other than parser errors are wrapped with the page URL, reported through the
            // parser feedback and rethrown. The outer catch then swallows them and returns an
            // empty string.
            final StringBuffer buffer = new StringBuffer("Unexpected Exception occurred while reading ");
            buffer.append(lexer.getPage().getUrl());
            buffer.append(", in nextNode");
            final ParserException exception = new ParserException(buffer.toString(), e);
            final String message = buffer.toString();
            errorLog.error(message, exception);
            throw exception;
          }
          // Adds every Text node of this subtree to nodes.
          node.collectInto(nodes, selector);
        }
        for (int i = 0; i < nodes.size(); i++) {
          final String text = ((Text) nodes.elementAt(i)).getText();
          // The first text in page order that mentions url, in any letter case, and contains a web
          // address wins. Capture group 1 of that match is returned.
          if (text != null && text.toLowerCase().contains("url")) {
            final Matcher matcher = Patterns.WEB_URL.matcher(text);
            if (matcher.find()) {
              return matcher.group(1);
            }
          }
        }
        return inner;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return inner;
  }

  public final String buildApiKey() {
    final KeyMixer mixer = new KeyMixer(25);
    final Calendar calendar = Calendar.getInstance();
    final AppSettings settings = AppSettings.getInstance(context);
    // Example: enterpriseId 12 and userId 345 give the prefix 0001200345, followed by a two-digit
    // day, a two-digit month (+1 because Calendar months start at 0) and a four-digit year. That
    // makes 18 characters when both ids fit in five digits, and the key changes whenever the local
    // date changes.
    final String raw = String.format(
        "%05d%05d%02d%02d%04d",
        settings.enterpriseId,
        settings.userId,
        calendar.get(Calendar.DAY_OF_MONTH),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.YEAR)
    );
    // Weighted checksum over the raw digits, appended as two digits
    int[] weights = {2, 7, 1, 8, 2, 8, 1, 8, 2, 8, 4, 5, 9, 4, 5, 2, 3, 5};
    char[] digits = raw.toCharArray();
    int sum = 0;
    for (int i = 0; i < digits.length; i++) {
      // digits[i] is a char, so each term uses the character code: '3' adds 51 times its weight,
      // not 3. The modulo lets a raw string longer than 18 characters reuse the weights.
      sum += digits[i] * weights[i % weights.length];
    }
    // Appends the last two decimal digits of the sum, zero-padded, giving 20 characters for an
    // 18-character raw string.
    String checked = String.format("%s%02d", raw, sum % 100);
    char[] previous = new char[0];
    char[] array = checked.toCharArray();
    final int length = array.length;
    int counter = 0;
    String result = "";
    // Each character is mixed with the previous output character, the first one with 100
    while (true) {
      if (counter >= length) {
        break;
      } else if (counter == 0) {
        result = result + mixer.mix(array[counter], 100 + counter);
        previous = result.toCharArray();
        counter++;
      } else {
        // Indexing previous at counter - 1 relies on each mix call adding exactly one character to
        // result.
        result = result + mixer.mix(array[counter], previous[counter - 1]);
        previous = result.toCharArray();
        counter++;
      }
    }
    return result;
  }
}
