// Stand-in for the app's HTTP API server (common/network/HttpService.kt), which these machines
// cannot reach. Every path answers {"code":200,"msg":…,"data":…}; a refused request answers another
// code (400, 500) with a message. All state is in memory and every answer is computed from the
// requests before it. The SMS gateway is stood in by this server's log: each code is printed to
// stdout, and tests read it with lastCode(phone). Banners, topics and the latest release come from
// stubs/server/data/data.json (property friend.server.data names another folder). Uploaded pictures
// are kept in a temp folder and served back at /upload/<name>; the release at /download/<file>.
// Start: FriendServer.start(port) in-process (0 = a free port), or `main <port>` on 127.0.0.1.
//
// Data shapes the app agrees with:
// - getAllContent lists companion posts (flag "0") of the city sent (all cities when none is
//   sent), getAllDT posts (flag "1"), getContentSearch both; getOtherUserHome answers
//   [{userInfo: LoginInfo}, {list: [HomeInfo]}] with the user's flag "1" posts.
// - A post belongs to a topic when its content holds "#<topic>#".
// - An account made by wxLogin has phone_number "" (and hx_userName "") until WXBDphone binds a
//   phone; WXBDVerification remembers which account the phone is bound to. loginOut cancels the
//   account (its posts go, its phone and WeChat codes are freed).
// - isLike is the post's content_id when the asking user likes it, else "".
// - NewsFollowInfo.statu between the asking user A and the listed user P: "7" both follow,
//   "8" P follows A only (in A's own follow list: A follows P only), "9" A follows P only, "6" none.
// - Times are epoch milliseconds, distance km with 2 decimals, both as text.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

public final class FriendServer {
    static final class User {
        String id, phone = "", name, img = "", city = "", province = "", gender = "", signature = "", hxName = "", hxPassword = "";
        boolean gone;
    }

    static final class Pic {
        String path;
        int width, height;
    }

    static final class Post {
        String id, userId, content, flag, city;
        double longitude, latitude;
        long time, lastReply;
        List<Pic> pics = new ArrayList<>();
        Set<String> likers = new LinkedHashSet<>();
        boolean deleted;
    }

    static final class Reply {
        String id, contentId, userId, text, rootId, targetId, bUserId, first;
        long time;
    }

    record Like(String id, String contentId, String userId, long time) {}

    record Follow(String from, String to, long time) {}

    /** A refused request: answered with this code and message. */
    static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final HttpServer http;
    private final Path dataDir, uploadDir;
    private final JsonObject data;
    private int nextId;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();      // phone -> last code sent
    private final Map<String, String> bindings = new HashMap<>();      // phone -> WeChat account it binds
    private final Map<String, String> wxCodes = new HashMap<>();       // WeChat auth code -> account
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final List<Reply> replies = new ArrayList<>();
    private final List<Like> likes = new ArrayList<>();
    private final List<Follow> follows = new ArrayList<>();
    private final Set<String> topicFollows = new HashSet<>();          // "user>topic"
    private final List<String> answered = new ArrayList<>();           // "path field=value&..." per API call
    private final Set<String> blocks = new HashSet<>();                // "blocker>blocked"
    private final List<Map<String, Object>> reports = new ArrayList<>();

    private FriendServer(int port) throws IOException {
        dataDir = Paths.get(System.getProperty("friend.server.data", "stubs/server/data"));
        data = JsonParser.parseString(Files.readString(dataDir.resolve("data.json"))).getAsJsonObject();
        uploadDir = Files.createTempDirectory("friend-uploads");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static FriendServer start(int port) {
        try {
            return new FriendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        FriendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Friend server stand-in listening on " + server.baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        try (var files = Files.list(uploadDir)) {
            for (Path file : files.toList()) Files.delete(file);
            Files.delete(uploadDir);
        } catch (IOException e) {
            System.out.println("[server] uploads not removed: " + e);
        }
    }

    /** The last SMS code sent to this phone (what the SMS gateway would have delivered), or null. */
    public synchronized String lastCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The API calls answered so far, as "path field=value&..." with the fields sorted by name. */
    public synchronized List<String> answered() {
        return new ArrayList<>(answered);
    }

    // ---- HTTP plumbing

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/upload/")) {
                sendFile(ex, uploadDir, path.substring(8));
            } else if (path.startsWith("/data/")) {
                sendFile(ex, dataDir, path.substring(6));
            } else if (path.startsWith("/download/")) {
                download(ex, path.substring(10));
            } else {
                Map<String, Object> answer;
                String call = path.substring(1);
                try {
                    Form form = Form.read(ex);
                    call += " " + String.join("&", new TreeMap<>(form.fields).entrySet().stream().map(Object::toString).toList());
                    answer = api(path.substring(1), form);
                } catch (Refused r) {
                    answer = map("code", r.code, "msg", r.getMessage(), "data", null);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    answer = map("code", 500, "msg", "服务器错误: " + e, "data", null);
                }
                System.out.println("[server] " + path + " -> " + answer.get("code") + " " + answer.get("msg"));
                send(ex, 200, "application/json;charset=UTF-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
                answered.add(call);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendFile(HttpExchange ex, Path dir, String name) throws IOException {
        Path file = dir.resolve(name);
        if (!name.matches("[\\w.-]+") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    /** The release named in data.json; a real APK cannot be had, so its bytes are a placeholder. */
    private void download(HttpExchange ex, String name) throws IOException {
        JsonObject version = data.getAsJsonObject("version");
        if (!name.equals(version.get("file").getAsString())) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] line = ("Friend release " + version.get("version_num").getAsString() + " (stand-in)\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[line.length * 512];
        for (int i = 0; i < body.length; i++) body[i] = line[i % line.length];
        send(ex, 200, "application/vnd.android.package-archive", body);
    }

    // ---- the API

    private Map<String, Object> api(String path, Form f) {
        switch (path) {
            case "login/getVerificationCode":
                sendCode(phone(f));
                return ok("验证码已发送", "");
            case "login/loginIn": {
                String phone = phone(f);
                checkCode(phone, f.get("verification_code"));
                User user = byPhone(phone);
                if (user == null) {
                    user = newUser("用户" + phone.substring(7));
                    user.phone = phone;
                    giveIm(user);
                }
                return ok("登录成功", userJson(user, true));
            }
            case "login/WXlogin": {
                String code = f.get("code");
                if (code.isEmpty()) throw new Refused(400, "微信授权失败");
                User user = users.get(wxCodes.get(code));
                if (user == null) {
                    user = newUser("微信用户");
                    user.name += user.id;
                    wxCodes.put(code, user.id);
                }
                return ok("登录成功", userJson(user, true));
            }
            case "login/WXBDVerification": {
                String phone = phone(f);
                User user = user(f.get("wx_user_id"));
                if (!user.phone.isEmpty()) throw new Refused(400, "该账号已绑定手机号");
                bindings.put(phone, user.id);
                sendCode(phone);
                return ok("验证码已发送", "");
            }
            case "login/WXBDphone": {
                String phone = phone(f);
                checkCode(phone, f.get("third_verification"));
                User user = user(bindings.remove(phone));
                User owner = byPhone(phone);
                if (owner != null) { // the phone has an account already: the WeChat login joins it
                    wxCodes.replaceAll((code, id) -> id.equals(user.id) ? owner.id : id);
                    user.gone = true;
                    return ok("绑定成功", userJson(owner, true));
                }
                user.phone = phone;
                giveIm(user);
                return ok("绑定成功", userJson(user, true));
            }
            case "login/loginOut": {
                User user = user(f.get("user_id"));
                user.gone = true;
                user.phone = "";
                wxCodes.values().removeIf(user.id::equals);
                posts.values().forEach(p -> p.deleted |= p.userId.equals(user.id));
                return ok("账号已注销", user.id);
            }
            case "login/getAllBanner": {
                List<Object> list = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("banners")) {
                    JsonObject b = e.getAsJsonObject();
                    list.add(map("image", url(b.get("image").getAsString()), "url", url(b.get("url").getAsString())));
                }
                return ok("成功", list);
            }
            case "content/publishConten": {
                User user = user(f.get("user_id"));
                String flag = f.get("flag");
                if (!flag.equals("0") && !flag.equals("1")) throw new Refused(400, "发布类型错误");
                if (f.get("content").isEmpty()) throw new Refused(400, "请输入发布内容");
                Post p = new Post();
                p.id = id();
                p.userId = user.id;
                p.content = f.fields.get("content");
                p.flag = flag;
                p.city = f.get("city");
                p.longitude = number(f.get("longitude"));
                p.latitude = number(f.get("latitude"));
                p.time = System.currentTimeMillis();
                for (Form.Upload file : f.files) p.pics.add(save(file));
                posts.put(p.id, p);
                return ok("发布成功", p.id);
            }
            case "content/getAllContent": {
                User asker = users.get(f.get("user_id"));
                String city = f.get("city");
                List<Post> list = visible(asker, p -> p.flag.equals("0") && (city.isEmpty() || city.equals(p.city)));
                return ok("成功", postsPage(sorted(list, f.get("recent_Content")), f, asker));
            }
            case "content/getAllDT": {
                User asker = users.get(f.get("user_id"));
                return ok("成功", postsPage(sorted(visible(asker, p -> p.flag.equals("1")), "0"), f, asker));
            }
            case "content/getContentSearch": {
                User asker = users.get(f.get("user_id"));
                String keywords = f.get("keywords").toLowerCase();
                List<Post> list = keywords.isEmpty() ? List.of() : visible(asker, p -> p.content.toLowerCase().contains(keywords));
                return ok("成功", postsPage(sorted(list, "0"), f, asker));
            }
            case "content/getMYContentOrDT": {
                User user = user(f.get("user_id"));
                String flag = f.get("flag");
                return ok("成功", postsPage(sorted(visible(user, p -> p.userId.equals(user.id) && p.flag.equals(flag)), "0"), f, user));
            }
            case "content/getOtherUserHome": {
                User user = user(f.get("other_user_id"));
                List<Post> list = sorted(visible(null, p -> p.userId.equals(user.id) && p.flag.equals("1")), "0");
                return ok("成功", List.of(map("userInfo", userJson(user, false)), map("list", postsPage(list, f, null))));
            }
            case "content/delMYContentOrDT":
                post(f.get("content_id")).deleted = true;
                return ok("删除成功", f.get("content_id"));
            case "reply/CommentAndDTToDetails":
                return ok("成功", List.of(postJson(post(f.get("content_id")), null, f)));
            case "reply/addLike": {
                Post p = post(f.get("content_id"));
                User user = user(f.get("user_id"));
                if (!p.likers.add(user.id)) throw new Refused(400, "已点赞");
                likes.add(new Like(id(), p.id, user.id, System.currentTimeMillis()));
                return ok("点赞成功", map("like_num", String.valueOf(p.likers.size())));
            }
            case "reply/cancelAddLike": {
                Post p = post(f.get("content_id"));
                User user = user(f.get("user_id"));
                if (!p.likers.remove(user.id)) throw new Refused(400, "未点赞");
                likes.removeIf(l -> l.contentId().equals(p.id) && l.userId().equals(user.id));
                return ok("已取消点赞", map("like_num", String.valueOf(p.likers.size())));
            }
            case "reply/replyComment":
                return reply(f);
            case "reply/getAllParentReply": {
                Post p = post(f.get("content_id"));
                List<Reply> list = new ArrayList<>(replies.stream().filter(r -> r.contentId.equals(p.id) && r.rootId.equals("0")).toList());
                list.sort(Comparator.comparingLong((Reply r) -> r.time).reversed());
                return ok("成功", page(list, f).stream().map(this::commentJson).toList());
            }
            case "reply/getAllChildrenReply": {
                Reply root = replyOf(post(f.get("content_id")), f.get("reply_id"));
                return ok("成功", page(children(root), f).stream().map(this::childJson).toList());
            }
            case "reply/receivedComment": {
                User user = user(f.get("user_id"));
                List<Reply> list = new ArrayList<>(replies.stream().filter(r -> r.bUserId.equals(user.id)
                        && !r.userId.equals(user.id) && !posts.get(r.contentId).deleted).toList());
                list.sort(Comparator.comparingLong((Reply r) -> r.time).reversed());
                return ok("成功", page(list, f).stream().map(r -> {
                    Map<String, Object> m = childJson(r);
                    Post p = posts.get(r.contentId);
                    m.put("content", p.content);
                    m.put("picture1", p.pics.isEmpty() ? "" : url(p.pics.get(0).path));
                    return m;
                }).toList());
            }
            case "reply/receivedLike": {
                User user = user(f.get("user_id"));
                List<Like> list = new ArrayList<>(likes.stream().filter(l -> !l.userId().equals(user.id)
                        && posts.get(l.contentId()).userId.equals(user.id) && !posts.get(l.contentId()).deleted).toList());
                list.sort(Comparator.comparingLong(Like::time).reversed());
                return ok("成功", page(list, f).stream().map(l -> {
                    Post p = posts.get(l.contentId());
                    User liker = users.get(l.userId());
                    return map("like_id", l.id(), "content_id", p.id, "content", p.content,
                            "picture1", p.pics.isEmpty() ? "" : url(p.pics.get(0).path),
                            "user_name", liker.name, "user_img", url(liker.img), "like_time", String.valueOf(l.time()));
                }).toList());
            }
            case "user/updateUserInformation": {
                User user = user(f.get("user_id"));
                if (f.fields.containsKey("user_name")) user.name = f.get("user_name");
                if (f.fields.containsKey("city")) user.city = f.get("city");
                if (f.fields.containsKey("province")) user.province = f.get("province");
                if (f.fields.containsKey("gender")) user.gender = f.get("gender");
                if (f.fields.containsKey("signature")) user.signature = f.get("signature");
                if (!f.files.isEmpty()) user.img = save(f.files.get(0)).path;
                return ok("修改成功", userJson(user, true));
            }
            case "user/versionUpdate": {
                JsonObject v = data.getAsJsonObject("version");
                int sent;
                try {
                    sent = Integer.parseInt(f.get("version_num"));
                } catch (NumberFormatException e) {
                    throw new Refused(400, "版本号错误");
                }
                if (v.get("version_num").getAsInt() <= sent) return ok("已是最新版本", null);
                return ok("发现新版本", map("version_id", v.get("version_id").getAsString(), "version_num", v.get("version_num").getAsString(),
                        "version_time", v.get("version_time").getAsString(), "details", v.get("details").getAsString(),
                        "version_link", baseUrl() + "/download/" + v.get("file").getAsString()));
            }
            case "topic/getOneALLtopic": {
                User asker = users.get(f.get("user_id"));
                JsonObject topic = topic(f.get("topic_id"));
                String tag = "#" + topic.get("topic").getAsString() + "#";
                List<Post> list = sorted(visible(asker, p -> p.content.contains(tag)), f.get("recent_Content"));
                Map<String, Object> answer = ok("成功", postsPage(list, f, asker));
                answer.put("isFocus", asker != null && topicFollows.contains(asker.id + ">" + f.get("topic_id")) ? "1" : "0");
                return answer;
            }
            case "topic/focusTopic": {
                User user = user(f.get("user_id"));
                topic(f.get("topic_id"));
                if (!topicFollows.add(user.id + ">" + f.get("topic_id"))) throw new Refused(400, "已关注该话题");
                return ok("关注成功", f.get("topic_id"));
            }
            case "topic/cancelFocusTopic": {
                User user = user(f.get("user_id"));
                if (!topicFollows.remove(user.id + ">" + f.get("topic_id"))) throw new Refused(400, "未关注该话题");
                return ok("已取消关注", f.get("topic_id"));
            }
            case "topic/focusTopicList": {
                User user = user(f.get("user_id"));
                List<Object> list = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("topics")) {
                    if (topicFollows.contains(user.id + ">" + e.getAsJsonObject().get("topic_id").getAsString())) list.add(topicJson(e.getAsJsonObject()));
                }
                return ok("成功", list);
            }
            case "focus/focusOtherUser": {
                User user = user(f.get("user_id"));
                User other = user(f.get("b_user_id"));
                if (user == other) throw new Refused(400, "不能关注自己");
                if (follows(user.id, other.id)) throw new Refused(400, "已关注");
                follows.add(new Follow(user.id, other.id, System.currentTimeMillis()));
                return ok("关注成功", other.id);
            }
            case "focus/cancelFocusOtherUser": {
                User user = user(f.get("user_id"));
                String other = f.get("b_user_id");
                if (!follows.removeIf(x -> x.from().equals(user.id) && x.to().equals(other))) throw new Refused(400, "未关注");
                return ok("已取消关注", other);
            }
            case "focus/focusList":
                return focusList(f);
            case "blacklist/reportUser": {
                User user = user(f.get("user_id"));
                User other = user(f.get("b_user_id"));
                if (user == other) throw new Refused(400, "不能举报自己");
                if (f.get("action").equals("0")) {
                    blocks.add(user.id + ">" + other.id);
                    return ok("拉黑成功", other.id);
                }
                if (!f.get("action").equals("1")) throw new Refused(400, "未知操作");
                List<String> pictures = f.files.stream().map(file -> url(save(file).path)).toList();
                reports.add(map("user_id", user.id, "b_user_id", other.id, "report_txt", f.get("report_txt"),
                        "pictures", pictures, "time", System.currentTimeMillis()));
                return ok("举报成功", other.id);
            }
            default:
                throw new Refused(404, "接口不存在: " + path);
        }
    }

    /** replyComment: reply_id "0" comments on the post (answers a CommentInfo); any other reply_id
     *  answers that reply (a ChildModel) under its top-level comment. b_user_id, when sent, names the
     *  user answered; else it is the answered reply's author, or the post's author for a comment. */
    private Map<String, Object> reply(Form f) {
        Post p = post(f.get("content_id"));
        User user = user(f.get("user_id"));
        if (f.get("reply_text").isEmpty()) throw new Refused(400, "请输入评论内容");
        Reply r = new Reply();
        r.id = id();
        r.contentId = p.id;
        r.userId = user.id;
        r.text = f.fields.get("reply_text");
        r.time = p.lastReply = System.currentTimeMillis();
        String replyId = f.get("reply_id");
        if (replyId.isEmpty() || replyId.equals("0")) {
            r.rootId = r.targetId = "0";
            r.bUserId = p.userId;
            r.first = "1";
        } else {
            Reply target = replyOf(p, replyId);
            r.rootId = target.rootId.equals("0") ? target.id : target.rootId;
            r.targetId = target.id;
            User named = users.get(f.get("b_user_id"));
            r.bUserId = named != null ? named.id : target.userId;
            r.first = f.get("is_reply_first").isEmpty() ? (target.rootId.equals("0") ? "1" : "0") : f.get("is_reply_first");
        }
        replies.add(r);
        return ok("评论成功", r.rootId.equals("0") ? commentJson(r) : childJson(r));
    }

    /** type "0": whom other_user_id follows (b_user_id is the listed user); "1": who follows them
     *  (user_id is the listed user). statu is seen from user_id, the asking user. */
    private Map<String, Object> focusList(Form f) {
        User owner = user(f.get("other_user_id"));
        User asker = users.get(f.get("user_id"));
        boolean fans = f.get("type").equals("1");
        List<Follow> list = new ArrayList<>(follows.stream().filter(x -> (fans ? x.to() : x.from()).equals(owner.id)).toList());
        list.sort(Comparator.comparingLong(Follow::time).reversed());
        return ok("成功", page(list, f).stream().map(x -> {
            User shown = users.get(fans ? x.from() : x.to());
            String statu = "6";
            if (asker != null) {
                boolean out = follows(asker.id, shown.id), in = follows(shown.id, asker.id);
                statu = out && in ? "7" : out ? (asker == owner && !fans ? "8" : "9") : in ? "8" : "6";
            }
            return map("user_id", x.from(), "b_user_id", x.to(), "user_name", shown.name, "user_img", url(shown.img),
                    "headimgurl", url(shown.img), "signature", shown.signature, "statu", statu, "focus_time", String.valueOf(x.time()));
        }).toList());
    }

    // ---- state helpers

    private String id() {
        return String.valueOf(++nextId);
    }

    private User newUser(String name) {
        User user = new User();
        user.id = id();
        user.name = name;
        users.put(user.id, user);
        return user;
    }

    /** The IM (Easemob) account of a user with a phone. */
    private void giveIm(User user) {
        user.hxName = "friend" + user.id;
        user.hxPassword = Integer.toHexString(random.nextInt());
    }

    private User user(String id) {
        User user = id == null ? null : users.get(id);
        if (user == null || user.gone) throw new Refused(400, "用户不存在，请先登录");
        return user;
    }

    private User byPhone(String phone) {
        return users.values().stream().filter(u -> !u.gone && u.phone.equals(phone)).findFirst().orElse(null);
    }

    private Post post(String id) {
        Post p = posts.get(id);
        if (p == null || p.deleted) throw new Refused(400, "内容不存在或已删除");
        return p;
    }

    private Reply replyOf(Post p, String id) {
        return replies.stream().filter(r -> r.id.equals(id) && r.contentId.equals(p.id)).findFirst()
                .orElseThrow(() -> new Refused(400, "评论不存在"));
    }

    private List<Reply> children(Reply root) {
        return replies.stream().filter(r -> r.rootId.equals(root.id)).toList();
    }

    private JsonObject topic(String id) {
        for (JsonElement e : data.getAsJsonArray("topics")) {
            if (e.getAsJsonObject().get("topic_id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        throw new Refused(400, "话题不存在");
    }

    private boolean follows(String from, String to) {
        return follows.stream().anyMatch(x -> x.from().equals(from) && x.to().equals(to));
    }

    private static String phone(Form f) {
        String phone = f.get("phone_number");
        if (!phone.matches("1\\d{10}")) throw new Refused(400, "请输入正确的手机号");
        return phone;
    }

    private void sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, code);
        System.out.println("[SMS] " + phone + ": 您的验证码是 " + code);
    }

    private void checkCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(smsCodes.get(phone))) throw new Refused(400, "验证码错误");
        smsCodes.remove(phone);
    }

    /** Keeps an uploaded picture in the temp folder, with its pixel size when it can be read. */
    private Pic save(Form.Upload file) {
        String ext = file.filename().matches(".*\\.[A-Za-z0-9]{1,5}") ? file.filename().substring(file.filename().lastIndexOf('.')) : ".jpg";
        Pic pic = new Pic();
        String name = "p" + id() + ext.toLowerCase();
        pic.path = "/upload/" + name;
        pic.width = pic.height = 300;
        try {
            Files.write(uploadDir.resolve(name), file.data());
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.data()));
            if (image != null) {
                pic.width = image.getWidth();
                pic.height = image.getHeight();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return pic;
    }

    /** Posts not deleted whose author is not blocked by the asking user. */
    private List<Post> visible(User asker, Predicate<Post> filter) {
        return posts.values().stream().filter(p -> !p.deleted
                && (asker == null || !blocks.contains(asker.id + ">" + p.userId)) && filter.test(p)).toList();
    }

    /** Newest first; recent "1": last replied first (posts without a reply after, newest first). */
    private static List<Post> sorted(List<Post> list, String recent) {
        List<Post> out = new ArrayList<>(list);
        Comparator<Post> newest = Comparator.comparingLong((Post p) -> p.time).thenComparingInt(p -> Integer.parseInt(p.id));
        out.sort(("1".equals(recent) ? Comparator.comparingLong((Post p) -> p.lastReply).thenComparing(newest) : newest).reversed());
        return out;
    }

    private static <T> List<T> page(List<T> all, Form f) {
        int size = Math.max(1, (int) number(f.get("pageSize"), 15));
        long num = Math.max(1, (long) number(f.get("pageNum"), 1));
        int from = (int) Math.min(all.size(), (num - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private List<Object> postsPage(List<Post> all, Form f, User asker) {
        int size = Math.max(1, (int) number(f.get("pageSize"), 15));
        List<Object> out = new ArrayList<>();
        for (Post p : page(all, f)) {
            Map<String, Object> m = postJson(p, asker, f);
            m.put("totalSize", String.valueOf(all.size()));
            m.put("totalpage", String.valueOf((all.size() + size - 1) / size));
            m.put("pageSize", String.valueOf(size));
            m.put("pageNum", String.valueOf(Math.max(1, (long) number(f.get("pageNum"), 1))));
            out.add(m);
        }
        return out;
    }

    // ---- JSON shapes (field names of the app's entity classes)

    private Map<String, Object> userJson(User u, boolean self) {
        Map<String, Object> m = map("user_id", u.id, "user_name", u.name, "user_img", url(u.img), "city", u.city, "province", u.province,
                "gender", u.gender, "signature", u.signature, "hx_userName", u.hxName);
        if (self) {
            m.put("phone_number", u.phone);
            m.put("hx_password", u.hxPassword);
        }
        return m;
    }

    /** HomeInfo; distance from the latitude/longitude sent, for posts made with a location. */
    private Map<String, Object> postJson(Post p, User asker, Form f) {
        User author = users.get(p.userId);
        double lat = number(f.get("latitude")), lng = number(f.get("longitude"));
        String distance = "";
        if ((p.latitude != 0 || p.longitude != 0) && (lat != 0 || lng != 0)) {
            double dLat = Math.toRadians(p.latitude - lat), dLng = Math.toRadians(p.longitude - lng);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
            distance = String.format(Locale.ROOT, "%.2f", 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
        }
        return map("content_id", p.id, "content", p.content, "flag", p.flag,
                "picture", p.pics.stream().map(x -> url(x.path)).toList(),
                "picture_width", p.pics.stream().map(x -> String.valueOf(x.width)).toList(),
                "picture_height", p.pics.stream().map(x -> String.valueOf(x.height)).toList(),
                "isLike", asker != null && p.likers.contains(asker.id) ? p.id : "",
                "like_num", String.valueOf(p.likers.size()),
                "comment_num", String.valueOf(replies.stream().filter(r -> r.contentId.equals(p.id)).count()),
                "user_id", author.id, "user_name", author.name, "user_img", url(author.img),
                "public_time", String.valueOf(p.time), "distance", distance);
    }

    /** CommentInfo: a comment on the post with its reply count and its first two replies. */
    private Map<String, Object> commentJson(Reply r) {
        Map<String, Object> m = childJson(r);
        List<Reply> children = children(r);
        m.put("childreCount", children.size());
        m.put("parent_child_mes", children.stream().limit(2).map(this::childJson).toList());
        return m;
    }

    /** ChildModel (also the shared part of CommentInfo and ReplyCommentInfo). */
    private Map<String, Object> childJson(Reply r) {
        User author = users.get(r.userId), named = users.get(r.bUserId);
        return map("reply_id", r.id, "content_id", r.contentId, "re_reply_id", r.targetId, "reply_text", r.text,
                "reply_time", String.valueOf(r.time), "user_id", author.id, "user_name", author.name, "user_img", url(author.img),
                "b_user_id", named.id, "b_user_name", named.name, "is_reply_first", r.first);
    }

    private Map<String, Object> topicJson(JsonObject t) {
        String tag = "#" + t.get("topic").getAsString() + "#";
        return map("topic_id", t.get("topic_id").getAsString(), "topic", t.get("topic").getAsString(),
                "topic_synopsis", t.get("topic_synopsis").getAsString(),
                "topic_num", String.valueOf(visible(null, p -> p.content.contains(tag)).size()), "type", 0);
    }

    /** A server-relative path ("/upload/…") as a URL of this server; other values as they are. */
    private String url(String path) {
        return path.startsWith("/") ? baseUrl() + path : path;
    }

    private static Map<String, Object> ok(String msg, Object data) {
        return map("code", 200, "msg", msg, "data", data);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static double number(String text) {
        return number(text, 0);
    }

    private static double number(String text, double fallback) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
