package com.velledex.cacheengine.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.settings.TrialSurveyManager;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Shows the survey of the trial phase named by the "phase_name" argument in a web view. Reaching
 * the phase's completion URL records the survey as completed; either way the listener is told
 * when the survey is left.
 */
public class SurveyFragment extends Fragment {

    private static final Logger LOGGER = LoggerProvider.INSTANCE.getLogger(SurveyFragment.class.getSimpleName());

    public interface SurveyExitListener {
        void onSurveyExit(boolean complete);
    }

    public SurveyExitListener surveyExitListener;

    @Inject
    public TrialSurveyManager trialSurveyManager;

    private WebView webView;
    private TrialPhaseConfig phase;
    private boolean exited;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(context).getComponent()).inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (phase != null && TrialSurveyManager.matchesCompletionUrl(phase, url)) {
                    trialSurveyManager.markSurveyCompleted(phase);
                    exit(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    exit(false);
                }
            }
        });
        phase = trialSurveyManager.findPhaseByName(getArguments() != null ? getArguments().getString("phase_name") : null);
        try {
            if (phase == null) {
                throw new AgentNotFoundException("Survey: no phase to show");
            }
            webView.loadUrl(trialSurveyManager.createSurveyUrl(phase.getSurvey().getUrl()));
        } catch (AgentNotFoundException e) {
            LOGGER.error("Survey: cannot load survey", e);
            exit(false);
        }
        return webView;
    }

    /** Goes back a page in the survey; at its first page the survey is left. */
    public void goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            exit(false);
        }
    }

    private void exit(boolean complete) {
        if (!exited && surveyExitListener != null) {
            exited = true;
            surveyExitListener.onSurveyExit(complete);
        }
    }
}
