/*
 * Reads the bundled asset kfmt.dat line by line when constructed and indexes each line under the
 * text before its first colon, so callers can look up a whole line by its key. If opening or
 * reading the asset throws an IOException, entries is set to null, so users of the store must
 * handle its absence.
 */
package com.cm.base.infoc.base;

import android.content.Context;
import android.text.TextUtils;

import com.cm.base.infoc.model.CacheEntry;
import com.cm.base.infoc.util.InfocLog;
import com.cm.base.infoc.util.KeyedStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 解析kfmt.dat里的key和value排列规则
 */

public final class KfmtLoader {

    /**
     * Key to entry map, filled by parseLines; null after a read failure.
     */
    KeyedStore<String, CacheEntry> entries;

    public KfmtLoader(Context context) {
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = context.getAssets().open("kfmt.dat");
            reader = new BufferedReader(new InputStreamReader(is));
            parseLines(reader);
        } catch (IOException e) {
            entries = null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                InfocLog.log(e);
            }
        }
    }

    private void parseLines(BufferedReader reader) throws IOException {
        entries = new KeyedStore<>();
        String line;
        while ((line = reader.readLine()) != null) {
            // Blank lines and lines without a colon get a warning and are skipped, not stored.
            if (TextUtils.isEmpty(line) || !line.contains(":")) {
                InfocLog.logWarning("kfmt.dat 文件可能被篡改，请检查");
                continue;
            }
            // Only the first colon splits, so "a:b:c" gets key "a" while the entry keeps the whole
            // line.
            String k = line.substring(0, line.indexOf(":"));
            CacheEntry ce = new CacheEntry();
            ce.key = k;
            ce.line = line;
            entries.put(k, ce);
        }
    }
}
