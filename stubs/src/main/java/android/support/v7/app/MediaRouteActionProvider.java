// Stand-in for mediarouter-v7's MediaRouteActionProvider (not served): its action view is the
// stand-in MediaRouteButton.
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

public class MediaRouteActionProvider extends ActionProvider {
    MediaRouteSelector selector;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    public View onCreateActionView() {
        // The stored selector is never applied to this button, unlike the library's provider.
        return new MediaRouteButton(getContext());
    }
}
