/*
 * Static handles on ComposeUiNode.Companion's node constructor, on its setters for measure policy,
 * composition locals, composite key hash and modifier, and on its deactivated-node assertion; all
 * are read once when the class initializes.
 */
package unnamed;

import androidx.compose.ui.node.ComposeUiNode;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** ComposeUiNode.Companion's node constructor and setters. */
public final class NodeOps {
    /**
     * The method reference adapts the library constructor to NodeFactory, so each invoke makes a
     * new node.
     */
    public static final NodeFactory constructor = ComposeUiNode.Companion.getConstructor()::invoke;
    public static final Function2 measurePolicySetter = ComposeUiNode.Companion.getSetMeasurePolicy();
    public static final Function2 localsSetter = ComposeUiNode.Companion.getSetResolvedCompositionLocals();
    public static final Function2 keyHashSetter = ComposeUiNode.Companion.getSetCompositeKeyHash();
    public static final Function1 attachCallback = ComposeUiNode.Companion.getApplyOnDeactivatedNodeAssertion();
    public static final Function2 modifierSetter = ComposeUiNode.Companion.getSetModifier();
}
