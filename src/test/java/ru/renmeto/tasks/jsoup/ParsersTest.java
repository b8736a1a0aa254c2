/*
 * Runs the parse tasks on pages fetched from the freshly reset site, or on documents built or
 * altered in the test, and checks the comments, pagination and failure state they give.
 * CommentsTask and PostTask are held to the same comment rows, so both parsers must treat depth,
 * anonymity and unreadable comments alike.
 */
package ru.renmeto.tasks.jsoup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.renmeto.Driver;
import ru.renmeto.data.Comment;
import ru.renmeto.data.menu.Koap;
import ru.renmeto.data.menu.KoapPart;
import site.Site;

/**
 * The parsing rules the screens rest on, run on the site stand-in's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Before
    public void freshSite() {
        Driver.freshSite();
    }

    /**
     * Fetches and parses the page with Jsoup; a failed request throws IOException out of the test.
     */
    private static Document page(String url) throws IOException {
        return Jsoup.connect(url).get();
    }

    /**
     * Formats each comment as id:level:author, so depth and authorship are compared in one string.
     */
    private static List<String> rows(List<Comment> comments) {
        List<String> rows = new ArrayList<>();
        for (Comment comment : comments) {
            rows.add(comment.getId() + ":" + comment.getLevel() + ":" + comment.getAuthor());
        }
        return rows;
    }

    @Test
    public void commentsTaskGivesEachReplyItsDepth() throws IOException {
        List<Comment> comments = new CommentsTask().parseDocument(page("http://renmeto.ru/shouts/1"));
        // Levels count reply depth: comment 2 answers 1 and comment 3 answers 2, so they sit at
        // levels 1 and 2, while 4, 5 and 7 start new threads.
        assertEquals(Arrays.asList("1:0:olga", "2:1:ivan", "3:2:sergey", "4:0:Anonymous", "5:0:sergey", "6:1:ivan", "7:0:olga"), rows(comments));
    }

    @Test
    public void anAnonymousCommentWithRepliesStaysAnonymous() throws IOException {
        // The shared site state is changed while holding its lock; the new comment gets id 100 and
        // replies to comment 4 of post 1.
        synchronized (Site.state()) {
            Site.state().addComment(1, 4, "ivan", "Ответ анониму");
        }
        Document page = page("http://renmeto.ru/shouts/1");
        List<String> expected = Arrays.asList("4:0:Anonymous", "100:1:ivan");
        // Rows 3 and 4 are the anonymous comment and its new reply; the reply must not change the
        // author of the comment it answers.
        assertEquals(expected, rows(new CommentsTask().parseDocument(page)).subList(3, 5));
        assertEquals(expected, rows(new PostTask(null).parseDocument(page).getComments()).subList(3, 5));
    }

    @Test
    public void paginationKeepsOnlyThePageNumbers() throws IOException {
        // the site's pagination also holds a "next" item, which is not a page number
        assertEquals(Arrays.asList(1, 2), new UsersTask(null).parseDocument(page("http://renmeto.ru/users")).get(0).getPagination());
        // The same pagination rule holds for the users list, a club feed and a profile's comments,
        // each with two pages.
        assertEquals(Arrays.asList(1, 2), new FeedTask(null).parseDocument(page("http://renmeto.ru/clubs/lada")).get(0).getPagination());
        assertEquals(Arrays.asList(1, 2), new ProfileCommentsTask(null).parseDocument(page("http://renmeto.ru/users/ivan/comments")).get(0).getPagination());
    }

    @Test
    public void aCommentThatCannotBeReadDropsOnlyItself() throws IOException {
        synchronized (Site.state()) {
            Site.state().addComment(1, 5, "ivan", "Ещё ответ");
        }
        Document page = page("http://renmeto.ru/shouts/1");
        // Blanking data-id makes comments 4 and 6 unreadable; comment 100, added under comment 5,
        // must survive.
        page.select("li.comment[data-id=4], li.comment[data-id=6]").attr("data-id", "");
        // Only 4 and 6 drop out; the readable comments before and after them keep their order and
        // levels.
        List<String> expected = Arrays.asList("1:0:olga", "2:1:ivan", "3:2:sergey", "5:0:sergey", "100:1:ivan", "7:0:olga");
        assertEquals(expected, rows(new CommentsTask().parseDocument(page)));
        assertEquals(expected, rows(new PostTask(null).parseDocument(page).getComments()));
    }

    @Test
    public void aPostPageThatCannotBeReadIsAFailure() {
        PostTask task = new PostTask(null);
        // A page without post markup gives null and leaves the failure in task.exception, for the
        // caller to check.
        assertNull(task.parseDocument(Jsoup.parse("<h1>Страница не найдена</h1>")));
        assertNotNull(task.exception);
    }

    @Test
    public void aPageWithoutTheUserMenuIsStillParsed() throws IOException {
        // Port 0 lets the system pick a free port; the server answers every path with an empty
        // comment list and no user menu.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<ul class='comments'></ul>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            CommentsTask task = new CommentsTask();
            // doInBackground fetches and parses in one call, so the empty page must give an empty
            // list with no exception recorded.
            assertEquals(new ArrayList<Comment>(), task.doInBackground("http://localhost:" + server.getAddress().getPort() + "/"));
            assertNull(task.exception);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aKoapWithPartsSerializes() throws IOException {
        Koap koap = new Koap();
        koap.parts = Arrays.asList(new KoapPart("1", "Штраф"));
        // writeObject throws NotSerializableException if anything reachable from the Koap is not
        // serializable, so the test passes only when a Koap with parts can be written.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(koap);
    }
}
