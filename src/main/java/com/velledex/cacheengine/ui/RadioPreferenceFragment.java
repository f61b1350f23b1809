/*
 * Setup-step screen that shows one radio button per label and writes the matching entry of values
 * into the settings store under prefKey. Labels and values are matched by position: each button's
 * id is its list index, so values must hold at least as many entries as labels. When labels are
 * present, stepConfig is read for every button, so it must be non-null then.
 */
package com.velledex.cacheengine.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.velledex.common.config.SetupStepConfig;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceHelper;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.util.text.StringUtils;

import java.util.List;

import org.slf4j.Logger;

public class RadioPreferenceFragment extends Fragment {

	private final Object[] values;
	private final List<String> labels;
	private final SettingsStore preferences;
	private final PreferenceKey prefKey;
	private static final Logger log = LoggerProvider.INSTANCE.getLogger(RadioPreferenceFragment.class.getSimpleName());
	private SetupStepConfig stepConfig;

	/**
	 * Used by the system to recreate the fragment; such a fragment shows nothing, as the wizard adds
	 * a fresh one for its step when it resumes.
	 */
	public RadioPreferenceFragment() {
		this(null, null, null, null, null);
	}

	public RadioPreferenceFragment(SettingsStore preferences,
			PreferenceKey prefKey, List<String> labels, Object[] values, SetupStepConfig stepConfig) {
		this.preferences = preferences;
		this.prefKey = prefKey;
		this.labels = labels;
		this.values = values;
		this.stepConfig = stepConfig;
	}

	/**
	 * Builds one radio button per label and stores the matching value when the selection changes.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With null labels, as after the no-argument constructor, no view is created and the
		// fragment has no UI.
		if (labels == null) {
			return null;
		}
		
		final View view = inflater.inflate(
				R.layout.radio_preferences, container, false);
		final RadioGroup radioGroup = (RadioGroup) view
				.findViewById(R.id.radiogroup);

		for (int i = 0; i < labels.size(); i++) {
			RadioButton radioButton = new RadioButton(requireContext());
			radioButton.setText(labels.get(i));
			radioButton.setTextSize(18);
			if(!StringUtils.isEmpty(stepConfig.getForegroundColorHexOverride())){
				int textColor = Color.parseColor(stepConfig.getForegroundColorHexOverride());
				radioButton.setTextColor(textColor);
			}
			// Using the index as the view id lets the listener below map checkedId straight to
			// values[checkedId]; ids start at 0.
			radioButton.setId(i);
			radioGroup.addView(radioButton);
		}

		// initialize
		int index = PreferenceHelper.getSelectedIndex(preferences, prefKey,
				values);
		// Checks the button whose id equals the stored value's index. This runs before the
		// listener is attached, so restoring the stored value does not write it back to the store.
		radioGroup.check(index);
		log.warn("RadioPref: index: {}", index);
		
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// checkedId indexes values directly; for example, choosing the third label
						// (id 2) stores values[2] under prefKey.
						PreferenceHelper.setValue(preferences, prefKey,
								values[checkedId]);

					}
				});

		return view;
		
	}
}
