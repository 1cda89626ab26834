/*
 * The server's dialogs (SAMP.showDialog): message (style 0), input (1), list (2), password (3),
 * tab list (4) and tab list with headers (5). The dialog layout is added once over the activity's
 * content and stays hidden until show fills it and brings it above the views added after it
 * (the HUD). A button answers through sendDialogResponse with
 * the button (1 first, 0 second), the chosen list row (-1 outside lists) and the typed text, or
 * the chosen row's first column, in windows-1252 as the engine reads it; the dialog then closes.
 * Pausing hides it without losing its content (hideWithoutReset / showWithOldContent).
 * {RRGGBB} colour codes colour the text that follows them.
 */
package com.zalvator.game.ui.dialog;

import android.app.Activity;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvator.game.R;
import com.zalvator.game.ui.HypePlayerMenu;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one dialog at a time: each show overwrites the state of the one before, and answer clears
 * it.
 */
public class DialogManager {
    private static final int STYLE_MSGBOX = 0, STYLE_INPUT = 1, STYLE_LIST = 2, STYLE_PASSWORD = 3,
            STYLE_TABLIST = 4, STYLE_TABLIST_HEADERS = 5;
    /**
     * Matches exactly six hex digits in braces, such as "{FF0000}"; any other text in braces stays
     * as literal text.
     */
    private static final Pattern COLOR = Pattern.compile("\\{([0-9A-Fa-f]{6})\\}");

    public final View mMainLayout;
    public boolean isShow;

    private final TextView caption, text, positiveText, negativeText;
    private final View textLayout, inputLayout, listLayout, header, negative;
    private final TextView[] headerFields = new TextView[4];
    private final EditText input;
    private final Rows rows = new Rows();
    /**
     * dialogId is -1 while no dialog is pending. selected is the index of the chosen list row, or
     * -1 when there is none.
     */
    private int dialogId = -1, dialogStyle, selected = -1;

    public DialogManager(Activity activity) {
        // It is inflated with no parent; its size comes from the match-parent params given to
        // addContentView at the end of the constructor.
        mMainLayout = LayoutInflater.from(activity).inflate(R.layout.dialog, null);
        caption = mMainLayout.findViewById(R.id.dialog_caption);
        text = mMainLayout.findViewById(R.id.dialog_text);
        textLayout = mMainLayout.findViewById(R.id.dialog_text_layout);
        inputLayout = mMainLayout.findViewById(R.id.dialog_input_layout);
        input = mMainLayout.findViewById(R.id.dialog_input);
        listLayout = mMainLayout.findViewById(R.id.dialog_list_layout);
        header = mMainLayout.findViewById(R.id.dialog_tablist_row);
        int[] ids = {R.id.dialog_field1, R.id.dialog_field2, R.id.dialog_field3, R.id.dialog_field4};
        for (int i = 0; i < 4; i++) headerFields[i] = mMainLayout.findViewById(ids[i]);
        RecyclerView list = mMainLayout.findViewById(R.id.dialog_list_recycler);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(rows);
        positiveText = mMainLayout.findViewById(R.id.button_positive_text);
        negativeText = mMainLayout.findViewById(R.id.button_negative_text);
        negative = mMainLayout.findViewById(R.id.button_negative);
        // The positive button answers with 1 and the negative button with 0, the button value sent
        // to the engine.
        mMainLayout.findViewById(R.id.button_positive).setOnClickListener(v -> answer(1));
        negative.setOnClickListener(v -> answer(0));
        // The backdrop takes the touches so they don't reach the game under the dialog.
        mMainLayout.setClickable(true);
        mMainLayout.setVisibility(View.GONE);
        // Added to the content only once. Because later views sit above it, show calls
        // bringToFront each time it opens.
        activity.addContentView(mMainLayout, new FrameLayout.LayoutParams(-1, -1));
    }

    public void show(int id, int style, String title, String content, String button1, String button2) {
        // When interceptHouse takes the dialog, none of the state below changes and this layout
        // stays as it was.
        if (HypePlayerMenu.interceptHouse(this, id, style, title, content, button1, button2)) return;
        dialogId = id;
        dialogStyle = style;
        // Reset on every show, so a row chosen in an earlier dialog cannot be sent as this
        // dialog's answer.
        selected = -1;
        caption.setText(colored(title, caption));
        positiveText.setText(colored(button1, positiveText));
        negativeText.setText(colored(button2, negativeText));
        // An empty second label hides the negative button, leaving only the positive answer (1).
        negative.setVisibility(button2.isEmpty() ? View.GONE : View.VISIBLE);
        // Styles 2, 4 and 5 show the row list instead of the text, and the input field shows only
        // for styles 1 and 3.
        boolean list = style == STYLE_LIST || style == STYLE_TABLIST || style == STYLE_TABLIST_HEADERS;
        textLayout.setVisibility(list ? View.GONE : View.VISIBLE);
        inputLayout.setVisibility(style == STYLE_INPUT || style == STYLE_PASSWORD ? View.VISIBLE : View.GONE);
        listLayout.setVisibility(list ? View.VISIBLE : View.GONE);
        // The text is cleared and the input type reset on every show, so typed text and password
        // masking don't carry over from the previous dialog.
        input.setText("");
        input.setInputType(style == STYLE_PASSWORD
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        rows.items.clear();
        header.setVisibility(View.GONE);
        if (list) {
            List<String> lines = new ArrayList<>();
            // Blank lines are dropped, so "a\n\nb" makes two rows. Row indices sent back count
            // only the non-empty lines.
            for (String line : content.split("\n")) if (!line.isEmpty()) lines.add(line);
            // In style 5 the first non-empty line becomes the header. It is split on tabs, and
            // only up to four columns show. Removing it makes row 0 the first data line.
            if (style == STYLE_TABLIST_HEADERS && !lines.isEmpty()) {
                String[] cols = lines.remove(0).split("\t");
                header.setVisibility(View.VISIBLE);
                for (int i = 0; i < 4; i++) {
                    headerFields[i].setText(i < cols.length ? colored(cols[i], headerFields[i]) : "");
                    headerFields[i].setVisibility(i < cols.length ? View.VISIBLE : View.GONE);
                }
            }
            // Style 2 keeps each line as one column; the tab-list styles split it on tabs.
            for (String line : lines) rows.items.add(style == STYLE_LIST ? new String[] {line} : line.split("\t"));
            // The first row is preselected, so pressing the positive button without tapping
            // answers with row 0. An empty list keeps -1.
            if (!rows.items.isEmpty()) selected = 0;
        } else {
            text.setText(colored(content, text));
        }
        // This runs for every style, so rows from an earlier list dialog disappear when a text
        // dialog follows.
        rows.notifyDataSetChanged();
        isShow = true;
        mMainLayout.setVisibility(View.VISIBLE);
        mMainLayout.bringToFront();
    }

    /** Pause: the dialog goes out of sight but keeps its content and isShow. */
    public void hideWithoutReset() {
        mMainLayout.setVisibility(View.GONE);
    }

    public void showWithOldContent() {
        if (isShow) mMainLayout.setVisibility(View.VISIBLE);
    }

    private void answer(int button) {
        // After the first answer isShow is false, so further clicks, including a second tap on a
        // list row, send nothing.
        if (!isShow) return;
        // Input styles send the typed text. Other styles send the chosen row's first column with
        // its colour codes removed and trimmed. A message box has no rows, so it sends "".
        String reply = dialogStyle == STYLE_INPUT || dialogStyle == STYLE_PASSWORD
                ? input.getText().toString()
                : selected >= 0 && selected < rows.items.size() ? strip(rows.items.get(selected)[0]).trim() : "";
        // -1 whenever there are no rows: message box, input, password, or a list whose lines were
        // all blank.
        int item = rows.items.isEmpty() ? -1 : selected;
        // The id is copied before the reset, so the response carries the id of the dialog being
        // answered.
        int id = dialogId;
        isShow = false;
        dialogId = -1;
        mMainLayout.setVisibility(View.GONE);
        byte[] bytes;
        // If windows-1252 is not available, the text is encoded with the platform's default
        // charset instead.
        try { bytes = reply.getBytes(Charset.forName("windows-1252")); } catch (Throwable t) { bytes = reply.getBytes(); }
        sendDialogResponse(button, id, item, bytes);
    }

    /** Hands the answer to the engine, which sends it to the server. */
    public native void sendDialogResponse(int button, int id, int listItem, byte[] input);

    private static String strip(String s) {
        return COLOR.matcher(s).replaceAll("");
    }

    /** Text before the first code keeps the view's own colour. */
    private static CharSequence colored(String s, TextView view) {
        // The text is cut at each colour code, and each piece gets a span in the colour current at
        // that point. For example, "a{00FF00}b" gives "a" in the view's colour and "b" in
        // 0xFF00FF00.
        SpannableStringBuilder out = new SpannableStringBuilder();
        Matcher m = COLOR.matcher(s);
        int last = 0, color = view.getCurrentTextColor();
        while (m.find()) {
            append(out, s.substring(last, m.start()), color);
            // Setting the top byte makes the colour fully opaque, because the code carries only
            // RGB.
            color = 0xFF000000 | Integer.parseInt(m.group(1), 16);
            last = m.end();
        }
        append(out, s.substring(last), color);
        return out;
    }

    private static void append(SpannableStringBuilder out, String part, int color) {
        int start = out.length();
        out.append(part);
        // Exclusive bounds keep text appended later from taking on this piece's colour.
        out.setSpan(new ForegroundColorSpan(color), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** List rows (dialog_item); a tap chooses a row, a tap on the chosen row answers with it. */
    private final class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * One String[] of columns per row. show fills it, and answer reads column 0 of the
         * selected row.
         */
        final List<String[]> items = new ArrayList<>();
        private final int[] fields = {R.id.item_field1, R.id.item_field2, R.id.item_field3, R.id.item_field4};

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, so an empty anonymous subclass wraps the inflated row.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_item, parent, false)) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String[] cols = items.get(position);
            // Up to four columns are shown. Fields with no column are blanked and hidden, and
            // columns past the fourth are not shown.
            for (int i = 0; i < 4; i++) {
                TextView field = holder.itemView.findViewById(fields[i]);
                field.setText(i < cols.length ? colored(cols[i], field) : "");
                field.setVisibility(i < cols.length ? View.VISIBLE : View.GONE);
            }
            View bg = holder.itemView.findViewById(R.id.item_bg);
            bg.setSelected(position == selected);
            bg.setOnClickListener(v -> {
                // The position is read at click time rather than taken from the bind, so it
                // matches the row's current place.
                int at = holder.getBindingAdapterPosition();
                // A tap on the row that is already chosen answers with the positive button, as a
                // press on it would.
                if (at == selected) { answer(1); return; }
                int old = selected;
                selected = at;
                // Both rows are rebound so the selected highlight moves from the old row to the
                // new one.
                notifyItemChanged(old);
                notifyItemChanged(at);
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
