/*
 * Shows a screen whose text gets two clickable links, each laid over the first occurrence of a
 * string resource inside the layout's text.
 */
package com.syvefen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.syvefen.R;

public class ClosedApiActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_closed_api);
		TextView text = (TextView) findViewById(R.id.text);

		// Copies the displayed text into a spannable so link spans can be attached before it is
		// set back.
		Spannable linkedText = new SpannableString(text.getText());
		String textToURL = getString(R.string.closed_its_api);
		URLSpan span = new URLSpan("http://developers.instagram.com/post/133424514006/instagram-platform-update");
		// The layout text must contain this phrase; the span runs from its first index for its
		// length.
		linkedText.setSpan(span, linkedText.toString().indexOf(textToURL), linkedText.toString().indexOf(textToURL) + textToURL.length(), 0);

		textToURL = getString(R.string.alpha_testing_program);
		span = new URLSpan("https://testers.example/alpha-program");
		linkedText.setSpan(span, linkedText.toString().indexOf(textToURL), linkedText.toString().indexOf(textToURL) + textToURL.length(), 0);

		text.setText(linkedText);
		// Without this movement method, taps on the spans do nothing.
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}

}
