/*
 * Forwards a tap on a text span as an accessibility action: onClick puts the span id into a new
 * Bundle under a fixed key and passes it, with the stored action code, to the handler.
 */
package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilitySpan extends ClickableSpan {
    private final int spanId;
    private final AccessibilityActionHandler handler;
    private final int action;

    public AccessibilitySpan(int spanId, AccessibilityActionHandler handler, int action) {
        this.spanId = spanId;
        this.handler = handler;
        this.action = action;
    }

    @Override
    public void onClick(View widget) {
        Bundle bundle = new Bundle();
        bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        handler.performAction(action, bundle);
    }
}
