/*
 * Robolectric tests of the Knox container manager, of forwarding a container broadcast to the
 * message bus, and of the container pending-action fragment in MainActivity. Each test calls start
 * with a Knox version, or null for none, before the application is first created, so the injector
 * is built for that device. tearDown clears the version so the next test chooses its own.
 */
package net.quaritor.mobicontrol.knox.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.common.collect.Sets;
import com.google.inject.Injector;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.messagebus.IntentAction;
import net.quaritor.mobicontrol.messagebus.IntentFilterSpec;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.ReceiverRegistration;
import net.quaritor.mobicontrol.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class KnoxContainerTest {
    /**
     * The pending-action id that MainActivity maps to KnoxContainerPendingActionFragment.
     */
    private static final String ACTION = "net.quaritor.mobicontrol.knox.container.OPEN_CONTAINER_CREATION_DIALOG";

    @After
    public void tearDown() {
        EnterpriseKnoxManager.setDeviceVersion(null);
    }

    @Test
    public void containersAreCreatedOwnedAndRemoved() {
        final KnoxContainerManager manager = start("2.4").getInstance(KnoxContainerManager.class);
        // Snapshotting the ids first lets the set difference isolate the one container this
        // request created, even if others already exist.
        final Set<Integer> before = manager.getOwnedContainerIds();
        assertTrue(manager.requestContainerCreation());
        final Set<Integer> created = Sets.difference(manager.getOwnedContainerIds(), before);
        assertEquals(1, created.size());
        final int id = created.iterator().next();
        assertTrue(manager.isContainerExistsAndOwnerIsValid(id));
        // For a live id this returns without throwing; the contrast is the removed id below.
        manager.getEnterpriseContainerManager(id);

        assertTrue(manager.requestContainerDeletion(new KnoxContainer(id)));
        assertFalse(manager.isContainerExistsAndOwnerIsValid(id));
        // Deleting a container that is already gone returns false.
        assertFalse(manager.requestContainerDeletion(new KnoxContainer(id)));
        try {
            manager.getEnterpriseContainerManager(id);
            fail();
        } catch (IllegalArgumentException expected) {
            // a removed container gets no manager
        }
    }

    @Test
    public void containerBroadcastReachesTheBusWithItsExtras() {
        final Recorder recorder = new Recorder();
        start("2.4").getInstance(MessageBus.class).register(recorder);
        // Sent under the raw Knox action, while Recorder listens for the app's CONTAINER_UNLOCKED
        // action, so one recorded message shows the broadcast was translated onto the bus with its
        // extra.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("enterprise.container.unlocked").putExtra("containerid", 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recorder.messages.size());
        // The default of -1 makes a missing extra fail instead of passing as 0.
        assertEquals(5, recorder.messages.get(0).getExtras().getInt("containerid", -1));
    }

    @Test
    public void pendingActionOfItsIdShowsTheContainerFragment() {
        start("2.2");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.showPendingActionFragment(ACTION));
        assertTrue(activity.getFragmentManager().findFragmentByTag(ACTION) instanceof KnoxContainerPendingActionFragment);
        // An action with no bound fragment is not shown.
        assertFalse(activity.showPendingActionFragment("net.quaritor.mobicontrol.OTHER"));
    }

    @Test
    public void samsungDeviceWithoutKnoxHasNoContainerFeature() {
        // A null version simulates a Samsung device without Knox, where the container action is
        // not handled.
        start(null);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.showPendingActionFragment(ACTION));
    }

    /**
     * The manufacturer and version must be set before getApplication, because that call creates
     * the lazily loaded application and its injector.
     */
    private static Injector start(final String knoxVersion) {
        ShadowBuild.setManufacturer("samsung");
        EnterpriseKnoxManager.setDeviceVersion(knoxVersion);
        RuntimeEnvironment.getApplication();
        return BaseApplication.getInjector();
    }

    /**
     * ReceiverRegistration and IntentFilterSpec let MessageBus.register bind receive to the
     * CONTAINER_UNLOCKED action.
     */
    @ReceiverRegistration
    public static class Recorder {
        private final List<Message2> messages = new ArrayList<>();

        @IntentFilterSpec(@IntentAction("net.quaritor.mobicontrol.knox.container.CONTAINER_UNLOCKED"))
        void receive(final Message2 message) {
            messages.add(message);
        }
    }
}
