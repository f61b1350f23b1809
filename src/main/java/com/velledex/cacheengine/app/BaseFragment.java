package com.velledex.cacheengine.app;

import androidx.fragment.app.Fragment;

/**
 * Base type of the app's fragments and screen presenters.
 */
public abstract class BaseFragment extends Fragment {
}
