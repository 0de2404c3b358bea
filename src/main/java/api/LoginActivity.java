/*
 * Login screen: it reads a username and password, rejects empty fields at once, and otherwise
 * hands them to PrivateApi's package-private login, which stores the session only when the login
 * is accepted. While the request runs, the button is disabled and a progress view is shown.
 * Success closes the screen. Failure re-enables the button, hides the progress view and shows a
 * message chosen from the error.
 */
package api;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import api.model.LoginResponse;

import com.syvefen.R;

/**
 * Opened by PrivateApi.login(). Nothing is stored unless the service accepts the login.
 */
public class LoginActivity extends Activity {

   private EditText username;
   private EditText password;
   private View login;
   private View progress;
   private TextView text;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_login);
      username = (EditText) findViewById(R.id.username);
      password = (EditText) findViewById(R.id.password);
      login = findViewById(R.id.login);
      progress = findViewById(R.id.progress);
      text = (TextView) findViewById(R.id.text);
      login.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            login();
         }
      });
   }

   private void login() {
      // Only the username is trimmed; the password is passed on exactly as typed, so leading or
      // trailing spaces count.
      String name = username.getText().toString().trim();
      String pass = password.getText().toString();
      if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pass)) {
         text.setText(R.string.login_empty);
         return;
      }
      text.setText(null);
      // The button stays disabled until a callback arrives, so a second tap cannot start another
      // login while this one is pending.
      login.setEnabled(false);
      progress.setVisibility(View.VISIBLE);
      PrivateApi.with(this).login(name, pass, new PrivateApiCallback<LoginResponse>() {
         @Override
         public void onSuccess(LoginResponse object) {
            finish();
         }

         @Override
         public void onFailure(PrivateApiError error) {
            login.setEnabled(true);
            progress.setVisibility(View.GONE);
            // BAD_PASSWORD and INVALID_USER each get their own message; every other error value
            // falls through to the generic one.
            if (error == PrivateApiError.BAD_PASSWORD) {
               text.setText(R.string.login_bad_password);
            } else if (error == PrivateApiError.INVALID_USER) {
               text.setText(R.string.login_invalid_user);
            } else {
               text.setText(R.string.login_failed);
            }
         }
      });
   }
}
