/*
 * Collects feedback text and a reply email, checks both, and sends them with an attachment through
 * the shared AdManager. A successful send only starts the request and opens a loading dialog; the
 * outcome comes back later through onEvent. This activity receives those events from the moment
 * setupListeners registers it until onDestroy removes it. Results are posted to a handler, so the
 * dialog and toasts are handled on the thread that created the handler in initView.
 */
package me.zallefen.go.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import me.zallefen.global.R;
import me.zallefen.go.ad.AdEventListener;
import me.zallefen.go.ad.AdManager;
import me.zallefen.go.f.AttachmentReader;
import me.zallefen.go.f.Formats;
import me.zallefen.go.ui.base.BaseActivity;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener, AdEventListener {
    protected EditText contentInput;
    protected EditText emailInput;
    /**
     * Created in initView on the UI thread; onEvent posts its work through it rather than touching
     * views directly.
     */
    protected Handler handler;
    /**
     * Set only after a send has started, and set back to null by dismissLoadingDialog.
     */
    protected Dialog loadingDialog;

    @Override
    protected int getMenuResId() {
        return 0;
    }

    @Override
    protected void initData() {

    }

    @Override
    public boolean isEventHandled(int event, int status) {
        return status == 0;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.feedback);
        }
        Button btn = findViewById(R.id.feedback_submit);
        btn.setOnClickListener(this);
        contentInput = findViewById(R.id.feedback_content);
        emailInput = findViewById(R.id.feedback_email);
        handler = new Handler();
    }


    @Override
    protected void setupListeners() {
        AdManager.getInstance().addListener(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.getInstance().removeListener(this);
    }

    @Override
    protected void releaseResources() {
    }


    @Override
    public void onEvent(int event, int code, Bundle data) {
        // Event 3 carries the feedback result. Code -1 shows a network error and keeps the form
        // open so it can be sent again; any other code opens the finish screen and closes this
        // one.
        if (event == 3) {
            if (code == -1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        Toast.makeText(FeedbackActivity.this,
                                getString(R.string.network_error),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        openFeedbackFinish();
                        finish();
                    }
                });
            }
        }
    }

    protected void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared even when it wasn't showing, so a later call does nothing and no closed dialog
        // is kept.
        loadingDialog = null;
    }

    protected void openFeedbackFinish() {
        Intent intent = new Intent();
        intent.setClass(this, FeedbackFinishActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.feedback_submit) {
            String content = contentInput.getText().toString();
            String email = emailInput.getText().toString();
            // Content is checked before email, so when both are wrong, focus goes to the content
            // field first.
            if (content == null
                    || content.length() == 0) {
                contentInput.requestFocus();
                Toast.makeText(this,
                        getString(R.string.feedback_content_empty),
                        Toast.LENGTH_SHORT).show();
            } else if (!Formats.isValidEmail(email)) {
                emailInput.requestFocus();
                Toast.makeText(this,
                        getString(R.string.feedback_email_invalid),
                        Toast.LENGTH_SHORT).show();
            } else {
                // The attachment is read with 200 * 1024 = 204800 as its size argument and sent
                // with the text.
                byte[] file = AttachmentReader.read(this, 200 * 1024);
                boolean ret = AdManager.getInstance().sendFeedback(
                        content,
                        email,
                        file);

                // false means the request wasn't started, so only an error toast appears and no
                // loading dialog is opened.
                if (!ret) {
                    Toast.makeText(
                            this,
                            getString(R.string.something_error),
                            Toast.LENGTH_SHORT
                    ).show();
                } else {

                    loadingDialog = DialogHelper.create(FeedbackActivity.this, R.layout.dlg_loading);
                }
            }
        }
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_feedback;
    }
}
