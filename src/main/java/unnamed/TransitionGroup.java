/*
 * Groups child transitions into one transition that runs them all at once or one after another.
 * Settings made on the group (start delay, interpolator, path motion, propagation, epicenter
 * callback and targets) are pushed to each current child. changeFlags records which of these were
 * set, so addTransition can copy them onto children added later. Value capture, pausing and
 * resuming are forwarded to the children, and createAnimators adds the group duration to them
 * before they build animators. runAnimators attaches a shared ChildStateListener that turns the
 * first child start into the group start and the last child end into the group end, using started
 * and pendingChildCount as per-run state.
 */
package unnamed;

import android.animation.TimeInterpolator;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class TransitionGroup extends Transition {
    /**
     * Children in insertion order, which is also the run order when playTogether is false.
     */
    public ArrayList<Transition> children;
    /**
     * Children not yet ended in the current run. runAnimators resets it to the child count and
     * ChildStateListener counts it down.
     */
    public int pendingChildCount;
    /**
     * True for ordering 0 and false for ordering 1, as set by setOrdering.
     */
    public boolean playTogether;
    // Bits: 1 interpolator, 2 path motion, 4 propagation, 8 epicenter callback
    public int changeFlags;
    /**
     * Set by the first child start of a run, so the group start is reported once. Cleared when the
     * last child ends.
     */
    public boolean started;
    private PathMotion pathMotion;

    // Reports the group's start on the first child start and its end after the last child ends
    public static class ChildStateListener extends EmptyTransitionListener {
        public TransitionGroup owner;

        public ChildStateListener(TransitionGroup owner) {
            this.owner = owner;
        }

        @Override
        public void onTransitionStart(Transition transition) {
            if (!this.owner.started) {
                this.owner.notifyListenersStart();
                this.owner.started = true;
            }
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            TransitionGroup transitionSet = this.owner;
            // Every child end counts down, whatever the ordering, so with three children the group
            // end fires on the third call. The listener then detaches from that child, so the next
            // run can add it again without duplicates.
            transitionSet.pendingChildCount--;
            if (this.owner.pendingChildCount == 0) {
                transitionSet.started = false;
                this.owner.notifyListenersEnd();
            }
            transition.removeListener(this);
        }
    }

    public TransitionGroup() {
        this.children = new ArrayList();
        this.playTogether = true;
        this.started = false;
        this.changeFlags = 0;
    }

    @Override
    public Transition setStartDelay(long startDelay) {
        // Delegates so that the delay is stored on the group and also pushed to the children.
        return setChildrenStartDelay(startDelay);
    }

    @Override
    public void setEpicenterCallback(EpicenterCallback epicenterCallback) {
        this.epicenterCallback = epicenterCallback;
        this.changeFlags |= 8;
        int numTransitions = this.children.size();
        for (int i = 0; i < numTransitions; i++) {
            this.children.get(i).setEpicenterCallback(epicenterCallback);
        }
    }

    @Override
    public Transition setInterpolator(TimeInterpolator interpolator) {
        return setChildrenInterpolator(interpolator);
    }

    @Override
    public void setPropagation(PathFactory pathFactory) {
        // A null factory gives the group the default factory, while the children are passed the
        // original null.
        if (pathFactory == null) {
            this.propagation = Transition.DEFAULT_PATH_FACTORY;
        } else {
            this.propagation = pathFactory;
        }
        this.changeFlags |= 4;
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); i++) {
                this.children.get(i).setPropagation(pathFactory);
            }
        }
    }

    @Override
    public void setPathMotion(PathMotion pathMotion) {
        this.pathMotion = pathMotion;
        this.changeFlags |= 2;
        int numTransitions = this.children.size();
        for (int i = 0; i < numTransitions; i++) {
            this.children.get(i).setPathMotion(pathMotion);
        }
    }

    @Override
    public Transition setDuration(long duration) {
        // Only stored here; it reaches the children in createAnimators.
        this.duration = duration;
        return this;
    }

    @Override
    public String describeTree(String indent) {
        // The group's own text comes first, then each child's tree on a new line with two more
        // spaces of indent, so nesting shows as depth.
        String childText = super.describeTree(indent);
        for (int i = 0; i < this.children.size(); i++) {
            childText = LayoutUtils.appendText(childText, "\n").append(this.children.get(i).describeTree(indent + "  ")).toString();
        }
        return childText;
    }

    public TransitionGroup addTransition(Transition transition) {
        this.children.add(transition);
        transition.parent = this;
        // Apply settings already made on the group to the new child
        if (this.startDelay >= 0) {
            transition.setStartDelay(this.startDelay);
        }
        if ((this.changeFlags & 1) != 0) {
            transition.setInterpolator(this.interpolator);
        }
        if ((this.changeFlags & 2) != 0) {
            transition.setPathMotion(this.pathMotion);
        }
        if ((this.changeFlags & 4) != 0) {
            transition.setPropagation(this.propagation);
        }
        if ((this.changeFlags & 8) != 0) {
            transition.setEpicenterCallback(this.epicenterCallback);
        }
        return this;
    }

    public Transition getTransitionAt(int index) {
        // Out-of-range indices return null instead of throwing.
        if (index < 0 || index >= this.children.size()) {
            return null;
        }
        return this.children.get(index);
    }

    public TransitionGroup setChildrenStartDelay(long startDelay) {
        this.startDelay = startDelay;
        // The group keeps any value, but only non-negative delays reach the children.
        if (this.startDelay >= 0 && this.children != null) {
            int numTransitions = this.children.size();
            for (int i = 0; i < numTransitions; i++) {
                this.children.get(i).setStartDelay(startDelay);
            }
        }
        return this;
    }

    public TransitionGroup setChildrenInterpolator(TimeInterpolator interpolator) {
        this.changeFlags |= 1;
        if (this.children != null) {
            int numTransitions = this.children.size();
            for (int i = 0; i < numTransitions; i++) {
                this.children.get(i).setInterpolator(interpolator);
            }
        }
        this.interpolator = interpolator;
        return this;
    }

    public TransitionGroup setOrdering(int ordering) {
        // Any value other than 0 or 1 throws before the ordering is changed.
        switch (ordering) {
            case 0:
                this.playTogether = true;
                break;
            case 1:
                this.playTogether = false;
                break;
            default:
                throw new AndroidRuntimeException(LayoutUtils.formatMessage("Invalid parameter for TransitionSet ordering: ", ordering));
        }
        return this;
    }

    @Override
    public Transition addListener(TransitionListener listener) {
        super.addListener(listener);
        return this;
    }

    @Override
    public Transition addTarget(View target) {
        // The target is added to each child as well as to the group's own list; removeTarget
        // undoes both.
        for (int i = 0; i < this.children.size(); i++) {
            this.children.get(i).addTarget(target);
        }
        this.targets.add(target);
        return this;
    }

    @Override
    public void start() {
        super.start();
        int numTransitions = this.children.size();
        for (int i = 0; i < numTransitions; i++) {
            this.children.get(i).start();
        }
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        // The view must be accepted by the group first. Each child that also accepts it writes
        // into the shared TransitionValues and is recorded in targetedTransitions.
        if (isValidTarget(transitionValues.view)) {
            for (Transition child : this.children) {
                if (child.isValidTarget(transitionValues.view)) {
                    child.captureStartValues(transitionValues);
                    transitionValues.targetedTransitions.add(child);
                }
            }
        }
    }

    @Override
    public void prepareTargetState(TransitionValues transitionValues) {
        int numTransitions = this.children.size();
        for (int i = 0; i < numTransitions; i++) {
            this.children.get(i).prepareTargetState(transitionValues);
        }
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        if (isValidTarget(transitionValues.view)) {
            for (Transition child : this.children) {
                if (child.isValidTarget(transitionValues.view)) {
                    child.captureEndValues(transitionValues);
                    transitionValues.targetedTransitions.add(child);
                }
            }
        }
    }

    @Override
    public Transition clone() {
        TransitionGroup clone = (TransitionGroup) super.clone();
        // Children are cloned one by one and re-parented to the clone, so the copy does not share
        // child objects with the original.
        clone.children = new ArrayList();
        int numTransitions = this.children.size();
        for (int i = 0; i < numTransitions; i++) {
            Transition addTransition = this.children.get(i).clone();
            clone.children.add(addTransition);
            addTransition.parent = clone;
        }
        return clone;
    }

    @Override
    public void createAnimators(ViewGroup sceneRoot, ViewStateStore startValues, ViewStateStore endValues, ArrayList<TransitionValues> arrayList, ArrayList<TransitionValues> endValuesList) {
        long duration = this.duration;
        int numTransitions = this.children.size();
        for (int i = 0; i < numTransitions; i++) {
            Transition child = this.children.get(i);
            // A positive group duration is added to every child when playing together, but only to
            // the first child when sequential. Example: a group of 300 with a child of 200 gives
            // 500, and a child of 0 or less gets 300.
            if (duration > 0 && (this.playTogether || i == 0)) {
                long childDuration = child.duration;
                if (childDuration > 0) {
                    child.setDuration(childDuration + duration);
                } else {
                    child.setDuration(duration);
                }
            }
            child.createAnimators(sceneRoot, startValues, endValues, arrayList, endValuesList);
        }
    }

    @Override
    public void pauseTarget(View target) {
        super.pauseTarget(target);
        int numTransitions = this.children.size();
        for (int i = 0; i < numTransitions; i++) {
            this.children.get(i).pauseTarget(target);
        }
    }

    @Override
    public Transition removeListener(TransitionListener listener) {
        super.removeListener(listener);
        return this;
    }

    @Override
    public Transition removeTarget(View target) {
        for (int i = 0; i < this.children.size(); i++) {
            this.children.get(i).removeTarget(target);
        }
        this.targets.remove(target);
        return this;
    }

    @Override
    public void resumeTarget(View target) {
        super.resumeTarget(target);
        int numTransitions = this.children.size();
        for (int i = 0; i < numTransitions; i++) {
            this.children.get(i).resumeTarget(target);
        }
    }

    @Override
    public void runAnimators() {
        // An empty group still reports start and end at once, so its listeners get both calls.
        if (this.children.isEmpty()) {
            notifyListenersStart();
            notifyListenersEnd();
            return;
        }
        // One listener instance is shared by all children. The count is set after the listeners
        // are attached and before any child runs.
        ChildStateListener listener = new ChildStateListener(this);
        for (Transition child : this.children) {
            child.addListener(listener);
        }
        this.pendingChildCount = this.children.size();
        if (this.playTogether) {
            for (Transition child2 : this.children) {
                child2.runAnimators();
            }
            return;
        }
        // Sequential ordering: each child starts when the previous one ends
        for (int i = 1; i < this.children.size(); i++) {
            // Child i-1 gets a one-shot listener that runs child i, and the listener removes
            // itself after it fires.
            final Transition nextTransition = this.children.get(i - 1);
            final Transition followingTransition = this.children.get(i);
            nextTransition.addListener(new EmptyTransitionListener() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    followingTransition.runAnimators();
                    transition.removeListener(this);
                }
            });
        }
        Transition firstTransition = this.children.get(0);
        // Running only the first child sets off the chain built above.
        if (firstTransition != null) {
            firstTransition.runAnimators();
        }
    }
}
