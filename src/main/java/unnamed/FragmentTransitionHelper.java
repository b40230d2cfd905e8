/*
 * Lets fragment transition code handle transition objects typed only as Object. Subclasses
 * implement the abstract operations for one transition type, and canHandle tells whether a given
 * object belongs to them. The concrete methods walk view trees to collect targets, map transition
 * names and measure screen bounds. They also hand outgoing shared-element names to the incoming
 * views until the next pre-draw pass. runWhenReady runs its runnable at once unless a subclass
 * overrides it.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.collection.ArrayMap;
import androidx.core.os.CancellationSignal;
import androidx.core.view.OneShotPreDrawListener;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("UnknownNullness")
public abstract class FragmentTransitionHelper {
    public abstract void addTarget(Object transition, View view);

    public abstract void addTargets(Object transition, ArrayList<View> views);

    public abstract void beginDelayedTransition(ViewGroup sceneRoot, Object transition);

    public abstract boolean canHandle(Object transition);

    /**
     * Breadth-first walk that appends start and all its descendants after the existing entries,
     * using the list itself as the queue. Duplicates are checked only against entries before
     * listStart, and if start is already among them nothing is added. Example: list [A] with start
     * B, whose children are C and D, gives [A, B, C, D], and then the children of C and D follow.
     */
    public static void addDescendants(List<View> views, View start) {
        final int listStart = views.size();
        if (containsViewBefore(views, start, listStart)) {
            return; // This view has already been added
        }
        views.add(start);
        for (int i = listStart; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = ((ViewGroup) view);
                int childCount = viewGroup.getChildCount();
                for (int childIndex = 0; childIndex < childCount; childIndex++) {
                    View child = viewGroup.getChildAt(childIndex);
                    if (!containsViewBefore(views, child, listStart)) {
                        views.add(child);
                    }
                }
            }
        }
    }

    public static boolean containsViewBefore(List<View> views, View start, int beforeIndex) {
        // Compares by identity, not equals, and scans only indices below beforeIndex.
        for (int i = 0; i < beforeIndex; i++) {
            if (views.get(i) == start) {
                return true;
            }
        }
        return false;
    }

    public abstract Object cloneTransition(Object transition);

    /**
     * Recurses only into visible views, so a hidden or gone subtree contributes nothing. A
     * ViewGroup marked as a transition group is added whole instead of its children. A visible
     * ViewGroup that is not one adds only its descendants, never itself.
     */
    public void addVisibleViews(ArrayList<View> views, View view) {
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) view;
                if (container.isTransitionGroup()) {
                    views.add(container);
                } else {
                    final int count = container.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View child = container.getChildAt(i);
                        addVisibleViews(views, child);
                    }
                }
            } else {
                // Should only be the Views to be transitioning
                views.add(view);
            }
        }
    }

    public void mapTransitionNames(Map<String, View> namedViews, View view) {
        // Skips an invisible view's own name and all its descendants. When two views share a name,
        // the one met later in depth-first order replaces the earlier one.
        if (view.getVisibility() == View.VISIBLE) {
            String transitionName = view.getTransitionName();
            if (transitionName != null) {
                namedViews.put(transitionName, view);
            }

            if (view instanceof ViewGroup) {
                ViewGroup child = (ViewGroup) view;
                final int count = child.getChildCount();
                for (int i = 0; i < count; i++) {
                    mapTransitionNames(namedViews, child.getChildAt(i));
                }
            }
        }
    }

    public void getBoundsOnScreen(View view, Rect epicenter) {
        // A detached view leaves epicenter unchanged.
        if (!view.isAttachedToWindow()) {
            return;
        }
        RectF epicenterF = new RectF();
        // Set all values to the size of the view
        epicenterF.set(0, 0, view.getWidth(), view.getHeight());
        // Apply the view's matrix and offset by its position in its parent
        view.getMatrix().mapRect(epicenterF);
        epicenterF.offset(view.getLeft(), view.getTop());
        ViewParent parent = view.getParent();
        // Worked example with identity matrices: a 100 by 50 view at left 10, top 20 maps to
        // 10,20,110,70. A root parent at 0,0 scrolled down by 30 moves it to 10,-10,110,40. With
        // the root located at 0,100 on screen, the result is 10,90,110,140.
        while (parent instanceof View) {
            View parentView = (View) parent;
            // Offset each parent by the reverse of the scroll amount
            epicenterF.offset(-parentView.getScrollX(), -parentView.getScrollY());
            // Map it to that parent
            parentView.getMatrix().mapRect(epicenterF);
            // Then offset the rectangle by the location of that parent
            epicenterF.offset(parentView.getLeft(), parentView.getTop());
            // Then continue to the next parent.
            parent = parentView.getParent();
        }
        int[] loc = new int[2];
        // Locate the root view on screen
        view.getRootView().getLocationOnScreen(loc);
        // Add the location of the root view on screen
        epicenterF.offset(loc[0], loc[1]);
        // Set the epicenter to match the result.
        epicenter.set(Math.round(epicenterF.left), Math.round(epicenterF.top),
                Math.round(epicenterF.right), Math.round(epicenterF.bottom));
    }

    public abstract Object mergeTransitionsTogether(Object transition1, Object transition2,
            Object transition3);
    public abstract Object mergeTransitionsInSequence(Object exitTransition, Object enterTransition,
            Object sharedElementTransition);

    /**
     * Returns the names in list order, null entries included, so a caller can restore them by
     * index after they are cleared here.
     */
    public ArrayList<String> removeTransitionNames(ArrayList<View> views) {
        final ArrayList<String> names = new ArrayList<>();
        final int count = views.size();
        for (int i = 0; i < count; i++) {
            View view = views.get(i);
            names.add(view.getTransitionName());
            view.setTransitionName(null);
        }
        return names;
    }
    public abstract void setEpicenter(Object transition, View view);
    public abstract void replaceTargets(Object transition, ArrayList<View> oldViews,
            ArrayList<View> newViews);

    public abstract void replaceTargetView(Object transition, View toExclude,
            ArrayList<View> replacements);

    public abstract void mergeTransitionsWithTargets(Object nSharedElementTransition,
            Object enterViewTransition, ArrayList<View> enterViews,
            Object exitViewTransition, ArrayList<View> exitViews,
            Object sharedElementTransition,
            ArrayList<View> sharedViews);

    public abstract void setEpicenterRect(Object transition, Rect epicenter);
    public abstract void excludeTarget(Object transition, View view);

    /**
     * The default ignores the fragment, transition and signal, and runs the runnable synchronously
     * on the calling thread.
     */
    public void runWhenReady(Fragment inFragment, Object transitionObj,
            CancellationSignal settingsData, Runnable runnable) {
        // Do nothing but run the runnable() in the default case
        runnable.run();
    }

    /**
     * Moves each outgoing element's transition name to the incoming element whose name in inNames
     * equals its override in nameOverrides, and clears the outgoing name. The lists are indexed in
     * parallel up to the size of inSharedElements. nameOverrides must be an ArrayMap because of
     * the cast.
     */
    public void setSharedElementNames(View sceneRoot, final ArrayList<View> outSharedElements,
            final ArrayList<View> inSharedElements, final ArrayList<String> inNames,
            final Map<String, String> nameOverrides) {
        // Both outSharedElements and inNames need at least as many entries as inSharedElements.
        // Example: an outgoing view named "hero" with the override "hero" to "photo" gives its
        // name to the incoming view whose inNames entry is "photo".
        final int count = inSharedElements.size();
        final ArrayList<String> originalNames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            final View view = outSharedElements.get(i);
            String name = view.getTransitionName();
            originalNames.add(name);
            if (name != null) {
                view.setTransitionName(null);
                String inName = (String) ((ArrayMap) nameOverrides).getOrDefault(name, null);
                for (int j = 0; j < count; j++) {
                    if (inName.equals(inNames.get(j))) {
                        inSharedElements.get(j).setTransitionName(name);
                        break;
                    }
                }
            }
        }
        // After the next pre-draw pass, each incoming view gets its inNames entry back and each
        // outgoing view its original name. The swapped names therefore hold only until that pass.
        OneShotPreDrawListener.add(sceneRoot, new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < count; i++) {
                    View view = inSharedElements.get(i);
                    String name = inNames.get(i);
                    view.setTransitionName(name);
                    view = outSharedElements.get(i);
                    name = originalNames.get(i);
                    view.setTransitionName(name);
                }
            }
        });
    }

    public static boolean isNullOrEmpty(List list) {
        return list == null || list.isEmpty();
    }

    public abstract void bindTargets(Object transitionObj, View epicenterView, ArrayList<View> contentViews);

    public abstract void setTargetsForSwap(Object swap, ArrayList<View> inViews, ArrayList<View> outViews);

    public abstract Object wrapTransition(Object transitionObj);
}
