/*
 * Checks the per-app proxy screen: launcher apps registered with the package manager are listed by
 * label, taps toggle which packages AppListManager keeps selected, and the selection and the
 * toolbar switch both survive a fresh init. setUp resets shared state and installs four apps
 * before calling AppListManager.init. The tests repeat that reset and init to show values were
 * saved, not only held in memory.
 */
package me.zallefen.go.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import me.zallefen.global.R;
import me.zallefen.go.TestState;
import me.zallefen.go.core.AppListManager;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    @Before
    public void setUp() throws Exception {
        TestState.reset();
        // Four apps go in but only three rows come out: me.zallefen.global, this app's own
        // package, is left off the list.
        install("org.b.mail", "Mail", "org.a.zoo", "Zoo", "me.zallefen.global", "Self", "org.c.books", "Books");
        AppListManager.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Installs launcher apps on the device, given as package name and label pairs.
     */
    public static void install(String... apps) {
        // Arguments come as package and label pairs; an odd count throws on apps[i + 1].
        for (int i = 0; i < apps.length; i += 2) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = apps[i];
            info.activityInfo.name = apps[i] + ".Main";
            info.nonLocalizedLabel = apps[i + 1];
            // Every pair is added under the same MAIN/LAUNCHER intent, so together they form one
            // query result.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        }
    }

    static RecyclerView openList(ActivityController<AppManagerActivity> controller) throws Exception {
        AppManagerActivity activity = controller.setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // The adapter is set only after the app list loads, so this waits up to about 2 seconds,
        // draining the looper each round.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Measuring and laying out a 1080x1920 area makes RecyclerView create its child views,
        // which getChildAt needs.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static String row(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.itemcheck)).getText().toString();
    }

    @Test
    public void listsLauncherAppsByLabelAndKeepsTheSelection() throws Exception {
        RecyclerView list = openList(Robolectric.buildActivity(AppManagerActivity.class));
        // Rows are ordered by label, not by package name: Books, Mail, Zoo.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Books", row(list, 0));
        assertEquals("Mail", row(list, 1));
        assertEquals("Zoo", row(list, 2));

        // Mail is tapped once and ends up selected; Zoo is tapped twice and ends up unselected.
        list.getChildAt(1).performClick();
        list.getChildAt(2).performClick();
        list.getChildAt(2).performClick();
        AppListManager.getInstance().reset();
        assertTrue(AppListManager.getInstance().isSelected("org.b.mail"));
        assertFalse(AppListManager.getInstance().isSelected("org.a.zoo"));

        // After a reset and fresh init, a newly opened list must show the same choices in its
        // switches.
        TestState.reset();
        AppListManager.init(RuntimeEnvironment.getApplication());
        RecyclerView again = openList(Robolectric.buildActivity(AppManagerActivity.class));
        assertTrue(((Switch) again.getChildAt(1).findViewById(R.id.itemcheck)).isChecked());
        assertFalse(((Switch) again.getChildAt(2).findViewById(R.id.itemcheck)).isChecked());
    }

    @Test
    public void toolbarSwitchTurnsPerAppProxyOnAndOff() throws Exception {
        ActivityController<AppManagerActivity> controller = Robolectric.buildActivity(AppManagerActivity.class);
        openList(controller);
        Switch proxy = controller.get().findViewById(R.id.switchAppProxy);
        proxy.setChecked(true);
        // The reset and fresh init before the check show the switch saved proxyEnabled; turning it
        // off is then seen on the current instance.
        TestState.reset();
        AppListManager.init(RuntimeEnvironment.getApplication());
        assertTrue(AppListManager.getInstance().proxyEnabled);
        proxy.setChecked(false);
        assertFalse(AppListManager.getInstance().proxyEnabled);

        // A TestScheduler that is never advanced keeps the io work pending, so this activity's
        // list never loads; the switch must still update proxyEnabled while loading, and reset
        // restores the normal schedulers first.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> new TestScheduler());
        AppManagerActivity loading = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
        RxJavaPlugins.reset();
        ((Switch) loading.findViewById(R.id.switchAppProxy)).setChecked(true);
        assertTrue(AppListManager.getInstance().proxyEnabled);
    }
}
