/*
 * Shows debug rows as text, keeping them in a LinkedHashMap and rebuilding the whole text on every
 * putEntry. Rows appear in first-put order, except that keys flagged for refresh are moved to the
 * end before each rebuild. The value-only and refresh flags live in two sets that are only ever
 * added to, never removed from.
 */
package com.tencent.tcr.sdk.plugin.debug;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DebugInfoView extends BaseDebugTextView {
    private final Map<String, String> values;
    private final Set<String> valueOnlyKeys;
    private final Set<String> refreshKeys;

    public DebugInfoView(Context context) {
        this(context, null);
    }

    public DebugInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DebugInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        values = new LinkedHashMap<>();
        valueOnlyKeys = new HashSet<>();
        refreshKeys = new HashSet<>();
    }

    private void updateText() {
        // Re-insert refresh keys so they move to the end of the insertion order
        for (String refreshKey : refreshKeys) {
            // A key flagged earlier but not put since clear() has no row to move.
            if (!values.containsKey(refreshKey)) {
                continue;
            }
            String v = values.get(refreshKey);
            values.remove(refreshKey);
            values.put(refreshKey, v);
        }

        StringBuilder sb = new StringBuilder();
        String separator;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            if (valueOnlyKeys.contains(key)) {
                sb.append(entry.getValue());
                separator = "\n";
            } else {
                sb.append(key).append(": ").append(entry.getValue());
                // Labelled rows end with a space before the newline, e.g. putEntry("fps", "60")
                // adds "fps: 60 \n".
                separator = " \n";
            }
            sb.append(separator);
        }

        setText(sb);
    }

    public void putEntry(String key, String value) {
        putEntry(key, value, false, true);
    }

    public void putEntry(String key, String value, boolean valueOnly, boolean refresh) {
        values.put(key, value);
        if (valueOnly) {
            valueOnlyKeys.add(key);
        }
        if (refresh) {
            refreshKeys.add(key);
        }
        updateText();
    }

    /**
     * Only the rows and the text are emptied; a flagged key that is put again later keeps its old
     * flags.
     */
    public void clear() {
        values.clear();
        setText("");
    }

}
