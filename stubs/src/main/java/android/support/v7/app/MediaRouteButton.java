// Stand-in for mediarouter-v7's MediaRouteButton (not served): clicking it plays the route
// chooser by picking the stand-in Cast receiver, which starts (or resumes) a session.
package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.cast.framework.CastContext;

public class MediaRouteButton extends View {

    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Connects at once, whereas the real button opens a route chooser dialog.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        CastContext.getSharedInstance(getContext()).getSessionManager().connectReceiver();
        return true;
    }
}
