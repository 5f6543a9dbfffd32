// Stand-in for the Android support library's AppCompatActivity (not served here): a plain
// framework Activity plus the support-typed exit shared-element callback.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.SharedElementCallback;
import android.view.View;

import java.util.List;
import java.util.Map;

public class AppCompatActivity extends Activity {

    public void setExitSharedElementCallback(final SharedElementCallback callback) {
        // Forwards onMapSharedElements only; the library forwards all.
        setExitSharedElementCallback(new android.app.SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                callback.onMapSharedElements(names, sharedElements);
            }
        });
    }
}
