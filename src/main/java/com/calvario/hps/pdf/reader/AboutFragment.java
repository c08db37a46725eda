/*
 * Builds the About screen in code as a radial-gradient layout holding one centred white title that
 * fills it. While resumed, the fragment turns the support action bar into an up-enabled "About"
 * bar with no logo, and its emptied options menu leaves no activity items showing. Pressing up
 * pops the fragment back stack and then calls MainActivity.collapseAbout, so the host must be a
 * MainActivity with a support action bar.
 */
package com.calvario.hps.pdf.reader;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows the app's name on the radial gradient. Like the search and settings screens it titles the
 * action bar, hides the menu, and on up pops itself and collapses in MainActivity.
 */
public class AboutFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, Android never calls onCreateOptionsMenu or onOptionsItemSelected here, so
        // the menu would not be cleared and up would do nothing.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RadialGradientLayout layout = new RadialGradientLayout(getActivity());
        // Covers the tabs below and keeps their taps from going through.
        layout.setClickable(true);

        TextView name = new TextView(getActivity());
        name.setText("3D PDF Reader");
        name.setTextColor(Color.WHITE);
        name.setTextSize(28);
        name.setGravity(Gravity.CENTER);
        // MATCH_PARENT both ways together with CENTER gravity puts the text in the middle of the
        // whole screen, not the top corner.
        layout.addView(name, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title and up arrow are set again whenever this screen comes
        // back to the front.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("About");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setLogo(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes the items the activity put in the menu, so only the up arrow is left.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getFragmentManager().popBackStack();
            ((MainActivity) getActivity()).collapseAbout();
        }
        // The home press is still passed to super, so it is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }
}
