// Stand-in for the news site's content, used only by the stub server in tests: not real site code.
package stub.site;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Items, replies, the account and image files read from data/site.txt. */
final class SiteData {

    /** One list page: its kind ("news" or "board"), the path+query it answers, its item hrefs' prefix. */
    record Listing(String kind, String key, String hrefPrefix) {
        boolean isBoard() { return kind.equals("board"); }
    }

    /** One body part of an item: "p" text, "a" link (text, url) or "img" (url in text). */
    record Part(String type, String text, String url) { }

    static final class Item {
        final int id;
        final Listing list;
        final int ageMin;
        final String source;
        final String title;
        final List<Part> body = new ArrayList<>();

        Item(int id, Listing list, int ageMin, String source, String title) {
            this.id = id; this.list = list; this.ageMin = ageMin; this.source = source; this.title = title;
        }

        String href() { return list.hrefPrefix() + id; }

        /** The path and query of the item's page, which is all the server sees of its url. */
        String key() {
            URI u = URI.create(href());
            return u.getRawPath() + "?" + u.getRawQuery();
        }
    }

    static final class Reply {
        final int rid, nid, floor, ageMin;
        final long postedAt; // 0 for replies from the data: their time is now minus ageMin
        final String user, content;
        int likes;

        Reply(int rid, int nid, int floor, String user, int ageMin, long postedAt, int likes, String content) {
            this.rid = rid; this.nid = nid; this.floor = floor; this.user = user; this.ageMin = ageMin;
            this.postedAt = postedAt; this.likes = likes; this.content = content;
        }

        long time(long now) { return postedAt > 0 ? postedAt : now - ageMin * 60_000L; }
    }

    record ImageFile(String type, byte[] bytes) { }

    final Map<String, Listing> lists = new LinkedHashMap<>();
    final Map<Integer, Item> items = new LinkedHashMap<>();
    final Map<String, Item> itemsByKey = new LinkedHashMap<>();
    final List<Reply> replies = new ArrayList<>();
    final Map<String, ImageFile> files = new LinkedHashMap<>();
    String userName, password;

    static SiteData load(File dir) throws IOException {
        SiteData d = new SiteData();
        int lineNo = 0;
        for (String line : Files.readAllLines(new File(dir, "site.txt").toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            try {
                d.add(dir, f);
            } catch (RuntimeException e) {
                throw new IOException("site.txt line " + lineNo + ": " + e, e);
            }
        }
        return d;
    }

    private void add(File dir, String[] f) throws IOException {
        switch (f[0]) {
            case "user" -> { userName = f[1]; password = f[2]; }
            case "list" -> lists.put(f[2], new Listing(f[1], f[2], f[3]));
            case "item" -> {
                Listing l = lists.get(f[2]);
                if (l == null) throw new IllegalArgumentException("unknown list " + f[2]);
                Item it = new Item(Integer.parseInt(f[1]), l, Integer.parseInt(f[3]), f[4], f[5]);
                items.put(it.id, it);
                itemsByKey.put(it.key(), it);
            }
            case "p", "img" -> item(f[1]).body.add(new Part(f[0], f[2], null));
            case "a" -> item(f[1]).body.add(new Part("a", f[2], f[3]));
            case "reply" -> {
                int nid = Integer.parseInt(f[2]);
                replies.add(new Reply(Integer.parseInt(f[1]), nid, nextFloor(nid), f[3],
                        Integer.parseInt(f[4]), 0, Integer.parseInt(f[5]), f[6]));
            }
            case "file" -> files.put(f[1], new ImageFile(f[2], Files.readAllBytes(new File(dir, f[3]).toPath())));
            default -> throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    private Item item(String id) {
        Item it = items.get(Integer.parseInt(id));
        if (it == null) throw new IllegalArgumentException("unknown item " + id);
        return it;
    }

    int nextFloor(int nid) {
        int floor = 0;
        for (Reply r : replies) if (r.nid == nid) floor = Math.max(floor, r.floor);
        return floor + 1;
    }

    int nextRid() {
        int rid = 0;
        for (Reply r : replies) rid = Math.max(rid, r.rid);
        return rid + 1;
    }

    Reply reply(int rid) {
        for (Reply r : replies) if (r.rid == rid) return r;
        return null;
    }
}
