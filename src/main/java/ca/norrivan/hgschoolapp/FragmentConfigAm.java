package ca.norrivan.hgschoolapp;

/**
 * The mornings page: the afternoons page with its values stored under "AM-" keys, for example
 * "AM-Friday_STUDENT3".
 */
public class FragmentConfigAm extends FragmentConfigPm {

    public FragmentConfigAm() {
        // Set in the constructor, so it is in place before any inherited method builds a key from
        // it.
        keyPrefix = "AM-";
    }
}
