/*
 * Robolectric tests for database row counting, date formatting, package lookup and reflection
 * helpers. Each runs against data the test sets up: an in-memory table, UTC as the default time
 * zone, the test app's own package and a private nested class.
 */
package com.tencent.component.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import com.tencent.tcr.utils.ReflectUtils;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void databaseUtilsCountsRows() {
        // A null path gives an in-memory database, so nothing is written to disk.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table t (a integer)");
        for (int i = 0; i < 5; i++) {
            // i % 2 inserts 0, 1, 0, 1, 0: five rows in all, three of them with a equal to 0.
            db.execSQL("insert into t (a) values (?)", new Object[]{i % 2});
        }
        assertEquals(5, DatabaseUtils.queryNumEntries(db, "t", null));
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "t", "a=?", new String[]{"0"}));
        db.close();
    }

    @Test
    public void dateUtilsFormats() {
        // Sets the JVM-wide default zone so the expected strings hold on any host.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // 86400001 ms is one day plus one millisecond after the epoch, hence the second of January
        // at 00:00:00.001.
        assertEquals("1970-01-02 00:00:00.001", DateUtils.getDate(86400001L));
        assertEquals("19700101", DateUtils.getDate("yyyyMMdd", 0));
    }

    @Test
    public void packageUtilsOnTheAppsOwnPackage() {
        assertTrue(PackageUtils.isPackageInstalled(app, app.getPackageName()));
        assertFalse(PackageUtils.isPackageInstalled(app, "no.such.pkg"));
        // An empty package name must also report not installed.
        assertFalse(PackageUtils.isPackageInstalled(app, ""));
        assertEquals(app.getPackageName(), PackageUtils.getPackageInfo(app).packageName);
        assertNull(PackageUtils.getPackageInfo(app, "no.such.pkg"));
    }

    /**
     * Has only private members, which the DECLARED scope must reach and the PUBLIC scope must not.
     */
    static class Target {
        private String secret = "s";

        private int twice(Integer x) {
            return 2 * x;
        }
    }

    @Test
    public void reflectUtilsReadsWritesAndInvokes() {
        Target t = new Target();
        int declared = ReflectUtils.Scope.DECLARED;
        assertEquals("s", ReflectUtils.getFieldValue(Target.class, "secret", t, declared));
        // setFieldValue takes the class by name, while getFieldValue takes the Class object; both
        // use the same scope flag.
        assertTrue(ReflectUtils.setFieldValue(Target.class.getName(), "secret", t, "x", declared));
        assertEquals("x", t.secret);
        // The boxed Integer 3 matches the Integer parameter, and the returned object must equal
        // Integer 6.
        assertEquals(6, ReflectUtils.invokeMethod(Target.class, "twice", t, new Object[]{3}, declared));
        // An unknown method name yields null rather than an exception.
        assertNull(ReflectUtils.invokeMethod(Target.class, "missing", t, new Object[]{3}, declared));
        // The PUBLIC scope does not find the private field, so getField returns null.
        assertNull(ReflectUtils.getField(Target.class, "secret", ReflectUtils.Scope.PUBLIC));
    }
}
