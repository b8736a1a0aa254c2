/*
 * Shows the messages of one discussion, passed in the intent as a serialized Discussion, and lets
 * the user post a reply. onCreate requests the discussion's messages address with a GET RestTask.
 * onTaskComplete scans the script-style reply for lines that fill or prepend the message list and
 * the new-message form, then parses their HTML with Jsoup. It reads the authenticity token from
 * the form and builds Message objects from the list. The first reply creates MessagesAdapter,
 * while replies to the older-page button are merged in front of the messages already shown.
 * Sending posts the form fields to the same address and, on success, appends a local copy of the
 * message.
 */
package ru.renmeto.ui.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.renmeto.R;
import ru.renmeto.data.messages.Discussion;
import ru.renmeto.data.messages.Message;
import ru.renmeto.tasks.jsoup.TaskListener;
import ru.renmeto.tasks.post.HttpPostTask;
import ru.renmeto.tasks.rest.RestTask;
import ru.renmeto.tasks.rest.RestTaskListener;
import ru.renmeto.tasks.rest.RestType;
import ru.renmeto.util.Settings;

/**
 * One listener serves both the first load and older-page requests. loadMoreUrl, which stays null
 * until the older-page button is pressed, decides whether a reply replaces the list or extends it.
 */
public class MessagesActivity extends MenuDrawerActivity implements TaskListener<String>
{
    private ListView list;
    private MessagesAdapter adapter;
    private Discussion discussion;
    LayoutInflater inflater;
    /**
     * Messages address of the discussion, used for the first load and as the target of every post.
     */
    private String url;
    /**
     * The current header view that holds the older-page button. It is replaced on each reply that
     * offers an older page.
     */
    private LinearLayout loadMore;
    private EditText editText;
    private Button send;
    /**
     * Token taken from the last reply that contained the form. It is null until such a reply
     * arrives and is kept across replies without the form.
     */
    private String authToken;
    private String loadMoreUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // inflater must be set before any reply arrives, because getLoadMoreLayout uses it to
        // build the header button.
        inflater = LayoutInflater.from(this);
        list = (ListView) findViewById(R.id.list);

        editText = (EditText) findViewById(R.id.text);
        send = (Button) findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The posted fields are the message body, a fixed commit label, the token from the
                // last parsed form, and the utf8 check mark.
                Map<String, String> params = new HashMap<String, String>();
                params.put("message[body]", editText.getText().toString());
                params.put("commit", "Написать");
                params.put("authenticity_token", authToken);
                params.put("utf8", "\u2713");

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                HttpPostTask task = new HttpPostTask(MessagesActivity.this, url, params, headers);
                task.setTaskListener(new RestTaskListener() {
                    @Override
                    public void onTaskComplete(String result) {
                        Message message = new Message();
                        message.setAuthor(Settings.getString("login"));
                        message.setBody(editText.getText().toString());
                        Date date = new Date();
                        message.setDate(new SimpleDateFormat("dd MMM yyyy").format(date) + " " + new SimpleDateFormat("HH:mm").format(date));
                        // Inserting at getCount() places the message last, and
                        // setSelection(getCount()) scrolls to the end. The box is cleared only
                        // after its text has been copied into the message.
                        adapter.insert(message, adapter.getCount());
                        adapter.notifyDataSetChanged();
                        list.setSelection(adapter.getCount());
                        editText.setText("");
                    }
                });
                // The task is always built, but it is executed only when the text is non-empty and
                // the messages have loaded, as the sent message is added to their list.
                if (adapter != null && !editText.getText().toString().equals("")) {
                    task.execute();
                }
            }
        });

        // The activity requires a Discussion extra, because its id builds the address and a
        // missing extra makes getId throw.
        discussion = (Discussion) getIntent().getSerializableExtra("discussion");
        url = "http://renmeto.ru/discussions/" + String.valueOf(discussion.getId()) + "/messages";
        // The first load. Its reply arrives while loadMoreUrl is still null, so onTaskComplete
        // creates the adapter.
        RestTask task = new RestTask(this, RestType.GET, url);
        task.setTaskListener(this);
        task.execute();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.messages_activity;
    }

    @Override
    public void onTaskComplete(final String result) {
        // Only lines starting with the three list or form script calls are used. A later matching
        // line overwrites an earlier one of the same kind.
        String jsHtml = null;
        String formHtml = null;
        Scanner scanner = new Scanner(result);
        while (scanner.hasNextLine()){
            String line = scanner.nextLine();
            if (line.startsWith("$(\".messages_list\").html")) {
                // Each kept line first loses its escaped newlines and then every remaining
                // backslash. A fixed number of leading characters and the last two are then cut
                // off, leaving the HTML argument.
                jsHtml = line.replaceAll("\\\\n", "").replaceAll("\\\\", "");
                jsHtml = jsHtml.substring(26, jsHtml.length() - 2);
            }
            if (line.startsWith("$(\".new_message_form\").html")) {
                formHtml = line.replaceAll("\\\\n", "").replaceAll("\\\\", "");
                formHtml = formHtml.substring(29, formHtml.length() - 2);
            }
            // Prepend lines fill the same jsHtml, so both kinds of reply go through the same
            // parsing below.
            if (line.startsWith("$(\".messages_list\").prepend")) {
                jsHtml = line.replaceAll("\\\\n", "").replaceAll("\\\\", "");
                jsHtml = jsHtml.substring(29, jsHtml.length() - 2);
            }
        }

        // A reply with no messages line, such as an error page, is reported as a failure.
        if (jsHtml == null) {
            onTaskFailed(null);
            return;
        }

        // A reply without the form keeps the previous token.
        if (formHtml != null) {
            Document formDoc = Jsoup.parse(formHtml);
            Element el = formDoc.select("[name=authenticity_token]").first();
            if (el != null) {
                authToken = el.attr("value");
            }
        }

        List<Message> messages = new LinkedList<Message>();

        Document doc = Jsoup.parse(jsHtml);
        // Each div.message_item becomes one Message, in page order, filled from its id attribute,
        // the a.user link text, span.time and div.text. An item without an a.user link throws,
        // because first() returns null.
        for(Element messageHtml : doc.select("div.message_item")) {
            Message message = new Message();
            message.setId(messageHtml.attr("id"));
            message.setAuthor(messageHtml.select("a.user").first().text());
            message.setDate(messageHtml.select("span.time").text());
            message.setBody(messageHtml.select("div.text").text());
            messages.add(message);
        }

        // The old header is removed before a new one is added, so at most one older-page button
        // shows. A reply without div.load_prev leaves no button.
        Element loadMoreHtml = doc.select("div.load_prev").first();

        list.removeHeaderView(loadMore);

        if (loadMoreHtml != null) {
            // abs:href asks Jsoup for the first link's target as an absolute address.
            list.addHeaderView(getLoadMoreLayout(loadMoreHtml.select("a").first().attr("abs:href")));
        }

        // For an older-page reply, the new messages stay first and the shown ones are appended
        // after them, then the list jumps to the top. For example, 20 shown plus 10 older gives 30
        // rows, with the older 10 at positions 0 to 9.
        if (loadMoreUrl != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                messages.add(adapter.getItem(i));
            }
            adapter.clear();
            adapter.addAll(messages);
            adapter.notifyDataSetChanged();
            list.setSelection(0);
        } else {
            // The first reply builds the adapter and scrolls to the newest message, which is at
            // the end.
            adapter = new MessagesAdapter(this, R.layout.comment_item, messages);
            list.setAdapter(adapter);
            list.setSelection(adapter.getCount());
        }
    }

    /**
     * Also called with null from onTaskComplete when the reply has no messages line. It only shows
     * a short toast and leaves the list unchanged.
     */
    @Override
    public void onTaskFailed(Exception e) {
        Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the header with a button that requests the older page at olderPageUrl; the reply is handled in
     * onTaskComplete. The margins are 10 pixels, not dp.
     */
    private LinearLayout getLoadMoreLayout(final String olderPageUrl)
    {
        // Each call builds a new layout and stores it in loadMore, so the next reply removes
        // exactly this header.
        loadMore = new LinearLayout(this);
        loadMore.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        loadMore.setGravity(Gravity.CENTER);
        TextView button = (TextView) inflater.inflate(R.layout.pagination_item, null);
        button.setText(getResources().getString(R.string.load_old));
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting loadMoreUrl before the request makes the reply take the merging branch
                // in onTaskComplete.
                loadMoreUrl = olderPageUrl;
                RestTask task = new RestTask(MessagesActivity.this, RestType.GET, olderPageUrl);
                task.setTaskListener(MessagesActivity.this);
                task.execute();
            }
        });

        button.setBackgroundResource(R.color.blue);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 10, 10, 10);
        loadMore.addView(button, layoutParams);

        return loadMore;
    }

    /**
     * Rows come from comment_item. The votes view and the web view are looked up, but only the
     * plain text view is shown.
     */
    public class MessagesAdapter extends ArrayAdapter<Message>
    {
        private Context context;

        public MessagesAdapter(Context context, int textViewResourceId, List<Message> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            final ViewHolder holder;
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.comment_item, null);
                holder = new ViewHolder();
                holder.author = (TextView) view.findViewById(R.id.author);
                holder.date = (TextView) view.findViewById(R.id.date);
                holder.votes = (TextView) view.findViewById(R.id.votes);
                holder.content = (TextView) view.findViewById(R.id.content);
                holder.webContent = (WebView) view.findViewById(R.id.web_content);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }
            Message message = getItem(position);
            if (message != null) {
                // A message whose author matches the stored login gets a tinted background, and
                // all others get white. The comparison needs a non-null author.
                boolean isMineMessage = message.getAuthor().equals(Settings.getString("login"));
                holder.author.setText(message.getAuthor());
                holder.date.setText(message.getDate());
                holder.webContent.setVisibility(View.GONE);
                holder.content.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                holder.content.setText(message.getBody());
                holder.content.setMovementMethod(LinkMovementMethod.getInstance());
                holder.content.setBackgroundColor(isMineMessage ? Color.parseColor("#FDF8E6") : Color.WHITE);
            }

            return view;
        }

        /**
         * Child views cached in the row's tag, so recycled rows skip the lookups.
         */
        protected class ViewHolder {
            protected  TextView author;
            protected  TextView date;
            protected  TextView content;
            protected  TextView votes;
            protected  WebView webContent;
        }
    }
}
