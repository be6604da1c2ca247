/*
 * Lists items for administration, each row showing the title, the code in parentheses and a room
 * icon. When a row's ripple animation completes, an edit dialog opens, filled with that item's
 * title and code. Its positive button writes the new values through updateItemTitleAndCode and
 * then into the AdminItem. Its negative button deletes the item from the database and from the
 * caller's list. The adapter writes only through its own AppDatabaseHelper, and it edits the items
 * list in place.
 */
package com.zenrelia.atronhms.Class;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.andexert.library.RippleView;
import com.zenrelia.atronhms.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.List;

public class SectionAdminAdapter extends RecyclerView.Adapter {

    private List<AdminItem> items;
    private Context context;
    private Typeface typeface;
    /**
     * This helper opens the same database file as any other AppDatabaseHelper, since the file name
     * is fixed.
     */
    private AppDatabaseHelper database;

    public SectionAdminAdapter(Context context, List<AdminItem> items) {
        this.context = context;
        this.items = items;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Persian Koodak.ttf");
        database = new AppDatabaseHelper(context);
    }

    @Override
    public SectionAdminAdapter.SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SectionViewHolder) holder, position);
    }


    public void bindItem(SectionViewHolder holder, final int position) {

        final AdminItem item = items.get(position);

        holder.titleView.setText(item.title);
        holder.titleView.setTypeface(typeface);

        // The code is shown wrapped in parentheses after the title.
        holder.codeView.setText("(" + item.code + ")");
        holder.codeView.setTypeface(typeface);

        // Section numbers 1 to 7 choose the room icon, the same mapping ScenarioSectionAdapter
        // uses.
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

        // Acting on ripple completion opens the dialog after the touch animation finishes, not at
        // the moment of the tap.
        holder.rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

            @Override
            public void onComplete(RippleView rippleView) {

                MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                builder.typeface("Persian Koodak.ttf", "Persian Koodak.ttf");
                builder.title(R.string.alertdialog_title_edit);
                builder.titleColor(ContextCompat.getColor(context, R.color.primary));
                // The custom layout must contain edit_name and edit_code, which the prefill code
                // and the positive callback look up by ID.
                builder.customView(R.layout.layout_dialog_edit, true);
                builder.positiveText(R.string.alertdialog_button_edit);
                builder.negativeText(R.string.alertdialog_button_delete);

                // Edit button: save the new title and code
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction action) {

                        MaterialEditText editTitle = (MaterialEditText) materialDialog.findViewById(R.id.edit_name);
                        String newTitle = editTitle.getText().toString();

                        MaterialEditText editCode = (MaterialEditText) materialDialog.findViewById(R.id.edit_code);
                        String newCode = editCode.getText().toString();

                        // The database is written first, then the in-memory item, so the redrawn
                        // row shows what was stored.
                        database.updateItemTitleAndCode(item.id, newTitle, newCode);

                        item.title = newTitle;
                        item.code = newCode;
                        // indexOf finds the item's current position, which can differ from the
                        // bind-time position after earlier deletions shift the list.
                        notifyItemChanged(items.indexOf(item));
                    }
                });

                // Delete button: remove the item
                builder.onNegative(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction action) {

                        database.deleteItem(item.id);
                        // notifyItemRemoved gets the index before items.remove, because after
                        // removal the item no longer has one.
                        notifyItemRemoved(items.indexOf(item));
                        items.remove(item);
                    }
                });

                // The dialog is built before show so its custom view exists and the fields can be
                // filled with the current values.
                MaterialDialog dialog = builder.build();

                MaterialEditText editTitle = (MaterialEditText) dialog.findViewById(R.id.edit_name);
                editTitle.setTypeface(typeface);
                editTitle.setAccentTypeface(typeface);
                editTitle.setText(item.title);

                MaterialEditText editCode = (MaterialEditText) dialog.findViewById(R.id.edit_code);
                editCode.setTypeface(typeface);
                editCode.setAccentTypeface(typeface);
                editCode.setText(item.code);

                dialog.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public SectionViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_admin_section_item, parent, false);
        return new SectionViewHolder(view);
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {

        RippleView rippleView;
        TextView titleView;
        TextView codeView;
        ImageView sectionIcon;

        public SectionViewHolder(View view) {
            super(view);
            rippleView = (RippleView) view.findViewById(R.id.container);
            titleView = (TextView) view.findViewById(R.id.title);
            codeView = (TextView) view.findViewById(R.id.code);
            sectionIcon = (ImageView) view.findViewById(R.id.section);
        }
    }
}
