package com.dradavan.app.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dradavan.app.R;
import com.dradavan.app.callback.PlayerView;
import com.dradavan.app.callback.ReloadListener;
import com.dradavan.app.detail.BaseListFragment;
import com.dradavan.app.detail.ErrorFragment;
import com.dradavan.app.detail.ItemDetailFragment;
import com.dradavan.app.detail.PlayerFragment;
import com.dradavan.app.model.MediaItem;

/**
 * Shows one item named by the intent: a parent opens its list with the compact player below, a
 * leaf opens its detail page with the full player; an intent naming no item shows the error page.
 */
public class DetailActivity extends AppCompatActivity implements PlayerView, ReloadListener {

    /**
     * Not stored in the saved state, so after recreation it is null until setCurrentItem runs
     * again.
     */
    private MediaItem currentItem;

    /**
     * Stores the item under the extras "type", "id", "isParent", "parent" and "prefix". onCreate
     * reads all but "parent", and "prefix" only for a parent.
     */
    public static void putDetailExtras(Intent intent, String type, String id, boolean isParent,
                                       String parentId, String prefix) {
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        intent.putExtra("isParent", isParent);
        intent.putExtra("parent", parentId);
        intent.putExtra("prefix", prefix);
    }

    /**
     * Puts the fragments for the intent's item into the containers, replacing whatever they
     * showed, so it also serves a retry.
     */
    private void showContent() {
        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        String id = intent.getStringExtra("id");
        boolean isParent = intent.getBooleanExtra("isParent", false);

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // On the error page the player container is left as it was: empty on a first start, its
        // old player on a reload.
        if (type == null || id == null) {
            trans.replace(R.id.detailContainer, ErrorFragment.newInstance());
        } else if (isParent) {
            trans.replace(R.id.detailContainer,
                    BaseListFragment.forType(type, id, intent.getStringExtra("prefix")));
            // A parent gets a player with no item; a leaf gets one bound to its type and id.
            trans.replace(R.id.playerContainer, PlayerFragment.newInstance());
        } else {
            trans.replace(R.id.detailContainer, ItemDetailFragment.forType(type, id));
            trans.replace(R.id.playerContainer, PlayerFragment.newInstance(type, id));
        }
        // commit throws IllegalStateException once the activity has saved its state, so reload
        // must run only while the activity is active.
        trans.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // After recreation the fragment manager restores the fragments, and adding again would
        // stack duplicates.
        if (savedInstanceState == null) {
            showContent();
        }
    }

    @Override
    public void reload() {
        // Reads the same intent again, so a retry shows the same item.
        showContent();
    }

    @Override
    public void setCurrentItem(MediaItem item) {
        currentItem = item;
        // When the container holds no PlayerFragment, as on the error page, the item is only
        // stored.
        Fragment player = getSupportFragmentManager().findFragmentById(R.id.playerContainer);
        if (player instanceof PlayerFragment) {
            ((PlayerFragment) player).setItem(item);
        }
    }

    @Override
    public MediaItem getCurrentItem() {
        return currentItem;
    }

    @Override
    public void openItem(String type, String id, boolean isParent, String parentId,
                          String prefix) {
        // Each opened item gets its own screen on the back stack.
        Intent i = new Intent(this, DetailActivity.class);
        putDetailExtras(i, type, id, isParent, parentId, prefix);
        startActivity(i);
    }
}
