/*
 * Builds a help fragment whose text depends on the title id in its arguments: one title id gets
 * its own help text, and every other id, or none, gets the default.
 */
package com.galdador.aop.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdador.aop.R;

/**
 * The help page of the app whose title id it is given.
 */
public class HelpFragment extends Fragment {

    private static final String DOCS_TITLE_ID = "0000000602000005";

    /**
     * The id travels in the arguments, which the framework restores when it re-creates the
     * fragment.
     */
    public static Fragment getFragment(String titleId) {
        Fragment frag = new HelpFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", titleId);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.aop_help_fragment, container, false);
        // Missing arguments behave like an unknown title and show the default text.
        String titleId = getArguments() == null ? null
                : getArguments().getString("com.galdador.aop.extra.EXTRA_APP_TITLE_ID");
        ((TextView) v.findViewById(R.id.help_text)).setText(
                DOCS_TITLE_ID.equals(titleId) ? R.string.help_text_docs : R.string.help_text_default);
        return v;
    }
}
