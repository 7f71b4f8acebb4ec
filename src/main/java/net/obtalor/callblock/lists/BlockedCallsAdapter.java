/*
 * Renders the blocked-call log. Each CallLogEntry becomes a row with an incoming or outgoing icon,
 * the entry's date text with a direction suffix, and its number, prefixed by a name when one is
 * stored. Rows are recycled through a view holder kept in the row's tag.
 */
package net.obtalor.callblock.lists;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import net.obtalor.callblock.R;
import net.obtalor.callblock.activities.CallLogEntry;
import net.obtalor.callblock.text.StringUtils;

public class BlockedCallsAdapter extends ArrayAdapter<CallLogEntry> {

    /**
     * Same list given to the superclass; getCount reads it.
     */
    private List<CallLogEntry> items = new ArrayList<>();
    private final Context context;

    public BlockedCallsAdapter(Context context, int resource, List<CallLogEntry> items) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Without an inflater, convertView and holder stay null, nothing is bound and null is
        // returned.
        BlockedCallHolder holder = null;
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.blockedcalls_item, null);
                holder = new BlockedCallHolder();
                holder.icon = convertView.findViewById(R.id.inout_icon);
                holder.text = convertView.findViewById(R.id.blockedcall_text);
                holder.date = convertView.findViewById(R.id.blockedcall_date);
                convertView.setTag(holder);
            }
        } else {
            holder = (BlockedCallHolder) convertView.getTag();
        }

        final CallLogEntry entry = items.get(position);
        if (entry != null) {
            final String value = entry.getNumber();
            // Values are "number" or "number:name"; "0123:Home" is shown as "Home 0123". Only a
            // two-part value yields a name, and a name of "true" or "false" is dropped, so
            // "0123:true" shows just "0123".
            final String[] parts = value.split(":");
            String num = parts[0].trim();
            String name = "";
            if (parts.length == 2) {
                name = parts[1].trim();
            }

            if ("false".equalsIgnoreCase(name) || "true".equalsIgnoreCase(name)) {
                name = "";
            }

            if (holder != null) {
                // Only "OUT" in any case counts as outgoing; anything else is shown as incoming.
                final String direction = entry.getDirection();
                final boolean isDirOut = "OUT".equals(direction.toUpperCase());
                final int inOutIcon = isDirOut ? R.mipmap.sym_call_outgoing : R.mipmap.sym_call_incoming;
                holder.icon.setImageDrawable(ContextCompat.getDrawable(getContext(), inOutIcon));
                // The date text, with a direction suffix, goes into the date view.
                String txt = entry.getDateText();
                if (isDirOut)
                    txt = txt + " (outgoing)";
                else
                    txt = txt + " (incoming)";
                holder.date.setText(txt);
                if (StringUtils.isNotBlank(name)) {
                    num = name + " " + num;
                }
                holder.text.setText(num);
            }

        }
        return convertView;
    }

    /**
     * Caches the row's three views so recycled rows skip the findViewById lookups.
     */
    private static final class BlockedCallHolder {
        ImageView icon;
        TextView text;
        TextView date;
    }

}
