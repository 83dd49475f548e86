package com.dradavan.app.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dradavan.app.R;
import com.dradavan.app.callback.PlayerView;
import com.dradavan.app.detail.MixedListFragment;
import com.dradavan.app.detail.PlayerFragment;
import com.dradavan.app.detail.SurpriseFragment;
import com.dradavan.app.model.MediaItem;

/**
 * Shows the "surprise me" picker above the popular list, with the compact player below; items
 * picked here open in DetailActivity.
 */
public class ExploreActivity extends AppCompatActivity implements PlayerView {

    @Override
    public void openItem(String type, String id, boolean isParent, String parentId,
                          String prefix) {
        // Uses DetailActivity's own extras helper so the keys match what it reads.
        Intent i = new Intent(this, DetailActivity.class);
        DetailActivity.putDetailExtras(i, type, id, isParent, parentId, prefix);
        startActivity(i);
    }

    @Override
    public MediaItem getCurrentItem() {
        // This screen keeps no current item; setCurrentItem below discards what it gets.
        return null;
    }

    @Override
    public void setCurrentItem(MediaItem item) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore);

        // Fragments are added only on a fresh start; after recreation the fragment manager
        // restores them.
        if (savedInstanceState == null) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            // add rather than replace is enough here, since this runs only when the containers are
            // empty.
            trans.add(R.id.surpriseContainer, SurpriseFragment.newInstance());
            trans.add(R.id.detailContainer, MixedListFragment.newInstance());
            trans.add(R.id.playerContainer, PlayerFragment.newInstance());
            trans.commit();
        }
    }
}
