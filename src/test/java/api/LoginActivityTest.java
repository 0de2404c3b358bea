/*
 * Runs the login flow end to end under Robolectric against the test server that setUp resets.
 * MainActivity is started with the API warning dialog suppressed, and the activity it launches
 * next is built as the LoginActivity. The test then submits an empty password, a wrong one and the
 * right one. It checks the message text, the stored user id and finally that MainActivity holds a
 * FeedFragment.
 */
package api;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import api.internal.Store;

import com.syvefen.MainActivity;
import com.syvefen.R;
import com.syvefen.TestSupport;
import com.syvefen.dialog.ApiWarningDialog;
import com.syvefen.fragment.FeedFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
    }

    @Test
    public void loginFromTheStartTellsEmptyFieldsAndWrongPasswordThenShowsTheFeed() {
        ApiWarningDialog.setDontShowAgain(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The next activity started by Main is taken to be the login screen and is built from that
        // same intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        TextView text = (TextView) login.findViewById(R.id.text);

        // The empty-field message is asserted at once, with no idling, so it is set without
        // waiting on any request.
        enter(login, "alice", "");
        assertEquals(login.getString(R.string.login_empty), text.getText().toString());

        enter(login, "alice", "wrong");
        // Idles up to 500 rounds, stopping as soon as the server's reply puts a message in the
        // text view.
        for (int i = 0; i < 500 && text.length() == 0; i++) {
            TestSupport.idle();
        }
        assertEquals(login.getString(R.string.login_bad_password), text.getText().toString());
        assertFalse(PrivateApi.with(login).isLoggedIn());
        assertEquals(0L, (long) Store.with(login).getUserId());

        enter(login, "alice", "wonderland1");
        for (int i = 0; i < 500 && !login.isFinishing(); i++) {
            TestSupport.idle();
        }
        assertTrue(login.isFinishing());
        // A successful login stores alice's id, 1, in place of the 0 seen after the failed
        // attempt.
        assertEquals(1L, (long) Store.with(login).getUserId());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(FeedFragment.class.getSimpleName()));
    }

    private static void enter(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }
}
