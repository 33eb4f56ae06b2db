/*
 * Wraps the main screen's layout: inflate builds the view tree from R.layout.activity_main and can
 * add it to a parent, then bind looks up twelve child views by ID and keeps them in final fields.
 * bind checks the IDs in a fixed order and stops at the first lookup that returns null, so the
 * exception names only the first missing view. The root is cast to ConstraintLayout and is
 * returned by getRootLayout, and typed as View by getRoot. All fields are set once in the private
 * constructor, so an instance does not change after bind returns.
 */
package com.draviria.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.draviria.app.R;

import x2.p_2;

public final class ActivityMainBinding
{

    /**
     * The view passed to bind, cast to ConstraintLayout; any other root type makes that cast throw
     * ClassCastException.
     */
    private final ConstraintLayout rootView;

    public final MaterialButton btnPlay;

    public final MaterialButton btnSettings;

    public final MaterialButton btnStop;

    public final CardView cardStatus;

    public final ImageView ivRadioIcon;

    public final LinearLayout layoutButtons;

    /**
     * Kept as a plain View with no cast, so any view type under this ID is accepted.
     */
    public final View statusIndicator;

    public final TextView tvAppTitle;

    public final TextView tvMadeBy;

    public final TextView tvStatus;

    public final TextView tvStreamName;

    public final TextView tvVersion;

    /**
     * Private, so instances come only from bind, which passes only views that were checked to be
     * non-null.
     */
    private ActivityMainBinding(ConstraintLayout rootView, MaterialButton btnPlay, MaterialButton btnSettings,
                                MaterialButton btnStop, CardView cardStatus, ImageView ivRadioIcon, LinearLayout layoutButtons, View statusIndicator, TextView tvAppTitle, TextView tvMadeBy, TextView tvStatus, TextView tvStreamName, TextView tvVersion)
    {
        this.rootView = rootView;
        this.btnPlay = btnPlay;
        this.btnSettings = btnSettings;
        this.btnStop = btnStop;
        this.cardStatus = cardStatus;
        this.ivRadioIcon = ivRadioIcon;
        this.layoutButtons = layoutButtons;
        this.statusIndicator = statusIndicator;
        this.tvAppTitle = tvAppTitle;
        this.tvMadeBy = tvMadeBy;
        this.tvStatus = tvStatus;
        this.tvStreamName = tvStreamName;
        this.tvVersion = tvVersion;
    }

    /**
     * Each result from p_2.c is cast before its null check. A view of the wrong type therefore
     * throws ClassCastException at its cast rather than the NullPointerException below, while a
     * null result passes the cast and is caught by the check.
     */
    public static ActivityMainBinding bind(View view)
    {
        // Holds the ID of the view currently looked up, so a missing one can be reported by name.
        int id = R.id.btnPlay;
        MaterialButton btnPlay = (MaterialButton) p_2.c(id, view);
        if (btnPlay != null)
        {
            id = R.id.btnSettings;
            MaterialButton btnSettings = (MaterialButton) p_2.c(id, view);
            if (btnSettings != null)
            {
                id = R.id.btnStop;
                MaterialButton btnStop = (MaterialButton) p_2.c(id, view);
                if (btnStop != null)
                {
                    id = R.id.cardStatus;
                    CardView cardStatus = (CardView) p_2.c(id, view);
                    if (cardStatus != null)
                    {
                        id = R.id.ivRadioIcon;
                        ImageView ivRadioIcon = (ImageView) p_2.c(id, view);
                        if (ivRadioIcon != null)
                        {
                            id = R.id.layoutButtons;
                            LinearLayout layoutButtons = (LinearLayout) p_2.c(id, view);
                            if (layoutButtons != null)
                            {
                                id = R.id.statusIndicator;
                                // No cast here, matching the View type of the statusIndicator
                                // field.
                                View statusIndicator = p_2.c(id, view);
                                if (statusIndicator != null)
                                {
                                    id = R.id.tvAppTitle;
                                    TextView tvAppTitle = (TextView) p_2.c(id, view);
                                    if (tvAppTitle != null)
                                    {
                                        id = R.id.tvMadeBy;
                                        TextView tvMadeBy = (TextView) p_2.c(id, view);
                                        if (tvMadeBy != null)
                                        {
                                            id = R.id.tvStatus;
                                            TextView tvStatus = (TextView) p_2.c(id, view);
                                            if (tvStatus != null)
                                            {
                                                id = R.id.tvStreamName;
                                                TextView tvStreamName = (TextView) p_2.c(id, view);
                                                if (tvStreamName != null)
                                                {
                                                    id = R.id.tvVersion;
                                                    TextView tvVersion = (TextView) p_2.c(id, view);
                                                    if (tvVersion != null)
                                                    {
                                                        // The root is cast only after all twelve lookups
                                                        // succeed, so a missing child is reported before a
                                                        // wrong root type.
                                                        return new ActivityMainBinding((ConstraintLayout) view, btnPlay, btnSettings,
                                                                btnStop, cardStatus, ivRadioIcon, layoutButtons, statusIndicator, tvAppTitle, tvMadeBy,
                                                                tvStatus, tvStreamName, tvVersion);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null, and id still holds that view's ID. For
        // example, if btnStop is absent, id is R.id.btnStop and the message ends with that
        // resource's full name.
        String missing = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missing));
    }

    /**
     * Inflates with no parent and never attaches; the caller places the returned root.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater)
    {
        return inflate(inflater, null, false);
    }

    /**
     * Returns the same object as getRootLayout, typed as View.
     */
    public View getRoot()
    {
        return getRootLayout();
    }

    public static ActivityMainBinding inflate(LayoutInflater layoutInflater, ViewGroup rootView, boolean attachToParent)
    {
        // Passing rootView as the parent lets the inflater build layout parameters for it, and
        // false keeps the view detached; addView attaches it only when asked. With attachToParent
        // true, rootView must be non-null or addView throws NullPointerException.
        View view = layoutInflater.inflate(R.layout.activity_main, rootView, false);
        if (attachToParent)
        {
            rootView.addView(view);
        }
        // bind runs after any attach, so a missing child throws while the view is already added to
        // rootView.
        return bind(view);
    }

    public ConstraintLayout getRootLayout()
    {
        return rootView;
    }
}
