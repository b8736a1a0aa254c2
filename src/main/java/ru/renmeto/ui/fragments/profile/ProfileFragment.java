/*
 * Shows a profile passed as the serializable "profile" argument: its name, bio, rating, an online
 * marker, and an avatar loaded by ImageLoader. For logged-in users whose profile has a dialog URL,
 * the options menu offers a comment item. Choosing it runs GetDiscussionIdTask on that URL, and
 * its redirect handler records the redirect target in discussionUrl. The task listener then takes
 * the text after the first "=" in discussionUrl as the discussion id and opens MessagesActivity
 * with it.
 */
package ru.renmeto.ui.fragments.profile;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

import ru.renmeto.R;
import ru.renmeto.data.Profile;
import ru.renmeto.data.messages.Discussion;
import ru.renmeto.tasks.HttpClientTask;
import ru.renmeto.tasks.rest.RestTaskListener;
import ru.renmeto.ui.activities.Renmeto;
import ru.renmeto.ui.activities.MessagesActivity;

public class ProfileFragment extends Fragment {

  private Profile profile;

  private LinearLayout list;
  private ProgressBar progress;
  private TextView name;
  private TextView bio;
  private TextView rating;
  private ImageView avatar;
  private TextView online;
  /**
   * Written by the redirect handler on the task's background thread and read by the task listener;
   * if no redirect happens it stays null and nothing opens.
   */
  String discussionUrl = null;

  /**
   * Its result is the side effect on discussionUrl; doInBackground always returns null.
   */
  private class GetDiscussionIdTask extends HttpClientTask {

    private GetDiscussionIdTask(Context context) {
      this.context = context;
    }

    @Override
    protected String doInBackground(Object... params) {
      String url = params[0].toString();
      HttpGet request = new HttpGet(url);
      Log.d("Renmeto", "GET  url = " + url);
      try {
        // The handler records each redirect location it is asked for, so after a chain of
        // redirects discussionUrl holds the last one.
        httpClient.setRedirectHandler(new DefaultRedirectHandler() {
          @Override
          public URI getLocationURI(final HttpResponse response, final HttpContext context)
              throws ProtocolException {
            URI uri = super.getLocationURI(response, context);
            Log.d("Renmeto", "URIII = " + uri.toString());
            discussionUrl = uri.toString();
            return uri;
          }
        });
        httpClient.execute(request);
      } catch (IOException e) {
        // An IO failure is stored in the exception field inherited from HttpClientTask.
        exception = e;
        e.printStackTrace();
      }
      return null;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.profile_fragment, container, false);
    list = (LinearLayout) view.findViewById(R.id.list);
    progress = (ProgressBar) view.findViewById(R.id.progress);
    name = (TextView) view.findViewById(R.id.name);
    bio = (TextView) view.findViewById(R.id.bio);
    rating = (TextView) view.findViewById(R.id.rating);
    avatar = (ImageView) view.findViewById(R.id.avatar);
    online = (TextView) view.findViewById(R.id.online);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The profile comes fully built in the arguments, so the spinner is hidden at once and the
    // content shown.
    profile = (Profile) getArguments().getSerializable("profile");
    progress.setVisibility(View.GONE);
    progress.setIndeterminate(false);
    list.setVisibility(View.VISIBLE);
    // The options menu is enabled only when a profile is present, so the menu callbacks can read
    // profile.
    if (profile != null && isAdded()) {
      name.setText(profile.getName());
      bio.setText(profile.getBio());
      rating.setText(profile.getRating());
      if (profile.isOnline())
        online.setVisibility(View.VISIBLE);
      ImageLoader.getInstance().displayImage(profile.getAvatarUrl(), avatar);
      setHasOptionsMenu(true);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    if (Renmeto.isLoggedIn) {
      // The comment item is inflated only when there is a dialog URL to request.
      if (profile.getDialogUrl() != null)
        inflater.inflate(R.menu.comments, menu);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (Renmeto.isLoggedIn) {
      switch (item.getItemId()) {
        case R.id.menu_comment:
          if (isAdded()) {
            GetDiscussionIdTask task = new GetDiscussionIdTask(getActivity());
            task.setTaskListener(new RestTaskListener() {
              @Override
              public void onTaskComplete(String result) {
                if (discussionUrl != null) {
                  Discussion discussion = new Discussion();
                  // Example: a redirect ending in "?id=42" splits at "=" into two parts, and the
                  // id is "42"; with more "=" signs only the second piece is used.
                  discussion.setId(discussionUrl.split("=")[1]);
                  Intent intent = new Intent(getActivity(), MessagesActivity.class);
                  intent.putExtra("discussion", discussion);
                  startActivity(intent);
                }
              }
            });
            task.execute(profile.getDialogUrl());
          }
          break;
        default:
          break;
      }
    }
    // The superclass result is returned even after the comment item has been handled.
    return super.onOptionsItemSelected(item);
  }
}
