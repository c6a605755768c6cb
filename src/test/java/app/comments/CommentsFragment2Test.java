package app.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.HostApplication;
import app.comments2.CommentNode;
import app.comments2.CommentsViewModel;
import commentsserver.CommentsServer;

/**
 * Comments on a landscape card: the comments screen shows the comments the server holds for the
 * landscape's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class CommentsFragment2Test {
    @After
    public void resetHost() throws Exception {
        yo.app.start.HostTestSupport.resetHost();
    }


    /** Stands in for the landscape card, which hosts the comments screen and owns its view model. */
    public static class Card extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout frame = new FrameLayout(inflater.getContext());
            frame.setId(View.generateViewId());
            return frame;
        }
    }

    @After
    public void stop() {
        CommentsServer.stop();
    }

    private static String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void showsTheCommentsOfTheLandscapePage() throws Exception {
        CommentsServer server = CommentsServer.start();
        String api = server.getUrl();
        String token = com.google.gson.JsonParser.parseString(post(api + "commenter/token/new", "{}"))
                .getAsJsonObject().get("commenterToken").getAsString();
        post(api + "oauth/app/callback?commenterToken=" + token + "&googleAccessToken=g1", "");
        post(api + "comment/new", "{\"commenterToken\":\"" + token
                + "\",\"markdown\":\"Lovely view\",\"path\":\"/l/ab12\",\"parentHex\":\"root\"}");

        yo.app.start.HostTestSupport.waitForHost();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Card card = new Card();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();
        CommentsFragment2 comments2 = CommentsFragment2.Factory.newInstance("ab12", null);
        card.getChildFragmentManager().beginTransaction().add(comments2, "comments").commitNow();
        // the card hands the comments controller its list adapter, which starts the load
        comments2.setupViewModel(new ItemAdapter());
        CommentsViewModel model = new ViewModelProvider(card).get(CommentsViewModel.class);

        long end = System.currentTimeMillis() + 20_000;
        List<CommentNode> comments = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            comments = model.getComments().getValue();
            if (comments != null) break;
            Thread.sleep(20);
        }
        assertNotNull("comments loaded", comments);
        assertEquals(1, comments.size());
        assertEquals("Lovely view", comments.get(0).getMessage().toString());
    }
}
