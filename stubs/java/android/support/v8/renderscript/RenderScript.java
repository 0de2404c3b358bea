// Stand-in for the support RenderScript context: the stand-in scripts run in plain Java.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    // No native context to release.
    public void destroy() {
    }
}
