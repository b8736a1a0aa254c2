/*
 * Robolectric tests of a post's comments page with ivan logged in. They cover the wheel that steps
 * through unread comments and then fetches new ones, writing comments and replies and toggling
 * votes through a row's action mode, and how images and links in comment text are shown.
 * openComments starts PostActivity for post 1 and moves its pager to the comments page, keeping
 * the activity, the fragment and its list in fields the helpers share. The site's state is changed
 * while holding its lock, so the app's requests see each change whole.
 */
package ru.renmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ru.renmeto.data.Comment;
import ru.renmeto.data.Feed;
import ru.renmeto.ui.activities.PostActivity;
import ru.renmeto.util.RenmetoSpan;
import site.Site;
import site.State;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    private Activity post;
    private Fragment comments;
    private ListView list;

    @Before
    public void openPostCommentsLoggedIn() {
        Driver.freshSite();
        Driver.launchLoggedIn("ivan");
        openComments();
    }

    private void openComments() {
        Feed feed = new Feed();
        feed.setUrl("http://renmeto.ru/shouts/1");
        feed.setTitle("Замена ремня ГРМ на ВАЗ-2107");
        post = Driver.start(PostActivity.class, new Intent().putExtra("feed", feed));
        ViewPager pager = (ViewPager) post.findViewById(R.id.pager);
        Driver.waitFor("the post", () -> Driver.shownPageLoaded(post, pager));
        pager.setCurrentItem(1);
        Driver.waitFor("the comments", () -> Driver.shownPageLoaded(post, pager));
        // The fragment is found by the tag the pager adapter gives its pages: the pager id and
        // position 1.
        comments = post.getFragmentManager().findFragmentByTag("pager:" + pager.getId() + ":1");
        list = (ListView) comments.getView().findViewById(R.id.list);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (Object item : Driver.items(list)) {
            Comment comment = (Comment) item;
            // Each row is reduced to its level, author and whether it is new; for example,
            // "1:ivan:" is an already read reply.
            rows.add(comment.getLevel() + ":" + comment.getAuthor() + ":" + (comment.isNew() ? "new" : ""));
        }
        return rows;
    }

    private View row(int position) {
        // Only visible rows have child views, so after scrolling, the row's child index is its
        // position minus the first visible position.
        list.setSelection(position);
        Driver.waitFor("row " + position, () -> list.getFirstVisiblePosition() <= position
                && list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int tint(View row) {
        // The content view's background colour is what marks a comment as unread.
        return ((ColorDrawable) row.findViewById(R.id.content).getBackground()).getColor();
    }

    private String counter() {
        return ((TextView) comments.getView().findViewById(R.id.counter)).getText().toString();
    }

    @Test
    public void theWheelStepsThroughNewCommentsThenFetchesTheSitesNewOnes() {
        // Replies follow their parent at a deeper level; two comments start out new, so the
        // counter reads 2.
        assertEquals(Arrays.asList("0:olga:", "1:ivan:", "2:sergey:", "0:Anonymous:", "0:sergey:new", "1:ivan:", "0:olga:new"), rows());
        assertEquals(Color.parseColor("#E7ECFF"), tint(row(4)));
        assertEquals("2", counter());
        View wheel = comments.getView().findViewById(R.id.wheel);

        // Each click marks the next new comment read: its tint turns white and the counter drops,
        // showing empty at zero.
        wheel.performClick();
        Driver.waitFor("the first new comment read", () -> counter().equals("1"));
        assertEquals(Color.parseColor("#FFFFFF"), tint(row(4)));
        wheel.performClick();
        Driver.waitFor("the second new comment read", () -> counter().equals(""));

        synchronized (Site.state()) {
            Site.state().addComment(1, 0, "olga", "Ещё вопрос по ремню");
            Site.state().addComment(1, 1, "sergey", "Согласен с Ольгой");
        }
        // With no unread comments left, the wheel fetches from the site: the reply to comment 1
        // lands just under it at level 1 and the other comment goes to the end, so 7 plus 2 gives
        // 9.
        wheel.performClick();
        Driver.waitFor("the site's new comments", () -> list.getAdapter().getCount() == 9);
        assertEquals(Arrays.asList("0:olga:", "1:sergey:new", "1:ivan:", "2:sergey:", "0:Anonymous:", "0:sergey:", "1:ivan:", "0:olga:",
                "0:olga:new"), rows());
        assertEquals("2", counter());
        wheel.performClick();
        Driver.waitFor("the reply read", () -> counter().equals("1"));
        wheel.performClick();
        Driver.waitFor("the new comment read", () -> counter().equals(""));
        assertFalse(rows().contains("0:olga:new"));

        // the next fetch starts from the timestamp the site gave: only the newer comment comes
        synchronized (Site.state()) {
            // Only anna's comment is newer than the last fetch. Waiting for at least 10 and then
            // asserting exactly 10 would catch earlier comments fetched a second time.
            Site.state().addComment(1, 0, "anna", "А я меняла в сервисе");
        }
        wheel.performClick();
        Driver.waitFor("the newer comment", () -> list.getAdapter().getCount() >= 10);
        assertEquals(10, list.getAdapter().getCount());
        wheel.performClick();
        Driver.waitFor("the newer comment read", () -> counter().equals(""));

        // a reply whose parent the site has since removed goes at the end
        synchronized (Site.state()) {
            State.Comment removed = Site.state().addComment(1, 0, "olga", "Уже неактуально");
            Site.state().addComment(1, removed.id, "anna", "Почему?");
            // The parent is removed after its reply is added, so the site sends a reply whose
            // parent id the app cannot find in the list.
            Site.state().post(1).comments.remove(removed);
        }
        wheel.performClick();
        Driver.waitFor("the reply", () -> list.getAdapter().getCount() == 11);
        assertEquals("0:anna:new", rows().get(10));
    }

    /**
     * A down and an up event at the same time and point make a tap on the content, which starts
     * the fragment's action mode; the mode is read by reflection from the mMode field.
     */
    private ActionMode actionModeOn(int position) {
        TextView content = (TextView) row(position).findViewById(R.id.content);
        long now = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        Driver.waitFor("the action mode", () -> ReflectionHelpers.getField(comments, "mMode") != null);
        return ReflectionHelpers.getField(comments, "mMode");
    }

    private void write(String text) {
        // The comment dialog is found by its fragment tag, and submit sends whatever text was set
        // in the EditText.
        DialogFragment dialog = (DialogFragment) post.getFragmentManager().findFragmentByTag("comment");
        ((EditText) dialog.getDialog().findViewById(R.id.text)).setText(text);
        dialog.getDialog().findViewById(R.id.submit).performClick();
    }

    @Test
    public void commentsAndRepliesAreWrittenToTheSiteAndCommentVotesToggle() {
        // The wait is for the comment item itself, not just for any options menu.
        Driver.waitFor("the comments menu", () -> shadowOf(post).getOptionsMenu() != null
                && shadowOf(post).getOptionsMenu().findItem(R.id.menu_comment) != null);
        shadowOf(post).clickMenuItem(R.id.menu_comment);
        Driver.waitFor("the comment dialog", () -> post.getFragmentManager().findFragmentByTag("comment") != null);
        write("Спасибо, <b>помогло</b>");
        Driver.waitFor("the comment", () -> list.getAdapter().getCount() == 8);
        // Index 7 comes after the seven seeded comments, and the text is stored as typed, markup
        // included.
        State.Comment written = Site.state().post(1).comments.get(7);
        assertEquals("ivan", written.author);
        assertEquals(0, written.parentId);
        assertEquals("Спасибо, <b>помогло</b>", written.text);
        assertEquals("0:ivan:", rows().get(7));

        // Identifier 2 in the mode's menu opens the reply dialog for row 0's comment, as the
        // parentId of 1 below shows.
        actionModeOn(0).getMenu().performIdentifierAction(2, 0);
        Driver.waitFor("the reply dialog", () -> post.getFragmentManager().findFragmentByTag("comment") != null
                && ((DialogFragment) post.getFragmentManager().findFragmentByTag("comment")).getDialog().isShowing());
        write("И мне помогло");
        Driver.waitFor("the reply", () -> list.getAdapter().getCount() == 9);
        assertEquals(1, Site.state().post(1).comments.get(8).parentId);
        // The reply is listed straight after its parent at level 1, not at the end.
        assertEquals("1:ivan:", rows().get(1));

        assertTrue(Site.state().comment(1).votes.contains("ivan"));
        // Identifier 1 toggles the vote, so ivan's seeded vote on comment 1 is taken back.
        actionModeOn(0).getMenu().performIdentifierAction(1, 0);
        Driver.waitFor("the vote taken back", () -> !Site.state().comment(1).votes.contains("ivan"));
        // The row's Comment is updated apart from the site's state, so it is waited for on its
        // own.
        Driver.waitFor("the count", () -> !((Comment) Driver.items(list).get(0)).isVoted());
    }

    @Test
    public void commentImagesGoToTheWebViewAndLinksOpenTheirUrl() {
        synchronized (Site.state()) {
            Site.state().addComment(1, 0, "olga", "Вот фото: <img src='http://uploads.ru/i/belt.jpg'/>");
            Site.state().addComment(1, 0, "sergey", "Подробнее <a href=\"http://example.org/belt\">здесь</a>, <b>смотрите</b>");
        }
        // Reopened so that the comments added after setup are loaded.
        openComments();

        WebView image = (WebView) row(7).findViewById(R.id.web_content);
        assertEquals(View.VISIBLE, image.getVisibility());
        // An image comment is rendered in the row's WebView; the check looks for the tag in its
        // rewritten form, with double quotes and no self-closing slash.
        assertTrue(shadowOf(image).getLastLoadDataWithBaseURL().data.contains("<img src=\"http://uploads.ru/i/belt.jpg\">"));

        TextView content = (TextView) row(8).findViewById(R.id.content);
        Spanned text = (Spanned) content.getText();
        // Markup is stripped from the shown text, leaving bold as a StyleSpan and the link as a
        // RenmetoSpan over the same characters.
        assertEquals("Подробнее здесь, смотрите", text.toString());
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("смотрите", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());
        RenmetoSpan link = text.getSpans(0, text.length(), RenmetoSpan.class)[0];
        assertEquals("здесь", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(content);
        // Clicking the link starts an activity for the link's address.
        assertEquals(Uri.parse("http://example.org/belt"), shadowOf(post).getNextStartedActivity().getData());
    }
}
