package com.dradavan.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dradavan.app.R;
import com.dradavan.app.helper.DafYomiCalendar;
import com.dradavan.app.model.DafItem;
import com.dradavan.app.widgets.DafWidget;

/**
 * Shows the page images of a daf, starting at side a of its page, with buttons stepping one
 * side back or forward within the tractate.
 */
public class DafActivity extends AppCompatActivity implements View.OnClickListener {

    private DafWidget dafWidget;
    private Button prevButton, nextButton;
    private TextView pageLabel;

    private String prefix;
    private String side;

    /**
     * Puts the tractate and page of the daf; the activity opens at side a of that page.
     */
    public static void putDafExtra(Intent intent, DafItem daf) {
        intent.putExtra("prefix", daf.prefix);
        // These keys must match the ones onCreate reads.
        intent.putExtra("seq", daf.seq);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        prefix = intent.getStringExtra("prefix");
        // A missing seq reads as 0 and fails the check below, as does any seq under 2.
        int seq = intent.getIntExtra("seq", 0);

        // A daf without a tractate or page has no images to show.
        if (prefix == null || seq < 2 || DafYomiCalendar.getFolderName(prefix) == null) {
            // Returning before setContentView leaves every view field null, so nothing after this
            // point may run.
            finish();
            return;
        }

        setContentView(R.layout.activity_daf);
        dafWidget = (DafWidget) findViewById(R.id.dafWidget);
        pageLabel = (TextView) findViewById(R.id.dafPageLabel);
        prevButton = (Button) findViewById(R.id.dafPrevButton);
        nextButton = (Button) findViewById(R.id.dafNextButton);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        setTitle(DafYomiCalendar.getDisplayName(prefix));

        // The side shown before a configuration change is kept.
        side = savedInstanceState != null ? savedInstanceState.getString("side") : null;
        // Example: seq 5 with no saved state opens at side "5a".
        if (side == null)
            side = seq + "a";
        showSide(side);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key onCreate reads back after recreation.
        outState.putString("side", side);
    }

    private void showSide(String side) {
        // Kept first, so a later save or click works from the side now shown.
        this.side = side;
        pageLabel.setText(DafYomiCalendar.getDisplayName(prefix) + " " + side);
        // A null neighbour marks the tractate's end, and that button is disabled.
        prevButton.setEnabled(DafYomiCalendar.prevDaf(prefix, side) != null);
        nextButton.setEnabled(DafYomiCalendar.nextDaf(prefix, side) != null);
        dafWidget.setPage(prefix, side);
    }

    @Override
    public void onClick(View v) {
        String target = null;
        if (v == prevButton)
            target = DafYomiCalendar.prevDaf(prefix, side);
        else if (v == nextButton)
            target = DafYomiCalendar.nextDaf(prefix, side);

        // A null neighbour leaves the current side in place.
        if (target != null)
            showSide(target);
    }
}
