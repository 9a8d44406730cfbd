/*
 * Sends form-encoded requests over HttpURLConnection and turns the responses into strings or
 * arrays. sendRaw does all connection setup, writes the body and follows at most one redirect.
 * send, login and rechargeHistory read the stream from the connection it returns, and transfer
 * splits the text that send returns. Every public method prints any exception and returns null, so
 * callers treat null as failure.
 */
package ralnorex.microreseller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Http {

    /**
     * Returns a connection whose status has already been read, which means the request was sent,
     * or null on any exception. Data pairs become the form body, and header pairs are applied
     * after the default request properties.
     */
    public static HttpURLConnection sendRaw(String linkStr, String[][] data, String[][] headers) {
        try {
            URL url = null;
            // Values in the link's query string are URL-encoded first; see encode.
            linkStr = encode(linkStr);
            url = new URL(linkStr);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // setFollowRedirects is static, so it turns off automatic redirects for every
            // HttpURLConnection in the process; redirects are handled by hand below.
            conn.setFollowRedirects(false);
            conn.setInstanceFollowRedirects(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Allows 10 s to connect and 30 s for each read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:52.0) Gecko/20100101 Firefox/52.0");
            conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            conn.setRequestProperty("Accept-Encoding", "identity");

            // Set after the defaults, so a caller's header with the same name replaces the default
            // value.
            if (headers != null && headers.length > 0)
                for (int i = 0; i < headers.length; i++)
                    conn.setRequestProperty(headers[i][0], headers[i][1]);

            // With null or empty data, no body is written and no Content-Type is set.
            if (data != null && data.length > 0) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                String params = "";

                for (int i = 0; i < data.length; i++)
                    params += data[i][0] + "=" + URLEncoder.encode(data[i][1]) + (i + 1 < data.length ? "&" : "");

                // After URL encoding the values are plain ASCII, so writeBytes, which writes one
                // byte per char, carries them unchanged.
                wr.writeBytes(params);  //"param1=a&param2=b&param3=c"
                wr.flush();
                wr.close();
            }

            // Reading the status sends the request and waits for the response.
            int status = conn.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK) {
                // For 301, 302 or 303, a new connection to the Location header is opened with the
                // same caller headers but no body. It is not connected here, so the caller's
                // getInputStream sends it, and only this one hop is followed.
                if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_SEE_OTHER) {
                    String location = conn.getHeaderField("Location");

                    url = new URL(location);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setFollowRedirects(false);
                    conn.setInstanceFollowRedirects(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:52.0) Gecko/20100101 Firefox/52.0");
                    conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                    conn.setRequestProperty("Accept-Encoding", "identity");

                    if (headers != null && headers.length > 0)
                        for (int i = 0; i < headers.length; i++)
                            conn.setRequestProperty(headers[i][0], headers[i][1]);

                    System.out.println("xxxRedirect to URL : " + location);
                }
            }

            // Any other status is returned unchanged. For error statuses the caller's
            // getInputStream throws, and the caller returns null.
            return conn;
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("xxx1" + ex);
        }

        return null;
    }

    /**
     * Returns the whole body with line breaks removed ("a\nb" becomes "ab"), an empty string for
     * an empty body, or null on failure.
     */
    public static String send(String link, String[][] data, String[][] headers) {
        DataInputStream dis = null;
        String ret = null;

        try {
            HttpURLConnection conn = sendRaw(link, data, headers);

            if (conn == null) return null;

            dis = new DataInputStream(conn.getInputStream());
            ret = "";
            String line;

            while ((line = dis.readLine()) != null)
                ret += line;

        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("xxx1" + ex);
            return null;
        } finally {
            if (dis != null)
                try {
                    dis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    System.out.println("xxx2" + ex);
                }
        }

        return ret;
    }

    /**
     * For each '=' in the input, URL-encodes the text after it up to the next '&' or the end of
     * the string. For example, "q?a=x y&b=z" becomes "q?a=x+y&b=z", and null input returns null.
     */
    static String encode(String input) {
        if (input == null) return null;

        StringBuffer sb = new StringBuffer(input);
        int index = 0;

        while (true) {
            index = sb.indexOf("=", index);

            if (index == -1) break;

            // The '&' search starts at the '=' and index is incremented only afterwards. pos is -1
            // when no '&' follows, and the next check turns that into the end of the text.
            int pos = sb.indexOf("&", index++);

            if (pos < index) pos = sb.length();

            // The encoded text holds no '=' (it becomes %3D), so the next search, which starts at
            // that text, moves on to the following pair.
            sb.replace(index, pos, URLEncoder.encode(sb.substring(index, pos)));
        }

        return sb.toString();
    }
    /**
     * Returns the response lines. Fewer than three lines become the single message "Wrong
     * Username/Password", and null means a failure.
     */
    public static String[] login(String link, String username, String password) {
        DataInputStream dis = null;

        try {
            HttpURLConnection conn = sendRaw(link, new String[][]{{"username", username}, {"password", password}}, null);

            if (conn == null) return null;

            dis = new DataInputStream(conn.getInputStream());
            ArrayList<String> lineArr = new ArrayList<String>();
            String line;

            while ((line = dis.readLine()) != null)
                lineArr.add(line);

            return (lineArr.size() < 3)? new String[] {"Wrong Username/Password"}: lineArr.toArray(new String[0]);

        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("xxx1" + ex);
            return null;
        } finally {
            if (dis != null)
                try {
                    dis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    System.out.println("xxx2" + ex);
                }
        }
    }

    /**
     * The amount is sent through string concatenation, so 50 becomes "50.0". The reply is split on
     * '|' after send has joined all its lines.
     */
    public static String[] transfer(String link, String username, String password, String account, double amount, String service, String comments) {
        String ret = send(link, new String[][]{{"username", username}, {"password", password}, {"login", account}, {"amount", "" + amount}, {"server", service}, {"desc", comments}}, null);

        return ret == null? null: ret.split("\\|");
    }

    /**
     * Clears the given list, adds one tab-split array per response line and returns that same
     * list. On failure it returns null and leaves the list cleared or only partly filled.
     */
    public static List<String[]> rechargeHistory(String link, List<String[]> list, String username, String password, String search, String date) {
        DataInputStream dis = null;

        try {
            list.clear();
            HttpURLConnection conn = sendRaw(link, new String[][]{{"username", username}, {"password", password}, {"search", search}, {"from", date}}, null);

            if (conn == null) return null;

            dis = new DataInputStream(conn.getInputStream());
            String line;

            while ((line = dis.readLine()) != null)
                list.add(line.split("\t"));

        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("xxx1" + ex);
            return null;
        } finally {
            if (dis != null)
                try {
                    dis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    System.out.println("xxx2" + ex);
                }
        }

        return list;
    }
}
