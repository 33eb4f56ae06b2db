/*
 * Wraps the settings screen's layout: inflate builds the view tree from
 * R.layout.activity_settings, optionally adds it to a parent, and hands it to bind. bind looks up
 * nine child views in a fixed order and returns a binding only when every lookup is non-null.
 * Otherwise it throws a NullPointerException naming the first missing ID. The root must be a
 * ScrollView and is returned by getRootLayout, and typed as View by getRoot.
 */
package com.draviria.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.draviria.app.R;

import x2.p_2;

public final class ActivitySettingsBinding {
    /**
     * The view passed to bind, cast to ScrollView only after all child lookups succeed.
     */
    private final ScrollView rootView;

    public final MaterialButton btnSave;

    public final TextInputEditText etMaxRetries;

    public final TextInputEditText etReconnectDelay;

    public final TextInputEditText etStreamName;

    public final TextInputEditText etStreamUrl;

    public final SeekBar seekVolume;

    public final SwitchMaterial switchAutoBoot;

    public final SwitchMaterial switchAutoRelaunch;

    public final TextView tvVolumePercent;

    /**
     * Private, so every instance comes from bind with all nine views non-null.
     */
    private ActivitySettingsBinding(ScrollView rootView, MaterialButton btnSave,
                                    TextInputEditText etMaxRetries, TextInputEditText etReconnectDelay, TextInputEditText etStreamName,
                                    TextInputEditText etStreamUrl, SeekBar seekVolume, SwitchMaterial switchAutoBoot,
                                    SwitchMaterial switchAutoRelaunch, TextView tvVolumePercent) {
        this.rootView = rootView;
        this.btnSave = btnSave;
        this.etMaxRetries = etMaxRetries;
        this.etReconnectDelay = etReconnectDelay;
        this.etStreamName = etStreamName;
        this.etStreamUrl = etStreamUrl;
        this.seekVolume = seekVolume;
        this.switchAutoBoot = switchAutoBoot;
        this.switchAutoRelaunch = switchAutoRelaunch;
        this.tvVolumePercent = tvVolumePercent;
    }

    /**
     * Each result from p_2.c is cast to its field type before the null check. A wrong view type
     * throws ClassCastException at that cast, and a null result falls through to the exception at
     * the end.
     */
    public static ActivitySettingsBinding bind(View view) {
        // Holds the ID of the view currently looked up, so a missing one can be reported by name.
        int id = R.id.btnSave;
        MaterialButton btnSave = (MaterialButton) p_2.c(id, view);
        if (btnSave != null) {
            id = R.id.etMaxRetries;
            TextInputEditText etMaxRetries = (TextInputEditText) p_2.c(id, view);
            if (etMaxRetries != null) {
                id = R.id.etReconnectDelay;
                TextInputEditText etReconnectDelay = (TextInputEditText) p_2.c(id, view);
                if (etReconnectDelay != null) {
                    id = R.id.etStreamName;
                    TextInputEditText etStreamName = (TextInputEditText) p_2.c(id, view);
                    if (etStreamName != null) {
                        id = R.id.etStreamUrl;
                        TextInputEditText etStreamUrl = (TextInputEditText) p_2.c(id, view);
                        if (etStreamUrl != null) {
                            id = R.id.seekVolume;
                            SeekBar seekVolume = (SeekBar) p_2.c(id, view);
                            if (seekVolume != null) {
                                id = R.id.switchAutoBoot;
                                SwitchMaterial switchAutoBoot = (SwitchMaterial) p_2.c(id, view);
                                if (switchAutoBoot != null) {
                                    id = R.id.switchAutoRelaunch;
                                    SwitchMaterial switchAutoRelaunch = (SwitchMaterial) p_2.c(id, view);
                                    if (switchAutoRelaunch != null) {
                                        id = R.id.tvVolumePercent;
                                        TextView tvVolumePercent = (TextView) p_2.c(id, view);
                                        if (tvVolumePercent != null) {
                                            // The root cast happens last, so a non-ScrollView root
                                            // throws ClassCastException only when all nine
                                            // children exist.
                                            return new ActivitySettingsBinding(
                                                    (ScrollView) view,
                                                    btnSave,
                                                    etMaxRetries,
                                                    etReconnectDelay,
                                                    etStreamName,
                                                    etStreamUrl,
                                                    seekVolume,
                                                    switchAutoBoot,
                                                    switchAutoRelaunch,
                                                    tvVolumePercent);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // id still holds the ID whose lookup returned null. For example, a missing seekVolume
        // leaves id as R.id.seekVolume and the message carries that resource's name.
        String missing = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missing));
    }


    /**
     * Inflates with no parent and leaves the view unattached.
     */
    public static ActivitySettingsBinding inflate(LayoutInflater inflater)
    {
        return inflate(inflater, null, false);
    }

    /**
     * Same object as getRootLayout, widened to View.
     */
    public View getRoot()
    {
        return getRootLayout();
    }

    public static ActivitySettingsBinding inflate(LayoutInflater layoutInflater, ViewGroup rootView, boolean attachToParent)
    {
        // rootView lets the inflater build layout parameters while false keeps the view detached.
        // It is attached only through addView below, which needs a non-null rootView when
        // attachToParent is true.
        View view = layoutInflater.inflate(R.layout.activity_settings, rootView, false);
        if (attachToParent)
        {
            rootView.addView(view);
        }
        // bind runs after the optional attach, so on a missing child the view stays added to
        // rootView when the exception is thrown.
        return bind(view);
    }

    public ScrollView getRootLayout()
    {
        return rootView;
    }
}
