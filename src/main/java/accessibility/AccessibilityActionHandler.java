package accessibility;

import android.os.Bundle;

/**
 * Receives the action of an {@link AccessibilitySpan} when the span is clicked. The bundle holds
 * the span's id under "ACCESSIBILITY_CLICKABLE_SPAN_ID".
 */
public interface AccessibilityActionHandler {
    boolean performAction(int action, Bundle arguments);
}
