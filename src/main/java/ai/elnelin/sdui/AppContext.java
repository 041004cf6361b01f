package ai.elnelin.sdui;

import java.util.List;

/**
 * Container class (struct) for one app context of an experiment.
 */
public class AppContext {

    /** Key of the app context in the experiment's configuration. */
    String appContextKey;

    /** Pipe-separated list of app context names this context applies to. */
    String appContextPredicate;

    /** The app context name that selected this context. */
    String selectedAppContextPredicate;

    /** JavaScript run for this app context. */
    String contextScript;

    /** Variables of this app context, or null when it has none. */
    List<Variable> variables;
}
