/*
 * Stand-in for the server-side file system script that the HTTP mode talks to.
 * It serves one local folder on 127.0.0.1, for manual runs and tests.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small HTTP server that answers the file system commands of the HTTP mode from a local folder.
 */
public class HttpFileServer {

    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final File root;

    private HttpFileServer(File root) {
        this.root = root;
    }

    /**
     * Starts a server on 127.0.0.1 that serves the given folder.
     *
     * @param root the folder to serve
     * @param port the port, 0 for any free port
     * @return the started server
     * @throws IOException if the server cannot be created
     */
    public static HttpServer start(File root, int port) throws IOException {
        final HttpFileServer fs = new HttpFileServer(root);
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", ex -> {
            try {
                fs.handle(ex);
            } catch (IOException e) {
                send(ex, 500, e.toString());
            } finally {
                ex.close();
            }
        });
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        return s;
    }

    /**
     * Serves a folder: arguments are the folder and the port.
     *
     * @param args the folder and the port
     * @throws IOException if the server cannot be started
     */
    public static void main(String[] args) throws IOException {
        HttpServer s = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + s.getAddress().getPort() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = read(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) {
            upload(ex, body, ct);
            return;
        }
        Map<String, String> f = new HashMap<>();
        for (String kv : new String(body, "UTF-8").split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                f.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        String cmd = String.valueOf(f.get("cmd"));
        File a = file(f.get("val1"));
        if (cmd.equals("list")) {
            if (!a.isDirectory()) {
                send(ex, 404, "not a folder");
                return;
            }
            String[] names = a.list();
            Arrays.sort(names);
            StringBuilder sb = new StringBuilder("<html><body><pre>");
            for (String n : names) {
                sb.append(line(new File(a, n))).append("<br>\n");
            }
            send(ex, 200, sb.append("</pre></body></html>").toString());
        } else if (cmd.equals("mkdir")) {
            a.mkdirs();
            send(ex, a.isDirectory() ? 200 : 500, "mkdir");
        } else if (!cmd.matches("move|del|get|custom|ext")) {
            send(ex, 400, "unknown command");
        } else if (!a.exists()) {
            send(ex, 404, "not found");
        } else if (cmd.equals("move")) {
            send(ex, a.renameTo(new File(file(f.get("val2")), a.getName())) ? 200 : 500, "move");
        } else if (cmd.equals("del")) {
            if ("true".equals(ex.getRequestHeaders().getFirst("recursive"))) {
                send(ex, rm(a) ? 200 : 500, "del");
            } else if (a.isDirectory() && a.list().length > 0) {
                send(ex, 409, "folder not empty");
            } else {
                send(ex, a.delete() ? 200 : 500, "del");
            }
        } else if (cmd.equals("get")) {
            if (!a.isFile()) {
                send(ex, 404, "not a file");
                return;
            }
            ex.sendResponseHeaders(200, a.length() == 0 ? -1 : a.length());
            Files.copy(a.toPath(), ex.getResponseBody());
        } else if (cmd.equals("custom")) {
            send(ex, 200, String.valueOf(a.isDirectory() ? a.list().length : a.length()));
        } else {
            send(ex, 200, line(a));
        }
    }

    private void upload(HttpExchange ex, byte[] b, String ct) throws IOException {
        String bd = ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].trim();
        if (bd.startsWith("\"")) {
            bd = bd.substring(1, bd.length() - 1);
        }
        byte[] sep = ("\r\n--" + bd).getBytes("ISO-8859-1");
        Map<String, String> fields = new HashMap<>();
        List<Object[]> files = new ArrayList<>();
        // The first boundary may start the body, so search it without the leading CRLF.
        int p = find(b, Arrays.copyOfRange(sep, 2, sep.length), 0);
        while (p >= 0) {
            int s = p + sep.length - 2;
            if (s + 1 >= b.length || b[s] == '-' && b[s + 1] == '-') {
                break;
            }
            int h = find(b, "\r\n\r\n".getBytes("ISO-8859-1"), s);
            int n = h < 0 ? -1 : find(b, sep, h + 4);
            if (n < 0) {
                break;
            }
            String head = new String(b, s, h - s, "UTF-8");
            Matcher m = FILENAME.matcher(head);
            if (m.find()) {
                files.add(new Object[] {m.group(1), h + 4, n});
            } else {
                m = NAME.matcher(head);
                if (m.find()) {
                    fields.put(m.group(1), new String(b, h + 4, n - h - 4, "UTF-8"));
                }
            }
            p = n + 2;
        }
        File dir = file(fields.get("account"));
        for (Object[] fl : files) {
            File t = new File(dir, (String) fl[0]);
            t.getParentFile().mkdirs();
            try (OutputStream o = new FileOutputStream(t)) {
                o.write(b, (Integer) fl[1], (Integer) fl[2] - (Integer) fl[1]);
            }
        }
        send(ex, 200, "stored " + files.size() + " file(s)");
    }

    private File file(String path) {
        return new File(root, path == null ? "" : path.replaceAll("^/+", ""));
    }

    private static String line(File f) {
        boolean d = f.isDirectory();
        return (d ? "dir " : "file ") + f.lastModified() + " " + (d ? 0 : f.length()) + " " + f.getName();
    }

    private static boolean rm(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                rm(k);
            }
        }
        return f.delete();
    }

    private static int find(byte[] b, byte[] w, int from) {
        outer:
        for (int i = from; i <= b.length - w.length; i++) {
            for (int j = 0; j < w.length; j++) {
                if (b[i + j] != w[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int r; (r = in.read(buf)) > 0;) {
            o.write(buf, 0, r);
        }
        return o.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }
}
