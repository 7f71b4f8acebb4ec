/*
 * List adapter for allowed numbers that shares its list with the owning activity. Rows show "name
 * number", or only the number, plus a delete icon; showAddDialog collects a new number. Neither
 * path changes the list itself: both call the ActionListener with onAction(list, number, "add" or
 * "del"), and the listener makes any change. setNumbers lets the owner swap in a new list after it
 * re-sorts or replaces it.
 */
package net.obtalor.callblock.lists;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.obtalor.callblock.R;
import net.obtalor.callblock.text.StringUtils;

/**
 * List adapter for number lists.
 * <p>
 * Renders a number with its name on a row, with an icon to delete it.
 */
@SuppressLint("InflateParams")
public class NumberListAdapter extends ArrayAdapter<CallNumber> {

    /**
     * Rows and getCount read this list; setNumbers replaces it without notifying, so callers call
     * notifyDataSetChanged afterwards.
     */
    private List<CallNumber> numbers = new ArrayList<>();
    private final Context context;
    private final ActionListener listener;

    public NumberListAdapter(final Context context, int resource, List<CallNumber> numbers,
                             final ActionListener listener) {
        super(context, resource, numbers);
        this.context = context;
        this.numbers = numbers;
        this.listener = listener;
    }

    /**
     * Exact match after upper-casing, with no trimming or format normalising; e.g. "0123" and "
     * 0123" count as different.
     */
    private boolean containsNumber(final String number) {
        String num = number.toUpperCase(Locale.US);
        for (CallNumber n : numbers) {
            if (n.getNumber().toUpperCase(Locale.US).equals(num)) {
                return true;
            }
        }
        return false;
    }

    public void setNumbers(List<CallNumber> nums) {
        numbers = nums;
    }

    /**
     * text pre-fills the field; a non-blank text only changes the title to "Edit number", and the
     * result is still reported as "add".
     */
    public final void showAddDialog(final String text) {
        boolean isEdit = text != null && text.trim().length() > 0;
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.number_view, null);
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setView(dialogView);
        final EditText addNumberTxt = dialogView.findViewById(R.id.numtxt_input);
        if (text != null) {
            addNumberTxt.setText(text);
        }

        final Button okBtn = dialogView.findViewById(R.id.buttonOK);
        builderSingle.setCancelable(true).setIcon(R.mipmap.ic_launcher);

        final AlertDialog dialog = builderSingle.create();

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /*
                 User presses the OK button
                 */
                final String txt = addNumberTxt.getText().toString();
                // Blank input is ignored and the dialog stays open. Length is checked after
                // trimming, so " 12 " counts as 2 and is rejected, but the untrimmed text is what
                // gets passed on.
                if (txt.trim().length() > 0) {
                    Toast toast = null;
                    if (txt.trim().length() < 4) {
                        toast = Toast.makeText(context, "Number must be at least 4 digits",
                                Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        // Only a new number closes the dialog; a too-short or duplicate entry
                        // keeps it open and shows a toast.
                        if (!containsNumber(txt)) {
                            dialog.cancel();
                            if (listener != null) {
                                final CallNumber number = new CallNumber(txt);
                                listener.onAction(numbers, number, "add");
                            }
                        } else {
                            toast = Toast.makeText(context, txt + " already exists",
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }
            }
        });

        dialog.setTitle(isEdit ? "Edit number" : "Add a number");
        dialog.show();
        // The Handler binds to the calling thread's Looper, so this must run on the UI thread.
        // After 200 ms it focuses the field and sends a synthetic touch down and up at (0, 0), as
        // if the user tapped it.
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                final EditText txt = dialogView.findViewById(R.id.numtxt_input);
                txt.requestFocus();
                txt.requestFocusFromTouch();
                txt.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                txt.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);
    }

    @Override
    public int getCount() {
        return numbers.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        NumberViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.number_item, null);
                holder = new NumberViewHolder();
                holder.label = convertView.findViewById(R.id.number_text);
                convertView.setTag(holder);
            }
        } else {
            holder = (NumberViewHolder) convertView.getTag();
        }
        // Without an inflater no row can be built, so null is returned.
        if (holder == null) {
            return null;
        }

        final CallNumber number = numbers.get(position);
        if (number != null) {
            String txtToShow;
            if (StringUtils.isNotBlank(number.getName())) {
                txtToShow = number.getName() + " " + number.getNumber();
            } else {
                txtToShow = number.getNumber();
            }
            holder.label.setText(txtToShow);
        }

        // The listener is replaced on every bind, so a recycled row reports the number at its
        // current position.
        ImageView deleteImg = convertView.findViewById(R.id.delete_icon);
        deleteImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAction(numbers, number, "del");
                }
            }
        });
        return convertView;
    }

    /**
     * Caches the label view in the row's tag.
     */
    private static final class NumberViewHolder {
        TextView label;
    }
}
