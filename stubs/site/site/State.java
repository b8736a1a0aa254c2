// Stand-in for the app's website (renmeto.ru), written for the tests and the start command.
// State is the stand-in's whole in-memory model: the seeded cast plus everything the app changes.
// Fields are public so tests can assert on them; Site locks the instance around each request.
package site;

import java.security.SecureRandom;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class State {
    public static class User {
        public String login, password = "secret", name, city, bio;
        public int rating, mileage;
        public boolean online, hidden;
        public String url() { return Site.BASE + "/users/" + login; }
        public String avatar() { return Site.BASE + "/system/uploads/avatars/" + login + ".png"; }
    }
    public static class Brand { public String slug, name; }
    public static class Car {
        public String brand, slug, name, owner, year, purchaseYear, engine, power, description;
        public int photos;
        public boolean hidden;
        public String url() { return Site.BASE + "/auto/" + brand + "/" + slug; }
        public String photo(int n, String size) { return Site.BASE + "/system/uploads/cars/" + brand + "_" + slug + "/" + n + "_" + size + ".png"; }
    }
    public static class ClubType { public String name; public List<Club> clubs = new ArrayList<>(); }
    public static class Club {
        public String slug, name, description;
        public long created;
        public Set<String> subscribers = new LinkedHashSet<>();
        public String url() { return Site.BASE + "/clubs/" + slug; }
    }
    public static class Answer { public int id; public String title; public Set<String> voters = new LinkedHashSet<>(); }
    public static class Poll { public String title; public List<Answer> answers = new ArrayList<>(); }
    public static class Comment {
        public int id, postId, parentId;              // parentId 0 = top level
        public String author, text;                   // author null = anonymous
        public long created;                          // epoch seconds
        public Set<String> votes = new LinkedHashSet<>();
    }
    public static class Post {
        public int id;
        public String title, lead, text, author, club, car;   // author null = anonymous; car = "brand/slug"
        public long created;
        public Set<String> votes = new LinkedHashSet<>(), favorites = new LinkedHashSet<>();
        public boolean image;                         // an inline picture in the text
        public int gallery;                           // number of gallery photos
        public String spoilerTitle, spoilerText, videoId;
        public Poll poll;
        public List<Comment> comments = new ArrayList<>();   // in creation order
        public String url() { return Site.BASE + "/shouts/" + id; }
    }
    public static class Message { public int id; public String author, body; public long created; }
    public static class Discussion {
        public int id;
        public String a, b;
        public long created;
        public List<Message> messages = new ArrayList<>();
        public Map<String, Integer> lastRead = new HashMap<>();   // login -> last read message id
        public String other(String login) { return login.equals(a) ? b : a; }
        public long updated() { return messages.isEmpty() ? created : messages.get(messages.size() - 1).created; }
    }
    public static class Upload { public String name, contentType, originalName; public byte[] bytes; }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Brand> brands = new ArrayList<>();
    public final List<Car> cars = new ArrayList<>();
    public final List<ClubType> clubTypes = new ArrayList<>();
    public final Map<String, Club> clubs = new LinkedHashMap<>();
    public final Map<Integer, Post> posts = new LinkedHashMap<>();
    public final Map<Integer, Discussion> discussions = new LinkedHashMap<>();
    public final Map<String, Upload> uploads = new LinkedHashMap<>();
    public final Map<String, String> sessions = new HashMap<>();          // session token -> login
    public final Map<String, String> csrf = new HashMap<>();              // session token -> authenticity_token
    public final Map<String, Map<Integer, Integer>> seen = new HashMap<>();   // login -> post id -> last seen comment id
    public final Map<String, Set<Integer>> untracked = new HashMap<>();       // login -> post ids removed from the tracker
    public int nextId = 100;                          // ids of new comments, messages, discussions, uploads
    long issued, lastCreated;                         // logical clock behind get_new timestamps
    private final SecureRandom random = new SecureRandom();

    public State() { seed(); }

    // ---- lookups ----
    public Post post(int id) { return posts.get(id); }
    public Comment comment(int id) {
        for (Post p : posts.values()) for (Comment c : p.comments) if (c.id == id) return c;
        return null;
    }
    public Brand brand(String slug) { return brands.stream().filter(b -> b.slug.equals(slug)).findFirst().orElse(null); }
    public Car car(String brand, String slug) { return cars.stream().filter(c -> c.brand.equals(brand) && c.slug.equals(slug)).findFirst().orElse(null); }
    public List<Post> newest(Predicate<Post> filter) {
        return posts.values().stream().filter(filter).sorted(Comparator.comparingLong((Post p) -> -p.created).thenComparingInt(p -> -p.id)).collect(Collectors.toList());
    }
    public List<String> subscriptions(String login) {
        return clubs.values().stream().filter(c -> c.subscribers.contains(login)).map(c -> c.slug).collect(Collectors.toList());
    }
    public long lastActivity(Post p) { return p.comments.isEmpty() ? p.created : p.comments.get(p.comments.size() - 1).created; }

    // ---- sessions ----
    /** The check behind POST /login: a new session token, or null. */
    public String login(String login, String password) {
        User u = login == null ? null : users.get(login.trim().toLowerCase(Locale.ROOT));
        if (u == null || !u.password.equals(password)) return null;
        String token = hex(24);
        sessions.put(token, u.login);
        csrf.put(token, hex(16));
        return token;
    }
    String hex(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    // ---- tracker and unread comments ----
    /** A post is tracked for a user who wrote it or commented on it, until removed from the tracker. */
    public boolean tracked(String login, Post p) {
        if (login == null || untracked.getOrDefault(login, Set.of()).contains(p.id)) return false;
        return login.equals(p.author) || p.comments.stream().anyMatch(c -> login.equals(c.author));
    }
    /** Last comment id the user has seen on the post; never visited = nothing new unless tracked. */
    public int seen(String login, Post p) {
        Integer v = seen.getOrDefault(login, Map.of()).get(p.id);
        return v != null ? v : tracked(login, p) ? 0 : Integer.MAX_VALUE;
    }
    public List<Comment> newComments(String login, Post p, int seenId) {
        if (login == null) return List.of();
        return p.comments.stream().filter(c -> c.id > seenId && !login.equals(c.author)).collect(Collectors.toList());
    }
    public int unread(String login, Post p) { return login == null ? 0 : newComments(login, p, seen(login, p)).size(); }
    public void markSeen(String login, Post p) {
        seen.computeIfAbsent(login, k -> new HashMap<>()).put(p.id, p.comments.stream().mapToInt(c -> c.id).max().orElse(0));
    }
    public List<Post> trackerPosts(String login) {
        return posts.values().stream().filter(p -> tracked(login, p)).sorted(Comparator.comparingLong(p -> -lastActivity(p))).collect(Collectors.toList());
    }
    public int trackerCount(String login) { return (int) trackerPosts(login).stream().filter(p -> unread(login, p) > 0).count(); }

    // ---- comments and the get_new clock ----
    /** A page timestamp: every existing comment is at or before it. */
    public long issueTimestamp() {
        long t = Math.max(System.currentTimeMillis() / 1000, lastCreated);
        issued = Math.max(issued, t);
        return t;
    }
    /** Adds a comment (null author = anonymous); its time is after every timestamp issued so far. Null if the post or parent is unknown. */
    public Comment addComment(int postId, int parentId, String login, String text) {
        Post p = posts.get(postId);
        if (p == null || (parentId != 0 && p.comments.stream().noneMatch(c -> c.id == parentId))) return null;
        if (login != null) {
            untracked.getOrDefault(login, new HashSet<>()).remove(postId);
            if (!seen.getOrDefault(login, Map.of()).containsKey(postId)) markSeen(login, p);
        }
        lastCreated = Math.max(System.currentTimeMillis() / 1000, Math.max(issued + 1, lastCreated));
        return comment(p, nextId++, parentId, login, text, lastCreated);
    }
    private Comment comment(Post p, int id, int parentId, String author, String text, long created) {
        Comment c = new Comment();
        c.id = id; c.postId = p.id; c.parentId = parentId; c.author = author; c.text = text; c.created = created;
        p.comments.add(c);
        return c;
    }

    // ---- discussions ----
    public List<Discussion> discussionsOf(String login) {
        return discussions.values().stream().filter(d -> login.equals(d.a) || login.equals(d.b))
                .sorted(Comparator.comparingLong(d -> -d.updated())).collect(Collectors.toList());
    }
    public boolean unread(String login, Discussion d) {
        int read = d.lastRead.getOrDefault(login, 0);
        return d.messages.stream().anyMatch(m -> m.id > read && !login.equals(m.author));
    }
    public int unreadDiscussions(String login) { return (int) discussionsOf(login).stream().filter(d -> unread(login, d)).count(); }
    public void markRead(String login, Discussion d) { d.lastRead.put(login, d.messages.stream().mapToInt(m -> m.id).max().orElse(0)); }
    /** The discussion between two users, created when there is none. */
    public Discussion discussionBetween(String a, String b) {
        for (Discussion d : discussions.values()) if (Set.of(a, b).equals(Set.of(d.a, d.b))) return d;
        return discussion(nextId++, a, b, System.currentTimeMillis() / 1000);
    }
    public Message addMessage(Discussion d, String author, String body) {
        Message m = message(d, nextId++, author, body, System.currentTimeMillis() / 1000);
        d.lastRead.put(author, m.id);
        return m;
    }
    private Discussion discussion(int id, String a, String b, long created) {
        Discussion d = new Discussion();
        d.id = id; d.a = a; d.b = b; d.created = created;
        discussions.put(id, d);
        return d;
    }
    private Message message(Discussion d, int id, String author, String body, long created) {
        Message m = new Message();
        m.id = id; m.author = author; m.body = body; m.created = created;
        d.messages.add(m);
        return m;
    }

    // ---- the seeded cast: one record per line, fields split by '|', '¶' = line break; times relative to the reset ----
    static final String CAST = """
        user|ivan|Иван Петров|Москва|Езжу на «семёрке» с 2010 года, всё делаю своими руками.|120|15400|online
        user|olga|Ольга Смирнова|Санкт-Петербург|Люблю дальние поездки и Ниву.|95|8200|
        user|petr|Пётр Сидоров|Казань|Коллекционирую старые ГАЗы.|40|3100|online hidden
        user|anna|Анна Кузнецова|Новосибирск|Учусь водить, задаю много вопросов.|60|5000|
        user|sergey|Сергей Волков|Нижний Новгород|Восстанавливаю старые Волги.|150|22800|online
        brand|lada|Лада
        brand|volga|Волга
        car|lada|2107|ВАЗ-2107|ivan|2005|2010|1.6 л|75 л.с.|3|Белая «семёрка», карбюратор заменён на инжектор.
        car|lada|niva|Лада Нива|olga|2012|2015|1.7 л|83 л.с.|1|
        car|volga|gaz21|ГАЗ-21 Волга|sergey|1962|2008|2.4 л|70 л.с.|2|Полная реставрация кузова, родной мотор.
        car|volga|gaz24|ГАЗ-24|petr|1985|2019|2.4 л|95 л.с.|1|Чёрная, как у такси.|hidden
        club|Марки|lada|Клуб Лада|Всё о машинах ВАЗ|ivan olga anna
        club|Марки|volga|Клуб Волга|Владельцы ГАЗ-21 и ГАЗ-24|sergey petr
        club|Марки|niva|Клуб Нива|Бездорожье и рыбалка|olga
        club|Регионы|moskva|Москва|Встречи и новости Москвы|ivan sergey
        club|Регионы|piter|Санкт-Петербург|Питерские автолюбители|olga anna
        post|1|ivan|lada|lada/2107|Замена ремня ГРМ на ВАЗ-2107|Пошаговая инструкция с фотографиями.|Ремень меняю каждые 60 тысяч километров.¶Нужны ключи на 10 и 13 и новый ролик натяжителя.
        post|2|ivan|lada||Опрос: какое масло лить зимой|Выбираем масло на зиму.|Морозы до минус тридцати, машина ночует на улице.
        post|3|olga|lada|lada/niva|Поездка на Валдай|Неделя на Ниве по лесным дорогам.|Проехали восемьсот километров без единой поломки.
        post|4|ivan|lada|lada/2107|Шумоизоляция дверей|Стало заметно тише.|Использовал вибропласт и сплен в два слоя.
        post|5||lada||Кто знает хорошего электрика?|Ищу мастера по проводке.|Пропадает зарядка, генератор уже менял.
        post|6|ivan|lada||Зимние шины: итоги сезона|Шипы против липучки.|За зиму потерял всего четыре шипа, сцепление отличное.
        post|7|sergey|volga|volga/gaz21|Реставрация Волги ГАЗ-21|Третий год восстанавливаю кузов.|Нашёл родные хромированные молдинги на разборке.
        post|8|ivan|moskva||Встреча клуба в Москве|Собираемся в субботу.|Встречаемся в десять утра на парковке у ВДНХ.
        post|9|anna|piter||Белые ночи и разводные мосты|Как успеть до развода мостов.|Мосты разводят около часа ночи, планируйте маршрут заранее.
        answer|2|1|Синтетика 5W-30|olga petr
        answer|2|2|Полусинтетика 10W-40|sergey
        answer|2|3|Минеральное|
        comment|1|1|0|olga|Отличная инструкция, спасибо!
        comment|2|1|1|ivan|Спасибо, Ольга! Рад, что пригодилось.
        comment|3|1|2|sergey|Присоединяюсь, всё по делу.
        comment|4|1|0||А какой ремень брали?
        comment|5|1|0|sergey|Я меняю ещё и помпу заодно.
        comment|6|1|5|ivan|Помпу менял в прошлом году.
        comment|7|1|0|olga|Сколько времени заняла работа?
        comment|8|3|0|ivan|Красивые места!
        comment|9|3|8|olga|Приезжай в следующий раз с нами.
        comment|10|3|9|anna|И меня возьмите!
        comment|11|2|0|petr|Только синтетика 5W-30.
        comment|12|7|0|ivan|Волга как новая!
        comment|13|7|12|sergey|Спасибо, ещё салон впереди.
        comment|14|9|0|ivan|В Питере летом здорово.
        comment|15|9|14|anna|Приезжайте в июне!
        chat|1|ivan|olga|3|olga:Привет! Ты поедешь на встречу в субботу?|ivan:Привет, да, буду к десяти.|olga:Отлично, возьми трос на всякий случай.|ivan:Хорошо, возьму.|olga:И захвати компрессор, пожалуйста.|ivan:Договорились.|olga:До встречи!
        chat|2|ivan|sergey|2|sergey:Иван, не продашь старый карбюратор?|ivan:Продам, звони вечером.
        """;

    private void seed() {
        long now = System.currentTimeMillis() / 60000 * 60, hour = 3600;
        for (String line : CAST.split("\n")) {
            String[] x = (line + "| ").split("\\|");   // the extra field keeps trailing empty ones
            for (int i = 0; i < x.length; i++) x[i] = x[i].isBlank() ? null : x[i].trim().replace('¶', '\n');
            switch (x[0]) {
                case "user" -> {
                    User u = new User();
                    u.login = x[1]; u.name = x[2]; u.city = x[3]; u.bio = x[4]; u.rating = Integer.parseInt(x[5]); u.mileage = Integer.parseInt(x[6]);
                    u.online = x[7] != null && x[7].contains("online"); u.hidden = x[7] != null && x[7].contains("hidden");
                    users.put(u.login, u);
                }
                case "brand" -> { Brand b = new Brand(); b.slug = x[1]; b.name = x[2]; brands.add(b); }
                case "car" -> {
                    Car c = new Car();
                    c.brand = x[1]; c.slug = x[2]; c.name = x[3]; c.owner = x[4]; c.year = x[5]; c.purchaseYear = x[6]; c.engine = x[7]; c.power = x[8];
                    c.photos = Integer.parseInt(x[9]); c.description = x[10]; c.hidden = "hidden".equals(x[11]);
                    cars.add(c);
                }
                case "club" -> {
                    if (clubTypes.isEmpty() || !clubTypes.get(clubTypes.size() - 1).name.equals(x[1])) { ClubType t = new ClubType(); t.name = x[1]; clubTypes.add(t); }
                    Club c = new Club();
                    c.slug = x[2]; c.name = x[3]; c.description = x[4]; c.created = now - 40 * 24 * hour; c.subscribers.addAll(List.of(x[5].split(" ")));
                    clubTypes.get(clubTypes.size() - 1).clubs.add(c);
                    clubs.put(c.slug, c);
                }
                case "post" -> {   // post N is (10 - N) * 3 hours old
                    Post p = new Post();
                    p.id = Integer.parseInt(x[1]); p.author = x[2]; p.club = x[3]; p.car = x[4]; p.title = x[5]; p.lead = x[6]; p.text = x[7];
                    p.created = now - (10 - p.id) * 3 * hour;
                    posts.put(p.id, p);
                }
                case "answer" -> {
                    Post p = post(Integer.parseInt(x[1]));
                    if (p.poll == null) { p.poll = new Poll(); p.poll.title = "Какое масло вы льёте зимой?"; }
                    Answer a = new Answer();
                    a.id = Integer.parseInt(x[2]); a.title = x[3];
                    if (x[4] != null) a.voters.addAll(List.of(x[4].split(" ")));
                    p.poll.answers.add(a);
                }
                case "comment" -> {   // 10 minutes apart on each post
                    Post p = post(Integer.parseInt(x[2]));
                    comment(p, Integer.parseInt(x[1]), Integer.parseInt(x[3]), x[4], x[5], p.created + (p.comments.size() + 1) * 600L);
                }
                case "chat" -> {   // messages 10 minutes apart, starting N days ago
                    int id = Integer.parseInt(x[1]);
                    Discussion d = discussion(id, x[2], x[3], now - Integer.parseInt(x[4]) * 24 * hour);
                    for (int i = 5; i < x.length && x[i] != null; i++) message(d, id * 10 + i - 4, x[i].split(":")[0], x[i].split(":", 2)[1], d.created + (i - 4) * 600L);
                    markRead(d.a, d);
                    markRead(d.b, d);
                }
                default -> throw new IllegalStateException(line);
            }
        }
        Post p1 = post(1), p3 = post(3);
        p1.gallery = 3;
        p1.votes.addAll(List.of("olga", "sergey", "anna"));
        p3.spoilerTitle = "Маршрут";
        p3.spoilerText = "Москва — Тверь — Вышний Волочёк — Валдай.";
        p3.videoId = "Xk3vB7qLm2Q";
        p3.votes.add("ivan");
        p3.favorites.addAll(List.of("ivan", "anna"));
        post(4).image = true;
        post(7).favorites.add("ivan");
        comment(1).votes.add("ivan");
        comment(5).votes.addAll(List.of("olga", "anna"));
        comment(8).votes.add("olga");
        for (String u : users.keySet()) for (Post p : posts.values()) if (tracked(u, p)) markSeen(u, p);
        seen.get("ivan").put(1, 4);   // ivan has two unread comments on post 1 (5 and 7)
        seen.get("ivan").put(3, 9);   // and one on post 3 (10)
        discussions.get(1).lastRead.put("ivan", 16);   // olga's last message (17) is unread for ivan
    }
}
