package epic.mychart.android.library.messages;

import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;

/**
 * The shared-element transition between a message in the list and its details: the element moves
 * and resizes to its place in the other screen.
 */
class MessageDetailsTransition extends TransitionSet {

    MessageDetailsTransition() {
        // Bounds, transform and image-matrix changes run at once, so the element moves, scales and
        // rescales its image in step.
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds());
        addTransition(new ChangeTransform());
        addTransition(new ChangeImageTransform());
    }
}
