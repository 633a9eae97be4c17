package unnamed;

import kotlin.jvm.functions.Function0;

/** ComposeUiNode.Constructor as the Java screens type it. */
public interface NodeFactory extends Function0<Object> {
}
