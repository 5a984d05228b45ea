// Stand-in for SectionedRecyclerViewAdapter of the SectionedRecyclerViewAdapter library (io.github.luizgrp,
// support-library flavour; no registry serves it). A RecyclerView adapter showing its sections one
// after another, each as a header row followed by its items.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Lays its sections end to end, each as one header row followed by its items, and numbers view
 * types two per section (section index times two, plus 0 for the header or 1 for an item); unlike
 * the library, it has no footers, hidden sections or loading, failed and empty states, so every
 * section always shows its header.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private final Map<String, Section> mSections = new LinkedHashMap<String, Section>();

    /** Adds the section at the end and returns the tag it is kept under. */
    public String addSection(Section section) {
        String tag = UUID.randomUUID().toString();
        mSections.put(tag, section);
        return tag;
    }

    public Section getSection(String tag) {
        return mSections.get(tag);
    }

    public void removeAllSections() {
        mSections.clear();
    }

    /** The section that shows the row at position. */
    public Section getSectionForPosition(int position) {
        int start = 0;
        for (Section section : mSections.values()) {
            int end = start + section.getSectionItemsTotal();
            if (position >= start && position < end) {
                return section;
            }
            start = end;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : mSections.values()) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        int index = 0;
        for (Section section : mSections.values()) {
            int end = start + section.getSectionItemsTotal();
            if (position >= start && position < end) {
                return index * 2 + (position == start ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM);
            }
            start = end;
            index++;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        List<Section> sections = new ArrayList<Section>(mSections.values());
        Section section = sections.get(viewType / 2);
        boolean header = viewType % 2 == VIEW_TYPE_HEADER;
        View view = LayoutInflater.from(parent.getContext()).inflate(
                header ? section.getHeaderResourceId() : section.getItemResourceId(), parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section section : mSections.values()) {
            int end = start + section.getSectionItemsTotal();
            if (position >= start && position < end) {
                if (position == start) {
                    section.onBindHeaderViewHolder(holder);
                } else {
                    section.onBindItemViewHolder(holder, position - start - 1);
                }
                return;
            }
            start = end;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }
}
