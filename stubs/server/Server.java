/*
 * Stand-in for the app's backend (the REST API under /api/1.1/ on the host names the app's code uses).
 * JDK only (com.sun.net.httpserver): HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443 (keystore.p12).
 * Start from the project root:  java stubs/server/Server.java [pid]   (if a port is taken it prints a line, exits 0;
 * the build passes Maven's pid, and it ends when that process does).
 * The store lives in memory, filled from seed.tsv beside this file (format at its top); writes change later answers.
 * The host name and the key segment of a path are taken as written (not checked). Path segments are URL-decoded;
 * POST bodies are multipart/form-data (url-encoded also accepted). "{tok}" = a user's 32-char token.
 *
 * Endpoints:
 *  1 GET  interest/{key}/                                   [{"tags":[..]}]
 *  2 POST tag/follow/{key}/{tok}/  f=tag or t1,t2,..         bare 1      3 POST tag/unfollow/{key}/{tok}/ f   bare 2
 *  4 GET  tag/{key}/{tag}/                                   [{"posts":[P]}]
 *  5 GET  user/posts/{key}/{name}/  [{"posts":[P]}]          6 GET user/likes/{key}/{name}/  [{"likes":[P]}]
 *  7 GET  user/followers/{key}/{name}/  [{"count":N,"followers":[U]|null}]   8 same for following
 *  9 GET  user/search/{key}/{query|*}/[last-{id}/]           [{"users":[U]|null}]  (newest users first)
 * 10 GET  discussion/{key}/{name}/ [{"likes":[P]}]          11 GET mydiscussion/{key}/{userid}/ [{"result","count","likes":[P]|[null]}]
 * 12 GET  profile/likes/{key}/{tok}/  [{"result","count","likes":[P]|[null],"ids":["p:id"]|[null]}]
 *    GET  profile/likes/{key}/{key}/{tok}/  [{"likes":["p:id"]}]
 * 13 GET  profile/posts/{key}/{tok}/  [{"posts":[P],"count":N}]
 * 14 GET  myfeed/{key}/{userid}/[last-{post_at}/]  [{"result":"0"}] (follows nobody, no tag) | [{"result":"1","posts":[P]|null,"total":N}]
 * 15 GET  feed/featured/{key}/{device}/[last-{featured_at}/]  [{"posts":[P]|null,"total":N}]
 * 16 GET  feed/fresh/{key}/{device}/[last-{post_at}/]         [{"posts":[P]|null,"total":N}]  (posts not featured)
 * 17 GET  explorer/{key}/{device}/v-21/  [{"explorer":[{"title":tag,"posts":[{"src"}..4]}]}]
 * 18 GET  post/info/{key}/{postId}/   19 POST post/delete/{key}/{tok}/ p   20 POST report/{key}/{tok}/ p,r  -> [{"result":"1"}]
 * 21 POST managelike/{key}/{tok}/ p, l=1|-1    [{"result":"1","post":{"id","likes":N}}]
 * 22 POST managecommentlike/{key}/{tok}/ c, l=1|2   [{"result":"1"|"2","count":N}]
 * 23 POST comment/delete/{key}/{tok}/ c   24/25 POST follow|unfollow/{key}/{tok}/ f=userid  -> [{"result":"1"}]
 * 26 POST conversation/{key}/ u=userid  [{"conversations":[{"id","message","title","image","time","blocked":"0"|"2","user_name"}]}]
 * 27 GET  registerFCM/{key}/{device}/{country}/{token}/   28 GET canceldevice/{key}/{device}/{receiptId}/ -> [{"result":"1"}]
 * Paging: 8 posts / 20 users a page, items strictly after the last-… cursor. myfeed for an unknown user id (the text
 * "null" when signed out) -> [{"result":"1","posts":null,"total":0}]. Writes: report hides the post from the reporter's
 * myfeed; post/delete only by the author; comment/delete by its author or the post's author (takes its replies along);
 * an unknown token -> [{"result":"0"}] (tag/follow|unfollow: bare 0).
 * P = {"id","type","title","desc","src","source","post_at","featured":"0|1","featured_at","is_ban":"0","likes":N,
 *      "messages":N,"user_id","user_name","first_name","profile_pic","tags":[..]}   U = {"id","user_name","first_name","profile_pic"}
 *
 * Endpoints of sign-in, profiles, likers, comments and chat, and the test switches:
 *  POST login/{key}/  email,name,photo -> finds the user by email or creates one ->
 *       [{"result":"1","user":{"id","user_name","first_name","email","profile_pic","bio","token","posts":N,"likes":N,
 *         "discussion":N,"followers":N,"following":N,"type":"1"},"follow":[followed user ids],"followtag":[followed tags]}];
 *       no email -> [{"result":"0"}]
 *  GET  user/{key}/{name}/ -> [{"result":"1","user":{"id","user_name","first_name","profile_pic","bio","posts":N,"likes":N,
 *         "discussion":N,"followers":N,"following":N}}] | [{"result":"0"}]
 *  POST profile/update/{key}/{tok}/  n (display name), b (bio) -> [{"result":"1"}]
 *  POST profile/picture/{key}/{tok}/ file part img -> [{"result":"1","profile_pic":"http://api.example/img/up-<n>.png"}]
 *  GET  post/likes/{key}/{postId}/ -> [{"count":N,"users":[U]|null}]
 *  GET  comments/{key}/{postId}/{commentId|0}/{tok|0}/ -> [{"result":"1","comments":[C]}]  (0: top-level comments of
 *       the post; else that comment first, then its replies; oldest first)
 *  POST comment/{key}/{tok}/ p (post id), c (parent comment id or 0), m (text) -> [{"result":"1","comment":C}]; empty m -> result 0
 *       C = {"id","post_id":N,"parent_id":N,"comment","user_id","user_name","first_name","profile_pic","likes":N,
 *            "is_liked":"1"|"2" (for the token's user),"replies":N,"post_at"}
 *  GET  chat/{key}/{tok}/{conversationId}/ -> [{"result":"1","blocked":"0"|"2","messages":[M]}] (oldest first; marks
 *       the other party's messages read)
 *  POST chat/send/{key}/{tok}/ c (conversation id), m (text) -> [{"result":"1","chat":M}]; blocked or empty -> result 0
 *       M = {"id","conversation_id":N,"message","user_id","user_name","first_name","profile_pic","post_at","self":"1"|"0","read":"0"|"1"}
 *  POST _reset/ (any host, with or without /api/1.1/) reloads seed.tsv -> 1;  GET _devices/ -> [{"call","device",..}]
 *  POST _down/1/ makes every later API call fail as an unreachable server would (the connection closes unanswered);
 *       _down/0/ or _reset/ ends that -> 1
 * Not API: GET /img/<name>.png (solid-colour PNG from the name's hash, or an uploaded picture), GET /dev/terms.html.
 *
 * Certificates (remake from stubs/server/; SAN lists every host name of the app's URLs, incl. the Firebase ones):
 *  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 36500 -dname CN=api.example -ext SAN=dns:api.example,
 *    dns:makeup-api.example,dns:backend.example,dns:api-host.example,dns:app.example,dns:api.service.example,
 *    dns:beautyfeed.example,dns:appservice.example,dns:api.backend-host.example,dns:www.studio-site.example,
 *    dns:feed-store.example,dns:sample-feed.example,dns:localhost,ip:127.0.0.1  (one argument, no spaces)
 *    -keystore keystore.p12 -storetype PKCS12 -storepass changeit -keypass changeit
 *  keytool -exportcert -alias stub -keystore keystore.p12 -storepass changeit -rfc -file stub.crt
 *  keytool -importcert -noprompt -alias stub -file stub.crt -keystore truststore.p12 -storetype PKCS12 -storepass changeit
 */
import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.*;

public class Server {
	static Path dir = Files.isDirectory(Paths.get("stubs/server")) ? Paths.get("stubs/server") : Paths.get(".");
	static Db db;
	static boolean down;

	public static void main(String[] args) throws Exception {
		db = new Db(dir.resolve("seed.tsv"));
		HttpServer http;
		HttpsServer https;
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
		} catch (BindException e) {
			System.out.println("Backend stand-in not started: port 80/443 in use (" + e.getMessage() + ")");
			System.exit(0);
			return;
		}
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(dir.resolve("keystore.p12"))) { ks.load(in, pw); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[]{http, https}) {
			s.createContext("/", Server::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("Backend stand-in listening on 127.0.0.1:80 and :443");
		// Started by the build with Maven's pid: it ends when Maven does.
		if (args.length > 0) {
			ProcessHandle.of(Long.parseLong(args[0])).map(ProcessHandle::onExit)
					.orElse(java.util.concurrent.CompletableFuture.completedFuture(null)).thenRun(() -> System.exit(0));
		}
	}

	static void handle(HttpExchange x) throws IOException {
		try {
			byte[] body = x.getRequestBody().readAllBytes();
			List<String> s = new ArrayList<>();
			for (String p : x.getRequestURI().getRawPath().split("/"))
				if (!p.isEmpty()) s.add(URLDecoder.decode(p.replace("+", "%2B"), UTF_8));
			if (s.size() == 2 && s.get(0).equals("img")) {
				send(x, 200, "image/png", png(s.get(1).replaceAll("\\.png$", "")));
				return;
			}
			if (s.equals(List.of("dev", "terms.html"))) {
				send(x, 200, "text/html; charset=utf-8", ("<html><head><title>Terms</title></head><body><h1>Terms of use</h1>"
						+ "<p>Share makeup looks kindly and credit their makers.</p></body></html>").getBytes(UTF_8));
				return;
			}
			if (s.size() >= 2 && s.get(0).equals("api") && s.get(1).equals("1.1")) s = s.subList(2, s.size());
			Map<String, Object> f = form(x.getRequestHeaders().getFirst("Content-Type"), body);
			Object out;
			synchronized (Server.class) {
				if (s.size() > 0 && s.get(0).equals("_reset")) {
					db = new Db(dir.resolve("seed.tsv"));
					down = false;
					out = "1";
				} else if (s.size() > 1 && s.get(0).equals("_down")) {
					down = s.get(1).equals("1");
					out = "1";
				} else if (down) {
					x.close();
					return;
				} else out = db.route(s, f);
			}
			if (out == null) send(x, 404, "application/json", "[{\"result\":\"0\"}]".getBytes(UTF_8));
			else if (out instanceof String) send(x, 200, "text/plain; charset=utf-8", ((String) out).getBytes(UTF_8));
			else send(x, 200, "application/json; charset=utf-8", json(out).getBytes(UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream o = x.getResponseBody()) { o.write(b); }
	}

	static final Map<String, byte[]> pngs = new HashMap<>();

	static synchronized byte[] png(String name) throws IOException {
		byte[] up = db.uploads.get(name);
		if (up != null) return up;
		byte[] b = pngs.get(name);
		if (b == null) {
			BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
			for (int i = 0; i < 64; i++) for (int j = 0; j < 64; j++) im.setRGB(i, j, rgb);
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ImageIO.write(im, "png", o);
			pngs.put(name, b = o.toByteArray());
		}
		return b;
	}

	/** Form fields: text parts as String, file parts (with filename) as byte[]. */
	static Map<String, Object> form(String ct, byte[] body) {
		Map<String, Object> m = new HashMap<>();
		if (ct == null) return m;
		String all = new String(body, ISO_8859_1);
		if (ct.startsWith("multipart/")) {
			Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
			if (!bm.find()) return m;
			for (String part : all.split(Pattern.quote("--" + bm.group(1)))) {
				int h = part.indexOf("\r\n\r\n");
				if (h < 0) continue;
				String head = part.substring(0, h);
				Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
				if (!n.find()) continue;
				String v = part.substring(h + 4);
				if (v.endsWith("\r\n")) v = v.substring(0, v.length() - 2);
				byte[] b = v.getBytes(ISO_8859_1);
				m.put(n.group(1), head.contains("filename=") ? b : new String(b, UTF_8));
			}
		} else if (ct.startsWith("application/x-www-form-urlencoded")) {
			for (String kv : all.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		}
		return m;
	}

	// tiny JSON writer: Map, Collection, String, Number, Boolean, null
	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		json(o, b);
		return b.toString();
	}

	static void json(Object o, StringBuilder b) {
		if (o == null) b.append("null");
		else if (o instanceof Number || o instanceof Boolean) b.append(o);
		else if (o instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				json(String.valueOf(e.getKey()), b);
				b.append(':');
				json(e.getValue(), b);
				sep = ",";
			}
			b.append('}');
		} else if (o instanceof Collection) {
			b.append('[');
			String sep = "";
			for (Object e : (Collection<?>) o) {
				b.append(sep);
				json(e, b);
				sep = ",";
			}
			b.append(']');
		} else {
			b.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		}
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static List<Object> list(Object... xs) { return new ArrayList<>(Arrays.asList(xs)); }
}

class User { int id; String name, first, email, pic, bio, token; }

class Post { int id, type, user, featured, ban; String postAt, featuredAt, src, source, title, desc; List<String> tags; }

class Comment { int id, post, parent, user; String time, text; Set<Integer> likes = new LinkedHashSet<>(); }

class Conv { int id, a, b; boolean blocked; String time; }

class Message { int id, conv, sender; String time, text; boolean read; }

/** The in-memory store and the router. */
class Db {
	static final int PAGE = 8, UPAGE = 20;
	static final String IMG = "http://api.example/img/";
	final List<String> tags = new ArrayList<>();
	final Map<Integer, User> users = new TreeMap<>();
	final Map<Integer, Post> posts = new TreeMap<>();
	final Map<Integer, Comment> comments = new TreeMap<>();
	final Map<Integer, Conv> convs = new TreeMap<>();
	final Map<Integer, Message> msgs = new TreeMap<>();
	final Set<List<Integer>> likes = new LinkedHashSet<>(), follows = new LinkedHashSet<>(), hidden = new HashSet<>();
	final Set<String> ftags = new LinkedHashSet<>(); // "userId:tag"
	final List<Object> devices = new ArrayList<>(), reports = new ArrayList<>();
	final Map<String, Integer> views = new HashMap<>();
	final Map<String, byte[]> uploads = new HashMap<>();

	Db(Path seed) throws IOException {
		for (String line : Files.readAllLines(seed, UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\t", -1);
			for (int i = 0; i < f.length; i++) if (f[i].equals("null")) f[i] = null;
			switch (f[0]) {
				case "tag": tags.add(f[1]); break;
				case "user": {
					User u = new User();
					u.id = toInt(f[1]); u.name = f[2]; u.first = f[3]; u.email = f[4]; u.pic = img(f[5]); u.token = f[6];
					u.bio = f[7] == null ? "" : f[7];
					users.put(u.id, u);
					break;
				}
				case "post": {
					Post p = new Post();
					p.id = toInt(f[1]); p.type = toInt(f[2]); p.user = toInt(f[3]); p.postAt = f[4]; p.featured = toInt(f[5]);
					p.featuredAt = f[6]; p.ban = toInt(f[7]); p.src = img(f[8]); p.source = f[9];
					p.tags = f[10] == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(f[10].split(",")));
					p.title = f[11]; p.desc = f[12];
					posts.put(p.id, p);
					break;
				}
				case "like": likes.add(List.of(toInt(f[1]), toInt(f[2]))); break;
				case "follow": follows.add(List.of(toInt(f[1]), toInt(f[2]))); break;
				case "followtag": ftags.add(f[1] + ":" + f[2]); break;
				case "comment": {
					Comment c = new Comment();
					c.id = toInt(f[1]); c.post = toInt(f[2]); c.parent = toInt(f[3]); c.user = toInt(f[4]); c.time = f[5]; c.text = f[7];
					if (f[6] != null) for (String l : f[6].split(",")) if (!l.isEmpty()) c.likes.add(toInt(l));
					comments.put(c.id, c);
					break;
				}
				case "conv": {
					Conv c = new Conv();
					c.id = toInt(f[1]); c.a = toInt(f[2]); c.b = toInt(f[3]); c.blocked = "1".equals(f[4]); c.time = f[5];
					convs.put(c.id, c);
					break;
				}
				case "msg": {
					Message m = new Message();
					m.id = toInt(f[1]); m.conv = toInt(f[2]); m.sender = toInt(f[3]); m.time = f[4]; m.read = "1".equals(f[5]); m.text = f[6];
					msgs.put(m.id, m);
					break;
				}
			}
		}
	}

	static int toInt(String s) {
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return -1; }
	}

	static String img(String s) { return s == null || s.contains("://") ? s : IMG + s + ".png"; }

	static String now() { return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

	static String segment(List<String> s, int i) { return i < s.size() ? s.get(i) : ""; }

	static String field(Map<String, Object> f, String k) { Object v = f.get(k); return v instanceof String ? ((String) v).trim() : ""; }

	static String cur(List<String> s, int i) { String c = segment(s, i); return c.startsWith("last-") ? c.substring(5) : null; }

	static List<Object> result(String result) { return Server.list(Server.obj("result", result)); }

	static <K> int next(Map<Integer, K> m) { return m.isEmpty() ? 1 : ((TreeMap<Integer, K>) m).lastKey() + 1; }

	User byToken(String t) {
		for (User u : users.values()) if (u.token.equals(t)) return u;
		return null;
	}

	User byName(String n) {
		for (User u : users.values()) if (u.name.equalsIgnoreCase(n)) return u;
		return null;
	}

	User byId(String id) { return users.get(toInt(id)); }

	int likeCount(int post) { return (int) likes.stream().filter(l -> l.get(1) == post).count(); }

	List<User> followers(User u) { return follows.stream().filter(l -> l.get(1) == u.id).map(l -> users.get(l.get(0))).collect(Collectors.toList()); }

	Set<String> followedTags(User u) { return ftags.stream().filter(x -> x.startsWith(u.id + ":")).map(x -> x.substring(x.indexOf(':') + 1)).collect(Collectors.toCollection(LinkedHashSet::new)); }

	List<User> following(User u) { return follows.stream().filter(l -> l.get(0) == u.id).map(l -> users.get(l.get(1))).collect(Collectors.toList()); }

	boolean tagged(Post p, String t) { return p.tags.stream().anyMatch(x -> x.equalsIgnoreCase(t)); }

	/** Visible posts matching, newest first. */
	List<Post> visiblePosts(Predicate<Post> w) {
		List<Post> l = posts.values().stream().filter(p -> p.ban == 0 && w.test(p)).collect(Collectors.toList());
		l.sort((x, y) -> y.postAt.compareTo(x.postAt));
		return l;
	}

	/** Posts the user liked, latest like first. */
	List<Post> liked(User u) {
		List<Post> l = new ArrayList<>();
		for (List<Integer> k : likes) if (k.get(0) == u.id && posts.containsKey(k.get(1))) l.add(0, posts.get(k.get(1)));
		return l;
	}

	/** Other users' posts the user commented on. */
	List<Post> discussed(User u) {
		Set<Integer> ids = comments.values().stream().filter(c -> c.user == u.id).map(c -> c.post).collect(Collectors.toSet());
		return visiblePosts(p -> ids.contains(p.id) && p.user != u.id);
	}

	Map<String, Object> postJson(Post p) {
		User u = users.get(p.user);
		return Server.obj("id", "" + p.id, "type", "" + p.type, "title", p.title, "desc", p.desc, "src", p.src, "source", p.source,
				"post_at", p.postAt, "featured", "" + p.featured, "featured_at", p.featuredAt, "is_ban", "" + p.ban,
				"likes", likeCount(p.id), "messages", (int) comments.values().stream().filter(c -> c.post == p.id).count(),
				"user_id", "" + u.id, "user_name", u.name, "first_name", u.first, "profile_pic", u.pic, "tags", p.tags);
	}

	List<Object> postList(List<Post> l) { return l.stream().map(this::postJson).collect(Collectors.toList()); }

	Map<String, Object> userJson(User u) { return Server.obj("id", "" + u.id, "user_name", u.name, "first_name", u.first, "profile_pic", u.pic); }

	List<Object> userList(List<User> l) { return l.isEmpty() ? null : l.stream().map(this::userJson).collect(Collectors.toList()); }

	Map<String, Object> profile(User u, boolean own) {
		Map<String, Object> m = Server.obj("id", "" + u.id, "user_name", u.name, "first_name", u.first);
		if (own) m.put("email", u.email);
		m.put("profile_pic", u.pic);
		m.put("bio", u.bio);
		if (own) m.put("token", u.token);
		m.put("posts", visiblePosts(p -> p.user == u.id).size());
		m.put("likes", liked(u).size());
		m.put("discussion", discussed(u).size());
		m.put("followers", followers(u).size());
		m.put("following", following(u).size());
		if (own) m.put("type", "1");
		return m;
	}

	Map<String, Object> commentJson(Comment c, User viewer) {
		User u = users.get(c.user);
		return Server.obj("id", "" + c.id, "post_id", c.post, "parent_id", c.parent, "comment", c.text, "user_id", "" + u.id,
				"user_name", u.name, "first_name", u.first, "profile_pic", u.pic, "likes", c.likes.size(),
				"is_liked", viewer != null && c.likes.contains(viewer.id) ? "1" : "2",
				"replies", (int) comments.values().stream().filter(x -> x.parent == c.id).count(), "post_at", c.time);
	}

	Map<String, Object> messageJson(Message m, User viewer) {
		User u = users.get(m.sender);
		return Server.obj("id", "" + m.id, "conversation_id", m.conv, "message", m.text, "user_id", "" + u.id, "user_name", u.name,
				"first_name", u.first, "profile_pic", u.pic, "post_at", m.time, "self", m.sender == viewer.id ? "1" : "0",
				"read", m.read ? "1" : "0");
	}

	/** Feed answer: a page after the cursor (key strictly smaller), plus the total. */
	Map<String, Object> page(List<Post> l, String cursor, boolean byFeatured) {
		List<Post> pg = l.stream().filter(p -> cursor == null || (byFeatured ? p.featuredAt : p.postAt).compareTo(cursor) < 0)
				.limit(PAGE).collect(Collectors.toList());
		return Server.obj("posts", pg.isEmpty() ? null : postList(pg), "total", l.size());
	}

	Object route(List<String> s, Map<String, Object> f) {
		String e = segment(s, 0), e2 = segment(s, 1);
		switch (e) {
			case "_devices": return devices;
			case "interest": return Server.list(Server.obj("tags", tags));
			case "tag": {
				if (e2.equals("follow") || e2.equals("unfollow")) {
					User u = byToken(segment(s, 3));
					if (u == null) return "0";
					for (String t : field(f, "f").split(",")) {
						t = t.trim().toLowerCase();
						if (t.isEmpty()) continue;
						if (e2.equals("follow")) ftags.add(u.id + ":" + t);
						else ftags.remove(u.id + ":" + t);
					}
					return e2.equals("follow") ? "1" : "2";
				}
				String t = segment(s, 2);
				return Server.list(Server.obj("posts", postList(visiblePosts(p -> tagged(p, t)))));
			}
			case "user": {
				if (!List.of("posts", "likes", "followers", "following", "search").contains(e2)) {
					User u = byName(segment(s, 2));
					return u == null ? result("0") : Server.list(Server.obj("result", "1", "user", profile(u, false)));
				}
				String q = segment(s, 3);
				User u = byName(q);
				switch (e2) {
					case "posts": return Server.list(Server.obj("posts", u == null ? List.of() : postList(visiblePosts(p -> p.user == u.id))));
					case "likes": return Server.list(Server.obj("likes", u == null ? List.of() : postList(liked(u))));
					case "followers":
					case "following": {
						List<User> l = u == null ? List.of() : e2.equals("followers") ? followers(u) : following(u);
						return Server.list(Server.obj("count", l.size(), e2, userList(l)));
					}
					default: {
						String c = cur(s, 4);
						String lq = q.toLowerCase();
						List<User> l = users.values().stream()
								.filter(x -> q.equals("*") || x.name.toLowerCase().contains(lq) || x.first.toLowerCase().contains(lq))
								.filter(x -> c == null || x.id < toInt(c))
								.sorted((x, y) -> y.id - x.id).limit(UPAGE).collect(Collectors.toList());
						return Server.list(Server.obj("users", userList(l)));
					}
				}
			}
			case "discussion": {
				User u = byName(segment(s, 2));
				return Server.list(Server.obj("likes", u == null ? List.of() : postList(discussed(u))));
			}
			case "mydiscussion": {
				User u = byId(segment(s, 2));
				List<Post> l = u == null ? List.of() : discussed(u);
				return Server.list(Server.obj("result", l.isEmpty() ? "0" : "1", "count", l.size(), "likes", l.isEmpty() ? Server.list((Object) null) : postList(l)));
			}
			case "profile": {
				if (e2.equals("likes") && s.size() >= 5) {
					User u = byToken(segment(s, 4));
					return Server.list(Server.obj("likes", u == null ? List.of() : liked(u).stream().map(p -> "p:" + p.id).collect(Collectors.toList())));
				}
				User u = byToken(segment(s, 3));
				if (u == null) {
					return e2.equals("likes") ? Server.list(Server.obj("result", "0", "count", 0, "likes", Server.list((Object) null), "ids", Server.list((Object) null))) : result("0");
				}
				switch (e2) {
					case "likes": {
						List<Post> l = liked(u);
						return Server.list(Server.obj("result", l.isEmpty() ? "0" : "1", "count", l.size(),
								"likes", l.isEmpty() ? Server.list((Object) null) : postList(l),
								"ids", l.isEmpty() ? Server.list((Object) null) : l.stream().map(p -> "p:" + p.id).collect(Collectors.toList())));
					}
					case "posts": {
						List<Post> l = visiblePosts(p -> p.user == u.id);
						return Server.list(Server.obj("posts", postList(l), "count", l.size()));
					}
					case "update": {
						if (!field(f, "n").isEmpty()) u.first = field(f, "n");
						if (f.containsKey("b")) u.bio = field(f, "b");
						return result("1");
					}
					case "picture": {
						if (!(f.get("img") instanceof byte[]) || ((byte[]) f.get("img")).length == 0) return result("0");
						String name = "up-" + (uploads.size() + 1);
						uploads.put(name, (byte[]) f.get("img"));
						u.pic = IMG + name + ".png";
						return Server.list(Server.obj("result", "1", "profile_pic", u.pic));
					}
				}
				return null;
			}
			case "myfeed": {
				User u = byId(segment(s, 2));
				if (u == null) return Server.list(Server.obj("result", "1", "posts", null, "total", 0));
				Set<Integer> fol = following(u).stream().map(x -> x.id).collect(Collectors.toSet());
				Set<String> ft = followedTags(u);
				if (fol.isEmpty() && ft.isEmpty()) return result("0");
				List<Post> l = visiblePosts(p -> p.user != u.id && !hidden.contains(List.of(u.id, p.id))
						&& (fol.contains(p.user) || p.tags.stream().anyMatch(t -> ft.contains(t.toLowerCase()))));
				Map<String, Object> m = Server.obj("result", "1");
				m.putAll(page(l, cur(s, 3), false));
				return Server.list(m);
			}
			case "feed": {
				if (e2.equals("featured")) {
					List<Post> l = visiblePosts(p -> p.featured == 1);
					l.sort((x, y) -> y.featuredAt.compareTo(x.featuredAt));
					return Server.list(page(l, cur(s, 4), true));
				}
				return e2.equals("fresh") ? Server.list(page(visiblePosts(p -> p.featured == 0), cur(s, 4), false)) : null;
			}
			case "explorer": {
				List<Object> l = new ArrayList<>();
				List<String> ts = new ArrayList<>(tags);
				ts.sort(Comparator.comparingInt(t -> -visiblePosts(p -> tagged(p, t)).size()));
				for (String t : ts)
					l.add(Server.obj("title", t, "posts", visiblePosts(p -> tagged(p, t)).stream().limit(4).map(p -> Server.obj("src", p.src)).collect(Collectors.toList())));
				return Server.list(Server.obj("explorer", l));
			}
			case "post": {
				if (e2.equals("info")) {
					views.merge(segment(s, 3), 1, Integer::sum);
					return result("1");
				}
				if (e2.equals("likes")) {
					Post p = posts.get(toInt(segment(s, 3)));
					List<User> l = p == null ? List.of() : likes.stream().filter(k -> k.get(1) == p.id).map(k -> users.get(k.get(0))).collect(Collectors.toList());
					return Server.list(Server.obj("count", l.size(), "users", userList(l)));
				}
				if (e2.equals("delete")) {
					User u = byToken(segment(s, 3));
					Post p = posts.get(toInt(field(f, "p")));
					if (u == null || p == null || p.user != u.id) return result("0");
					posts.remove(p.id);
					likes.removeIf(k -> k.get(1) == p.id);
					comments.values().removeIf(c -> c.post == p.id);
					return result("1");
				}
				return null;
			}
			case "report": {
				User u = byToken(segment(s, 2));
				Post p = posts.get(toInt(field(f, "p")));
				if (u == null || p == null) return result("0");
				hidden.add(List.of(u.id, p.id));
				reports.add(Server.obj("user", u.id, "post", p.id, "reason", field(f, "r")));
				return result("1");
			}
			case "managelike": {
				User u = byToken(segment(s, 2));
				Post p = posts.get(toInt(field(f, "p")));
				if (u == null || p == null) return result("0");
				if (field(f, "l").equals("1")) likes.add(List.of(u.id, p.id));
				else likes.remove(List.of(u.id, p.id));
				return Server.list(Server.obj("result", "1", "post", Server.obj("id", "" + p.id, "likes", likeCount(p.id))));
			}
			case "managecommentlike": {
				User u = byToken(segment(s, 2));
				Comment c = comments.get(toInt(field(f, "c")));
				if (u == null || c == null) return result("0");
				boolean like = field(f, "l").equals("1");
				if (like) c.likes.add(u.id);
				else c.likes.remove(u.id);
				return Server.list(Server.obj("result", like ? "1" : "2", "count", c.likes.size()));
			}
			case "comment": {
				if (e2.equals("delete")) {
					User u = byToken(segment(s, 3));
					Comment c = comments.get(toInt(field(f, "c")));
					if (u == null || c == null || (c.user != u.id && posts.get(c.post).user != u.id)) return result("0");
					comments.values().removeIf(x -> x.id == c.id || x.parent == c.id);
					return result("1");
				}
				User u = byToken(segment(s, 2));
				Post p = posts.get(toInt(field(f, "p")));
				int parent = Math.max(0, toInt(field(f, "c")));
				if (u == null || p == null || field(f, "m").isEmpty() || (parent > 0 && !comments.containsKey(parent))) return result("0");
				Comment c = new Comment();
				c.id = next(comments); c.post = p.id; c.parent = parent; c.user = u.id; c.time = now(); c.text = field(f, "m");
				comments.put(c.id, c);
				return Server.list(Server.obj("result", "1", "comment", commentJson(c, u)));
			}
			case "comments": {
				Post p = posts.get(toInt(segment(s, 2)));
				int cid = toInt(segment(s, 3));
				User v = byToken(segment(s, 4));
				if (p == null || (cid > 0 && (!comments.containsKey(cid) || comments.get(cid).post != p.id))) return result("0");
				List<Object> l = new ArrayList<>();
				if (cid > 0) l.add(commentJson(comments.get(cid), v));
				for (Comment c : comments.values()) if (c.post == p.id && c.parent == Math.max(cid, 0)) l.add(commentJson(c, v));
				return Server.list(Server.obj("result", "1", "comments", l));
			}
			case "follow":
			case "unfollow": {
				User u = byToken(segment(s, 2));
				User t = byId(field(f, "f"));
				if (u == null || t == null || u == t) return result("0");
				if (e.equals("follow")) follows.add(List.of(u.id, t.id));
				else follows.remove(List.of(u.id, t.id));
				return result("1");
			}
			case "conversation": {
				User u = byId(field(f, "u"));
				List<Map<String, Object>> l = new ArrayList<>();
				if (u != null) for (Conv c : convs.values()) {
					if (c.a != u.id && c.b != u.id) continue;
					User other = users.get(c.a == u.id ? c.b : c.a);
					Message last = null;
					for (Message m : msgs.values()) if (m.conv == c.id && (last == null || m.time.compareTo(last.time) >= 0)) last = m;
					l.add(Server.obj("id", "" + c.id, "message", last == null ? "" : last.text, "title", other.first, "image", other.pic,
							"time", last == null ? c.time : last.time, "blocked", c.blocked ? "2" : "0", "user_name", other.name));
				}
				l.sort((x, y) -> ((String) y.get("time")).compareTo((String) x.get("time")));
				return Server.list(Server.obj("conversations", l));
			}
			case "chat": {
				boolean send = e2.equals("send");
				User u = byToken(segment(s, send ? 3 : 2));
				Conv c = convs.get(toInt(send ? field(f, "c") : segment(s, 3)));
				if (u == null || c == null || (c.a != u.id && c.b != u.id)) return result("0");
				if (send) {
					if (c.blocked || field(f, "m").isEmpty()) return result("0");
					Message m = new Message();
					m.id = next(msgs); m.conv = c.id; m.sender = u.id; m.time = now(); m.text = field(f, "m");
					msgs.put(m.id, m);
					return Server.list(Server.obj("result", "1", "chat", messageJson(m, u)));
				}
				List<Message> l = msgs.values().stream().filter(m -> m.conv == c.id).sorted(Comparator.comparing((Message m) -> m.time).thenComparing(m -> m.id))
						.collect(Collectors.toList());
				List<Object> out = l.stream().map(m -> messageJson(m, u)).collect(Collectors.toList());
				for (Message m : l) if (m.sender != u.id) m.read = true;
				return Server.list(Server.obj("result", "1", "blocked", c.blocked ? "2" : "0", "messages", out));
			}
			case "registerFCM":
				devices.add(Server.obj("call", "registerFCM", "device", segment(s, 2), "country", segment(s, 3), "token", segment(s, 4), "time", now()));
				return result("1");
			case "canceldevice":
				devices.add(Server.obj("call", "canceldevice", "device", segment(s, 2), "receipt", segment(s, 3), "time", now()));
				return result("1");
			case "login": {
				String mail = field(f, "email").toLowerCase();
				if (mail.isEmpty()) return result("0");
				User u = null;
				for (User x : users.values()) if (mail.equalsIgnoreCase(x.email)) u = x;
				if (u == null) {
					u = new User();
					u.id = next(users);
					String base = mail.replaceAll("@.*", "").replaceAll("[^a-z0-9_]", "");
					if (base.isEmpty()) base = "user";
					u.name = base;
					for (int n = 2; byName(u.name) != null; n++) u.name = base + n;
					u.first = field(f, "name").isEmpty() ? u.name : field(f, "name");
					u.email = mail;
					u.pic = field(f, "photo").isEmpty() ? IMG + "user-" + u.name + ".png" : field(f, "photo");
					u.bio = "";
					SecureRandom rnd = new SecureRandom();
					StringBuilder t = new StringBuilder();
					while (t.length() < 32) t.append("0123456789abcdefghijklmnopqrstuvwxyz".charAt(rnd.nextInt(36)));
					u.token = t.toString();
					users.put(u.id, u);
				}
				return Server.list(Server.obj("result", "1", "user", profile(u, true),
						"follow", following(u).stream().map(x -> "" + x.id).collect(Collectors.toList()), "followtag", followedTags(u)));
			}
		}
		return null;
	}
}
