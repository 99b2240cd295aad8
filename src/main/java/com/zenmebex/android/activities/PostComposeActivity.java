/*
 * Lets a signed-in visitor write a text post and sends it to the active gathering's "posts"
 * resource on a background thread. onCreate colours the views from the gathering's background
 * colour. onStart sends unauthenticated visitors to the identification screen and records a page
 * view. onSubmitPost wraps the text in PostParams for ComposePostTask, which shows a progress
 * dialog, posts a JSON body and returns the HTTP status. onPostExecute closes the screen on 200 or
 * 201 and shows a toast. The progressDialog field is shared by the task and onPause, which both
 * dismiss it.
 */
package com.zenmebex.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.api.GsonRequestBody;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.util.UserTracker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Locale;

import okhttp3.Response;

public class PostComposeActivity extends FeatureActivity {
    TextView newPostLabel;
    EditText bodyEditText;

    /**
     * Set by ComposePostTask.onPreExecute; onPause dismisses and nulls it, so a task that finishes
     * after the pause finds null and skips its own dismiss.
     */
    ProgressDialog progressDialog;

    public PostComposeActivity() {
        super("posts", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.post_compose_view);

        newPostLabel = findViewById(R.id.new_post_label);
        bodyEditText = findViewById(R.id.body_edit_text);

        // The hint, label and body colours come from the background colour with factors 0.4, 0.7
        // and 0.9, and isLightColor tells offsetColor which way to shift.
        int bgColor = getGatheringDesign().getColors().getColor("bg");

        int hintColor = UI.offsetColor(bgColor, 0.4f, UI.isLightColor(bgColor));
        bodyEditText.setHintTextColor(hintColor);

        int detailColor = UI.offsetColor(bgColor, 0.7f, UI.isLightColor(bgColor));
        newPostLabel.setTextColor(detailColor);

        int textColor = UI.offsetColor(bgColor, 0.9f, UI.isLightColor(bgColor));
        bodyEditText.setTextColor(textColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This check runs on every start, so a visitor who returns unauthenticated is redirected
        // again; the page view below is recorded in both cases.
        if (!getGDApplication().getIdentification().isAuthenticated()) {
            startActivity(new Intent(this, VisitorIdentificationActivity.class));
        } else {
            UI.activateKeyboardOnEditText(bodyEditText);
        }

        // The path embeds a fixed app number and the active gathering's id.
        UserTracker.pageView("posts/new", "New Post", String.format(
            Locale.US, "/apps/%d/gatherings/%d/posts/new", 2693,
            getActiveGathering().getId()));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the soft keyboard that onStart or onSubmitPost may have raised, so it does not
        // stay open after the activity leaves the foreground.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(bodyEditText.getWindowToken(), 0);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Serialized by GsonRequestBody as the request body; with Gson's default naming it becomes an
     * object with a single "text" key.
     */
    static class PostParams {
        String text;

        PostParams(String inText) {
            text = inText;
        }

    }

    public void onSubmitPost(View v) {
        // Empty input sends nothing and only refocuses the field with the keyboard.
        if(TextUtils.isEmpty(bodyEditText.getText())) {
            UI.activateKeyboardOnEditText(bodyEditText);
        } else {
            PostParams params = new PostParams(bodyEditText.getText().toString());
            new ComposePostTask().execute(params);
        }
    }

    class ComposePostTask extends AsyncTask<PostParams, Void, Integer> {
        /**
         * Captured when the task is created, so the toast in onPostExecute still has a context
         * after finish() closes the activity.
         */
        Context appContext = getApplicationContext();
        Activity activity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity = PostComposeActivity.this;
            // Indeterminate and not cancelable, so the visitor cannot tap submit again while it is
            // showing.
            progressDialog = ProgressDialog.show(PostComposeActivity.this, null,
                getString(R.string.saving) + "...", true, false);
        }

        @Override
        protected Integer doInBackground(PostParams... params) {
            Response resp = null;
            // Stays 0 when the request throws IOException, so onPostExecute falls through to the
            // error toast.
            int statusCode = 0;

            try {
                URI endpoint = getGatheringConfiguration().getResourceUri("posts");
                resp = getActiveGathering().getEndpoint().post(endpoint, GsonRequestBody.createFromObject(params[0]));
                statusCode = resp.code();
            }
            catch (IOException e) {
                Log.printStackTrace(e);
            }
            finally {
                // Closing the body releases the connection; this only runs if a response was
                // received.
                if (resp != null) {
                    resp.body().close();
                }
            }

            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String toastMessage;

            // 200 shows the moderation message and 201 the saved message, and both close the
            // screen; any other code, including 0, shows the error and leaves the text in place
            // for another try.
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    if (activity != null) {
                        finish();
                    }
                    toastMessage = appContext.getResources().getString(R.string.moderated_posts_message);
                    break;
                case HttpURLConnection.HTTP_CREATED:
                    if (activity != null) {
                        finish();
                    }
                    toastMessage = appContext.getResources().getString(R.string.post_saved);
                    break;
                default:
                    toastMessage = appContext.getResources().getString(R.string.post_submission_error);
            }

            Toast toast = Toast.makeText(appContext, toastMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
