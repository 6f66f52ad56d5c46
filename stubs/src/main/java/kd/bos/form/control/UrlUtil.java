// Stand-in for the host platform: reads a query parameter of a url.
package kd.bos.form.control;

public class UrlUtil {
    public static String getParam(String url, String name) {
        int q = url == null ? -1 : url.indexOf('?');
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }
}
