/*
 * Displays the bundled third-party license text, read from the LICENSE-3rdParty.txt asset by a
 * background task while a progress dialog is shown. onCreate finds the text view, and onResume
 * starts loading only while that view is still empty. The task's onPostExecute appends the text
 * chunks and, seven seconds later, scrolls back to the top. onPause dismisses the progress dialog,
 * cancels the task and finishes the activity, so leaving the screen always closes it.
 */
package com.velledex.cacheengine.app.license;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.velledex.resources.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class ThirdPartyLicenseDisplayActivity extends Activity {

    private TextView licenseText;
    private ProgressDialog progressDialog;
    private AsyncTask<Void, Void, List<String>> loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.third_party_licenses);
        licenseText = (TextView) findViewById(R.id.third_party_licenses_text);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Empty text means no load has landed yet; once chunks have been appended, a later resume
        // skips reloading.
        if (licenseText==null || licenseText.getText().length() == 0) {
            if (loadTask!=null) {
                if (!loadTask.isCancelled()) {
                    loadTask.cancel(true);
                }
            } else {
                loadTask = new LicenseLoadTask();
            }
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loading_please_wait), true);
            loadTask.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissProgress();
        loadTask.cancel(true);
        finish();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    final class LicenseLoadTask extends AsyncTask<Void, Void, List<String>> {

        @Override
        protected final List<String> doInBackground(Void[] nullDummies) {
            return readLicenses();
        }

        @Override
        protected final void onPostExecute(List<String> licenseStrings) {
            for (String s : licenseStrings) {
                licenseText.append(s);
            }

            // Posted on the main thread 7000 ms after the text is appended, and resets the scroll
            // position to the top.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ThirdPartyLicenseDisplayActivity.this.licenseText.scrollTo(0,0);
                }
            }, 7000);
        }

        @Override
        protected final void onCancelled() {
            dismissProgress();
            super.onCancelled();
        }

        /**
         * Groups scanner tokens into strings so the view receives the text in pieces. Because
         * count is tested before it is incremented, and is reset to 0 and then raised to 1, the
         * first chunk holds 302 tokens and each later full chunk holds 301. Any remainder becomes
         * a last, shorter chunk.
         */
        private List<String> readLicenses() {
            StringBuilder val = new StringBuilder();
            List<String> texts = new ArrayList<>();

            try {
                Scanner s = new Scanner(getAssets().open("LICENSE-3rdParty.txt")).useDelimiter("|\r\n|");
                int count = 0;

                while(s.hasNext()) {
                    val.append(s.next());
                    if (count > 300) {
                        texts.add(val.toString());
                        val.setLength(0);
                        count = 0;
                    }
                    count++;
                }
                if (val.length() > 0) {
                    texts.add(val.toString());
                    val.setLength(0);
                }
            } catch (IOException e) {
                // Only opening the asset can throw here. In that case the method shows an error
                // toast, finishes the activity and returns an empty list.
                Toast.makeText(getApplicationContext(), R.string.error_toast_message, Toast.LENGTH_SHORT).show();
                finish();
            }

            return texts;
        }
    }
}
