/*
 * Lists discovered RGB-capable bulbs and lets the user mark which ones should receive colors. The
 * marked set is kept in memory, keyed by device id, and written in full to the saved-devices
 * preference on every checkbox change; after each write the activity's listener is told.
 * YeelightHelper later reads that preference to pick which connected bulbs to color, so an id
 * stays marked even while its bulb is not discovered.
 */
package com.weltenix.aurapainter.yeelight;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weltenix.aurapainter.R;
import com.weltenix.yeelightandroidsdk.YeelightDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.igenius.customcheckbox.CustomCheckBox;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.Holder> {
    private final Context mContext;
    private final SharedPreferences preferences;
    /**
     * Ids the user has ticked; every bind reads checkbox state from this set.
     */
    private final Set<String> mSavedDevices;

    /**
     * Holds only devices added during this adapter's lifetime, appended in discovery order.
     */
    private List<YeelightDevice> mDevices = new ArrayList<>();
    private DeviceCheckedChangeListener mListener;

    public DevicesAdapter(Context context) {
        mContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Uses an empty set when nothing is stored. Membership is keyed by device id, so it
        // persists across discovery runs. A copy, since preferences only write a set that differs
        // from the one they hold.
        mSavedDevices = new HashSet<>(preferences.getStringSet(YeelightHelper.PREF_KEY_SAVED, new HashSet<String>()));
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_yeelight_device, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final Holder holder, int position) {
        final YeelightDevice device = mDevices.get(position);
        final String id = device.getId();
        boolean isSaved = mSavedDevices.contains(id);

        // Falls back to the model name, under a different label, when the bulb reports a null or
        // empty name.
        if (!TextUtils.isEmpty(device.getName())) {
            holder.setName(device.getName());
        } else {
            holder.setModel(device.getModelName());
        }
        holder.setId(id);
        // A recycled row still has the listener of the bulb it showed before; it must not hear
        // this change.
        holder.checkBox.setOnCheckedChangeListener((CustomCheckBox.OnCheckedChangeListener) null);
        holder.checkBox.setChecked(isSaved);

        holder.checkBox.setOnCheckedChangeListener(new CustomCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CustomCheckBox checkBox, boolean isChecked) {
                if (isChecked) {
                    mSavedDevices.add(id);
                } else {
                    mSavedDevices.remove(id);
                }

                SharedPreferences.Editor prefEditor = preferences.edit();
                // Writes the whole set each time, so the latest change always replaces the stored
                // value.
                prefEditor.putStringSet(YeelightHelper.PREF_KEY_SAVED, mSavedDevices);
                prefEditor.apply();

                // Called without a null check, so setDeviceCheckedChangeListener must run before
                // any row can be toggled.
                mListener.onDeviceCheckedChange(device, isChecked);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the row toggles the box, which runs the listener above exactly
                // as a direct tap would.
                holder.checkBox.performClick();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    public void addDevice(YeelightDevice device) {
        // Duplicates are dropped using List.contains, which relies on YeelightDevice.equals; a new
        // row is inserted at the end, at index size - 1.
        if (!mDevices.contains(device)) {
            mDevices.add(device);
            notifyItemInserted(mDevices.size() - 1);
        }
    }

    public void clearDevices() {
        mDevices.clear();
        notifyDataSetChanged();
    }

    public void clearSaved() {
        // Clears only the in-memory set, while the caller removes the stored preference; the
        // refresh rebinds rows unchecked without firing their old listeners.
        mSavedDevices.clear();
        notifyDataSetChanged();
    }

    public void setDeviceCheckedChangeListener(DeviceCheckedChangeListener listener) {
        mListener = listener;
    }

    class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView id;
        final CustomCheckBox checkBox;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            id = itemView.findViewById(R.id.id);
            checkBox = itemView.findViewById(R.id.checkbox);
        }

        void setId(String text) {
            // Formats the text as "<label>: <value>" using localized labels.
            id.setText(String.format("%s: %s", mContext.getString(R.string.id), text));
        }

        void setName(String text) {
            name.setText(String.format("%s: %s", mContext.getString(R.string.name), text));
        }

        void setModel(String text) {
            name.setText(String.format("%s: %s", mContext.getString(R.string.model), text));
        }
    }

    public interface DeviceCheckedChangeListener {
        void onDeviceCheckedChange(YeelightDevice device, boolean isSaved);
    }
}
