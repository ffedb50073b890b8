/*
 * A smoke test that does not use the shared base class. It checks that Robolectric's application
 * is BaneDkApplication and that it registered a RuleRepository with the ServiceLocator. It then
 * builds MainActivity through setup() and checks the toolbar title and the grid fragment with its
 * document list.
 */
package dk.ixlaren.banedanmark.sikkerhed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.rules.RuleRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import services.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void applicationRegistersRepositoryAndMainActivityShowsTheGrid() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaneDkApplication);
        assertTrue(ServiceLocator.Companion.getInstance().getServices().get(RuleRepository.class) instanceof RuleRepository);

        // setup() runs the activity through creation up to resume and visibility.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Toolbar toolbar = activity.findViewById(R.id.toolbar_top);
            assertEquals(activity.getString(R.string.app_name), toolbar.getTitle());
            Fragment grid = activity.getSupportFragmentManager().findFragmentByTag("GridFragment");
            assertTrue(grid instanceof DocumentsFragment);
            assertNotNull(grid.getView().findViewById(R.id.document_list));
        }
    }
}
