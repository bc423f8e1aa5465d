/*
 * A screen whose content is recycler_main. After the base onCreate has set that layout, it finds
 * the RecyclerView and gives it a one-column ColumnGridLayoutManager and the adapter from
 * createListAdapter. swapCursor hands a new cursor to that adapter, so it can only be called once
 * onCreate has created the adapter.
 */
package com.mivorio.dev693312.app717373;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

/**
 * A screen around one RecyclerView, laid out by ColumnGridLayoutManager, whose adapter shows a
 * cursor.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    protected RecyclerView recyclerView;
    protected CursorRecyclerAdapter adapter;

    protected abstract CursorRecyclerAdapter createListAdapter();

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.recycler_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        adapter = createListAdapter();
        recyclerView.setAdapter(adapter);
    }

    public void swapCursor(Cursor cursor) {
        adapter.swapCursor(cursor);
    }
}
