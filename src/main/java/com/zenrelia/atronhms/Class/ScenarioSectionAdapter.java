/*
 * Lists items with on, off and ignore toggles for building a scenario. It keeps those toggles in
 * step with the shared static list ActivityScenario.stepList, where each entry holds an item's ID,
 * its code and its wanted state. Binding reads that list to choose which toggle starts checked.
 * Each click handler removes the item's old entry and, for on or off, appends a new one, so edits
 * made through these handlers leave at most one entry per item. The handlers treat the three
 * toggles as a radio group and read isChecked as the state after the click.
 */
package com.zenrelia.atronhms.Class;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrelia.atronhms.ActivityScenario;
import com.zenrelia.atronhms.R;

import java.util.List;

import net.colindodd.toggleimagebutton.ToggleImageButton;

public class ScenarioSectionAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list, which this adapter reads by position and never adds to or removes from.
     */
    private List<AdminItem> items;
    private Context context;
    private Typeface typeface;

    public ScenarioSectionAdapter(Context context, List<AdminItem> items) {
        this.context = context;
        this.items = items;
        // The font is loaded once per adapter and applied to each title as it binds.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Persian Koodak.ttf");
    }

    @Override
    public ScenarioSectionAdapter.ScenarioSectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ScenarioSectionViewHolder) holder, position);
    }

    public void bindItem(final ScenarioSectionViewHolder holder, final int position) {

        final AdminItem item = items.get(position);

        holder.titleView.setText(item.title);
        holder.titleView.setTypeface(typeface);

        // State of this item in the scenario being edited, -1 when it has no step
        int state = -1;

        // The first entry with this item's ID decides its state. The ID, not the list position,
        // links a row to its step.
        for (ScenarioItem step : ActivityScenario.stepList) {

            if (step.id == item.id) {
                state = step.state;
                break;
            }
        }

        // State 1 checks on, 0 checks off, and -1 (no entry) checks ignore.
        switch (state) {

            case -1:
                holder.onButton.setChecked(false);
                holder.offButton.setChecked(false);
                holder.ignoreButton.setChecked(true);
                break;

            case 1:
                holder.onButton.setChecked(true);
                holder.offButton.setChecked(false);
                holder.ignoreButton.setChecked(false);
                break;

            case 0:
                holder.onButton.setChecked(false);
                holder.offButton.setChecked(true);
                holder.ignoreButton.setChecked(false);
                break;
        }

        // Section numbers 1 to 7 choose the room icon.
        switch (item.section) {

            case 1:
                holder.sectionIcon.setImageResource(R.drawable.img_spinner_parentroom);
                break;

            case 2:
                holder.sectionIcon.setImageResource(R.drawable.img_spinner_teenroom);
                break;

            case 3:
                holder.sectionIcon.setImageResource(R.drawable.img_spinner_childroom);
                break;

            case 4:
                holder.sectionIcon.setImageResource(R.drawable.img_spinner_livingroom);
                break;

            case 5:
                holder.sectionIcon.setImageResource(R.drawable.img_spinner_kitchen);
                break;

            case 6:
                holder.sectionIcon.setImageResource(R.drawable.img_spinner_storeroom);
                break;

            case 7:
                holder.sectionIcon.setImageResource(R.drawable.img_spinner_garage);
                break;
        }

        holder.onButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Unchecked here means on was just turned off. The item's step is dropped, and
                // ignore is checked so one toggle stays selected.
                if (!holder.onButton.isChecked()) {

                    // Each removal inside a for-each is followed at once by break, so the iterator
                    // never advances after the list has changed.
                    for (ScenarioItem step : ActivityScenario.stepList) {

                        if (step.id == item.id) {
                            ActivityScenario.stepList.remove(step);
                            break;
                        }
                    }

                    holder.ignoreButton.setChecked(true);
                    return;
                }

                // Moving from off to on removes the item's off entry first, so the list keeps a
                // single entry for the item.
                if (holder.offButton.isChecked()) {

                    for (ScenarioItem step : ActivityScenario.stepList) {

                        if (step.id == item.id) {
                            ActivityScenario.stepList.remove(step);
                            break;
                        }
                    }

                    holder.offButton.setChecked(false);

                } else {
                    // Coming from ignore, there is no entry to remove, so only ignore is cleared.
                    holder.ignoreButton.setChecked(false);
                }

                // For item 7 going from ignore to on, the list gains (7, code, 1). Clicking off
                // next removes that entry and adds (7, code, 0).
                ActivityScenario.stepList.add(new ScenarioItem(item.id, item.code, 1));
            }
        });

        holder.offButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Mirrors the on handler: off just turned off drops the step and falls back to
                // ignore.
                if (!holder.offButton.isChecked()) {

                    for (ScenarioItem step : ActivityScenario.stepList) {

                        if (step.id == item.id) {
                            ActivityScenario.stepList.remove(step);
                            break;
                        }
                    }

                    holder.ignoreButton.setChecked(true);
                    return;
                }

                // Moving from on to off removes the on entry before the off entry is added.
                if (holder.onButton.isChecked()) {

                    for (ScenarioItem step : ActivityScenario.stepList) {

                        if (step.id == item.id) {
                            ActivityScenario.stepList.remove(step);
                            break;
                        }
                    }

                    holder.onButton.setChecked(false);

                } else {
                    holder.ignoreButton.setChecked(false);
                }

                // The new step records state 0 with the item's ID and code.
                ActivityScenario.stepList.add(new ScenarioItem(item.id, item.code, 0));
            }
        });

        holder.ignoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Ignore turned on while neither on nor off is checked changes nothing. Otherwise
                // the item's step is dropped and both other toggles are cleared.
                if (holder.ignoreButton.isChecked()) {

                    if (!holder.onButton.isChecked() && !holder.offButton.isChecked())
                        return;

                    for (ScenarioItem step : ActivityScenario.stepList) {

                        if (step.id == item.id) {
                            ActivityScenario.stepList.remove(step);
                            break;
                        }
                    }

                    holder.onButton.setChecked(false);
                    holder.offButton.setChecked(false);

                } else {
                    // Ignore cannot be switched off directly, so it is checked again. It is left
                    // only by choosing on or off.
                    holder.ignoreButton.setChecked(true);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inflated with attachToRoot false because RecyclerView attaches the row view itself.
     */
    public ScenarioSectionViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_scenario_section_item, parent, false);
        return new ScenarioSectionAdapter.ScenarioSectionViewHolder(view);
    }

    public class ScenarioSectionViewHolder extends RecyclerView.ViewHolder {

        ToggleImageButton onButton;
        ToggleImageButton offButton;
        ToggleImageButton ignoreButton;
        TextView titleView;
        ImageView sectionIcon;

        public ScenarioSectionViewHolder(View view) {
            super(view);

            sectionIcon = (ImageView) view.findViewById(R.id.section_iv);
            titleView = (TextView) view.findViewById(R.id.title);
            onButton = (ToggleImageButton) view.findViewById(R.id.on_btn);
            offButton = (ToggleImageButton) view.findViewById(R.id.off_btn);
            ignoreButton = (ToggleImageButton) view.findViewById(R.id.ignore_btn);
        }
    }
}
