// Stand-in for the news site, for tests only: a small local server built on the JDK's HttpServer.
// It is not the real site. It answers on path and query alone (the app rewrites every request's
// scheme, host and port to baseUrl()) and renders its pages from data/site.txt and its in-memory state.
package stub.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SiteServer {

    static final Charset UTF8 = StandardCharsets.UTF_8;
    static final Charset GBK = Charset.forName("GBK");
    static final String COOKIE = "stubsid";
    static final String SYNC_FRAME = "https://news.toutiaoabc.com/newspark/index.php?app=news&act=loginsync";

    private final SiteData data;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Set<String> sessions = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    private SiteServer(SiteData data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Loads dataDir/site.txt and serves it on 127.0.0.1 at a free port. */
    public static SiteServer start(File dataDir) throws IOException {
        return new SiteServer(SiteData.load(dataDir));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Runs the site until killed: java stub.site.SiteServer [dataDir]. */
    public static void main(String[] args) throws IOException {
        SiteServer s = start(new File(args.length > 0 ? args[0] : "data"));
        System.out.println(s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath();
            String query = uri.getRawQuery();
            String key = query == null ? path : path + "?" + query;
            boolean post = ex.getRequestMethod().equals("POST");
            synchronized (this) {
                route(ex, key, path, form(query, Set.of()), post, body);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", UTF8, "error: " + e);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String key, String path, Map<String, String> q, boolean post,
                       byte[] body) throws IOException {
        long now = System.currentTimeMillis();
        SiteData.Listing list = data.lists.get(key);
        SiteData.Item item = data.itemsByKey.get(key);
        SiteData.ImageFile file = data.files.get(path);
        String act = q.getOrDefault("act", "");
        if (list != null) {
            Charset cs = list.isBoard() ? GBK : UTF8;
            sendHtml(ex, 200, cs, listPage(list, now, cs));
        } else if (item != null) {
            boolean board = item.list.isBoard();
            sendHtml(ex, 200, board ? GBK : UTF8, board ? postPage(item) : newsPage(item, now));
        } else if (file != null) {
            ex.getResponseHeaders().set("Content-Type", file.type());
            ex.sendResponseHeaders(200, file.bytes().length);
            ex.getResponseBody().write(file.bytes());
        } else if (path.equals("/index.php") && act.equals("dologin") && post) {
            login(ex, form(new String(body, UTF8), Set.of("username")));
        } else if (!path.equals("/newspark/index.php")) {
            send(ex, 404, "text/plain", UTF8, "not found");
        } else if (act.equals("newsreply")) {
            sendHtml(ex, 200, UTF8, replyPage(intOr(q.get("nid"), -1), now));
        } else if (act.equals("doreply") && post) {
            doReply(ex, form(new String(body, UTF8), Set.of("r_content")), now);
        } else if (act.equals("dolike")) {
            SiteData.Reply r = data.reply(intOr(q.get("rid"), -1));
            if (r != null) r.likes++;
            send(ex, 200, "text/plain", UTF8, r == null ? "-1" : Integer.toString(r.likes));
        } else if (act.equals("logininfo")) {
            String name = sessions.contains(cookie(ex)) ? data.userName : "";
            send(ex, 200, "application/javascript", UTF8, "var user = '" + name + "';\n");
        } else if (act.equals("loginsync")) {
            sendHtml(ex, 200, UTF8, "<html><body>ok</body></html>");
        } else {
            send(ex, 404, "text/plain", UTF8, "not found");
        }
    }

    // ---- pages

    private String listPage(SiteData.Listing list, long now, Charset cs) {
        StringBuilder sb = head(list.key(), cs).append("<div id=\"main_right\"><div id=\"d_list\"><ul>\n");
        for (SiteData.Item it : data.items.values()) {
            if (it.list != list) continue;
            sb.append("<li><a href=\"").append(esc(it.href())).append("\">").append(esc(it.title))
                    .append("</a> <i>").append(fmt("yyyy-MM-dd HH:mm", now - it.ageMin * 60_000L))
                    .append("</i></li>\n");
        }
        return sb.append("</ul></div></div></body></html>\n").toString();
    }

    private String newsPage(SiteData.Item it, long now) {
        StringBuilder sb = head(it.title, UTF8).append("<div id=\"mainContent\"><div id=\"newscontent\">\n<h2>")
                .append(esc(it.title)).append("</h2>\n<p>新闻来源: ").append(esc(it.source)).append(" (")
                .append(fmt("yyyy-MM-dd HH:mm", now - it.ageMin * 60_000L)).append(") 于 本站</p>\n")
                .append("<div id=\"shownewsc\">\n");
        for (SiteData.Part p : it.body) {
            switch (p.type()) {
                case "p" -> sb.append("<p>").append(esc(p.text())).append("</p>\n");
                case "a" -> sb.append("<p><a href=\"").append(esc(p.url())).append("\">")
                        .append(esc(p.text())).append("</a></p>\n");
                default -> sb.append("<p><img src=\"").append(esc(p.text())).append("\"></p>\n");
            }
        }
        return sb.append("</div></div></div></body></html>\n").toString();
    }

    private String postPage(SiteData.Item it) {
        StringBuilder sb = head(it.title, GBK).append("<h2>").append(esc(it.title)).append("</h2><p>")
                .append(esc(it.source)).append("</p>\n<table><tbody><tr><td class=\"show_content\"><pre>");
        for (SiteData.Part p : it.body) {
            if (p.type().equals("img")) sb.append("<img src=\"").append(esc(p.text())).append("\">\n");
            else if (p.type().equals("a")) sb.append("<a href=\"").append(esc(p.url())).append("\">")
                    .append(esc(p.text())).append("</a>\n");
            else sb.append(esc(p.text())).append('\n');
        }
        return sb.append("</pre></td></tr></tbody></table></body></html>\n").toString();
    }

    private String replyPage(int nid, long now) {
        StringBuilder sb = head("reply " + nid, UTF8).append("<div id=\"reply_list_all\">\n");
        for (SiteData.Reply r : data.replies) {
            if (r.nid != nid) continue;
            sb.append("<div id=\"rid_").append(r.rid).append("\"><div class=\"reply_auther_info\">")
                    .append("<span class=\"r_step\"><b><a href=\"#rid_").append(r.rid).append("\">")
                    .append(r.floor).append("</a></b></span> <span class=\"r_auther\"><a href=\"#\">")
                    .append(esc(r.user)).append("</a></span> <span class=\"r_date\">")
                    .append(fmt("yyyy-MM-dd HH:mm:ss", r.time(now))).append("</span></div>\n")
                    .append("<div class=\"reply_auther_content\">").append(esc(r.content)).append("</div>\n")
                    .append("<div class=\"reply_control\"><span><a href=\"#\">赞 <span>").append(r.likes)
                    .append("</span></a></span></div></div>\n");
        }
        return sb.append("</div></body></html>\n").toString();
    }

    private static StringBuilder head(String title, Charset cs) {
        return new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"").append(cs.name())
                .append("\"><title>").append(esc(title)).append("</title></head><body>\n");
    }

    // ---- actions

    private void login(HttpExchange ex, Map<String, String> f) throws IOException {
        if (rightAccount(f)) {
            byte[] b = new byte[16];
            random.nextBytes(b);
            String sid = new java.math.BigInteger(1, b).toString(16);
            sessions.add(sid);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
            sendHtml(ex, 200, UTF8, head("login", UTF8) + "<p>欢迎回来, " + esc(data.userName)
                    + "</p>\n<iframe src=\"" + esc(SYNC_FRAME) + "\" width=\"0\" height=\"0\"></iframe>\n</body></html>\n");
        } else {
            sendHtml(ex, 200, UTF8, head("login", UTF8) + "<p>用户名或密码错误</p>\n</body></html>\n");
        }
    }

    private void doReply(HttpExchange ex, Map<String, String> f, long now) throws IOException {
        int nid = intOr(f.get("nid"), -1);
        SiteData.Item it = data.items.get(nid);
        String text = f.getOrDefault("r_content", "").trim();
        String result;
        if (!rightAccount(f)) {
            result = "用户名或密码错误";
        } else if (it == null || it.list.isBoard() || text.isEmpty()) {
            result = "回复失败";
        } else {
            data.replies.add(new SiteData.Reply(data.nextRid(), nid, data.nextFloor(nid), data.userName,
                    0, now, 0, text));
            result = "回复发表成功";
        }
        sendHtml(ex, 200, UTF8, head("reply", UTF8) + "<script>alert('" + result + "');</script>\n</body></html>\n");
    }

    private boolean rightAccount(Map<String, String> f) {
        return data.userName.equals(f.get("username")) && data.password.equals(f.get("password"));
    }

    // ---- helpers

    private static String cookie(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) return kv[1];
            }
        }
        return "";
    }

    /** Decodes a query or form body; the named fields are GBK percent-encoded, the rest UTF-8. */
    private static Map<String, String> form(String s, Set<String> gbkFields) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            String k = URLDecoder.decode(kv[0], UTF8);
            m.put(k, kv.length < 2 ? "" : URLDecoder.decode(kv[1], gbkFields.contains(k) ? GBK : UTF8));
        }
        return m;
    }

    private static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // The site writes its times in its own zone, UTC-6, which the app's Util.setServerTimeZone(-6) undoes.
    private static String fmt(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        return format.format(new Date(time));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendHtml(HttpExchange ex, int code, Charset cs, String html) throws IOException {
        send(ex, code, "text/html", cs, html);
    }

    private static void send(HttpExchange ex, int code, String type, Charset cs, String text) throws IOException {
        byte[] b = text.getBytes(cs);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=" + cs.name());
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
