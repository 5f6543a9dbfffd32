// Stand-in for the Android support library's SharedElementCallback (not served here);
// AppCompatActivity forwards the framework's callback to it.
package android.support.v4.app;

import android.view.View;

import java.util.List;
import java.util.Map;

public abstract class SharedElementCallback {

    public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
    }
}
