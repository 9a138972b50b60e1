// Stand-in for the Qt host's Java side (Qt's QtActivity). The real one loads the Qt libraries and
// shows the Qt surface; here the window gets a plain content view, so that what KuendeActivity
// attaches to it has a view.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class QtActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
