/*
 * Exercises private messages for the logged-in user: the discussion list with its date line,
 * avatar, open and delete actions; a discussion's messages, paged backwards through a header row;
 * sending; a discussion the site cannot serve; and starting a discussion from a profile. The
 * messages helper turns list items into author:body strings, so the app's list can be compared
 * with the site's own message list in Site.state(). Every test starts from a fresh site and a
 * logged-in launch of the main screen.
 */
package ru.renmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.renmeto.data.messages.Discussion;
import ru.renmeto.data.messages.Message;
import ru.renmeto.ui.activities.DiscussionsActivity;
import ru.renmeto.ui.activities.MessagesActivity;
import ru.renmeto.ui.activities.ProfileActivity;
import site.Site;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Main screen from the logged-in launch; only the discussions test uses it, to reach the
     * drawer.
     */
    private Activity main;

    @Before
    public void loggedIn() {
        Driver.freshSite();
        main = Driver.launchLoggedIn("ivan");
    }

    /**
     * Casts each adapter item to Message and reduces it to author:body, so message lists compare
     * by content.
     */
    private static List<String> messages(ListView list) {
        List<String> ids = new ArrayList<>();
        for (Object item : Driver.items(list)) {
            ids.add(((Message) item).getAuthor() + ":" + ((Message) item).getBody());
        }
        return ids;
    }

    @Test
    public void discussionsListInterlocutorsOpenProfilesAndMessagesAndDeleteOnceConfirmed() {
        Driver.tapDrawer(main, "Сообщения");
        Activity discussions = Driver.startNext(main);
        assertTrue(discussions instanceof DiscussionsActivity);
        ListView list = (ListView) discussions.findViewById(R.id.list);
        Driver.waitFor("the discussions", () -> list.isShown() && Driver.find(list, "olga 7") != null);
        // The matched text sits two levels below the row, so two getParent calls reach the row
        // view.
        View olga = (View) Driver.find(list, "olga 7").getParent().getParent();
        // The row's second text must be a date and time in the form dd.MM.yyyy HH:mm.
        assertTrue(Driver.texts(olga).toString(), Driver.texts(olga).get(1).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));

        olga.findViewById(R.id.avatar).performClick();
        // The avatar opens the other person's profile by its address.
        assertEquals("http://renmeto.ru/users/olga", shadowOf(discussions).getNextStartedActivity().getStringExtra("profileUrl"));

        Driver.tap(list, "olga 7");
        Intent open = shadowOf(discussions).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), open.getComponent().getClassName());
        // The discussion travels as a Serializable extra and is identified by its id string.
        assertEquals("1", ((Discussion) open.getSerializableExtra("discussion")).getId());

        olga.findViewById(R.id.delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Вы уверены?", shadowOf(confirm).getTitle().toString());
        // The row stays until the dialog is confirmed: two rows before, one after.
        assertEquals(2, Driver.items(list).size());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Driver.waitFor("the row to go", () -> Driver.items(list).size() == 1);
        // The site's map is keyed by Integer, so the deleted discussion 1 is looked up with an int
        // key.
        assertFalse(Site.state().discussions.containsKey(1));
    }

    @Test
    public void messagesLoadOlderPagesInFrontAndSendToTheSite() {
        Discussion discussion = new Discussion();
        discussion.setId("1");
        Activity messages = Driver.start(MessagesActivity.class, new Intent().putExtra("discussion", discussion));
        ListView list = (ListView) messages.findViewById(R.id.list);
        // The first load shows the newest three messages.
        Driver.waitFor("the messages", () -> list.getAdapter() != null && Driver.items(list).size() == 3);
        // Kept to check that older pages are put in front of these rather than after them.
        List<String> newest = messages(list);

        // Scrolling to the top binds the header row that loads older messages.
        list.setSelection(0);
        Driver.waitFor("the header", () -> Driver.find(list, "Загрузить старые сообщения") != null);
        Driver.tap(list, "Загрузить старые сообщения");
        Driver.waitFor("the older page", () -> Driver.items(list).size() == 6);
        // One older page adds three items at the front, so the first three messages move to
        // positions 3 to 5.
        assertEquals(newest, messages(list).subList(3, 6));
        list.setSelection(0);
        Driver.waitFor("the header", () -> Driver.find(list, "Загрузить старые сообщения") != null);
        Driver.tap(list, "Загрузить старые сообщения");
        // The last page adds a single message, making 7, and the header row is no longer there.
        Driver.waitFor("the oldest page", () -> Driver.items(list).size() == 7);
        assertEquals(0, list.getHeaderViewsCount());
        List<String> all = new ArrayList<>();
        for (site.State.Message message : Site.state().discussions.get(1).messages) {
            all.add(message.author + ":" + message.body);
        }
        // The order and content match the site's full list exactly.
        assertEquals(all, messages(list));

        Driver.waitFor("the rows", () -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each visible row is matched to its item through the first visible position.
            Message message = (Message) Driver.items(list).get(list.getFirstVisiblePosition() + i);
            int tint = ((ColorDrawable) list.getChildAt(i).findViewById(R.id.content).getBackground()).getColor();
            // The logged-in user's own messages get the #FDF8E6 tint; everyone else's are white.
            assertEquals(message.getAuthor(), message.getAuthor().equals("ivan") ? Color.parseColor("#FDF8E6") : Color.WHITE, tint);
        }

        EditText text = (EditText) messages.findViewById(R.id.text);
        // Tapping send with an empty field adds nothing: the site still has 7 messages.
        messages.findViewById(R.id.send).performClick();
        Driver.waitFor("nothing to send", () -> true);
        assertEquals(7, Site.state().discussions.get(1).messages.size());

        text.setText("Буду в субботу");
        messages.findViewById(R.id.send).performClick();
        Driver.waitFor("the sent message", () -> Driver.items(list).size() == 8);
        // The sent message is appended at the end, index 7, both on screen and in the site's list.
        assertEquals("ivan:Буду в субботу", messages(list).get(7));
        site.State.Message sent = Site.state().discussions.get(1).messages.get(7);
        assertEquals("ivan:Буду в субботу", sent.author + ":" + sent.body);
    }

    @Test
    public void aDiscussionTheSiteCantShowIsReportedAndNothingIsSentToIt() {
        Discussion gone = new Discussion();
        gone.setId("99");
        Activity messages = Driver.start(MessagesActivity.class, new Intent().putExtra("discussion", gone));
        // Discussion 99 is not on the site; the failure is shown as the something_wrong toast.
        Driver.waitFor("the failure", () -> messages.getString(R.string.something_wrong).equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) messages.findViewById(R.id.text)).setText("Привет");
        messages.findViewById(R.id.send).performClick();
        // Sending after the failure must leave no progress dialog showing and the list empty.
        Driver.waitFor("no request in progress", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, Driver.items((ListView) messages.findViewById(R.id.list)).size());
    }

    @Test
    public void writingFromAProfileOpensTheDiscussionTheSiteRedirectsTo() {
        Activity profile = Driver.start(ProfileActivity.class, new Intent().putExtra("profileUrl", "http://renmeto.ru/users/anna"));
        ViewPager pager = (ViewPager) profile.findViewById(R.id.pager);
        Driver.waitFor("the profile", () -> Driver.shownPageLoaded(profile, pager));
        Driver.waitFor("the write item", () -> shadowOf(profile).getOptionsMenu() != null
                && shadowOf(profile).getOptionsMenu().findItem(R.id.menu_comment) != null);
        shadowOf(profile).clickMenuItem(R.id.menu_comment);
        Activity messages = Driver.startNext(profile);
        assertTrue(messages instanceof MessagesActivity);
        String id = ((Discussion) messages.getIntent().getSerializableExtra("discussion")).getId();
        // The id in the intent names a discussion the site now holds between ivan and anna, in
        // that order.
        site.State.Discussion created = Site.state().discussions.get(Integer.valueOf(id));
        assertEquals(Arrays.asList("ivan", "anna"), Arrays.asList(created.a, created.b));
    }
}
