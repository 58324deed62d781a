/*
 * Checks that GsonUtils.fromJson fills a bean's fields from valid JSON and returns null for
 * malformed text, and returns null for an empty string through the overload with a boolean
 * argument.
 */
package com.tencent.tcr.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GsonUtilsTest {

    static class Bean {
        String name;
        int count;
    }

    @Test
    public void parsesAndGivesNullForBadJson() {
        Bean bean = GsonUtils.fromJson("{\"name\":\"n\",\"count\":3}", Bean.class);
        assertEquals("n", bean.name);
        assertEquals(3, bean.count);
        assertNull(GsonUtils.fromJson("{not json", Bean.class));
        assertNull(GsonUtils.fromJson("", Bean.class, false));
    }
}
