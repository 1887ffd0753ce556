/*
 * Checks that KfmtLoader reads rules from the app's kfmt.dat asset and that its private line
 * parser keys rules on the first colon and drops malformed lines.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cm.base.infoc.util.InfocLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class KfmtLoaderTest {

    @Test
    public void loadsRulesFromAsset() {
        KfmtLoader loader = new KfmtLoader(RuntimeEnvironment.getApplication());
        // Each rule keeps its whole line, key included.
        assertEquals("active:uuid,ver,channel", loader.entries.get("active").line);
    }

    @Test
    public void skipsMalformedLinesAndKeysOnFirstColon() throws Exception {
        KfmtLoader loader = new KfmtLoader(RuntimeEnvironment.getApplication());
        // parseLines is private, so reflection is the only way to feed it chosen text.
        Method parse = KfmtLoader.class.getDeclaredMethod("parseLines", BufferedReader.class);
        parse.setAccessible(true);
        // "a:b:c" must be stored under key "a", while the empty line and "bad" have no key and are
        // not stored.
        parse.invoke(loader, new BufferedReader(new StringReader("a:b:c\n\nbad\n")));
        assertEquals("a:b:c", loader.entries.get("a").line);
        assertNull(loader.entries.get("bad"));
        // Parsing this input must leave exactly two log entries under the shared tag.
        assertEquals(2, ShadowLog.getLogsForTag(InfocLog.TAG).size());
    }
}
