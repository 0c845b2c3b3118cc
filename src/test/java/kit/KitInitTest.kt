package kit

import androidx.startup.InitializationProvider
import kit.ext.app
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KitInitTest {

    @Test
    fun manifestProviderRunsKitInit() {
        // Android creates the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "kit.test.androidx-startup")
        assertSame(RuntimeEnvironment.getApplication(), app)
    }
}
