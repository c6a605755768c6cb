/*
 * Tests a landscape card's comment list against a local comments server. Data is seeded through
 * the server's HTTP API, and both the card's views and the server's stored comments are checked.
 * Helpers post JSON, create signed-in commenters, add comments under a parent hex and list the
 * page /l/village. View helpers walk view trees, idle the main looper and wait on conditions, so
 * each UI step settles before the next check. Each test starts the server before any helper uses
 * it, and the @After step stops it and resets the host.
 */
package app.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.HostApplication;
import commentsserver.CommentsServer;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.host.ui.landscape.LandscapeOrganizerActivityTest;

/**
 * Comments on a landscape's card: the card shows the comment tree the comments server holds for the
 * landscape's page; after signing in (Google sign-in stand-in) a comment and a reply posted on the
 * card reach the server and the tree.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentsFragment2Test {
    /**
     * Assigned by each test or by villageCard; every helper that builds a URL reads it, so a
     * server must be started first.
     */
    private CommentsServer server;

    @After
    public void reset() throws Exception {
        CommentsServer.stop();
        HostTestSupport.resetHost();
    }

    /**
     * Sends body as UTF-8 with POST and parses the full response as a JSON object. An error status
     * makes getInputStream throw, which fails the test.
     */
    private static JsonObject post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A commenter signed in with a Google id token of [name]; its commenter token. */
    private String commenter(String name) throws Exception {
        String api = server.getUrl();
        // Gets a new commenter token, then calls the OAuth callback with a three-part token whose
        // middle part is unpadded, URL-safe Base64 of a JSON payload holding the name. The same
        // commenter token is returned for later requests.
        String token = post(api + "commenter/token/new", "{}").get("commenterToken").getAsString();
        String payload = Base64.encodeToString(("{\"email\":\"a@local.invalid\",\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8),
                Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        post(api + "oauth/app/callback?commenterToken=" + token + "&googleAccessToken=h." + payload + ".s", "");
        return token;
    }

    private String comment(String token, String text, String parentHex) throws Exception {
        // Stores markdown on /l/village under parentHex, where "root" makes it top level, and
        // returns the new comment's hex. The text goes into the JSON as is, so callers pass plain
        // text without quotes.
        return post(server.getUrl() + "comment/new", "{\"commenterToken\":\"" + token + "\",\"markdown\":\"" + text
                + "\",\"path\":\"/l/village\",\"parentHex\":\"" + parentHex + "\"}").get("commentHex").getAsString();
    }

    /** The page's comments on the server: markdown -> parent hex ("root" for top level). */
    private JsonArray serverComments(String token) throws Exception {
        return post(server.getUrl() + "comment/rootlist", "{\"commenterToken\":\"" + token + "\",\"path\":\"/l/village\"}").getAsJsonArray("comments");
    }

    /** The message view of the comment [text] once the card's comment list shows it. */
    private static View waitForComment(Activity card, String text) throws Exception {
        RecyclerView list = card.findViewById(R.id.recycler_view);
        View[] found = new View[1];
        // On each check it scrolls to the last item and idles the looper so the newest rows are
        // bound before the search. The one-element array carries the found view out of the lambda.
        LandscapeOrganizerActivityTest.waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            found[0] = findContaining(list, text);
            return found[0] != null;
        });
        return found[0];
    }

    private static View findContaining(View view, String text) {
        // Depth-first search that matches only comment_message views whose text contains the given
        // text. The first match in child order wins, and null means no such row is laid out yet.
        if (view.getId() == R.id.comment_message && ((android.widget.TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findContaining(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Starts the server, then opens the organizer at Village and the card for that entry.
     */
    private Activity villageCard() throws Exception {
        server = CommentsServer.start();
        return LandscapeOrganizerActivityTest.openCard(LandscapeOrganizerActivityTest.openOrganizerAt("Village"));
    }

    @Test
    public void cardShowsTheCommentTreeOfItsLandscape() throws Exception {
        // Seeds a root comment and a reply to it before the card opens, so the card's first load
        // must show both levels with its progress view already hidden.
        server = CommentsServer.start();
        String ann = commenter("Ann");
        String root = comment(ann, "Lovely view", "root");
        comment(ann, "Thanks for the sunset", root);
        Activity card = villageCard();
        assertNotNull(waitForComment(card, "Lovely view"));
        assertNotNull(waitForComment(card, "Thanks for the sunset"));
        assertTrue(card.findViewById(R.id.main_progress).getVisibility() != View.VISIBLE);
    }

    /** The activity of [type] started for a result (the started list is the application's). */
    private static Intent started(Activity activity, Class<?> type) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        // Drains the queue of activities started for a result and returns the first intent whose
        // component class matches. Intents drained before it are consumed, and an empty queue ends
        // in an AssertionError.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null && type.getName().equals(started.intent.getComponent().getClassName())) return started.intent;
        }
        throw new AssertionError(type.getName() + " not started");
    }

    /** The last chooser started. */
    private static Intent lastChooser(Activity activity) {
        Intent chooser = null;
        // Drains every started activity and keeps the last chooser, so earlier choosers are
        // skipped.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) chooser = intent;
        }
        assertNotNull("chooser started", chooser);
        return chooser;
    }

    /** Picks [title] in the menu of the comment row showing [text]. */
    private static void commentMenu(Activity card, String text, String title) throws Exception {
        // The row is the parent of the message view, and its comment_button opens a popup. The
        // item whose title equals title is clicked by its position and id, and the looper is idled
        // so the action runs.
        View row = (View) waitForComment(card, text).getParent();
        row.findViewById(R.id.comment_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(card.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.contentEquals(((android.view.MenuItem) items.getItem(i)).getTitle())) {
                list.performItemClick(null, i, items.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(title + " not in the comment's menu");
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The page's comment with [text] on the server (null when there is none). */
    private JsonObject serverComment(String token, String text) throws Exception {
        // Linear search of the page's comments for an exact markdown match; a missing comment
        // gives null.
        for (int i = 0; i < serverComments(token).size(); i++) {
            JsonObject c = serverComments(token).get(i).getAsJsonObject();
            if (text.equals(c.get("markdown").getAsString())) return c;
        }
        return null;
    }

    @Test
    public void signedInUserPostsRepliesDeletesAndSharesComments() throws Exception {
        server = CommentsServer.start();
        String ann = commenter("Ann");
        String annsComment = comment(ann, "Lovely view", "root");
        Activity card = villageCard();
        waitForComment(card, "Lovely view");

        // Posting and the menu actions below work only once the card shows a signed-in user.
        signIn(card);

        // a comment
        View editorRow = card.findViewById(R.id.new_comment_edit_container);
        ((EditText) editorRow.findViewById(R.id.editor)).setText("Snow tonight?");
        editorRow.findViewById(R.id.button).performClick();
        waitForComment(card, "Snow tonight?");
        // A comment sent from the editor row is top level, so its stored parent hex is root.
        assertEquals("root", serverComment(ann, "Snow tonight?").get("parentHex").getAsString());

        // a reply to Ann's comment
        commentMenu(card, "Lovely view", "Reply");
        View reply = card.findViewById(R.id.send_fragment);
        LandscapeOrganizerActivityTest.waitFor(() -> reply.getVisibility() == View.VISIBLE);
        findEditor(reply).setText("It was");
        findButton(reply).performClick();
        waitForComment(card, "It was");
        // A reply sent from the send fragment is stored under the hex of the comment it answers.
        assertEquals(annsComment, serverComment(ann, "It was").get("parentHex").getAsString());

        // delete, undone: the comment stays
        commentMenu(card, "Snow tonight?", "Delete");
        // Tapping the snackbar's Undo must keep the comment both on the card and on the server.
        LandscapeOrganizerActivityTest.findText(card.getWindow().getDecorView(), "Undo").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(waitForComment(card, "Snow tonight?"));
        assertNotNull(serverComment(ann, "Snow tonight?"));
        // delete, not undone: gone from the card and the server once the snackbar goes
        commentMenu(card, "Snow tonight?", "Delete");
        // Without undo the server delete comes later, so this polls until the comment is gone.
        // Server errors are wrapped as IllegalStateException so that the lambda throws nothing
        // checked.
        LandscapeOrganizerActivityTest.waitFor(() -> {
            try {
                return serverComment(ann, "Snow tonight?") == null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // share (report) Ann's comment: a mail with its link
        commentMenu(card, "Lovely view", "Report");
        // Report starts a chooser that wraps a SENDTO intent. Its text holds the page path plus
        // the anchor commento- followed by the comment's hex.
        Intent mail = lastChooser(card).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("/l/village#commento-" + annsComment));
    }

    /** Login: the sign-in stand-in signs in the local test account. */
    private static void signIn(Activity card) throws Exception {
        // Login starts the sign-in hub for a result. The hub is built from that intent, and its
        // result code and data are passed back to the card. Sign-in counts as done once the logout
        // view is visible.
        card.findViewById(R.id.login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = started(card, SignInHubActivity.class);
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn).setup().get();
        shadowOf(card).receiveResult(signIn, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        LandscapeOrganizerActivityTest.waitFor(() -> card.findViewById(R.id.logout).getVisibility() == View.VISIBLE);
    }

    /** The adapter position of the row showing the comment [text]. */
    private static int rowPosition(Activity card, String text) throws Exception {
        RecyclerView list = card.findViewById(R.id.recycler_view);
        // Maps the message view to its item view and then to its adapter position; a lower
        // position means the row is higher in the list.
        return list.getChildAdapterPosition(list.findContainingItemView(waitForComment(card, text)));
    }

    /**
     * Opens the Reply menu item for the comment with text to, waits for the send fragment, types,
     * sends, and returns only once the new row is shown.
     */
    private static void reply(Activity card, String to, String text) throws Exception {
        commentMenu(card, to, "Reply");
        View reply = card.findViewById(R.id.send_fragment);
        LandscapeOrganizerActivityTest.waitFor(() -> reply.getVisibility() == View.VISIBLE);
        findEditor(reply).setText(text);
        findButton(reply).performClick();
        waitForComment(card, text);
    }

    @Test
    public void undoingTheDeleteOfAReplyPutsItBackInItsPlace() throws Exception {
        server = CommentsServer.start();
        comment(commenter("Ann"), "Lovely view", "root");
        Activity card = villageCard();
        waitForComment(card, "Lovely view");
        signIn(card);
        reply(card, "Lovely view", "It was");
        reply(card, "Lovely view", "Indeed");
        // Both replies share one parent, and the earlier reply must sit above the later one.
        assertTrue(rowPosition(card, "It was") < rowPosition(card, "Indeed"));

        commentMenu(card, "It was", "Delete");
        LandscapeOrganizerActivityTest.findText(card.getWindow().getDecorView(), "Undo").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After delete and undo, the restored reply must be back above the later reply rather than
        // moved after it.
        assertTrue(rowPosition(card, "It was") < rowPosition(card, "Indeed"));
    }

    /**
     * Depth-first; returns the first EditText in child order, or null if there is none.
     */
    private static EditText findEditor(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditor(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Depth-first; returns the first Button in child order, or null if there is none.
     */
    private static View findButton(View view) {
        if (view instanceof android.widget.Button) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
