package ai.elnelin.sdui;

/**
 * Container class (struct) for one variable of an app context and its allocated variant.
 */
public class Variable {

    /** Key of the variable in the app context's configuration. */
    String variableKey;

    /** JavaScript run for this variable. */
    String variableScript;

    /** JavaScript of the variant allocated to the user. */
    String variantScript;

    /** Hash identifying the allocated variant, 0 when none is allocated. */
    int variantHashCode;
}
