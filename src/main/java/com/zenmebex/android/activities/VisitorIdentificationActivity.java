/*
 * Identification screen: the typed e-mail is trimmed and checked for emptiness. It is then stored
 * through the application's Identification, after which this screen closes. Its page view is
 * tracked by FeatureActivity.onStart.
 */
package com.zenmebex.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zenmebex.android.R;

/**
 * Asks the visitor for an e-mail address and keeps it through Identification, then returns to the
 * screen that started it.
 */
public class VisitorIdentificationActivity extends FeatureActivity {
    EditText emailEditText;

    public VisitorIdentificationActivity() {
        super("visitor_identification", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visitor_identification_view);
        emailEditText = findViewById(R.id.email_edit_text);
    }

    public void onSubmitIdentification(View v) {
        String email = emailEditText.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            emailEditText.setError(getString(R.string.email_required));
        } else {
            getGDApplication().getIdentification().identify(email);
            // finish() comes only after the e-mail is stored, so the earlier screen sees
            // isAuthenticated() as true when it resumes.
            finish();
        }
    }
}
