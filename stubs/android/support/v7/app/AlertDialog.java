// Stand-in for the Android support library's AlertDialog (not served here): its Builder is the
// framework's AlertDialog.Builder, so the dialog shown is a framework AlertDialog.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {

    private AlertDialog() {
    }

    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
