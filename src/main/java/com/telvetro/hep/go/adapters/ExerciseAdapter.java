/*
 * Feeds a RecyclerView with rows built from the exercise_item layout. Each row shows either one of
 * the program's pathologies or one of its exercises, depending on a flag fixed at construction.
 * The constructor resolves two accessibility labels and calls loadItems, which fetches only the
 * list for the chosen mode from ProgramManager. getItemCount and onBindViewHolder then read that
 * same list. onCreateViewHolder sizes each row from the screen and wires its views into a
 * MessageViewHolder, and binding fills in text, badge, thumbnail and a ResourceClickListener for
 * each row.
 */
package com.telvetro.hep.go.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.data.Exercise;
import com.telvetro.hep.go.data.Pathology;
import com.telvetro.hep.go.data.ProgramManager;
import com.telvetro.hep.go.holders.MessageViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * RecyclerView adapter that shows either the program's exercises
 * ({@link ProgramManager#getAllExercises()}) or its pathologies
 * ({@link ProgramManager#getPathologies()}) using the R.layout.exercise_item layout.
 */
public final class ExerciseAdapter extends RecyclerView.Adapter {

    public final Activity activity;
    /**
     * Fixed for the adapter's life; loadItems, getItemCount and onBindViewHolder all pick their
     * list from this flag.
     */
    public final boolean showPathologies; // true if this adapter is for showing pathologies
    public final ProgramManager programManager;
    /**
     * Only the list matching showPathologies is ever assigned here; the other one stays null.
     */
    public List exercises;
    public List pathologies;

    /**
     * Prefixed to an item's name in the row's content description when the item is marked updated,
     * so screen readers announce it as new.
     */
    public final String newExerciseLabel, newResourceLabel;

    // The boolean selects whether the adapter displays the list of pathologies (other
    // resources) or the list of exercises.
    public ExerciseAdapter(FragmentActivity activity, boolean showPathologies, ProgramManager programManager){
        super();
        this.showPathologies = showPathologies;

        this.activity = activity;
        this.programManager = programManager;

        newExerciseLabel = activity.getString(R.string.ada_new_exercise);
        newResourceLabel = activity.getString(R.string.ada_new_resource);
        // Must run before the adapter is used, because getItemCount reads the list loaded here.
        loadItems();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MessageViewHolder holder;
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.exercise_item, parent, false);

        DisplayMetrics displayMetrics = parent.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // Thumbnail and text heights are a quarter of the shorter screen side less 20 px. A
        // 1080x2340 portrait screen gives (1080-20)/4 = 265, and the same screen in landscape also
        // gives (1080-20)/4 = 265, so rows keep one height across rotation.
        int imageHeight;
        // For Landscape mode
        if (width > height) {
            height = (height - 20);
            imageHeight = height / 4;

        }
        // Portrait mode
        else {
            width = (width - 20);
            imageHeight = width / 4;

        }
        // Both views get new LinearLayout params with full width and the computed height,
        // replacing the sizes the layout file set.
        itemView.findViewById(R.id.ex_thumb).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight));
        itemView.findViewById(R.id.ex_desc_container).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight));

        // The holder fields are reused for this row: divider holds the whole row and carries its
        // content description, photoImage is the new-badge icon, unreadIndicator is that badge's
        // container, and statusImage is the thumbnail.
        holder = new MessageViewHolder(itemView);
        holder.divider = itemView;
        holder.titleText = (TextView) itemView.findViewById(R.id.ex_desc);
        holder.photoImage = (ImageView) itemView.findViewById(R.id.ex_new_badge);
        holder.unreadIndicator = itemView.findViewById(R.id.ex_new_badge_container);
        holder.statusImage = (ImageView) itemView.findViewById(R.id.ex_thumb);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MessageViewHolder h = ((MessageViewHolder) holder);
        View itemView = h.itemView;
        ImageView statusImage = h.statusImage;
        TextView titleText = h.titleText;
        ImageView photoImage = h.photoImage;
        View divider = h.divider;
        View unreadIndicator = h.unreadIndicator;

        // pathologies
        if(showPathologies) {
            Pathology pathology = (Pathology) pathologies.get(position);

            // An updated pathology shows the badge, tints it with the brand colour and gets the
            // new-resource label in its description; otherwise the badge is hidden.
            if (pathology.getUpdated()) {
                unreadIndicator.setVisibility(View.VISIBLE);
                divider.setContentDescription(newResourceLabel + pathology.getName());
                photoImage.setColorFilter(programManager.getBrandPrimaryColor());
            }
            else {
                unreadIndicator.setVisibility(View.GONE);
                divider.setContentDescription(pathology.getName());
            }

            titleText.setText(pathology.getName());

            // With no image URL, the pending Picasso load is cancelled and the drawable cleared,
            // so a recycled row neither keeps nor later receives another item's picture.
            if(!TextUtils.isEmpty(pathology.getImage_url())) {
                Picasso.get().load(pathology.getImage_url()).into(statusImage);
            } else {
                Picasso.get().cancelRequest(statusImage);
                statusImage.setImageDrawable(null);
            }

            // A new listener is made on each bind and captures the current item; the pathology
            // branch passes 1 and the exercise branch passes 2.
            itemView.setOnClickListener((new ResourceClickListener(this, pathology, 1)));
        }

        // exercises
        else {
            Exercise exercise = (Exercise) exercises.get(position);

            // A null entry returns before any view is touched.
            if (exercise == null) {
                return;
            }

            if (exercise.isUpdated()) {
                unreadIndicator.setVisibility(View.VISIBLE);
                divider.setContentDescription(newExerciseLabel + exercise.name);
                photoImage.setColorFilter(programManager.getBrandPrimaryColor());
            }
            else {
                unreadIndicator.setVisibility(View.GONE);
                divider.setContentDescription(exercise.name);
            }

            titleText.setText(exercise.name);

            Picasso.get().load(exercise.image_file).into(statusImage);

            itemView.setOnClickListener((new ResourceClickListener(this, exercise, 2)));
        }
    }

    @Override
    public int getItemCount() {

        // Counts the list for the current mode, which is the list assigned by loadItems, so that
        // must have run first.
        if(showPathologies)
            return pathologies.size();
        else
            return exercises.size();
    }

    /**
     * Re-reads the current mode's list from ProgramManager. It does not notify the adapter, so the
     * RecyclerView only shows the new data after a notify call.
     */
    public void loadItems() {
        if(showPathologies)
            this.pathologies = programManager.getPathologies();
        else
            this.exercises = programManager.getAllExercises();
    }
}
