/*
 * Base for tab fragments; each subclass supplies its tab icon resource.
 */
package com.zalnedex.connect.fragments;

import androidx.fragment.app.Fragment;

public abstract class BaseTabFragment extends Fragment {
    public abstract int getIconRes();
}
