/*
 * Shows search results for a query that can come from the launch intent, from a later intent, or
 * from the action-bar SearchView. handleIntent takes the query from SearchManager.QUERY for
 * ACTION_SEARCH intents and from the "q" extra otherwise. It passes the query to showResults,
 * which swaps in a SearchFragment and sets the screen title. currentQuery keeps the last query
 * shown, so a repeat is skipped and the SearchView can be filled in.
 */
package com.dradavan.app.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.view.MenuItemCompat;

import com.dradavan.app.R;
import com.dradavan.app.callback.PlayerView;
import com.dradavan.app.detail.SearchFragment;
import com.dradavan.app.model.MediaItem;

public class SearchActivity extends AppCompatActivity implements PlayerView, SearchView.OnQueryTextListener  {

    /**
     * Last query passed to showResults, or null before the first call.
     */
    private String currentQuery;

    /**
     * Writes the "q" extra that handleIntent reads for any intent that is not ACTION_SEARCH.
     */
    static public void putQueryExtra( Intent intent, String mQuery) {
        intent.putExtra("q", mQuery);
    }

    private void showResults(String query) {
        // Trace: with "abc" shown, a second "abc" returns here and keeps the existing fragment.
        // The first call always goes on, because currentQuery starts as null.
        if (currentQuery != null) {
            if (currentQuery.equals(query))
                return;
        }

        Fragment fragment = SearchFragment.newInstance(query);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.fragment_container, fragment);
        // Uses commit with state loss allowed (commitAllowingStateLoss) because onNewIntent can run after state was
        // saved.
        trans.commitAllowingStateLoss();
        setTitle(query);
        currentQuery = query;
    }

    private void handleIntent( Intent intent ) {
        // If neither extra is present, the query is null and is passed on to showResults as it is.
        String query = Intent.ACTION_SEARCH.equals(intent.getAction()) ?
                intent.getStringExtra(SearchManager.QUERY) :
                intent.getStringExtra("q");
        showResults(query);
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
        setContentView(R.layout.activity_search);
        handleIntent(getIntent());
    }

    @Override
    public void openItem(String type, String id, boolean isParent, String parentId,
                          String prefix) {
        Intent i = new Intent(this, DetailActivity.class);
        DetailActivity.putDetailExtras(i, type, id, isParent, parentId, prefix);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Opens the search box already expanded, even though its default state is iconified.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(this);
        // Fills the box with the query already on screen, without submitting it again.
        if (currentQuery != null)
            searchView.setQuery(currentQuery, false);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A search intent delivered to this running instance goes through the same path as the
        // launch intent.
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Returning false leaves text changes to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning true marks the submit as handled, so the SearchView does not send its own
        // search intent; the query goes straight to showResults instead.
        showResults(s);
        return true;
    }
}
