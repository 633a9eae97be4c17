package unnamed;

import java.util.ArrayList;

/** The list Lists.newListBuilder hands out; Lists.build freezes it. */
public final class ListBuilder extends ArrayList<String> {
}
