/*
 * Wraps a Compose Composer for the screen code. Each Composer method overridden here goes straight
 * to the delegate, except that startRestartGroup returns this wrapper and endRestartGroup turns a
 * non-null real scope into a RestartScope. Extra methods provide other names and argument orders,
 * such as shouldExecute with flags first, beginReplaceGroup, changedFlag and end. The wrapper
 * holds nothing but the delegate, so all group and slot state lives in the real composer, and
 * starts and ends made through the wrapper must still pair in Compose's order.
 */
package unnamed;

import androidx.compose.runtime.Applier;
import androidx.compose.runtime.CancellationHandle;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.CompositionContext;
import androidx.compose.runtime.CompositionLocal;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.ControlledComposition;
import androidx.compose.runtime.MovableContent;
import androidx.compose.runtime.MovableContentStateReference;
import androidx.compose.runtime.ProvidedValue;
import androidx.compose.runtime.RecomposeScope;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.tooling.CompositionData;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * The composer handed to the Java screens: Compose's own composer by delegation, with the
 * members under the names and argument orders those files call. startRestartGroup returns the wrapper,
 * so that callees keep it; endRestartGroup hands out a RestartScope whose block gets a wrapper again.
 */
public class UiComposerImpl implements UiComposer {
    /**
     * This is the only field, so two wrappers around one composer behave the same.
     */
    public final Composer delegate;

    public UiComposerImpl(Composer delegate) {
        this.delegate = delegate;
    }

    /** The wrapper for a composer that real Compose hands in (the same one if it already is one). */
    public static UiComposerImpl of(Composer composer) {
        // Passing a wrapper returns that same object, while a plain composer gets a fresh wrapper
        // on each call, since none is cached.
        return composer instanceof UiComposerImpl ? (UiComposerImpl) composer : new UiComposerImpl(composer);
    }

    public boolean shouldExecute(int flags, boolean changed) {
        // Swaps the arguments: the wrapper's (flags, changed) becomes the delegate's (changed,
        // flags).
        return delegate.shouldExecute(changed, flags);
    }

    public boolean shouldCompose(int flags, boolean changed) {
        // Makes the same call as shouldExecute, so either name gives the same answer.
        return delegate.shouldExecute(changed, flags);
    }

    public void skipGroup() {
        // Like skipToGroupEnd, this is valid only inside a group that has been started.
        delegate.skipToGroupEnd();
    }

    public void beginReplaceGroup(int key) {
        // The group opened here must be closed with end(false) or closeGroup(false).
        delegate.startReplaceGroup(key);
    }

    public void closeGroup(boolean isNode) {
        end(isNode);
    }

    public boolean changedFlag(boolean value) {
        // Uses the boolean overload of changed, which stores the value in the current slot and
        // reports whether it differs from the last composition.
        return delegate.changed(value);
    }

    /** Closes a node (true) or a replace group (false). */
    public void end(boolean isNode) {
        // The flag must match the open group: true closes a node started with startNode, and false
        // closes a group started with startReplaceGroup; Compose expects ends in the reverse order
        // of starts.
        if (isNode) {
            delegate.endNode();
        } else {
            delegate.endReplaceGroup();
        }
    }

    public LocalsMap currentLocals() {
        // Returns a new LocalsMap around the delegate's current map on each call.
        return new LocalsMap(delegate.getCurrentCompositionLocalMap());
    }

    /**
     * From here to the end, each member forwards one to one to the delegate, apart from
     * startRestartGroup and endRestartGroup.
     */
    @Override
    public Applier<?> getApplier() {
        return delegate.getApplier();
    }

    @Override
    public boolean getInserting() {
        return delegate.getInserting();
    }

    @Override
    public boolean getSkipping() {
        return delegate.getSkipping();
    }

    @Override
    public boolean getDefaultsInvalid() {
        return delegate.getDefaultsInvalid();
    }

    @Override
    public RecomposeScope getRecomposeScope() {
        return delegate.getRecomposeScope();
    }

    @Override
    public Object getRecomposeScopeIdentity() {
        return delegate.getRecomposeScopeIdentity();
    }

    @Override
    public int getCompoundKeyHash() {
        return delegate.getCompoundKeyHash();
    }

    @Override
    public long getCompositeKeyHashCode() {
        return delegate.getCompositeKeyHashCode();
    }

    @Override
    public void startReplaceableGroup(int p0) {
        delegate.startReplaceableGroup(p0);
    }

    @Override
    public void endReplaceableGroup() {
        delegate.endReplaceableGroup();
    }

    @Override
    public void startReplaceGroup(int p0) {
        delegate.startReplaceGroup(p0);
    }

    @Override
    public void endReplaceGroup() {
        delegate.endReplaceGroup();
    }

    @Override
    public void startMovableGroup(int p0, Object p1) {
        // The second argument is the data key that tells a movable group apart from its siblings.
        delegate.startMovableGroup(p0, p1);
    }

    @Override
    public void endMovableGroup() {
        delegate.endMovableGroup();
    }

    @Override
    public void startDefaults() {
        delegate.startDefaults();
    }

    @Override
    public void endDefaults() {
        delegate.endDefaults();
    }

    @Override
    public Composer startRestartGroup(int p0) {
        // Drops the delegate's return value and returns this wrapper, so the restartable body
        // keeps composing through it and passes it on to its callees.
        delegate.startRestartGroup(p0);
        return this;
    }

    @Override
    public RestartScope endRestartGroup() {
        ScopeUpdateScope real = delegate.endRestartGroup();
        // When the delegate keeps no scope for this group it returns null, and that null passes
        // through; otherwise the caller must give the RestartScope its block through updateScope.
        return real == null ? null : new RestartScope(real);
    }

    @Override
    public void insertMovableContent(MovableContent<?> p0, Object p1) {
        delegate.insertMovableContent(p0, p1);
    }

    @Override
    public void insertMovableContentReferences(List<Pair<MovableContentStateReference, MovableContentStateReference>> p0) {
        delegate.insertMovableContentReferences(p0);
    }

    @Override
    public void sourceInformation(String p0) {
        delegate.sourceInformation(p0);
    }

    @Override
    public void sourceInformationMarkerStart(int p0, String p1) {
        delegate.sourceInformationMarkerStart(p0, p1);
    }

    @Override
    public void sourceInformationMarkerEnd() {
        delegate.sourceInformationMarkerEnd();
    }

    @Override
    public void skipToGroupEnd() {
        // Skips to the end of the group already started, unlike skipCurrentGroup, which skips the
        // group about to begin.
        delegate.skipToGroupEnd();
    }

    @Override
    public void deactivateToEndGroup(boolean p0) {
        delegate.deactivateToEndGroup(p0);
    }

    @Override
    public void skipCurrentGroup() {
        delegate.skipCurrentGroup();
    }

    /**
     * Node emission runs startNode or startReusableNode, then createNode while inserting or
     * useNode otherwise, then endNode; plain forwarding keeps that order intact.
     */
    @Override
    public void startNode() {
        delegate.startNode();
    }

    @Override
    public void startReusableNode() {
        delegate.startReusableNode();
    }

    @Override
    public <T> void createNode(Function0<? extends T> p0) {
        delegate.createNode(p0);
    }

    @Override
    public void useNode() {
        delegate.useNode();
    }

    @Override
    public void endNode() {
        delegate.endNode();
    }

    @Override
    public void startReusableGroup(int p0, Object p1) {
        delegate.startReusableGroup(p0, p1);
    }

    @Override
    public void endReusableGroup() {
        delegate.endReusableGroup();
    }

    @Override
    public void disableReusing() {
        delegate.disableReusing();
    }

    @Override
    public void enableReusing() {
        delegate.enableReusing();
    }

    @Override
    public int getCurrentMarker() {
        return delegate.getCurrentMarker();
    }

    @Override
    public void endToMarker(int p0) {
        delegate.endToMarker(p0);
    }

    @Override
    public <V, T> void apply(V p0, Function2<? super T, ? super V, Unit> p1) {
        // Queues an update to the current node, which runs with the given value when the
        // composition's changes are applied.
        delegate.apply(p0, p1);
    }

    @Override
    public Object joinKey(Object p0, Object p1) {
        return delegate.joinKey(p0, p1);
    }

    @Override
    public Object rememberedValue() {
        // Returns Composer.Empty, also exposed as ComposerValues.EMPTY, for an empty slot;
        // updateRememberedValue then stores into that slot, which is how remember works.
        return delegate.rememberedValue();
    }

    @Override
    public void updateRememberedValue(Object p0) {
        delegate.updateRememberedValue(p0);
    }

    /**
     * Each changed overload compares its argument with the value stored at this slot and stores
     * the new one; the primitive overloads avoid boxing.
     */
    @Override
    public boolean changed(Object p0) {
        return delegate.changed(p0);
    }

    @Override
    public boolean changed(boolean p0) {
        return delegate.changed(p0);
    }

    @Override
    public boolean changed(char p0) {
        return delegate.changed(p0);
    }

    @Override
    public boolean changed(byte p0) {
        return delegate.changed(p0);
    }

    @Override
    public boolean changed(short p0) {
        return delegate.changed(p0);
    }

    @Override
    public boolean changed(int p0) {
        return delegate.changed(p0);
    }

    @Override
    public boolean changed(float p0) {
        return delegate.changed(p0);
    }

    @Override
    public boolean changed(long p0) {
        return delegate.changed(p0);
    }

    @Override
    public boolean changed(double p0) {
        return delegate.changed(p0);
    }

    @Override
    public boolean changedInstance(Object p0) {
        return delegate.changedInstance(p0);
    }

    @Override
    public void recordUsed(RecomposeScope p0) {
        delegate.recordUsed(p0);
    }

    @Override
    public boolean shouldExecute(boolean p0, int p1) {
        // Keeps the interface's (changed, flags) order, which is the reverse of the wrapper's
        // shouldExecute above.
        return delegate.shouldExecute(p0, p1);
    }

    @Override
    public void recordSideEffect(Function0<Unit> p0) {
        // The side effect runs after the composition's changes are applied, not during
        // composition.
        delegate.recordSideEffect(p0);
    }

    @Override
    public CompositionLocalMap getCurrentCompositionLocalMap() {
        return delegate.getCurrentCompositionLocalMap();
    }

    @Override
    public <T> T consume(CompositionLocal<T> p0) {
        return delegate.consume(p0);
    }

    @Override
    public void startProviders(ProvidedValue<?>[] p0) {
        // Starts and ends must pair: startProviders with endProviders, and startProvider with
        // endProvider.
        delegate.startProviders(p0);
    }

    @Override
    public void endProviders() {
        delegate.endProviders();
    }

    @Override
    public void startProvider(ProvidedValue<?> p0) {
        delegate.startProvider(p0);
    }

    @Override
    public void endProvider() {
        delegate.endProvider();
    }

    @Override
    public CompositionData getCompositionData() {
        return delegate.getCompositionData();
    }

    @Override
    public void collectParameterInformation() {
        delegate.collectParameterInformation();
    }

    @Override
    public CancellationHandle scheduleFrameEndCallback(Function0<Unit> p0) {
        return delegate.scheduleFrameEndCallback(p0);
    }

    @Override
    public CompositionContext buildContext() {
        // Builds a CompositionContext under which subcompositions can be composed.
        return delegate.buildContext();
    }

    @Override
    public CoroutineContext getApplyCoroutineContext() {
        return delegate.getApplyCoroutineContext();
    }

    @Override
    public ControlledComposition getComposition() {
        return delegate.getComposition();
    }

    @Override
    public void disableSourceInformation() {
        // After this call, the delegate stops recording source information.
        delegate.disableSourceInformation();
    }
}
