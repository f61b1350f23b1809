package com.velledex.cacheengine.settings;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velledex.cache.CacheUsageTracker;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.settings.ByteFormat;
import com.velledex.settings.SettingsStore;

import javax.inject.Inject;

/**
 * A stats screen over a few equal periods: a subclass's task builds the stats report into
 * statsSource, fills values (one per period, oldest first) and labels, and displayStats shows
 * them. The component fills the injected fields on attach, before the load starts.
 */
public abstract class StatsPeriodBase extends Fragment {

    @Inject
    protected DataUsageDataSourceFactory dataSources;

    @Inject
    protected ObjectStoreManager storeManager;

    @Inject
    protected SettingsStore settings;

    @Inject
    protected CacheUsageTracker cacheService;

    protected Context reportContext;
    protected ByteFormat statsSource;
    protected long[] values;
    protected String[] labels;

    private TextView statsView;

    protected abstract AsyncTask<Context, Void, Void> createTask();

    protected abstract String getPeriodName();

    protected abstract int getEntryCount();

    /** Days in one period. */
    protected int getReportPeriod() {
        return 7;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(context.getApplicationContext()).getComponent()).inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        statsView = new TextView(getActivity());
        return statsView;
    }

    @Override
    public void onResume() {
        super.onResume();
        reportContext = getActivity().getApplicationContext();
        createTask().execute(reportContext);
    }

    protected boolean isReady() {
        return isAdded() && statsView != null && values != null;
    }

    /**
     * The count of each period is the difference of two running counts: for 4 weekly entries,
     * entry 0 is days 28..21 ago and entry 3 the last 7 days.
     */
    protected long[] loadValues(ByteFormat source) {
        int count = getEntryCount();
        long[] result = new long[count];
        if (source == null) {
            return result;
        }
        for (int i = 0; i < count; i++) {
            int newer = (count - 1 - i) * getReportPeriod();
            int older = newer + getReportPeriod();
            result[i] = source.getCountForDays(older) - source.getCountForDays(newer);
        }
        return result;
    }

    protected void displayStats() {
        StringBuilder text = new StringBuilder(getPeriodName()).append('\n');
        for (int i = 0; i < values.length; i++) {
            text.append(labels[i]).append(": ").append(values[i]).append(" requests\n");
        }
        statsView.setText(text.toString());
    }
}
