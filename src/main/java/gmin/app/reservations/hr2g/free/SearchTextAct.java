package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.reservations.cache.ThemeUtils;

/**
 * Shows the text passed in "tx" and marks every place where the typed search text occurs,
 * ignoring case, with the number of hits.
 */
public class SearchTextAct extends Activity {

	private String text = "";

	private void markMatches(String query) {
		SpannableString marked = new SpannableString(text);
		int hits = 0;
		if (!query.isEmpty()) {
			String lowerText = text.toLowerCase();
			String lowerQuery = query.toLowerCase();
			int from = lowerText.indexOf(lowerQuery);
			while (from >= 0) {
				marked.setSpan(new BackgroundColorSpan(Color.YELLOW), from, from + lowerQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				hits++;
				from = lowerText.indexOf(lowerQuery, from + lowerQuery.length());
			}
		}
		((TextView) findViewById(R.id.search_text_body)).setText(marked);
		((TextView) findViewById(R.id.search_text_count)).setText(query.isEmpty() ? "" : "" + hits);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_text_layout);

		if (getIntent().getStringExtra("tx") != null)
			text = getIntent().getStringExtra("tx");

		((EditText) findViewById(R.id.search_text_query)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				markMatches(s.toString().trim());
			}
		});
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		markMatches("");
	}
}
