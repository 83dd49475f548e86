/*
 * Shows one fixed list, built by BaseListFragment.forType with the type "others" and a fixed id
 * string, alongside a PlayerFragment. Items passed to openItem open in DetailActivity. The
 * fragments are added only on a fresh start and are restored by the FragmentManager after
 * recreation. The menu offers a feedback email and the subscription page.
 */
package com.dradavan.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dradavan.app.R;
import com.dradavan.app.callback.PlayerView;
import com.dradavan.app.detail.BaseListFragment;
import com.dradavan.app.detail.PlayerFragment;
import com.dradavan.app.helper.LinkLauncher;
import com.dradavan.app.model.MediaItem;

public class ReidBitesActivity extends AppCompatActivity implements PlayerView {

    @Override
    public void openItem(String type, String id, boolean isParent, String parentId,
                          String prefix) {
        Intent i = new Intent(this, DetailActivity.class);
        DetailActivity.putDetailExtras(i, type, id, isParent, parentId, prefix);
        startActivity(i);
    }

    @Override
    public MediaItem getCurrentItem() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void setCurrentItem(MediaItem item) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bites);

        // After recreation both fragments come back from the FragmentManager, so they are not
        // created a second time.
        if (savedInstanceState == null) {
            // Both strings are hard-coded and the third argument is null, so this screen always
            // builds the same list.
            Fragment fragment = BaseListFragment.forType("others", "5697982787747840", null);
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.detailContainer, fragment);
            trans.commit();

            Fragment pf = PlayerFragment.newInstance();
            trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.playerContainer, pf);
            trans.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bites, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_contact) {
            LinkLauncher.sendFeedbackEmail(this);
            return true;
        }

        if (id == R.id.action_subscribe) {
            LinkLauncher.openEmailPage(this);
            return true;
        }

        // Any other id goes to the default handling and returns its result.
        return super.onOptionsItemSelected(item);
    }

}
